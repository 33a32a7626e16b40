/*
 * Runs the main tidal-stream screen. It picks one of thirteen hourly chart pages around high
 * water, shows that page's time window and the high-water time, and lets the user step through
 * pages by swipe, arrow buttons, the date picker or the reset button. Page state lives in
 * mCurrentPosition, currentUtcHW, currentUtcDateTime and projectedHwTimeDate: the navigation
 * methods change these and then call displayPage, which derives the labels, the chart image and
 * whether the screen is in real-time or planning mode. While the activity is resumed, a Handler
 * runnable calls getTime every 10 seconds so the page follows the clock, unless the user is
 * planning ahead. Draggable handles over the chart feed their screen positions into CompassView
 * through updateCompassView, which drives a set tool and a course-to-steer tool.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.Color
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.github.zawadz88.materialpopupmenu.popupMenu
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.ortiz.touchview.TouchImageView

import encryption.navtech.co.uk.common.MetaData
import encryption.navtech.co.uk.common.UserSettings

import java.util.Calendar
import java.util.Date
import java.util.Timer

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity(), Interpolator.OnFragmentInteractionListener, InfoFragment.OnFragmentInteractionListener,
    SettingsFragment.OnFragmentInteractionListener {

    private var billingClient : BillingClient? = null
    /**
     * Page labels indexed by mCurrentPosition 0..12. Index 6 is the high-water page, and every
     * other entry is a signed hour offset from it, so index 8 reads "+2" and index 2 reads "-4".
     */
    private val chartName = arrayOf("-6","-5","-4","-3","-2","-1","HW","+1", "+2", "+3", "+4", "+5", "+6")
    /**
     * Image resources indexed by mCurrentPosition in the same order as chartName. The single-entry
     * placeholder is replaced in onCreate and again in chartButtonToggled.
     */
    private var chartsArray : Array<Int> = arrayOf(0)

    /**
     * Shared MetaData object. Its seaArea is set in onCreate from the build flavour and then
     * supplies the database prefix, the chart images and the chart-set button text.
     */
    var metadata: MetaData = MetaData
    /**
     * Assigned in onCreate and closed in onDestroy, after chartCursor, which was read from it.
     */
    lateinit var db: TideDatabase

    // variable to track event time
    var currentUtcHW : String = "" // utc time
    /**
     * Current UTC clock time as a string. It is refreshed in onCreate and on each getTime tick,
     * and is compared with currentUtcHW to find the real-time page.
     */
    var currentUtcTime: String = "" //utc time
    /**
     * Reference date for high-water lookups. It starts as now, and paging and the date picker move
     * it, so getHWDataAndUpdateHwLabel can load the high water of another day.
     */
    lateinit var currentUtcDateTime: Date
    /**
     * Reference date as "d MMM" text. moveForward and moveBackward compare it with "31 Dec" and "1
     * Jan" to stop paging past the ends of the year.
     */
    var currentUtcDate: String? = null

    /**
     * Time represented by the page being shown. displayPage rebuilds it from currentUtcHW plus the
     * page's hour offset, and each paging step moves it by one hour.
     */
    lateinit var projectedHwTimeDate: Date
    var imagePrefix : String? = null
    /**
     * When true, getTime only updates the clock text and leaves the shown page alone, so a page
     * the user chose is not replaced by the real-time one.
     */
    var isPlanningAhead : Boolean = false

    private lateinit var infoFragment: InfoFragment
    private lateinit var interpolatorFragment: Interpolator
    private lateinit var inAppFragment: InAppPurchasesFragment
    private lateinit var settingsFragment: SettingsFragment

    /**
     * Each run calls getTime(true), which posts this runnable again 10 seconds later. This keeps
     * the clock loop going until onPause removes it.
     */
    private val runnable : Runnable = object : Runnable {
        override fun run() {
            getTime(true)
        }
    }
    /**
     * Created when the activity is constructed, so it posts to the main thread's looper and the
     * runnable can touch views directly.
     */
    private val customHandler = Handler()

    // objects needed to be references throughout the app
    lateinit var dateButton: Button
    lateinit var menuButton: ImageButton
    lateinit var hwNum: TextView
    lateinit var hwTimeLabel: TextView
    lateinit var timeDisplay: TextView
    lateinit var chartNameLabel: TextView
    lateinit var dataLabel: TextView
    lateinit var utLabel1: TextView
    lateinit var utLabel2: TextView

    lateinit var databaseNameLabel : TextView
    /**
     * Rows of the TidalHours table, one per page. displayPage moves the cursor to mCurrentPosition
     * and reads columns 1 and 2 as hour offsets for the time window label.
     */
    lateinit var chartCursor : Cursor

    /**
     * Set by onConfigurationChanged to record which tool was showing before a rotation hid it, so
     * the delayed task can bring it back.
     */
    var isInSetToolMode = false
    var isInCtsToolMode = false

    /**
     * Current page index, 0..12. The value -1 means no span matched, and displayPage falls back to
     * page 6 in that case.
     */
    var mCurrentPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must come first, because the chart images, button text and database names below all read
        // metadata.seaArea.
        metadata.seaArea = Utils.getSeaAreaForBuildId(BuildConfig.FLAVOR)

        // billing stuff
        Billing(this,View(this))

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        val tp = findViewById<TextView>(R.id.subscription_label)
        tp.text = String.format("\uD83D\uDED2 to enable %d tides ", Calendar.getInstance()[Calendar.YEAR])

        projectedHwTimeDate = Date()

        // Passing false loads the default chart set, matching the chart-set button's unselected
        // state.
        chartsArray = metadata.seaArea.getImagesForChartSet(false)
        // hide the chart set button when the sea area has no alternative chart set
        val mChartSelectButton = findViewById<MaterialButton>(R.id.chartSelectButton)
        if (metadata.seaArea.getTextForChartSetButton(mChartSelectButton.isSelected()) == "") {
            findViewById<MaterialButton>(R.id.chartSelectButton).visibility = View.GONE
        }

        (findViewById<MaterialButton>(R.id.chartSelectButton)).text = metadata.seaArea.getTextForChartSetButton(findViewById<MaterialButton>(R.id.chartSelectButton).isSelected())

        // set useful references such as context
        UserSettings.context = this

        //set layout constraints
        val constraint = ConstraintSet()
        constraint.clone(findViewById<ConstraintLayout>(R.id.constr))
        // The seek bar takes half the layout width on phones and a third on tablets.
        if (!Utils.isTablet(this))
            constraint.constrainPercentWidth(findViewById<SeekBar>(R.id.seekBar).id, 0.5f)
        else
            constraint.constrainPercentWidth(findViewById<SeekBar>(R.id.seekBar).id, 0.33f)
        // Top and start constraints are cleared so that the bottom anchor to the parent alone
        // places the seek bar.
        constraint.clear(findViewById<SeekBar>(R.id.seekBar).id,ConstraintSet.TOP);
        constraint.clear(findViewById<SeekBar>(R.id.seekBar).id,ConstraintSet.START);
        constraint.connect(findViewById<SeekBar>(R.id.seekBar).id, ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        constraint.applyTo(findViewById<ConstraintLayout>(R.id.constr))


        // Paid users read the current-year table and others read the base table. The choice lands
        // in UserSettings.TideTableName, which the high-water lookups and labels below read.
        if (IstreamsProducts.paidUp(this)) {
            UserSettings.TideTableName = Utils.getCurrentYearDatabaseName(metadata.seaArea.databasePrefix())
        } else {
            UserSettings.TideTableName = Utils.getBaseDatabaseName(metadata.seaArea.databasePrefix())
        }

        imagePrefix = metadata.imagePrefix_main

        db = TideDatabase(this)
        // The cursor stays open for the activity's lifetime, because every displayPage call
        // repositions it.
        chartCursor = db.getArrayFromDbTable("TidalHours")

        currentUtcDate = Utils.getCurrentDate()
        currentUtcDateTime = Calendar.getInstance().time

        // initialise labels
        dateButton = findViewById<Button>(R.id.dateButton)
        dateButton.text = Utils.getFormattedDateFromDate(Date(),UserSettings.isUtcTime)
        dateButton.setTextColor(Color.parseColor(Utils.getGreenColour()))

        hwTimeLabel = findViewById<TextView>(R.id.hwTimeLabel)
        hwNum = findViewById<TextView>(R.id.hwNum)

        utLabel1 = findViewById<TextView>(R.id.utLabel1)
        utLabel2 = findViewById<TextView>(R.id.utLabel2)

        dataLabel = findViewById<TextView>(R.id.dataLabel)
        chartNameLabel = findViewById<TextView>(R.id.chartNameLabel)
        menuButton = findViewById<ImageButton>(R.id.menuButton)

        currentUtcTime = Utils.getCurrentTime(true)
        // First page index from the clock. switchAppMode below recomputes it through
        // resetButtonTapped after a fresh high-water lookup.
        mCurrentPosition = getIndexOfPageAndTimeSpan(currentUtcHW, currentUtcTime)
        getHWDataAndUpdateHwLabel(currentUtcDateTime)

        // update time display
        var offsetSec = Utils.getSecondsDiffFromUTC(UserSettings.isUtcTime)
        timeDisplay = findViewById<TextView>(R.id.timeLabel)
        timeDisplay.text = Utils.getLocalTimeString(Utils.returnDoubleFromTime(currentUtcTime), offsetSec)
        databaseNameLabel = findViewById<TextView>(R.id.databaseNameLabel)
        // Must run after timeDisplay, databaseNameLabel and the other lateinit views are bound. It
        // writes them and ends in resetButtonTapped, which shows the real-time page.
        switchAppMode()
        chartCursor.moveToPosition(mCurrentPosition)

        findViewById<MaterialCardView>(R.id.validityView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view:View?,event: MotionEvent?) : Boolean {

                // Drag handler for the validity card. MOVE events reposition the card, and any
                // action other than DOWN or MOVE returns false.
                when (event?.action) {

                    // The branch is empty but falls through to return true, so the gesture is
                    // claimed and later MOVE events reach this listener.
                    MotionEvent.ACTION_DOWN -> {

                    }

                    MotionEvent.ACTION_MOVE -> {

                        val x = event.x
                        val y = event.y
                        val pos = IntArray(2)
                        findViewById<MaterialCardView>(R.id.validityView).getLocationInWindow(pos)

                        Log.d("zzz",String.format("%f %f",x,y))

                        // The new position combines the touch point inside the view, the view's
                        // window location and its pivot. A zero-duration animation makes the card
                        // follow the finger with no easing.
                        view!!.animate().x(event.x + pos[0] - findViewById<MaterialCardView>(R.id.validityView).pivotX).y(event.y + pos[1] - findViewById<MaterialCardView>(R.id.validityView).pivotY).setDuration(0).start()
                    }

                    else -> return false
                }

                // indicate event was handled
                return true

            }
        }
        )

        // Drags the set-tool handle. Each move is followed by updateCompassView, so the compass
        // line and bearing text track the handle.
        findViewById<MaterialCardView>(R.id.set_wrapper).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view:View?, event: MotionEvent?) : Boolean {

                when (event?.action) {

                    MotionEvent.ACTION_DOWN -> {
                    }

                    MotionEvent.ACTION_MOVE -> {
                        var pos = IntArray(2)
                        findViewById<MaterialCardView>(R.id.set_wrapper).getLocationInWindow(pos)
                        view!!.animate().x(event.x + pos[0] - findViewById<MaterialCardView>(R.id.set_wrapper).pivotX).y(event.y + pos[1] - findViewById<MaterialCardView>(R.id.set_wrapper).pivotY).setDuration(0).start()
                        updateCompassView()
                    }

                    else -> return false
                }

                // indicate event was handled
                return true

            }
        }
        )

        // TRK line ----------
        findViewById<LinearLayout>(R.id.arrowWrapper).setOnTouchListener(object : View.OnTouchListener {
            // Drags the track-line end handle. The TRK label and value are hidden while dragging
            // and shown again when the gesture ends.
            override fun onTouch(view:View?, event: MotionEvent?) : Boolean {

                when (event?.action) {

                    MotionEvent.ACTION_MOVE -> {

                        val pos = IntArray(2)
                        findViewById<LinearLayout>(R.id.arrowWrapper).getLocationInWindow(pos)

                        // The text is hidden during the move so it does not sit under the finger.
                        findViewById<TextView>(R.id.trkLabel).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.trkValue).visibility = View.INVISIBLE

                        view!!.animate().x(event.x + pos[0] - findViewById<LinearLayout>(R.id.arrowWrapper).pivotX)
                            .y(event.y + pos[1] - findViewById<LinearLayout>(R.id.arrowWrapper).pivotY).setDuration(0).start()
                        updateCompassView()
                    }

                    // Returning true here keeps the gesture, so the MOVE events that follow are
                    // delivered to this listener.
                    MotionEvent.ACTION_DOWN -> {

                    }
                    else -> {
                        // UP, CANCEL and any other action restore the labels and return false.
                        findViewById<TextView>(R.id.trkLabel).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.trkValue).visibility = View.VISIBLE
                        return false
                    }
                }

                // indicate event was handled
                return true

            }
        }
        )

        // Drag set/rate bubbles
        findViewById<LinearLayout>(R.id.lineExtWrapper).setOnTouchListener(object : View.OnTouchListener {
            // Drags the line-extension handle, which acts as the shared point for the set, rate
            // and track angles, and hides the set and rate readouts while it moves.
            override fun onTouch(view:View?, event: MotionEvent?) : Boolean {

                when (event?.action) {

                    MotionEvent.ACTION_MOVE -> {

                            val pos = IntArray(2)
                            findViewById<LinearLayout>(R.id.lineExtWrapper).getLocationInWindow(pos)

                            // All four set and rate texts are hidden together and restored
                            // together in the else branch below.
                            findViewById<TextView>(R.id.setLabel).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.setValue).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.rateLabel).visibility = View.INVISIBLE
                            findViewById<TextView>(R.id.rateValue).visibility = View.INVISIBLE

                            view!!.animate().x(event.x + pos[0] - findViewById<LinearLayout>(R.id.lineExtWrapper).pivotX).y(event.y + pos[1] - findViewById<LinearLayout>(R.id.lineExtWrapper).pivotY).setDuration(0).start()
                            updateCompassView()

                    }

                    MotionEvent.ACTION_DOWN -> {

                    }
                    else -> {
                        findViewById<TextView>(R.id.setLabel).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.setValue).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.rateLabel).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.rateValue).visibility = View.VISIBLE
                        return false
                    }
                }

                // indicate event was handled
                return true

            }
        }
        )

        // Drag Boat
        findViewById<LinearLayout>(R.id.boatWrapper).setOnTouchListener(object : View.OnTouchListener {
            // Drags the boat handle, which is the start point of the compass line in CTS mode, and
            // hides the speed readout while it moves.
            override fun onTouch(view:View?, event: MotionEvent?) : Boolean {

                when (event?.action) {

                    MotionEvent.ACTION_MOVE -> {

                        val pos = IntArray(2)
                        findViewById<LinearLayout>(R.id.boatWrapper).getLocationInWindow(pos)

                        findViewById<TextView>(R.id.spdLabel).visibility = View.INVISIBLE
                        findViewById<TextView>(R.id.spdValue).visibility = View.INVISIBLE


                        view!!.animate().x(event.x + pos[0] - findViewById<LinearLayout>(R.id.boatWrapper).pivotX).y(event.y + pos[1] - findViewById<LinearLayout>(R.id.boatWrapper).pivotY).setDuration(0).start()
                        updateCompassView()
                    }

                    MotionEvent.ACTION_DOWN -> {

                    }
                    else -> {
                        findViewById<TextView>(R.id.spdLabel).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.spdValue).visibility = View.VISIBLE
                        return false
                    }
                }


                // indicate event was handled
                return true

            }
        }
        )

        // One private preferences file holds both the disclaimer flag and the saved seek-bar
        // scale.
        val preferences: SharedPreferences = UserSettings.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
        // show warning
        val isWarningAlreadyShown: Boolean
        // The flag is stored by HideWarningClickListener. Once it is set, the navigation
        // disclaimer is skipped on later launches.
        isWarningAlreadyShown = preferences.getBoolean("IS_WARNING_TO_BE_HIDDEN", false)
        if (!isWarningAlreadyShown) {
            val adb = AlertDialog.Builder(this)
            adb.setTitle("Not to be used for navigation")
            adb.setMessage("Not to be used as a primary source of tide or tidal stream information.")
            adb.setPositiveButton("Agree - Don't show again", HideWarningClickListener(preferences))
            adb.show()
        }

        (findViewById<TextView>(R.id.setLabel)).setTextColor(Color.parseColor("#5ac8fa"))

        (findViewById<TextView>(R.id.rateLabel)).setTextColor(Color.parseColor("#5ac8fa"))
        (findViewById<TextView>(R.id.trkLabel)).setTextColor(Color.parseColor("#ff9500"))
        (findViewById<TextView>(R.id.spdLabel)).setTextColor(Color.MAGENTA)
        (findViewById<TextView>(R.id.ctsLabel)).setTextColor(Color.MAGENTA)
        (findViewById<TextView>(R.id.gspLabel)).setTextColor(Color.parseColor("#ff9500"))


        // SeekBar stuff - set to default value
        (findViewById<SeekBar>(R.id.seekBar)).progress = preferences.getInt("CTS_SCALE",60)
        (findViewById<CompassView>(R.id.compassView)).scaleFactor = findViewById<SeekBar>(R.id.seekBar).progress+40.0
        (findViewById<SeekBar>(R.id.seekBar)).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            // The compass scale is the seek-bar progress plus 40, so the default progress of 60
            // gives a scaleFactor of 100.0.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                (findViewById<CompassView>(R.id.compassView)).scaleFactor = progress + 40.0
                // Each change is written with commit, so the file is updated synchronously and the
                // next launch restores the same scale.
                preferences.edit().putInt("CTS_SCALE", progress).commit()
                Log.d("zzz", progress.toString())
                return
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                return
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                return
            }
        })

        // A horizontal fling on the chart steps the page through the "Swipe-Event" broadcast.
        val swipeDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // Flings that are mostly vertical are ignored, so only horizontal flings change
                // the page.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false
                // A positive horizontal velocity sends SwipeRight, which mMessageReceiver maps to
                // moveForward. A negative one sends SwipeLeft, which maps to moveBackward.
                val intent = Intent("Swipe-Event").putExtra("message", if (velocityX > 0) "SwipeRight" else "SwipeLeft")
                return LocalBroadcastManager.getInstance(this@MainActivity).sendBroadcast(intent)
            }
        })
        // The listener returns false so the TouchImageView still gets the event and can pan and
        // zoom while flings are detected.
        findViewById<TouchImageView>(R.id.touchImageView).setOnTouchListener { _, event -> swipeDetector.onTouchEvent(event); false }

        }



    /**
     * Tool overlays are hidden across a rotation because their screen coordinates become stale.
     * The flags record which tool to restore, and ConfigurationChangedTimerTask runs after a 500 ms
     * delay for layout to settle.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only one tool is recorded, because the else-if skips the CTS check when the set tool is
        // active.
        if (findViewById<CompassView>(R.id.compassView).isSetTool) {
            setHide()
            isInSetToolMode = true
        } else if (findViewById<CompassView>(R.id.compassView).isCtsTool) {
            ctsHide()
            isInCtsToolMode = true
        }

        val t = Timer("setting",false)
        t.schedule(ConfigurationChangedTimerTask(this), 500)

        return

    }

    /**
     * Reads the on-screen centre of each drag handle, as location plus pivot, into CompassView's
     * start, end and next points. It then rotates the overlay images and fills the readouts for
     * whichever tool is active, and finally redraws the compass.
     */
    fun updateCompassView() {

        var pos = IntArray(2)

        // point1
        if (findViewById<CompassView>(R.id.compassView).isCtsTool) {
            // In CTS mode the line starts at the boat. Otherwise it starts at the set handle.
            findViewById<LinearLayout>(R.id.boatWrapper).getLocationOnScreen(pos)
            findViewById<CompassView>(R.id.compassView).startX = pos[0] + findViewById<LinearLayout>(R.id.boatWrapper).pivotX
            findViewById<CompassView>(R.id.compassView).startY = pos[1] + findViewById<LinearLayout>(R.id.boatWrapper).pivotY
        } else {
            findViewById<MaterialCardView>(R.id.set_wrapper).getLocationOnScreen(pos)
            findViewById<CompassView>(R.id.compassView).startX = pos[0] + findViewById<MaterialCardView>(R.id.set_wrapper).pivotX
            findViewById<CompassView>(R.id.compassView).startY = pos[1] + findViewById<MaterialCardView>(R.id.set_wrapper).pivotY
        }

        // A new array is used so the start point already stored is not read back by mistake.
        pos = IntArray(2)

        // point2
        findViewById<LinearLayout>(R.id.arrowWrapper).getLocationOnScreen(pos)
        var pos2 = IntArray(2)
        findViewById<LinearLayout>(R.id.lineExtWrapper).getLocationOnScreen(pos2)

        // The end point is always the arrow handle, and the next point is always the
        // line-extension handle, in both modes.
        findViewById<CompassView>(R.id.compassView).endX = pos[0] + findViewById<LinearLayout>(R.id.arrowWrapper).pivotX
        findViewById<CompassView>(R.id.compassView).endY = pos[1] + findViewById<LinearLayout>(R.id.arrowWrapper).pivotY
        findViewById<CompassView>(R.id.compassView).nextX = pos2[0] + findViewById<LinearLayout>(R.id.lineExtWrapper).pivotX
        findViewById<CompassView>(R.id.compassView).nextY = pos2[1] + findViewById<LinearLayout>(R.id.lineExtWrapper).pivotY

        if (findViewById<CompassView>(R.id.compassView).isCtsTool) {
            // calcPoints must run before the midpoints and the rounded rate and speed values are
            // read below.
            findViewById<CompassView>(R.id.compassView).calcPoints()
            // Angles are the Utils.pointPair value plus 270, wrapped with % 360. For example, a
            // pointPair result of 100 gives 370, which wraps to 10 degrees of rotation.
            var correctedAngle = (Utils.pointPair(Point(findViewById<CompassView>(R.id.compassView).nextX.toInt(),findViewById<CompassView>(R.id.compassView).nextY.toInt()),
                    Point(findViewById<CompassView>(R.id.compassView).endX.toInt(),findViewById<CompassView>(R.id.compassView).endY.toInt())) + 270)

            findViewById<ImageView>(R.id.trkBoat).rotation = (correctedAngle % 360).toFloat()
            // The arrow image is turned a quarter turn further than the boat, and its image is
            // switched to the divider icon used in CTS mode.
            findViewById<ImageView>(R.id.arrow_imgview).rotation = ((correctedAngle + 90) % 360).toFloat()
            findViewById<ImageView>(R.id.arrow_imgview).setImageResource(R.mipmap.divider_icon)

            correctedAngle = (Utils.pointPair(Point(findViewById<CompassView>(R.id.compassView).nextX.toInt(),findViewById<CompassView>(R.id.compassView).nextY.toInt()),
                    Point(findViewById<CompassView>(R.id.compassView).startX.toInt(),findViewById<CompassView>(R.id.compassView).startY.toInt())) + 270)
            findViewById<ImageView>(R.id.lineExt).rotation = (correctedAngle % 360).toFloat()

            // Each arrow image is centred on its CompassView midpoint by subtracting half its own
            // width and height from the midpoint.
            findViewById<ImageView>(R.id.setArrows).translationX = (findViewById<CompassView>(R.id.compassView).midPoint1.x - findViewById<ImageView>(R.id.setArrows).width/2).toFloat()
            findViewById<ImageView>(R.id.setArrows).translationY = (findViewById<CompassView>(R.id.compassView).midPoint1.y - findViewById<ImageView>(R.id.setArrows).height/2).toFloat()

            correctedAngle = (Utils.pointPair(Point(findViewById<CompassView>(R.id.compassView).endX.toInt(),findViewById<CompassView>(R.id.compassView).endY.toInt()),
                    Point(findViewById<CompassView>(R.id.compassView).startX.toInt(),findViewById<CompassView>(R.id.compassView).startY.toInt())) + 270)
            findViewById<ImageView>(R.id.setArrows).rotation = (correctedAngle % 360).toFloat()


            findViewById<ImageView>(R.id.spdArrows).translationX = (findViewById<CompassView>(R.id.compassView).midPoint2.x - findViewById<ImageView>(R.id.spdArrows).width/2).toFloat()
            findViewById<ImageView>(R.id.spdArrows).translationY = (findViewById<CompassView>(R.id.compassView).midPoint2.y - findViewById<ImageView>(R.id.spdArrows).height/2).toFloat()
            // The speed arrows share the boat's rotation, so the CTS value shown later is the boat
            // heading.
            findViewById<ImageView>(R.id.spdArrows).rotation = findViewById<ImageView>(R.id.trkBoat).rotation

            findViewById<ImageView>(R.id.gspArrows).translationX = (findViewById<CompassView>(R.id.compassView).midPoint3.x - findViewById<ImageView>(R.id.gspArrows).width/2).toFloat()
            findViewById<ImageView>(R.id.gspArrows).translationY = (findViewById<CompassView>(R.id.compassView).midPoint3.y - findViewById<ImageView>(R.id.gspArrows).height/2).toFloat()
            // The ground-speed arrows share the line-extension rotation, and the TRK value is read
            // from them.
            findViewById<ImageView>(R.id.gspArrows).rotation = findViewById<ImageView>(R.id.lineExt).rotation

            // Bearings are rounded and zero-padded to three digits, so a rotation of 7.4 is shown
            // as "007".
            findViewById<TextView>(R.id.setValue).text = String.format("%03d", findViewById<ImageView>(R.id.setArrows).rotation.roundToInt())
            findViewById<TextView>(R.id.rateValue).text = (findViewById<CompassView>(R.id.compassView).tideRate_rnd).toString()
            findViewById<TextView>(R.id.trkValue).text = String.format("%03d",findViewById<ImageView>(R.id.gspArrows).rotation.roundToInt())
            findViewById<TextView>(R.id.spdValue).text = findViewById<CompassView>(R.id.compassView).boatSpeed_rnd.toString()

            // check if valid angles
            var validAngleCheck = testAnglesAreValid()
            if (validAngleCheck) {
                // CTS and ground speed are only published when testAnglesAreValid accepts the
                // geometry. Otherwise they show "N/A", and isValidAngles is cleared so the compass
                // can reflect it.
                findViewById<TextView>(R.id.ctsValue).text = String.format("%03d",findViewById<ImageView>(R.id.spdArrows).rotation.roundToInt())
                findViewById<TextView>(R.id.gspValue).text = findViewById<CompassView>(R.id.compassView).grndSpeed_rnd.toString()
                findViewById<CompassView>(R.id.compassView).cts = findViewById<ImageView>(R.id.spdArrows).rotation.toDouble()
                findViewById<CompassView>(R.id.compassView).isValidAngles = true
            } else {
                findViewById<TextView>(R.id.ctsValue).text = "N/A"
                findViewById<TextView>(R.id.gspValue).text = "N/A"
                findViewById<CompassView>(R.id.compassView).isValidAngles = false
            }
        } else {
            // Set mode uses a single angle from the end handle to the start handle. The arrowhead
            // image is turned to that angle, and the angle is printed to whole degrees.
            var correctedAngle = (Utils.pointPair(Point(findViewById<CompassView>(R.id.compassView).endX.toInt(),
                    findViewById<CompassView>(R.id.compassView).endY.toInt()),
                    Point(findViewById<CompassView>(R.id.compassView).startX.toInt(),findViewById<CompassView>(R.id.compassView).startY.toInt())) + 270)
            findViewById<ImageView>(R.id.arrow_imgview).setImageResource(R.mipmap.arrow_head)
            (findViewById<ImageView>(R.id.arrow_imgview)).rotation = (correctedAngle % 360).toFloat()
            (findViewById<TextView>(R.id.set_textview)).text = String.format(" %03.0f  ̊ ", correctedAngle % 360)
        }

        // Forces CompassView to redraw with the new points and flags.
        findViewById<CompassView>(R.id.compassView).invalidate()

    }

    /**
     * Finds the angle from the line-extension handle to the arrow handle and the angle from it to
     * the boat handle, both from the handles' top-left screen corners, and takes their difference
     * in the range 0..359. The geometry is rejected when the whole-degree difference falls between
     * 91 and 269.
     */
    fun testAnglesAreValid() : Boolean {
        var validAngles : Boolean

        val pos = IntArray(2)

        // point1
        findViewById<LinearLayout>(R.id.lineExtWrapper).getLocationOnScreen(pos)

        val pos1 = IntArray(2)
        // point2
        findViewById<LinearLayout>(R.id.arrowWrapper).getLocationOnScreen(pos1)

        // Both angles use the same pointPair-plus-270 and % 360 rule as updateCompassView.
        var correctedAngle1 = (Utils.pointPair(Point(pos[0],pos[1]),
                Point(pos1[0],
                        pos1[1])) + 270)%360

        findViewById<LinearLayout>(R.id.boatWrapper).getLocationOnScreen(pos1)

        var correctedAngle2 = (Utils.pointPair(Point(pos[0],pos[1]),
                Point(pos1[0],
                        pos1[1])) + 270)%360

        // Negative differences are moved into range. For example, 20 minus 300 gives -280, which
        // becomes 80 and is accepted, while 200 minus 30 gives 170, which is rejected.
        var tempAngle = correctedAngle2 - correctedAngle1
        if (tempAngle < 0) { tempAngle += 360}

        // The loop tests every whole degree from 91 to 269 against the truncated difference, so
        // 90.9 passes and 91.0 fails.
        var ii = 91
        validAngles = true
        while (ii < 270) {
            if (ii == tempAngle.toInt()) {validAngles = false}
            ++ii
        }

        return validAngles
    }

    // Event handler for custom items (items with custom view)
    fun onCustomItemsClicked(view: View) {
        // The popup menu content comes from PopupMenuSetup, which is given this activity, and the
        // menu is anchored to the tapped view.
        popupMenu ( PopupMenuSetup(this)
        ).show(this, view)
    }

    /**
     * Shows the set tool. The isSetTool flag switches updateCompassView to the set-mode branch.
     */
    fun setShow() {
        findViewById<CompassView>(R.id.compassView).visibility = View.VISIBLE
        findViewById<MaterialCardView>(R.id.set_wrapper).visibility = View.VISIBLE
        findViewById<CompassView>(R.id.compassView).isSetTool = true
        findViewById<ImageView>(R.id.arrow_imgview).visibility = View.VISIBLE
    }

    /**
     * Hides the set tool and clears isSetTool, so updateCompassView stops using the set handle as
     * its start point.
     */
    fun setHide() {
        findViewById<CompassView>(R.id.compassView).visibility = View.INVISIBLE

        findViewById<MaterialCardView>(R.id.set_wrapper).visibility = View.INVISIBLE
        findViewById<CompassView>(R.id.compassView).isSetTool = false
        findViewById<ImageView>(R.id.arrow_imgview).visibility = View.INVISIBLE
    }

    /**
     * Shows every CTS overlay and makes the seek bar fully opaque. Setting isCtsTool switches
     * updateCompassView to use the boat as the start point.
     */
    fun ctsShow() {
        findViewById<CompassView>(R.id.compassView).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.VISIBLE
        findViewById<SeekBar>(R.id.seekBar).setAlpha(1.0f)
        val t = Timer("SettingUp", false)
        // After 5 s, CtsShowTimerTask runs against this activity.
        t.schedule(CtsShowTimerTask(this), 5000)
        findViewById<CompassView>(R.id.compassView).isCtsTool = true
        findViewById<LinearLayout>(R.id.boatWrapper).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.lineExt).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.setArrows).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.spdArrows).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.gspArrows).visibility = View.VISIBLE
        findViewById<MaterialCardView>(R.id.ctsView).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.arrow_imgview).visibility = View.VISIBLE
        findViewById<Button>(R.id.ctsInfoButton).visibility = View.VISIBLE
        findViewById<MaterialCardView>(R.id.validityView).visibility = View.INVISIBLE
    }

    /**
     * Undoes ctsShow. The arrow images and info views use GONE so they take no layout space, and
     * the validity card is shown again.
     */
    fun ctsHide() {
        findViewById<CompassView>(R.id.compassView).visibility = View.INVISIBLE
        findViewById<SeekBar>(R.id.seekBar).visibility = View.INVISIBLE
        findViewById<CompassView>(R.id.compassView).isCtsTool = false
        findViewById<LinearLayout>(R.id.boatWrapper).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.lineExt).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.setArrows).visibility = View.GONE
        findViewById<ImageView>(R.id.spdArrows).visibility = View.GONE
        findViewById<ImageView>(R.id.gspArrows).visibility = View.GONE
        findViewById<MaterialCardView>(R.id.ctsView).visibility = View.GONE
        findViewById<ImageView>(R.id.arrow_imgview).visibility = View.INVISIBLE
        findViewById<Button>(R.id.ctsInfoButton).visibility = View.GONE
        findViewById<MaterialCardView>(R.id.validityView).visibility = View.VISIBLE
    }

    fun showInAppPurchases() {
        // A new fragment is made on each call and shown under the "inapppurchases" tag.
        inAppFragment = InAppPurchasesFragment.newInstance("","")
        inAppFragment.show(supportFragmentManager, "inapppurchases")
    }

    fun showInterpolator() {
        // currentUtcDate is set in onCreate and by every navigation path, so the non-null
        // assertion holds once the activity is created.
        interpolatorFragment = Interpolator.newInstance(currentUtcDate!!)
        interpolatorFragment.show(supportFragmentManager, "interpolator")
    }

    fun showCtsInfo(view: View) {
        showInfo()
    }

    /**
     * In CTS mode the info sheet shows the CTS help. Otherwise it shows content built from the sea
     * area.
     */
    fun showInfo() {
        if (findViewById<CompassView>(R.id.compassView).isCtsTool) {
            infoFragment = InfoFragment.newInstance(Utils.buildCtsInfoHtml())
        } else {
            infoFragment = InfoFragment.newInstance(Utils.buildHtml(this.metadata.seaArea, MetaData))
        }
        infoFragment.show(supportFragmentManager, "info")
    }

    fun showSettings() {
        settingsFragment = SettingsFragment.newInstance("","")
        settingsFragment.show(supportFragmentManager, "settings")
    }

    /**
     * Callback from child fragments. Code 1 refreshes the clock and page, and code 2 re-reads the
     * paid status first, for example after a purchase. getTime(false) is used so no second
     * repeating chain is started alongside the Handler loop.
     */
    override fun onFragmentInteraction(value: Int) {
        when (value) {
            1 -> {
                getTime(false)
            }
            2 -> {
                updateUIwithDatabasePermissions()
                getTime(false)
            }
        }
    }

    /**
     * Settings and in-app purchase fragments are wired to this activity as they attach, so they
     * can send the codes handled above.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        when (fragment) {
            is SettingsFragment -> fragment.setOnFragmentInteractionListener(this)
            is InAppPurchasesFragment -> fragment.setOnFragmentInteractionListener(this)
        }
    }

    override fun onFragmentInteraction(uri: Uri) {
        TODO("not implemented")
    }


    /**
     * Refreshes the clock text and, unless the user is planning, reloads high water for now,
     * recomputes the page and redraws. When doRepeat is true it schedules the next tick in 10
     * seconds.
     */
    private fun getTime(doRepeat: Boolean) {

        // get current utc time
        currentUtcTime = Utils.getCurrentTime(true)

        // update time display
        var offsetSec = Utils.getSecondsDiffFromUTC(UserSettings.isUtcTime)
        // A zero offset means times are shown in UT, so both UT markers are filled. Otherwise they
        // are blanked with spaces.
        if (offsetSec == 0.0) {
            utLabel1.text = "UT"
            utLabel2.text = "UT"
        } else {
            utLabel1.text = "  "
            utLabel2.text = "  "
        }
        timeDisplay.text = Utils.getLocalTimeString(Utils.returnDoubleFromTime(currentUtcTime), offsetSec)
        // In planning mode the page stays where the user put it, and only the clock text changes.
        if (!isPlanningAhead) {
            getHWDataAndUpdateHwLabel(Date())
            mCurrentPosition = getIndexOfPageAndTimeSpan(currentUtcHW, currentUtcTime)
            displayPage()
        }

        // call runnable again
        if (doRepeat)
            customHandler.postDelayed(runnable, (10 * 1000).toLong())
    }

    /**
     * Looks up the high water for the given date in the current tide table. It stores the UTC time
     * in currentUtcHW, which paging and displayPage rely on, and shows that time converted by the
     * display offset.
     */
    private fun getHWDataAndUpdateHwLabel(utcDateTime: Date) {

        // get HW result
        val (highWater,highWaterTime) = Utils.getHighWaters_2(utcDateTime,db,UserSettings.TideTableName)
        currentUtcHW = highWater
        hwNum.text = highWaterTime

        val currentUTCHWDouble = Utils.returnDoubleFromTime(currentUtcHW)
        var offset = Utils.getSecondsDiffFromUTC(UserSettings.isUtcTime)
        hwTimeLabel.text = Utils.getLocalTimeString(currentUTCHWDouble, offset)
    }

    /**
     * Maps the gap between high water and the current time to a page index. The gap is first
     * wrapped into -12..12 so times either side of midnight compare correctly. A gap of 2.0 gives
     * index 4, which is labelled "-2", and a gap of -1.0 gives index 7, which is labelled "+1".
     */
    private fun getIndexOfPageAndTimeSpan(hw_str: String, timeNow: String) : Int {
        val val1 = Utils.returnDoubleFromTime(hw_str)
        val val2 = Utils.returnDoubleFromTime(timeNow)
        // Positive values mean high water is still ahead. For example, 23.0 minus 1.0 gives 22,
        // which wraps to -2 because high water was two hours ago across midnight.
        var diff = (val1-val2)
        if (diff > 12)
            diff -= 24
        else if (diff < -12)
            diff += 24

        /// Figure out the time span and return the numeric value
        return when {
            // Boundaries are shared between neighbouring branches, and the first matching branch
            // wins, so a gap of exactly 5.5 gives 0, not 1.
            diff>=5.5 && diff<=6.5 -> {
                0
            }
            diff>=4.5 && diff<=5.5 -> {
                1
            }
            diff>=3.5 && diff<=4.5 -> {
                2
            }
            diff>=2.5 && diff<=3.5 -> {
                3
            }
            diff>=1.5 && diff<=2.5 -> {
                4
            }
            diff >= 0.5 && diff <= 1.5 -> {
                5
            }
            diff >= -0.5 && diff <= 0.5 -> {
                6
            }
            diff >= -1.5 && diff <= -0.5 -> {
                7
            }
            diff >= -2.5 && diff <= -1.5 -> {
                8
            }
            diff >= -3.5 && diff <= -2.5 -> {
                9
            }
            // From here the upper bounds are strict. A gap beyond ±6.5 matches no branch and gives
            // -1.
            diff >= -4.5 && diff < -3.5 -> {
                10
            }
            diff >= -5.5 && diff < -4.5 -> {
                11
            }
            diff >= -6.5 && diff < -5.5 -> {
                12
            }
            else -> -1
        }

    }

    /**
     * Selects the table by paid status, shows its name and year, leaves planning mode and resets
     * to the real-time page.
     */
    private fun switchAppMode() {

        if (IstreamsProducts.paidUp(this)) {
            UserSettings.TideTableName = Utils.getCurrentYearDatabaseName(metadata.database_Prefix)
        } else {
            UserSettings.TideTableName = Utils.getBaseDatabaseName(metadata.database_Prefix)
        }
        databaseNameLabel.text = metadata.database_Prefix + " " + Utils.getYearofDatabase(UserSettings.TideTableName)

        isPlanningAhead = false

        dateButton.visibility = View.VISIBLE;
        utLabel1.visibility = View.VISIBLE;
        utLabel2.visibility = View.VISIBLE;

        val resetButton = findViewById<ImageButton>(R.id.resetButton)
        // Calls the reset handler directly so real-time mode is entered by the same steps as a
        // user tap.
        resetButtonTapped(resetButton)

    }

    /**
     * Redraws everything that depends on mCurrentPosition: the time window, the projected page
     * time, real-time versus planning styling, the chart image and the chart name.
     */
    fun displayPage() {

        // get data for number/chart/figure
        // Have we called this function too soon?
        if (mCurrentPosition == -1)
            // Index -1 from getIndexOfPageAndTimeSpan falls back to the high-water page.
            mCurrentPosition = 6
        chartCursor.moveToPosition(mCurrentPosition)

        // get string to display
        var offsetSec = Utils.getSecondsDiffFromUTC(UserSettings.isUtcTime)
        // The window runs from high water plus column 2 to high water plus column 1 of the page's
        // TidalHours row, both shifted by the display offset.
        var tmpTime = Utils.getAddedTimeString(Utils.returnDoubleFromTime(currentUtcHW) + offsetSec, chartCursor.getString(2).toDouble())
        var tmpTime2 = Utils.getAddedTimeString(Utils.returnDoubleFromTime(currentUtcHW) + offsetSec, chartCursor.getString(1).toDouble())
        dataLabel.text = tmpTime + "-" + tmpTime2

        // get the time for the specific page.
        var currentHWTime: String

        // find the relevant integer time for the reference high/low water time
        var hwDiff: Int = if (mCurrentPosition != 6) {
            // Page 6 is skipped here because its label "HW" is not a number. Other pages parse
            // their signed offset, so index 9 gives +3 hours.
            chartName[mCurrentPosition].toInt()
        } else {
            0
        }

        currentHWTime = Utils.returnTextTimeFromDoubleTime_2(Utils.returnDoubleFromTime(currentUtcHW) + hwDiff)
        // The date comes from currentUtcDateTime and the year from the system clock. It is parsed
        // with "d MMM-yyyy HHmm" and forced non-null.
        val dateString = Utils.getFormattedDateFromDate(currentUtcDateTime, true) + "-" + Calendar.getInstance()[Calendar.YEAR].toString() + " " + currentHWTime

        projectedHwTimeDate = Utils.getDateTimeFromTextDate(dateString,"d MMM-yyyy HHmm",true)!!

        // If the system time isn't "now" then we will be in "planning" mode
        // but if it is, then go into RT mode.
        // current index (i)
        val currentI = getIndexOfPageAndTimeSpan(currentUtcHW, currentUtcTime)
        // today's date as shown on the date button
        val selectedDateString = getDateToDisplayForLocalTime(Date())

        // Real-time mode requires both the same page as the clock and the date button showing
        // today's local date. Any other combination is planning.
        if ((currentI == mCurrentPosition) and dateButton.text.toString().contentEquals(selectedDateString)) {
            dataLabel.setTextColor(Color.parseColor(Utils.getGreenColour())) // green
            timeDisplay.visibility = View.VISIBLE
            utLabel1.visibility = View.VISIBLE
            findViewById<TouchImageView>(R.id.touchImageView).setBackgroundColor(Color.WHITE); // set background color back to white
            findViewById<TouchImageView>(R.id.touchImageView).colorFilter = null // remove the planning tint
            // In real-time mode the database choice and the subscription label are refreshed on
            // every redraw.
            updateUIwithDatabasePermissions()
            isPlanningAhead = false
        } else {
            dataLabel.setTextColor(Color.GRAY) // grey
            isPlanningAhead = true
            timeDisplay.visibility = View.GONE
            utLabel1.visibility = View.GONE
            // In planning mode the chart is tinted, and the live clock and UT marker are hidden.
            findViewById<TouchImageView>(R.id.touchImageView).setColorFilter(Color.argb(75, 130, 97, 72)) // tint the chart while planning
        }
        // The image comes from the active chart set, so chartButtonToggled only needs to swap
        // chartsArray and call this method.
        findViewById<TouchImageView>(R.id.touchImageView).setImageResource(chartsArray[mCurrentPosition])
        (findViewById<Button>(R.id.dateButton)).setTextColor(Color.parseColor(Utils.getGreenColour()))
        // Pages before high water are blue, pages after are red, and page 6 is blue. The prefix is
        // then joined with the chartName entry, so index 3 reads "HW-3", index 6 reads "HW" and
        // index 10 reads "HW+4".
        chartNameLabel.text = when {
            mCurrentPosition in 0..5 -> {
                chartNameLabel.setTextColor(Color.parseColor(Utils.getBlueColour()))
                "HW"
            }
            mCurrentPosition == 6 -> {
                chartNameLabel.setTextColor(Color.parseColor(Utils.getBlueColour()))
                ""
            }
            mCurrentPosition in 7..12 -> {
                chartNameLabel.setTextColor(Color.RED)
                "HW"
            }
            else -> "HW"
        }

        // append the hour offset to the chart name
        chartNameLabel.text = chartNameLabel.text.toString() + chartName[mCurrentPosition]

    }

    /**
     * Steps one page later. On "31 Dec" the increment is undone and nothing else changes.
     * Otherwise the projected time moves forward one hour, the reference date follows it but stays
     * within a day, and passing page 12 reloads the next high water and wraps to page 0.
     */
    fun moveForward() {
        // move forward page instance
        mCurrentPosition++

        if (currentUtcDate=="31 Dec") {
            mCurrentPosition--
        	return
    	}

        // what is the time of the image that we've selected
        projectedHwTimeDate = addSeconds(projectedHwTimeDate,3600)

        // check to see if we are now pointing at a tide data from tomorrow, but still use today's HW as reference
        // in case midnight is within the time span.
        val diff_24hrs = ((projectedHwTimeDate.time - currentUtcDateTime.time)/1000)

        // if the current HW reference date is more than 24 hours in the past, use constant HW time
        if (diff_24hrs > 24 * 3600)    {
            // step the projected time back by one day
            currentUtcDateTime = addDays(projectedHwTimeDate,-1)
        } else  {
            // Within 24 hours of the reference date, the reference simply moves to the projected
            // time. Past that, the else branch above keeps it one day behind the projected time.
            currentUtcDateTime = projectedHwTimeDate
        }
        // Refreshed before the date label and the boundary checks, so the next step sees the new
        // day.
        currentUtcDate = Utils.getFormattedDateFromDateWithFormat(currentUtcDateTime, "d MMM",true)

        // only update if date button and computed date are different (save time lagging)
        val currentDate = getDateToDisplayForLocalTime(currentUtcDateTime)
        // The date button and the high-water label are only rewritten when the displayed local
        // date actually changes.
        if (dateButton.text != currentDate) {
            dateButton.text = currentDate
            // set date next to HW label
            hwNum.text = Utils.formatHWLabel(hwNum.text.toString())
        }

        // if we're now planning with HW from a different date
        if ((mCurrentPosition) > 12) {
            // Loads the high water for the new reference date before page 0 is drawn against it.
            getHWDataAndUpdateHwLabel(currentUtcDateTime)
            mCurrentPosition = 0
        }

        displayPage()
    }

    /**
     * Mirror of moveForward. It refuses to move on "1 Jan", steps the projected time back one
     * hour, and below page 0 reloads the earlier high water and wraps to page 12.
     */
    fun moveBackward() {
        // move back page instance
        mCurrentPosition--
        if (currentUtcDate=="1 Jan") {
            mCurrentPosition++
          	return
    	}

        projectedHwTimeDate = addSeconds(projectedHwTimeDate,-3600)

        // check to see if we must now compare with yesterdays HW:
        val diff_24hrs = ((projectedHwTimeDate.time - currentUtcDateTime.time)/1000)
        // More than 24 hours before the reference date, the reference is kept one day ahead of the
        // projected time.
        if ((diff_24hrs < -24*3600))
            currentUtcDateTime = addDays(projectedHwTimeDate,1)
        else if (diff_24hrs == 79860L)
            currentUtcDateTime = addDays(projectedHwTimeDate,-1)
        else
            currentUtcDateTime = projectedHwTimeDate
        // Updated before the date comparison below and before the next call's "1 Jan" check.
        currentUtcDate = Utils.getFormattedDateFromDateWithFormat(currentUtcDateTime, "d MMM",true)

        val currentDate = getDateToDisplayForLocalTime(currentUtcDateTime)
        if (dateButton.text != currentDate) {
            dateButton.text = currentDate
            // set date next to HW label
            hwNum.text = Utils.formatHWLabel(hwNum.text.toString())
        }

        // if we're now planning with HW from a different date
        if ((mCurrentPosition) < 0) {
            // Loads the high water for the new reference date before page 12 is drawn against it.
            getHWDataAndUpdateHwLabel(currentUtcDateTime)
            mCurrentPosition = 12
        }

        displayPage()
    }

    /**
     * Shifts a UTC time by the display offset and formats it as "d MMM". displayPage and both
     * paging methods compare this text with the date button.
     */
    fun getDateToDisplayForLocalTime(utcDateTime: Date) : String {

        // get new date according to timezone switch
        var offsetSec = Utils.getSecondsDiffFromUTC(UserSettings.isUtcTime)
        val localTime = addSeconds(utcDateTime,offsetSec.toInt()*3600)
        return Utils.getFormattedDateFromDateWithFormat(localTime,"d MMM",true)

    }

    override fun onResume() {
        super.onResume()
        // Swipes are only handled while the activity is in the foreground, because the receiver is
        // removed again in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("Swipe-Event"))
            // Register mMessageReceiver to receive messages.
        customHandler.postDelayed(runnable, 0)
    }

    // Handling the received Intents for the "user Swipe" event
    private val mMessageReceiver = object : BroadcastReceiver() {
        // Turns the swipe broadcast sent by the chart's fling detector into a page step.
        override fun onReceive(context: Context, intent: Intent) {
            // Extract data included in the Intent
            val swipeType = intent.getStringExtra("message")
            if (swipeType.contentEquals("SwipeRight")) {
                moveForward()
            } else if (swipeType.contentEquals("SwipeLeft")) {
                moveBackward()
            }
        }
    }

    /**
     * Removing the runnable stops the 10-second loop. onResume restarts it with no delay.
     */
    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        customHandler.removeCallbacks(runnable)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The cursor is closed before the database it was read from.
        chartCursor.close()
        db.close()
    }

    /**
     * Re-reads the paid status into UserSettings.TideTableName and shows the table's year. The
     * subscription prompt is hidden when that table covers today.
     */
    fun updateUIwithDatabasePermissions() {
        if (IstreamsProducts.paidUp(this)) {
            UserSettings.TideTableName = Utils.getCurrentYearDatabaseName(metadata.seaArea.databasePrefix())
        } else {
            UserSettings.TideTableName = Utils.getBaseDatabaseName(metadata.seaArea.databasePrefix())
        }
        databaseNameLabel.text = metadata.database_Prefix + " " + Utils.getYearofDatabase(UserSettings.TideTableName)

        // set "to access bubble"
        if (Utils.checkIfCurrentDatabaseIsValidForTodaysDate(UserSettings.TideTableName)) {
            (findViewById<TextView>(R.id.subscription_label)).visibility = View.INVISIBLE
        } else {
            (findViewById<TextView>(R.id.subscription_label)).visibility = View.VISIBLE
        }
    }

    /**
     * Returns to now. It resets the reference date, date text, high water, page index and chart
     * zoom, leaves planning mode and redraws. It reuses the currentUtcTime from the last tick
     * rather than reading the clock again.
     */
    fun resetButtonTapped(view: View) {
        currentUtcDateTime = Date()
        currentUtcDate = Utils.getCurrentDate()
        dateButton.text = Utils.getFormattedDateFromDate(Date(),UserSettings.isUtcTime)
        getHWDataAndUpdateHwLabel(currentUtcDateTime)
        utLabel1.visibility = View.VISIBLE

        // The index must be computed after the high-water lookup above, because it reads the
        // currentUtcHW value just stored.
        mCurrentPosition = getIndexOfPageAndTimeSpan(currentUtcHW, currentUtcTime)
        findViewById<TouchImageView>(R.id.touchImageView).resetZoom()
        timeDisplay.visibility = View.VISIBLE
        isPlanningAhead = false
        displayPage()

    }

    /**
     * Opens a date picker preset to today. A chosen date becomes the new reference date with its
     * own high water. Today returns to the clock's page, and any other day starts planning on the
     * high-water page.
     */
    fun dateButtonTapped(view: View) {
        val c = Calendar.getInstance()
        var year = c.get(Calendar.YEAR);
        var month = c.get(Calendar.MONTH);
        var day = c.get(Calendar.DAY_OF_MONTH);

        val datePickerDialog = DatePickerDialog(this,
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

                // get selected date and store in relevant variables
                c.set(year, monthOfYear, dayOfMonth)
                // The picked day keeps the current time of day from the Calendar that was read
                // when the dialog opened.
                currentUtcDateTime = c.time
                currentUtcDate = Utils.getCurrentFormattedDateFromDate(currentUtcDateTime)

                // set planning button
                val dateToShow = Utils.getFormattedDateFromDate(currentUtcDateTime,UserSettings.isUtcTime)
                dateButton.text = dateToShow
                // get highwater info
                getHWDataAndUpdateHwLabel(currentUtcDateTime)
                // if is current date, switch structure to "real time"
                if (dateButton.text == Utils.getFormattedDateFromDate(Date(),UserSettings.isUtcTime)) {
                    // get current time for page number information.
                    dateButton.setTextColor(Color.parseColor(Utils.getGreenColour()))
                    // Choosing today returns to real-time paging from the last clock reading.
                    isPlanningAhead = false
                    mCurrentPosition = getIndexOfPageAndTimeSpan(currentUtcHW, currentUtcTime)
                    timeDisplay.visibility = View.VISIBLE
                    utLabel1.visibility = View.VISIBLE;
                } else {
                    dateButton.setTextColor(Color.parseColor(Utils.getGreenColour()));
                    isPlanningAhead = true
                    // Another day opens on page 6, the high-water chart of that day.
                    mCurrentPosition = 6
                    timeDisplay.visibility = View.GONE
                    utLabel1.visibility = View.GONE;
            }
            displayPage()

            }, year, month, day)
        // The picker is limited to the year given by the last four characters of the current-year
        // table name, so a name ending in digits YYYY allows 1 January to 31 December of YYYY.
        val currentTideTableYear = Utils.getCurrentYearDatabaseName(UserSettings.TideTableName)
        val minYearVal = currentTideTableYear.substring(currentTideTableYear.length - 4).toInt()
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so 0 is January and 11 below is December.
        cal.set(minYearVal, 0, 1)
        datePickerDialog.datePicker.minDate = cal.time.time
        cal.set (minYearVal, 11 , 31)
        datePickerDialog.datePicker.maxDate = cal.time.time

        datePickerDialog.show()

    }

    /**
     * Arrow-button handler that does the same as a left swipe.
     */
    fun tappedBackward(view: View){
        moveBackward()
    }

    /**
     * Arrow-button handler that does the same as a right swipe.
     */
    fun tappedForward(view: View){
        moveForward()
    }


    /**
     * Flips the button's selected state, then updates the label, icon and image array for that
     * state and redraws the current page from the other chart set.
     */
    fun chartButtonToggled(view: View){
        view.setSelected(!view.isSelected)
        (findViewById<MaterialButton>(R.id.chartSelectButton)).text = metadata.seaArea.getTextForChartSetButton(view.isSelected)
        var toggleOnIcon = AppCompatResources.getDrawable(UserSettings.context, R.mipmap.toggle_on)
        var toggleOffIcon = AppCompatResources.getDrawable(UserSettings.context, R.mipmap.toggle_off)
        if(view.isSelected)
            (findViewById<MaterialButton>(R.id.chartSelectButton)).setIcon(toggleOnIcon);
        else
            (findViewById<MaterialButton>(R.id.chartSelectButton)).setIcon(toggleOffIcon);
        chartsArray = metadata.seaArea.getImagesForChartSet(view.isSelected)
        displayPage()
    }

}
