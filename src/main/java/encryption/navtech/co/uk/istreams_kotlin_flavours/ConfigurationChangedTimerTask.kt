/*
 * Restores whichever tool mode was flagged when the timer fires, re-showing the Set or Cts tool
 * and refreshing the compass view.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import java.util.TimerTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ConfigurationChangedTimerTask(private val activity: MainActivity) : TimerTask() {

    override fun run() {
        // TimerTask.run executes on the timer thread, so view work is posted to the main
        // dispatcher.
        GlobalScope.launch (Dispatchers.Main)
        {
            // Set mode is checked first, and each flag is cleared before its show call.
            if (activity.isInSetToolMode) {
                activity.isInSetToolMode = false
                activity.setShow()
                activity.updateCompassView()
            }
            else if (activity.isInCtsToolMode) {
                activity.isInCtsToolMode = false
                activity.ctsShow()
                activity.updateCompassView()
            }
        }
    }
}
