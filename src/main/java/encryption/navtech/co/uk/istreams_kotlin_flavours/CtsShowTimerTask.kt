/*
 * When its timer fires, fades the seek bar to 40% opacity.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.widget.SeekBar
import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CtsShowTimerTask(private val activity: MainActivity) : TimerTask() {

    override fun run() {
        GlobalScope.launch (Dispatchers.Main)
        {
            // This is looked up on the main dispatcher because the timer thread must not touch
            // views.
            val ctsSeekBar = activity.findViewById<SeekBar>(R.id.seekBar)
            ctsSeekBar.alpha = 0.4f
        }
    }
}
