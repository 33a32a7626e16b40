/*
 * Lists the supported sea areas. The declaration order fixes each ordinal, and MetaData indexes
 * its arrays by that ordinal, so any added or reordered value must be mirrored there. Each value
 * maps to a database prefix, and averageTideRange derives neap and spring ranges from that prefix
 * rather than from the area itself. The other methods pick chart-set images, toggle-button labels
 * and optional calibration coordinates, mostly keyed on whether the toggle is selected.
 */
package encryption.navtech.co.uk.common

import encryption.navtech.co.uk.istreams_kotlin_flavours.R

enum class SeaArea {
    Channel_Islands,    // 0
    North_Sea,          // 1
    Solent,             // 2
    English_Channel,    // 3
    Portland,           // 4
    Thames_Estuary,     // 5
    Dover_Strait,       // 6
    Irish_Sea,          // 7
    Lyme_Bay,           // 8
    West_Country,       // 9
    Lands_End,          // 10
    West_Scotland,      // 11
    North_Sea_East,     // 12
    North_Sea_NW,       // 13
    Orkney,             // 14
    Bristol_Channel;


    fun databasePrefix(): String {

        // The else branch catches only Solent, the one value not listed above, and any newly added
        // value would land here too.
        return when (this) {

            Channel_Islands,
            North_Sea,
            English_Channel,
            Dover_Strait,
            Irish_Sea,
            West_Scotland,
            North_Sea_East,
            North_Sea_NW,
            Orkney,
            Bristol_Channel     -> "Dover"

            Portland,
            Lyme_Bay,
            West_Country,
            Lands_End           -> "Devonport"

            Thames_Estuary      -> "Sheerness"

            else                -> "Portsmouth"
        }
    }

    fun averageTideRange(): Array<String> {

        // Because the match is on the prefix string, areas that share a prefix share ranges. For
        // example, Lyme_Bay maps to "Devonport" and gets ["2.2", "4.7"].
        return when (this.databasePrefix()) {
            "Devonport"         -> arrayOf("2.2", "4.7")
            "Portsmouth"        -> arrayOf("1.9", "3.9")
            "Sheerness"         -> arrayOf("3.2", "5.2")
            "Dover"             -> arrayOf("3.2", "6.0")
            else                -> arrayOf("", "")
        }
    }

    /**
     * Returns the same thirteen ids for every area, ordered from minus6 through hw at index 6 to
     * plus6. The selected state swaps in the _e variants at the same positions.
     */
    fun getImagesForChartSet(buttonSelected: Boolean): Array<Int> {

        return if (buttonSelected) {
            arrayOf(    R.mipmap.np_minus6_e,
                    R.mipmap.np_minus5_e,
                    R.mipmap.np_minus4_e,
                    R.mipmap.np_minus3_e,
                    R.mipmap.np_minus2_e,
                    R.mipmap.np_minus1_e,
                    R.mipmap.np_hw_e,
                    R.mipmap.np_plus1_e,
                    R.mipmap.np_plus2_e,
                    R.mipmap.np_plus3_e,
                    R.mipmap.np_plus4_e,
                    R.mipmap.np_plus5_e,
                    R.mipmap.np_plus6_e )
        }
        else {
            arrayOf(    R.mipmap.np_minus6,
                    R.mipmap.np_minus5,
                    R.mipmap.np_minus4,
                    R.mipmap.np_minus3,
                    R.mipmap.np_minus2,
                    R.mipmap.np_minus1,
                    R.mipmap.np_hw,
                    R.mipmap.np_plus1,
                    R.mipmap.np_plus2,
                    R.mipmap.np_plus3,
                    R.mipmap.np_plus4,
                    R.mipmap.np_plus5,
                    R.mipmap.np_plus6 )
        }
    }

    fun getTextForChartSetButton(buttonSelected: Boolean): String {

        // Channel_Islands and Orkney test !buttonSelected while the paired areas test
        // buttonSelected, so the unselected state reads "Chart", "West" or "North". Areas not
        // listed get an empty label.
        return when (this) {
            Channel_Islands -> if (!buttonSelected) "Chart" else "Inset"

            English_Channel,
            Solent          -> if (buttonSelected)  "East" else "West"

            Orkney          -> if (!buttonSelected) "Chart" else "Inset"

            West_Scotland   -> if (buttonSelected) "South" else "North"

            else            -> ""
        }
    }

    /**
     * Only Channel_Islands has data here, so callers must handle null for every other area. Each
     * string is a hemisphere letter followed by degrees and minutes, separated by colons.
     */
    fun calibrationCoordinates(): Array<Array<String>>? {
        // First element in inner array is overlay-top
        return when (this) {
            Channel_Islands -> {
                arrayOf(
                        arrayOf("N:50:03", "N:48:24", "W:3:03.5", "W:1:26.3"),
                        arrayOf("N:49:47.4", "N:49:38", "W:2:27.25", "W:2:5") )
            }
            else            -> null
        }
    }

}
