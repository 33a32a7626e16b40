/*
 * Maps each sea area to a port name used as a database prefix. It derives an average tide range
 * from that port and picks chart images and a button label from a selected flag. averageTideRange
 * goes through databasePrefix, so changing an area's port also changes its tide range.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

enum class SeaArea {
    Channel_Islands,
    North_Sea,
    Solent,
    English_Channel,
    Portland,
    Thames_Estuary,
    Dover_Strait,
    Irish_Sea,
    Lyme_Bay,
    West_Country,
    Lands_End,
    West_Scotland,
    North_Sea_East,
    North_Sea_NW,
    Orkney,
    Bristol_Channel;

    /**
     * Several areas share a port. For example, Portland, Lyme_Bay, West_Country and Lands_End all
     * give Devonport.
     */
    fun databasePrefix(): String {
        return when(this) {
            Channel_Islands -> "Dover"
            North_Sea -> "Dover"
            English_Channel -> "Dover"
            Portland -> "Devonport"
            Thames_Estuary -> "Sheerness"
            Solent -> "Portsmouth"
            Dover_Strait -> "Dover"
            Irish_Sea -> "Dover"
            Lyme_Bay -> "Devonport"
            West_Country -> "Devonport"
            Lands_End -> "Devonport"
            West_Scotland-> "Dover"
            North_Sea_East -> "Dover"
            North_Sea_NW -> "Dover"
            Orkney -> "Dover"
            Bristol_Channel -> "Dover"
        }
    }

    /**
     * Picks two strings by port. For example, Solent gives Portsmouth, which gives 1.9 and 3.9.
     * Any prefix outside these four gives two empty strings.
     */
    fun averageTideRange(): Array<String> {
        return when(databasePrefix()) {
            "Portsmouth" -> arrayOf("1.9", "3.9")
            "Devonport" -> arrayOf("2.2", "4.7")
            "Sheerness" -> arrayOf("3.2", "5.2")
            "Dover" -> arrayOf("3.2", "6.0")
            else -> arrayOf("", "")
        }
    }

    /**
     * Returns thirteen images, ordered from minus6 through hw to plus6. The selected flag swaps in
     * the _e set of the same order. The sea area itself plays no part in the choice.
     */
    fun getImagesForChartSet(buttonSelected: Boolean): Array<Int> {
        return when (buttonSelected) {
            true ->
                arrayOf(R.mipmap.np_minus6_e,R.mipmap.np_minus5_e,R.mipmap.np_minus4_e,R.mipmap.np_minus3_e,R.mipmap.np_minus2_e,R.mipmap.np_minus1_e,R.mipmap.np_hw_e,
                        R.mipmap.np_plus1_e, R.mipmap.np_plus2_e, R.mipmap.np_plus3_e, R.mipmap.np_plus4_e,R.mipmap.np_plus5_e, R.mipmap.np_plus6_e)
            false ->
                arrayOf(R.mipmap.np_minus6,R.mipmap.np_minus5,R.mipmap.np_minus4,R.mipmap.np_minus3,R.mipmap.np_minus2,R.mipmap.np_minus1,R.mipmap.np_hw,
                        R.mipmap.np_plus1, R.mipmap.np_plus2, R.mipmap.np_plus3, R.mipmap.np_plus4,R.mipmap.np_plus5, R.mipmap.np_plus6)
        }
    }

    /**
     * Only five areas have a two-state label. Every other area gets an empty string, whatever the
     * flag.
     */
    fun getTextForChartSetButton(buttonSelected: Boolean): String {
        return when (this) {
            English_Channel ->
                when (buttonSelected) {
                    false -> "West"
                    true -> "East"
                }
            West_Scotland ->
                when (buttonSelected) {
                    false -> "North"
                    true -> "South"
                }
            Channel_Islands ->
                    when (buttonSelected) {
                        false -> "Chart"
                        true -> "Inset"
                    }
            Orkney ->
                when (buttonSelected) {
                    false -> "Chart"
                    true -> "Inset"
                }
            Solent  ->
                when (buttonSelected) {
                    false -> "West"
                    true -> "East"
                }
            else -> ""
        }
    }
}
