package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts MainActivity as the launcher does, with its first broadcasts and posts run.
fun startMain(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idleUntil { true }
    return activity
}

// Runs the main looper, waiting for background work (billing, timers) until the condition holds.
fun idleUntil(condition: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
}

// Opens the menu from its button and gives its rows.
fun menuRows(activity: MainActivity): ViewGroup {
    activity.findViewById<View>(R.id.menuButton).performClick()
    return shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ViewGroup
}

fun tapMenuRow(activity: MainActivity, row: Int) {
    menuRows(activity).getChildAt(row).performClick()
    idleUntil { true }
}

fun MainActivity.label(id: Int): String = findViewById<TextView>(id).text.toString()
