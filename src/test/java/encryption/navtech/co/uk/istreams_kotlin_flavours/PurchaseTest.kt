/*
 * Robolectric tests of the purchases dialog, which opens from the first menu row and is driven by
 * the billing client in this document. That client prices each product from its own table and
 * answers every purchase flow as cancelled. One test checks the shown prices and that tapping buy
 * or restore grants nothing. The others hand a bought product straight to the app's billing
 * listener and check the result: an expiry six months later with this year's table, or the set
 * tool on the compass.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import encryption.navtech.co.uk.common.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    /**
     * Returns the activity and the dialog's root view once the 1-year button shows £14.99, the
     * price the billing client gives for 1year.tidedata, so the price query has been answered
     * before any test reads the buttons.
     */
    private fun openPurchases(): Pair<MainActivity, View> {
        val activity = startMain()
        tapMenuRow(activity, 0)
        val view = (activity.supportFragmentManager.findFragmentByTag("inapppurchases") as DialogFragment).requireView()
        idleUntil { view.findViewById<Button>(R.id.buy1Year).text == "£14.99" }
        return Pair(activity, view)
    }

    // Test code alone hands Billing a bought product, as the store would after a payment.
    private fun buy(product: String) = billing.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK),
        mutableListOf(Purchase("uk.co.navsoft.istreams.np250.$product", "token", Purchase.PurchaseState.PURCHASED, false)))

    @Test
    fun pricesShowAndATapStaysUnpaid() {
        val (activity, view) = openPurchases()
        val year = Calendar.getInstance()[Calendar.YEAR]
        assertEquals(" $year tides access ", view.findViewById<TextView>(R.id.headerText).text.toString())
        val prices = listOf(R.id.buy1Month, R.id.buy6Months, R.id.buy1Year, R.id.buySetTool, R.id.buyCtsTool)
            .map { view.findViewById<Button>(it).text.toString() }
        assertEquals(listOf("£2.99", "£9.99", "£14.99", "£1.99", "£3.99"), prices)

        // None of these taps can pay: the purchase flow comes back as USER_CANCELED and the
        // purchase history is empty.
        for (id in listOf(R.id.buy1Year, R.id.buySetTool, R.id.restoreButton)) view.findViewById<Button>(id).performClick()
        idleUntil { false }
        assertFalse(IstreamsProducts.paidUp(activity))
        assertFalse(UserSettings.setToolIsPurchased)
        // While unpaid, the main screen keeps last year's table.
        assertEquals("Dover ${year - 1}", activity.label(R.id.databaseNameLabel))
    }

    @Test
    fun boughtSubscriptionExtendsTheExpiryAndOpensThisYearsTable() {
        val (activity, view) = openPurchases()
        buy("6month.tidedata")
        idleUntil { IstreamsProducts.paidUp(activity) && view.findViewById<TextView>(R.id.buy1monthTextView).text.startsWith("Add") }
        val expected = Calendar.getInstance().apply { add(Calendar.MONTH, 6) }.timeInMillis
        // The expected expiry is now plus six months, within one minute (60 000 ms); a purchase on
        // 10 March should expire about 10 September.
        assertEquals(expected.toDouble(), UserSettings.expirationDate!!.time.toDouble(), 60_000.0)
        assertTrue(view.findViewById<TextView>(R.id.buy1monthTextView).text.startsWith("Add "))

        (activity.supportFragmentManager.findFragmentByTag("inapppurchases") as DialogFragment).dismiss()
        idleUntil { true }
        assertEquals("Dover ${Calendar.getInstance()[Calendar.YEAR]}", activity.label(R.id.databaseNameLabel))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.subscription_label).visibility)
    }

    @Test
    fun boughtToolIsShownFromTheMenu() {
        val (activity, _) = openPurchases()
        buy("set.tool")
        idleUntil { UserSettings.setToolIsPurchased }
        tapMenuRow(activity, 4)
        assertTrue(activity.findViewById<CompassView>(R.id.compassView).isSetTool)
        assertFalse(UserSettings.ctsToolIsPurchased)
    }
}
