/*
 * Holds configuration for the selected SeaArea: titles, stream-rate limits and image prefixes come
 * from arrays indexed by seaArea.ordinal, while the database prefix and tide ranges come from
 * SeaArea itself. Most derived values sit in lazy delegates, so seaArea must be assigned before
 * any of them is read. getAppIdSuffix works on its own and cuts a suffix from a package name.
 */
package encryption.navtech.co.uk.common

import android.content.Context
import encryption.navtech.co.uk.istreams_kotlin_flavours.Utils

object MetaData {

    fun initVariables() {}

    /**
     * Each delegate computes its value on first access from the current seaArea and keeps it, so
     * reassigning seaArea later does not refresh it. Reading one before seaArea is set throws
     * UninitializedPropertyAccessException.
     */
    private val app_titleDelegate = lazy { "iStreams - ${titlesArray[seaArea.ordinal]}" }
    private val chartMaxStreamRateDelegate = lazy { streamsArray[seaArea.ordinal] }
    private val Database_PrefixDelegate = lazy { seaArea.databasePrefix() }
    /**
     * averageTideRange returns its pair as strings, so index 0 feeds the neaps range and index 1
     * the springs range.
     */
    private val avgNeapsRangeDelegate = lazy { seaArea.averageTideRange()[0] }
    private val avgSpringsRangeDelegate = lazy { seaArea.averageTideRange()[1] }
    private val imagePrefix_mainDelegate = lazy { imagePrefixArray[seaArea.ordinal][0] }
    private val imagePrefix_insetDelegate = lazy { imagePrefixArray[seaArea.ordinal][1] }

    lateinit var seaArea: SeaArea

    /**
     * Unlike app_title, this is read on every access, so it follows later changes to seaArea.
     */
    val seaAreaText: String
        get() = titlesArray[seaArea.ordinal]

    val app_title     get() = app_titleDelegate.value

    /**
     * Indexed by SeaArea.ordinal, so entries must stay in enum order, one per enum value.
     */
    var titlesArray = arrayOf(        "Channel Islands",
            "North Sea",        "Solent",           "English Channel",
            "Portland",         "Thames Estuary",   "Dover Strait",
            "Irish Sea",        "Lyme Bay",         "West Country",
            "Lands End",        "West Scotland",    "North Sea East",
            "North Sea NW",
            "Orkney Islands",   "Bristol Channel" )

    val chartMaxStreamRate    get() = chartMaxStreamRateDelegate.value

    /**
     * Also indexed by SeaArea.ordinal; for example Orkney (ordinal 14) reads 12.0.
     */
    var streamsArray = doubleArrayOf(
            8.0, 4.0,  6.0, 6.5,
            6.0, 4.0, 5.0, 5.0, 5.0, 5.0, 5.0, 5.0, 4.0,   4.0, 12.0, 5.0)

    val database_Prefix       get() = Database_PrefixDelegate.value

    val avgNeapsRange         get() = avgNeapsRangeDelegate.value
    val avgSpringsRange       get() = avgSpringsRangeDelegate.value


    /**
     * Lyme_Bay always uses the aspect ratio, the seven listed areas use it only when the device is
     * not a tablet, and every other area never uses it.
     */
    fun useAspectRatio(context: Context): Boolean {
        val isTablet = Utils.isTablet(context)
        return when (seaArea) {
            SeaArea.Solent,
            SeaArea.West_Country,
            SeaArea.West_Scotland,
            SeaArea.Lands_End,
            SeaArea.Portland,
            SeaArea.Orkney,
            SeaArea.Bristol_Channel -> !isTablet
            SeaArea.Lyme_Bay -> true
            else -> false
        }
    }

    /**
     * Indexed by seaArea.ordinal like titlesArray. Element 0 of each pair is the main prefix and
     * element 1 the inset prefix, which is empty for most areas.
     */
    var imagePrefixArray = arrayOf(
            arrayOf(    "np264",    "Ald_"  ),  // 0
            arrayOf( "np251",       ""      ),
            arrayOf( "np337_w_",    "np337_e_"  ),
            arrayOf( "np250_w_",    "np250_e_"  ),
            arrayOf( "np257",       ""      ), // 4
            arrayOf( "np249",       ""      ),
            arrayOf( "np233",       ""      ),
            arrayOf( "np256",       ""      ),
            arrayOf( "np263",       ""      ),
            arrayOf( "np254",       ""      ), // 9
            arrayOf( "np255",       ""      ),
            arrayOf( "np218_n_",    "np218_s_"      ),
            arrayOf( "np253",       ""      ),
            arrayOf( "np252",       ""      ),
            arrayOf( "np209_o_",    "np209_h_"      ), // 14
            arrayOf( "np258",       ""      ) )


    fun getImagePrefix(): Array<String> {

        return when (MetaData.seaArea) {
            SeaArea.Channel_Islands -> arrayOf("np264", "Ald_")
            SeaArea.North_Sea       -> arrayOf("np251", "")
            else                    -> arrayOf("", "")
        }
    }

    val imagePrefix_main:   String get() = imagePrefix_mainDelegate.value
    val imagePrefix_inset:  String get() = imagePrefix_insetDelegate.value



    fun getAppIdSuffix(packageName: String): String {
        // With no underscore, lastIndexOf gives -1, the start becomes 0 and the whole name is
        // returned. For "a_b_c" the start is 4 and the result is "c".
        val lastUnderscore = packageName.lastIndexOf('_') + 1  // +1 to exclude the underscore
        return  packageName.substring(lastUnderscore)
    }
}
