/*
 * Robolectric tests of the popup menu and what its rows open: info pages, the rate tool, the UTC
 * setting, the set and course-to-steer tools with their clips, and the other-areas list. Rows are
 * tapped by index (0 purchase, 1 info, 2 rate tool, 3 settings, 4 set tool, 5 CTS tool, 6 other
 * areas), and opened dialogs are found by fragment tag. The purchase flags are set on UserSettings
 * directly before a row is tapped.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import encryption.navtech.co.uk.common.UserSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * The default zone is captured when each test's instance is built and put back after the test,
     * because the settings test changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun dialog(activity: MainActivity, tag: String) =
        activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment

    private fun shownHtml(activity: MainActivity): String {
        val webView = dialog(activity, "info").requireView().findViewById<WebView>(R.id.webView)
        return shadowOf(webView).lastLoadDataWithBaseURL.data
    }

    private fun compass(activity: MainActivity) = activity.findViewById<CompassView>(R.id.compassView)

    private fun startedClip(activity: MainActivity): Int {
        // Takes the next started activity off the queue, so each call checks a new launch.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        return intent.getIntExtra("PAYLOAD", 0)
    }

    @Test
    fun menuShowsItsRowsAndClosesOnATap() {
        val activity = startMain()
        val rows = menuRows(activity)
        assertEquals(7, rows.childCount)
        // Rows 4 and 5 are left out; each other row's text is the second child of its layout.
        val labels = listOf(0, 1, 2, 3, 6).map { ((rows.getChildAt(it) as LinearLayout).getChildAt(1) as TextView).text }
        assertEquals(listOf("InApp Purchase", "Info", "Rate tool", "Settings", "Other areas"), labels)
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        rows.getChildAt(1).performClick()
        assertFalse(popup.isShowing)
    }

    @Test
    fun infoShowsTheChartsPageOrTheCtsPage() {
        val activity = startMain()
        tapMenuRow(activity, 1)
        assertTrue(shownHtml(activity).contains("English Channel"))
        dialog(activity, "info").dismiss()

        // With the CTS tool bought, row 5 turns the tool on, which shows its info button.
        UserSettings.ctsToolIsPurchased = true
        tapMenuRow(activity, 5)
        activity.findViewById<View>(R.id.ctsInfoButton).performClick()
        idleUntil { true }
        assertTrue(shownHtml(activity).contains("Course to steer"))
    }

    @Test
    fun rateToolPlacesTheDaysRange() {
        val activity = startMain()
        tapMenuRow(activity, 2)
        val view = dialog(activity, "interpolator").requireView()
        fun text(id: Int) = view.findViewById<TextView>(id).text.toString()
        val range = Utils.getTideRangeForDate(activity.currentUtcDate!!, activity.db, UserSettings.TideTableName)
        assertEquals(range, text(R.id.rangeLabel))
        assertEquals("Dover mean tide ranges:", text(R.id.headerLabel))
        // Places the range between 3.2 and 6.0. A range of 4.6 gives 0.5, so the slider expects 5
        // (adding 0.5 rounds ten times the share) and the label expects 2.9 + 2.2 × 0.5 = 4.0.
        val share = (range.toDouble() - 3.2) / (6.0 - 3.2)
        assertEquals((0.5 + 10 * share).toInt(), view.findViewById<SeekBar>(R.id.tideRangeSlider).progress)
        assertEquals(String.format(Locale.getDefault(), "%.1f", 2.9 + 2.2 * share), text(R.id.intpLabel))

        // Moving the custom bounds to 1 and 3 puts the label between them at the same share: 2.0
        // for a share of 0.5.
        view.findViewById<CrystalRangeSeekbar>(R.id.rangeSliderCustom).setMinStartValue(1f).setMaxStartValue(3f).apply()
        assertEquals("1.0", text(R.id.tvMin))
        assertEquals("3.0", text(R.id.tvMax))
        assertEquals(String.format(Locale.getDefault(), "%.1f", 1 + 2 * share), text(R.id.intpLabel))
    }

    @Test
    fun settingsSwitchShowsTimesInUtcOrLocal() {
        // Kolkata keeps a fixed 5.5-hour offset with no daylight saving, so the UTC times are
        // exact shifts of the local ones.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        val activity = startMain()
        val localHw = activity.label(R.id.hwTimeLabel)
        assertEquals(Utils.getCurrentTime(false), activity.label(R.id.timeLabel))
        tapMenuRow(activity, 3)
        dialog(activity, "settings").requireView().findViewById<SwitchCompat>(R.id.utcSwitch).performClick()
        assertTrue(UserSettings.isUtcTime)
        assertEquals(Utils.getCurrentTime(true), activity.label(R.id.timeLabel))
        assertEquals("UT", activity.label(R.id.utLabel1))
        // A local HW of 17:45 should read 12:15 in UTC.
        assertEquals(Utils.getAddedTimeString(Utils.returnDoubleFromTime(localHw), -5.5), activity.label(R.id.hwTimeLabel))
    }

    @Test
    fun toolsThatArentBoughtPlayTheirClips() {
        val activity = startMain()
        // Without a purchase, rows 4 and 5 start VideoActivity with their clip and leave both
        // compass tools off.
        tapMenuRow(activity, 4)
        assertEquals(R.raw.set_tool, startedClip(activity))
        tapMenuRow(activity, 5)
        assertEquals(R.raw.cts_android, startedClip(activity))
        assertFalse(compass(activity).isSetTool || compass(activity).isCtsTool)

        val intent = Intent(activity, VideoActivity::class.java).putExtra("PAYLOAD", R.raw.set_tool)
        // Builds VideoActivity directly to check the URI it plays and that the completion listener
        // finishes it.
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val view = video.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView
        assertEquals("android.resource://${video.packageName}/${R.raw.set_tool}", shadowOf(view).videoURIString)
        shadowOf(view).onCompletionListener.onCompletion(null)
        assertTrue(video.isFinishing)
    }

    @Test
    fun setToolTogglesAndGivesWayToTheCtsTool() {
        val activity = startMain()
        UserSettings.setToolIsPurchased = true
        UserSettings.ctsToolIsPurchased = true
        tapMenuRow(activity, 4)
        assertTrue(compass(activity).isSetTool)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.set_wrapper).visibility)
        // A second tap on row 4 turns the set tool off and hides its wrapper.
        tapMenuRow(activity, 4)
        assertFalse(compass(activity).isSetTool)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.set_wrapper).visibility)

        tapMenuRow(activity, 4)
        // The two tools exclude each other: turning one on turns the other off.
        tapMenuRow(activity, 5)
        assertFalse(compass(activity).isSetTool)
        assertTrue(compass(activity).isCtsTool)
        tapMenuRow(activity, 4)
        assertTrue(compass(activity).isSetTool)
        assertFalse(compass(activity).isCtsTool)
    }

    @Test
    fun ctsToolScalesAndComesBackAfterARotation() {
        val activity = startMain()
        UserSettings.ctsToolIsPurchased = true
        tapMenuRow(activity, 5)
        assertTrue(compass(activity).isCtsTool)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ctsView).visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.validityView).visibility)

        // Progress 30 gives scale 70.0. A second activity started afterwards shows both values
        // too, so they outlive the first activity.
        activity.findViewById<SeekBar>(R.id.seekBar).progress = 30
        assertEquals(70.0, compass(activity).scaleFactor, 0.0)
        val next = startMain()
        assertEquals(30, next.findViewById<SeekBar>(R.id.seekBar).progress)
        assertEquals(70.0, compass(next).scaleFactor, 0.0)

        // A configuration change turns the CTS tool off at once and brings it back after the
        // looper runs.
        activity.onConfigurationChanged(activity.resources.configuration)
        assertFalse(compass(activity).isCtsTool)
        idleUntil { compass(activity).isCtsTool }
        assertTrue(compass(activity).isCtsTool)
        assertFalse(activity.isInCtsToolMode)

        // Tapping row 5 again turns the tool off and removes its view from the layout.
        tapMenuRow(activity, 5)
        assertFalse(compass(activity).isCtsTool)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ctsView).visibility)
    }

    @Test
    fun otherAreasListsTheRestAndAsksForTheirStorePages() {
        val activity = startMain()
        tapMenuRow(activity, 6)
        val intent = shadowOf(activity).nextStartedActivity
        val about = Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
        val list = about.findViewById<LinearLayout>(R.id.linearLayout).getChildAt(0) as ListView
        // The list holds 16 other areas, and the app's own English Channel area is not among them.
        assertEquals(16, list.adapter.count)
        assertFalse((0 until 16).any { list.adapter.getItem(it).toString().contains("English Channel") })
        // Item 0 opens the Play Store app on a page ending in the np337 id; the last item opens a
        // different app's page.
        list.performItemClick(null, 0, 0)
        val store = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("com.android.vending", store.`package`)
        assertTrue(store.dataString!!.endsWith("istreams_kotlin_flavours.np337"))
        list.performItemClick(null, 15, 15)
        assertTrue(shadowOf(about).nextStartedActivity.dataString!!.endsWith("id=uk.co.navsoft.dutchlog"))
    }
}
