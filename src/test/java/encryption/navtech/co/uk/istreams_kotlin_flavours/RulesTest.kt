/*
 * Robolectric tests of rules that need no purchase. They cover how the stored expiry is extended
 * and judged paid, and that the per-area tables in MetaData are indexed by SeaArea ordinal. They
 * also check that text dates which don't parse give null, and which boat positions make a valid
 * CTS angle against the track.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.view.View
import encryption.navtech.co.uk.common.MetaData
import encryption.navtech.co.uk.common.SeaArea
import encryption.navtech.co.uk.common.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * One day in milliseconds, 86 400 000.
     */
    private val day = 24 * 3600 * 1000L

    @Test
    fun expiryRules() {
        // The expiry is read and written only after the context is set.
        UserSettings.context = RuntimeEnvironment.getApplication()
        // Nothing stored reads as a week past, so unpaid.
        assertEquals((System.currentTimeMillis() - 7 * day).toDouble(), UserSettings.expirationDate!!.time.toDouble(), 60_000.0)
        assertFalse(IstreamsProducts.paidUp(UserSettings.context))

        // From a past expiry the months count from now, from a future one they are added to it.
        UserSettings.increaseRandomExpirationDate(1)
        val monthFromNow = Calendar.getInstance().apply { add(Calendar.MONTH, 1) }.timeInMillis
        assertEquals(monthFromNow.toDouble(), UserSettings.expirationDate!!.time.toDouble(), 60_000.0)
        // Twelve months go on top of the month already bought: from 1 January, the first purchase
        // gives 1 February and this one gives 1 February a year later.
        UserSettings.increaseRandomExpirationDate(12)
        val later = Calendar.getInstance().apply { timeInMillis = monthFromNow; add(Calendar.MONTH, 12) }.timeInMillis
        assertEquals(later.toDouble(), UserSettings.expirationDate!!.time.toDouble(), 60_000.0)

        // The last day still counts as paid.
        UserSettings.expirationDate = Date(System.currentTimeMillis() + 3600 * 1000L)
        assertTrue(IstreamsProducts.paidUp(UserSettings.context))
        // An expiry twenty-five hours ago no longer counts as paid, while one an hour ahead does.
        UserSettings.expirationDate = Date(System.currentTimeMillis() - day - 3600 * 1000L)
        assertFalse(IstreamsProducts.paidUp(UserSettings.context))
    }

    @Test
    fun areaTablesFollowTheAreaOrder() {
        // Each area's title, chart prefix (its build id) and top rate sit at its ordinal.
        for (area in SeaArea.values()) {
            assertTrue(MetaData.titlesArray[area.ordinal].startsWith(area.name.replace('_', ' ')))
            // The first five characters of an area's first chart prefix must map back to that same
            // area.
            assertEquals(area, Utils.getSeaAreaForBuildId(MetaData.imagePrefixArray[area.ordinal][0].take(5)))
        }
        assertEquals(12.0, MetaData.streamsArray[SeaArea.Orkney.ordinal], 0.0)
    }

    @Test
    fun textDatesThatDontParseGiveNull() {
        // There is no 31 February, so the parse must reject it rather than roll it over into
        // March.
        assertNull(Utils.getDateTimeFromTextDate("31 Feb-2026 1200", "d MMM-yyyy HHmm", true))
        assertNull(Utils.getDateTimeFromTextDate("", "d MMM-yyyy HHmm", true))
        // 1767225600000 ms is 2026-01-01 00:00 UTC, so with these arguments the text is read as
        // UTC.
        assertEquals(Utils.getDateTimeFromTextDate("1 Jan-2026 0000", "d MMM-yyyy HHmm", true)!!.time, 1767225600000L)
    }

    @Test
    fun ctsAnglesWithin90DegreesOfTheTrackAreValid() {
        val activity = startMain()
        fun place(id: Int, x: Int, y: Int) = activity.findViewById<View>(id).run { this.x = x.toFloat(); this.y = y.toFloat() }
        place(R.id.lineExtWrapper, 0, 1000)
        place(R.id.arrowWrapper, 0, 0)
        fun validWithBoatAt(x: Int, y: Int): Boolean {
            place(R.id.boatWrapper, x, y)
            return activity.testAnglesAreValid()
        }
        // With the line extension at (0, 1000) and the arrow at (0, 0), a boat at (0, 0) lies
        // along the track and one at (0, 2000) lies against it; only angles within 90 degrees
        // either side, such as 90 and 270, pass.
        assertTrue(validWithBoatAt(999, 1017))   // 90 degrees
        assertFalse(validWithBoatAt(999, 1020))  // 91
        assertTrue(validWithBoatAt(-1000, 1000)) // 270
        assertFalse(validWithBoatAt(-999, 1020)) // 268
        assertTrue(validWithBoatAt(0, 0))        // along the track
        assertFalse(validWithBoatAt(0, 2000))    // against it
    }
}
