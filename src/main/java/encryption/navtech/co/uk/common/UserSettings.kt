/*
 * Exposes stored user settings and purchase flags as properties that all go through context, so
 * context must be assigned before any property is touched. The expiry date and tool flags pass
 * through the Utils encrypt and decrypt helpers. The UTC flag and tide table name live in the
 * "MyPreferences" shared preferences. increaseRandomExpirationDate reads and rewrites
 * expirationDate through the same property.
 */
package encryption.navtech.co.uk.common

import android.content.Context
import encryption.navtech.co.uk.istreams_kotlin_flavours.Utils
import encryption.navtech.co.uk.istreams_kotlin_flavours.addDays
import java.util.Calendar
import java.util.Date

object UserSettings {

    lateinit var context: Context

    var expirationDate: Date?
           get() {
               val secs = Utils.decryptExpiry(this.context)
               // A stored value of 0 counts as no expiry, and the current time passed through
               // addDays(-7) is returned instead, so the getter never returns null.
               return if (secs != 0L) {
                   Date(secs)  // Argument is in millisecs
               }
               else {
                   Calendar.getInstance().time.addDays(-7)
               }
           }
           set(value) {
               // Assigning null leaves the stored expiry unchanged.
               if (value != null) {
                   Utils.encryptExpiry(value.time, this.context)  // Date.getTime() returns millisecs
               }
           }

    var setToolIsPurchased: Boolean
            get() = Utils.decryptSetToolIsPurchased(this.context)
            set(value) = Utils.encryptSetToolIsPurchased(value, this.context)

    var ctsToolIsPurchased: Boolean
            get() = Utils.decryptCtsToolIsPurchased(this.context)
            set(value) = Utils.encryptCtsToolIsPurchased(value, this.context)

    var isUtcTime: Boolean
        get() {
            val mySharedPreferences = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
            return mySharedPreferences.getBoolean("UtcTime", false)
        }
        set(value) {
            // commit writes synchronously, whereas the TideTableName setter uses apply, which
            // writes in the background.
            this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putBoolean("UtcTime", value).commit()
        }

    var TideTableName: String
        get() {
            val mySharedPreferences = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
            return mySharedPreferences.getString("DatabaseName", "")!!
        }
        set(value) = this.context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit().putString("DatabaseName", value).apply()

    /**
     * Increases currently stored expiration date by specified amount of months.
     * If stored date is earlier than current moment then current date taken as base for the increment.
     *
     * @param months Amount of months to increase.
     */
    fun increaseRandomExpirationDate(months: Int) {
        val now = Calendar.getInstance()
        var timeToStartFrom = expirationDate!!

        // An expiry that has already passed is extended from now, while a future one is extended
        // from itself. Calendar pins a day of month beyond the target month's end to that month's
        // last day.
        if (timeToStartFrom < now.time) {
            timeToStartFrom = now.time
        }

        now.time = timeToStartFrom
        now.add(Calendar.MONTH, months)
        expirationDate = now.time
    }
}
