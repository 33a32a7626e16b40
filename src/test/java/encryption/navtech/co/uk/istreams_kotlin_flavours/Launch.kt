/*
 * Runs the launcher activity through Robolectric as the start command does. The class comes from
 * the package manager's launch intent, one looper idle runs its posted work, and the whole window
 * is drawn into a bitmap, which needs the native graphics mode.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start command (README): opens the manifest's launcher activity, saves a picture of
 * its first screen to target/start-screen.png and prints the chart page's labels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // Fails with a NullPointerException if the manifest names no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView.rootView
        // createBitmap throws if the root view has zero width or height.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target folder must already exist.
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        for (id in listOf(R.id.dateButton, R.id.hwNum, R.id.hwTimeLabel, R.id.dataLabel, R.id.chartNameLabel,
                R.id.timeLabel, R.id.databaseNameLabel, R.id.subscription_label, R.id.chartSelectButton)) {
            val view = activity.findViewById<TextView>(id)
            // Prints lines such as "dateButton: " followed by the label text.
            println(activity.resources.getResourceEntryName(id) + ": " + view.text)
        }
        println("Picture: " + File("target/start-screen.png").absolutePath)
    }
}
