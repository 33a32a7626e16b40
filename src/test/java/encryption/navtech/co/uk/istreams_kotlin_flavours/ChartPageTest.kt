/*
 * Robolectric tests of MainActivity's chart page. They cover the page chosen at start and its
 * labels, stepping by button, fling and swipe broadcast, rolling into the next day, picking a
 * date, swapping chart sets, switching to the paid table, and the page index worked out from a
 * high water and a time. Each test starts the activity through the shared helpers, which run the
 * main looper, and reads labels and chart resources straight from the views.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ortiz.touchview.TouchImageView
import encryption.navtech.co.uk.common.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ChartPageTest {

    /**
     * Chart name suffixes by page index. Index 6 is the high water itself and each step is one
     * hour, so the name label reads "HW" plus the entry.
     */
    private val pages = arrayOf("-6", "-5", "-4", "-3", "-2", "-1", "", "+1", "+2", "+3", "+4", "+5", "+6")
    private val year = Calendar.getInstance()[Calendar.YEAR]

    /**
     * The resource id the chart's drawable was created from, read through its shadow.
     */
    private fun chartResource(activity: MainActivity) =
        shadowOf(activity.findViewById<TouchImageView>(R.id.touchImageView).drawable).createdFromResId

    // The day's tide times in the table that the app reads.
    private fun tideTimes(activity: MainActivity, date: String): List<String> {
        // Takes the four times from columns 1, 3, 5 and 7 of the row.
        val row = activity.db.getTideDataForDate(UserSettings.TideTableName, date)
        return (0 until 4).map { row.getString(1 + 2 * it) }
    }

    @Test
    fun startShowsThisHoursPageAndTheDisclaimer() {
        val activity = startMain()
        val today = Utils.getFormattedDateFromDate(Date(), false)
        assertEquals(today, activity.label(R.id.dateButton))
        // Without a paid period, the label names the base table from last year.
        assertEquals("Dover ${year - 1}", activity.label(R.id.databaseNameLabel))
        // The HW time is matched against today's UTC row.
        assertTrue(activity.label(R.id.hwTimeLabel) in tideTimes(activity, Utils.getCurrentDate()))
        assertTrue(activity.label(R.id.hwNum).matches(Regex("HW[12]")))
        assertEquals("HW" + pages[activity.mCurrentPosition], activity.label(R.id.chartNameLabel))
        assertEquals(activity.metadata.seaArea.getImagesForChartSet(false)[activity.mCurrentPosition], chartResource(activity))
        // The window label covers the present moment.
        val (from, to) = activity.label(R.id.dataLabel).split("-").map { Utils.returnDoubleFromTime(it) }
        // floorMod wraps over midnight: a window from 23:30 with now at 00:10 gives -1400 minutes,
        // which wraps to 40, within the hour.
        val now = Utils.returnDoubleFromTime(activity.label(R.id.timeLabel))
        assertTrue(Math.floorMod(((now - from) * 60).toInt(), 1440) <= 60 && Math.floorMod(((to - now) * 60).toInt(), 1440) <= 60)

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Not to be used for navigation", shadowOf(dialog).title)
        // Accepting the disclaimer stores the flag that hides it next time.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertTrue(activity.getSharedPreferences("MyPreferences", 0).getBoolean("IS_WARNING_TO_BE_HIDDEN", false))
    }

    @Test
    fun stepsBySwipeAndButtonsAndResets() {
        // After a pause and resume one swipe is still one step.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume().get()
        idleUntil { true }
        val start = activity.mCurrentPosition
        val startLabel = activity.label(R.id.chartNameLabel)
        activity.tappedForward(View(activity))
        // Positions wrap at 13 pages, so a step from 12 lands on 0.
        assertEquals((start + 1) % 13, activity.mCurrentPosition)
        assertEquals(activity.metadata.seaArea.getImagesForChartSet(false)[activity.mCurrentPosition], chartResource(activity))

        // A fling to the left on the chart steps back.
        val chart = activity.findViewById<TouchImageView>(R.id.touchImageView)
        val t = SystemClock.uptimeMillis()
        // All three events share the down time t, and the pointer moves 200 px left over 40 ms.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250f, 200f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150f, 200f, 0))
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 50f, 200f, 0))
        idleUntil { true }
        assertEquals(start, activity.mCurrentPosition)
        assertEquals(startLabel, activity.label(R.id.chartNameLabel))

        // Two SwipeRight broadcasts move two pages on from start, so each is handled once; moving
        // by broadcast also marks the page as planned ahead.
        val swipe = Intent("Swipe-Event").putExtra("message", "SwipeRight")
        LocalBroadcastManager.getInstance(activity).sendBroadcast(swipe)
        LocalBroadcastManager.getInstance(activity).sendBroadcast(swipe)
        idleUntil { true }
        assertEquals((start + 2) % 13, activity.mCurrentPosition)
        assertTrue(activity.isPlanningAhead)

        // Reset goes back to the present hour's page and clears the planning flag.
        activity.findViewById<View>(R.id.resetButton).performClick()
        assertEquals(start, activity.mCurrentPosition)
        assertEquals(startLabel, activity.label(R.id.chartNameLabel))
        assertFalse(activity.isPlanningAhead)
    }

    @Test
    fun stepPastMidnightChangesTheDayAndKeepsTheHighWatersDate() {
        val activity = startMain()
        val today = activity.label(R.id.dateButton)
        var steps = 0
        // Steps one hour at a time until the date label changes. steps++ < 40 allows 40 moves; if
        // the date never changes, the next assertion fails.
        while (activity.label(R.id.dateButton) == today && steps++ < 40) activity.moveForward()
        val tomorrow = Utils.getFormattedDateFromDate(addDays(Date(), 1), false)
        assertEquals(tomorrow, activity.label(R.id.dateButton))
        // The HW that the page counts from is still dated, unless the step read tomorrow's.
        if (activity.mCurrentPosition != 0) assertTrue(activity.label(R.id.hwNum).endsWith(" " + Utils.getCurrentDate()))
    }

    @Test
    fun pickedDateShowsItsHighWaterPage() {
        val activity = startMain()
        activity.findViewById<View>(R.id.dateButton).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 8 is September.
        picker.updateDate(year, 8, 9)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { true }
        assertEquals("9 Sep", activity.label(R.id.dateButton))
        // A picked date opens on the HW page and hides the current-time label.
        assertEquals("HW", activity.label(R.id.chartNameLabel))
        assertTrue(activity.label(R.id.hwTimeLabel) in tideTimes(activity, "9 Sep"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.timeLabel).visibility)

        // With the reference day 1 Jan a step back keeps the page shown, as a step forward on 31 Dec does.
        activity.tappedForward(View(activity))
        // Changing currentUtcDate after the forward step sets up the year-start edge before
        // stepping back.
        activity.currentUtcDate = "1 Jan"
        activity.tappedBackward(View(activity))
        // The expected 7 equals the position before the back step.
        assertEquals(7, activity.mCurrentPosition)
        assertEquals("HW+1", activity.label(R.id.chartNameLabel))
    }

    @Test
    fun chartButtonSwapsTheChartSet() {
        val activity = startMain()
        val button = activity.findViewById<View>(R.id.chartSelectButton)
        // The label reads "West" while the false set shows and "East" while the true set shows.
        assertEquals("West", activity.label(R.id.chartSelectButton))
        button.performClick()
        assertEquals("East", activity.label(R.id.chartSelectButton))
        assertEquals(activity.metadata.seaArea.getImagesForChartSet(true)[activity.mCurrentPosition], chartResource(activity))
        button.performClick()
        assertEquals(activity.metadata.seaArea.getImagesForChartSet(false)[activity.mCurrentPosition], chartResource(activity))
    }

    @Test
    fun tableFollowsThePaidState() {
        val activity = startMain()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.subscription_label).visibility)
        // Moving the expiry 30 days ahead and sending interaction 2 makes the activity load this
        // year's table and hide the subscription label.
        UserSettings.expirationDate = addDays(Date(), 30)
        activity.onFragmentInteraction(2)
        assertEquals("Dover $year", activity.label(R.id.databaseNameLabel))
        assertEquals("Dover$year", UserSettings.TideTableName)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.subscription_label).visibility)
    }

    @Test
    fun pageIndexFromHighWaterAndTime() {
        val activity = startMain()
        // The method is private, so it is reached through reflection.
        val method = MainActivity::class.java.getDeclaredMethod("getIndexOfPageAndTimeSpan", String::class.java, String::class.java)
        method.isAccessible = true
        fun page(hw: String, now: String) = method.invoke(activity, hw, now) as Int
        // At the exact hour of HW the page is 6, and each earlier hour lowers it by one.
        assertEquals(6, page("12:00", "12:00"))
        assertEquals(5, page("12:00", "11:30"))
        assertEquals(4, page("12:00", "10:30"))
        assertEquals(0, page("12:00", "06:00"))
        // The window runs from 6.5 hours before HW to 6.5 hours after; a minute outside gives -1.
        assertEquals(0, page("12:00", "05:30"))
        assertEquals(-1, page("12:00", "05:29"))
        assertEquals(12, page("12:00", "18:30"))
        assertEquals(-1, page("12:00", "18:31"))
        // Over midnight either way
        assertEquals(4, page("01:00", "23:00"))
        // Offsets wrap over midnight: HW at 23:00 with the time at 01:00 is two hours after, so
        // the page is 8.
        assertEquals(8, page("23:00", "01:00"))
    }
}
