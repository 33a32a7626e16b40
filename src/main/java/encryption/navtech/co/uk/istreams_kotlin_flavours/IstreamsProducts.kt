/*
 * Counts the whole days left before the stored subscription expiry date, and treats the user as
 * paid up while that count is not negative.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Context

import encryption.navtech.co.uk.common.UserSettings

import java.util.Calendar

object IstreamsProducts {

	fun daysRemaininOnSubscription(): Int {

		val expiration = UserSettings.expirationDate
		val today = Calendar.getInstance()
		// Integer division truncates toward zero, so being less than a day past expiry still
		// yields 0.
		return ((expiration!!.time - today.timeInMillis) / (1000 * 60 * 60 * 24)).toInt()


	}

	fun paidUp(context: Context): Boolean {
		return daysRemaininOnSubscription() >= 0

	}

}
