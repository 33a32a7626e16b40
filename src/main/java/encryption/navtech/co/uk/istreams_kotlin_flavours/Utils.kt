/*
 * Shared helpers for the tide screens: time and date text in UTC or the device zone, a day's tide
 * events read from a TideDatabase row to find its high waters and range, the yearly table names,
 * sea areas by build id, the info HTML and the purchase flags in preferences. Each call makes a
 * fresh SimpleDateFormat, so no formatter is shared between calls. getHighWaters_2 leaves the date
 * it read in hwDate, and formatHWLabel appends that date, so a label carries the date of the last
 * call.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Point
import encryption.navtech.co.uk.common.MetaData
import encryption.navtech.co.uk.common.SeaArea
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.roundToInt

/**
 * Times are "HH:mm" texts and dates "d MMM" texts (such as "1 Jan"), as the tide tables key them.
 */
object Utils {

    private const val PREFERENCES = "MyPreferences"

    // The date of the high water last read, which formatHWLabel sets next to its label.
    private var hwDate = ""

    /**
     * Locale.ENGLISH keeps month names such as "Jan" the same whatever the device language.
     */
    private fun formatter(pattern: String, utc: Boolean) = SimpleDateFormat(pattern, Locale.ENGLISH).apply {
        timeZone = if (utc) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
    }

    private fun format(date: Date, pattern: String, utc: Boolean): String = formatter(pattern, utc).format(date)

    private fun currentYear() = Calendar.getInstance()[Calendar.YEAR]

    /**
     * Splits "HH:mm" into fractional hours, so "12:30" gives 12.5. Text without exactly one colon
     * gives 0.0, and a part that isn't a number throws NumberFormatException.
     */
    fun returnDoubleFromTime(time: String): Double {
        val parts = time.split(":")
        if (parts.size != 2) return 0.0
        return parts[0].trim().toDouble() + parts[1].trim().toDouble() / 60.0
    }

    // Hours wrapped into 0..24 and rounded to the minute.
    private fun minutesOfDay(hours: Double): Int = Math.floorMod((hours * 60).roundToInt(), 24 * 60)

    /**
     * minutesOfDay wraps with floorMod, so -0.5 hours gives 1410 minutes ("23:30") and 25.25 gives
     * 75 ("01:15"). The pattern then takes the hours and then the minutes.
     */
    private fun timeText(hours: Double, pattern: String): String {
        val m = minutesOfDay(hours)
        return String.format(Locale.UK, pattern, m / 60, m % 60)
    }

    fun getCurrentTime(utc: Boolean): String = format(Date(), "HH:mm", utc)

    fun getLocalTimeString(hours: Double, offset: Double): String = timeText(hours + offset, "%02d:%02d")

    fun getAddedTimeString(hours: Double, add: Double): String = timeText(hours + add, "%02d:%02d")

    fun returnTextTimeFromDoubleTime_2(hours: Double): String = timeText(hours, "%02d%02d")

    /** The device zone's offset from UTC in hours, or 0 when times are shown in UTC. */
    fun getSecondsDiffFromUTC(isUtcTime: Boolean): Double =
        if (isUtcTime) 0.0 else TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0

    /**
     * Today's date in UTC. getCurrentFormattedDateFromDate uses the device zone instead, so near
     * midnight the two can name different days.
     */
    fun getCurrentDate(): String = format(Date(), "d MMM", true)

    fun getFormattedDateFromDate(date: Date, utc: Boolean): String = format(date, "d MMM", utc)

    fun getFormattedDateFromDateWithFormat(date: Date, pattern: String, utc: Boolean): String = format(date, pattern, utc)

    fun getCurrentFormattedDateFromDate(date: Date): String = format(date, "d MMM", false)

    /**
     * Parsing is strict, so a day past the month's end gives null rather than rolling over. A
     * pattern with no year yields a date in the formatter's default year.
     */
    fun getDateTimeFromTextDate(text: String, pattern: String, utc: Boolean): Date? {
        val f = formatter(pattern, utc)
        f.isLenient = false
        return try {
            f.parse(text)
        } catch (e: ParseException) {
            null
        }
    }

    // The day's tide events as (time, height) pairs, in the order of the row's columns.
    private fun events(row: Cursor): List<Pair<String, Double>> = row.use {
        // The cursor is closed through use, and an empty cursor gives an empty list. Each step
        // reads a time at column and its height at column+1, then moves two columns on while still
        // below COLUMN_HT4. A pair with either text null or empty is dropped, and a height that
        // isn't a number throws.
        val list = ArrayList<Pair<String, Double>>()
        if (row.count == 0) return list
        var column = TideDatabase.COLUMN_TM1
        while (column < TideDatabase.COLUMN_HT4) {
            val time = row.getString(column)
            val height = row.getString(column + 1)
            if (!time.isNullOrEmpty() && !height.isNullOrEmpty()) list.add(Pair(time, height.toDouble()))
            column += 2
        }
        list
    }

    /**
     * A high water is an event higher than each neighbour it has; the first and last events
     * compare with one side only. Heights 1.0, 5.2, 0.8, 5.0 make indexes 1 and 3 high waters.
     */
    private fun isHighWater(list: List<Pair<String, Double>>, i: Int): Boolean {
        val before = if (i > 0) list[i - 1].second else null
        val after = if (i < list.size - 1) list[i + 1].second else null
        return (before == null || list[i].second > before) && (after == null || list[i].second > after)
    }

    /**
     * The day's high water nearest to the moment (its UTC time), and the label "HW1" or "HW2" that
     * says which of the day's high waters it is.
     */
    fun getHighWaters_2(date: Date, db: TideDatabase, table: String): Pair<String, String> {
        // The day and the time are both read in UTC, so the table row and the comparison share one
        // zone. hwDate is stored here for formatHWLabel.
        hwDate = format(date, "d MMM", true)
        val list = events(db.getTideDataForDate(table, hwDate))
        val now = returnDoubleFromTime(format(date, "HH:mm", true))
        var best: String? = null
        var label = ""
        // 99 exceeds any wrapped difference (at most 12), so the first high water takes best.
        var bestDiff = 99.0
        var count = 0
        for (i in list.indices) {
            if (!isHighWater(list, i)) continue
            // count numbers the high waters in table order, so the label says which of the day's
            // it is even when a later one wins.
            count++
            var diff = abs(returnDoubleFromTime(list[i].first) - now)
            // Wraps across midnight: a high water at 23:00 seen at 01:00 differs by 22, which is
            // taken as 2.
            if (diff > 12) diff = 24 - diff
            if (diff < bestDiff) {
                bestDiff = diff
                best = list[i].first
                label = "HW$count"
            }
        }
        // With no high water in the day, both the time and the label are empty.
        return Pair(best ?: "", label)
    }

    /** Sets the date of the high water next to its label, once. */
    fun formatHWLabel(label: String): String = if (label.contains(" ")) label else "$label $hwDate"

    /**
     * The base table is the prefix with last year's number; getCurrentYearDatabaseName uses this
     * year's.
     */
    fun getBaseDatabaseName(prefix: String): String = prefix + (currentYear() - 1)

    fun getCurrentYearDatabaseName(prefix: String): String = prefix + currentYear()

    /**
     * Takes the last four characters, so table names must end in the year.
     */
    fun getYearofDatabase(table: String): String = table.takeLast(4)

    fun checkIfCurrentDatabaseIsValidForTodaysDate(table: String): Boolean =
        getYearofDatabase(table) == currentYear().toString()

    private fun tideRange(date: String, db: TideDatabase, table: String): Double? {
        val heights = events(db.getTideDataForDate(table, date)).map { it.second }
        // Fewer than two events give null, which also keeps the !! calls from seeing an empty
        // list. Heights 5.2, 0.8, 5.0, 1.0 give 4.4.
        return if (heights.size < 2) null else heights.maxOrNull()!! - heights.minOrNull()!!
    }

    fun getTideRangeForDate(date: String, db: TideDatabase, table: String): String {
        val range = tideRange(date, db, table) ?: return ""
        return String.format(Locale.UK, "%.1f", range)
    }

    /** Where the day's range lies between the mean neaps (0) and mean springs (1) ranges. */
    fun getSpringsNeapsRangePercentageForDate(date: String, db: TideDatabase, table: String, prefix: String): Double {
        val range = tideRange(date, db, table) ?: return 0.0
        // Throws NoSuchElementException when no SeaArea has this prefix. Index 0 is taken as the
        // neaps mean and index 1 as the springs mean.
        val means = SeaArea.values().first { it.databasePrefix() == prefix }.averageTideRange()
        val neaps = means[0].toDouble()
        val springs = means[1].toDouble()
        // The result is not clamped: with means 3.2 and 6.0, a range of 4.6 gives 0.5 and a range
        // of 7.4 gives 1.5. A day with no range gives 0.0.
        return (range - neaps) / (springs - neaps)
    }

    /** The screen angle in degrees of the line from p1 to p2. */
    fun pointPair(p1: Point, p2: Point): Double =
        Math.toDegrees(atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble()))

    fun isTablet(context: Context): Boolean =
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE

    fun getGreenColour(): String = "#1E8449"

    fun getBlueColour(): String = "#0A60C2"

    /**
     * An id outside this list throws IllegalArgumentException rather than falling back to an area.
     */
    fun getSeaAreaForBuildId(buildId: String): SeaArea = when (buildId) {
        "np337" -> SeaArea.Solent
        "np250" -> SeaArea.English_Channel
        "np264" -> SeaArea.Channel_Islands
        "np251" -> SeaArea.North_Sea
        "np256" -> SeaArea.Irish_Sea
        "np257" -> SeaArea.Portland
        "np258" -> SeaArea.Bristol_Channel
        "np254" -> SeaArea.West_Country
        "np263" -> SeaArea.Lyme_Bay
        "np255" -> SeaArea.Lands_End
        "np253" -> SeaArea.North_Sea_East
        "np252" -> SeaArea.North_Sea_NW
        "np249" -> SeaArea.Thames_Estuary
        "np233" -> SeaArea.Dover_Strait
        "np218" -> SeaArea.West_Scotland
        "np209" -> SeaArea.Orkney
        else -> throw IllegalArgumentException("Unknown build id $buildId")
    }

    fun buildHtml(seaArea: SeaArea, metaData: MetaData): String =
        "<html><body><h2>${metaData.app_title}</h2>" +
            "<p>Hourly tidal stream charts for the ${metaData.seaAreaText}, from six hours before to six hours after " +
            "high water at ${seaArea.databasePrefix()}.</p>" +
            "<p>Rates on the charts reach ${metaData.chartMaxStreamRate} knots at mean springs. " +
            "Mean ranges at ${metaData.database_Prefix}: neaps ${metaData.avgNeapsRange} m, springs ${metaData.avgSpringsRange} m. " +
            "The rate tool scales the chart rates to the day's range.</p>" +
            "<p>Step through the hours with the arrows or by swiping the chart; the date button plans ahead, and " +
            "Now returns to the present hour.</p>" +
            "<p><b>Not to be used for navigation.</b></p></body></html>"

    fun buildCtsInfoHtml(): String =
        "<html><body><h2>Course to steer</h2>" +
            "<p>Drag the blue arrow to lay the tidal stream's set and rate off the chart, the orange line to " +
            "your track and the boat to your speed through the water. The tool reads out the course to steer " +
            "(CTS) and the speed over the ground (GSP).</p>" +
            "<p>The slider scales the drawing. CTS shows N/A when the stream is too strong across the track " +
            "for a solution.</p></body></html>"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun encryptExpiry(millis: Long, context: Context) {
        // commit writes before returning, so a read straight after sees the value.
        preferences(context).edit().putLong("Expiry", millis).commit()
    }

    fun decryptExpiry(context: Context): Long = preferences(context).getLong("Expiry", 0L)

    fun encryptSetToolIsPurchased(value: Boolean, context: Context) {
        preferences(context).edit().putBoolean("SetToolPurchased", value).commit()
    }

    fun decryptSetToolIsPurchased(context: Context): Boolean = preferences(context).getBoolean("SetToolPurchased", false)

    fun encryptCtsToolIsPurchased(value: Boolean, context: Context) {
        preferences(context).edit().putBoolean("CtsToolPurchased", value).commit()
    }

    fun decryptCtsToolIsPurchased(context: Context): Boolean = preferences(context).getBoolean("CtsToolPurchased", false)
}
