/*
 * Dialog button handler that stores a flag so the warning is not shown again.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.core.content.edit

internal class HideWarningClickListener(private val preferences: SharedPreferences) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // commit = true writes synchronously, so the flag is saved before onClick returns.
        preferences.edit(commit = true) {
            putBoolean("IS_WARNING_TO_BE_HIDDEN", true)
        }
    }
}
