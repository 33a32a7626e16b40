/*
 * Connects to the billing service as soon as it is constructed, fetches details for five one-off
 * products and runs their purchase, acknowledgement and consumption. After setup succeeds, product
 * details are stored in skuDetailsArrayList, a "SkuDetailsReady" local broadcast goes out, and the
 * purchase history is replayed into UserSettings. purchaseProduct finds a stored detail by its ID
 * suffix and starts the purchase flow. The results come back through onPurchasesUpdated, which
 * passes each purchase to handlePurchase. Suffixes containing ".tool" are acknowledged and set a
 * purchased flag. Tide-data products are consumed, extend the expiration date and trigger a
 * "SubscriptionPurchased" broadcast.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.app.Activity
import android.content.Intent
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.querySkuDetails

import encryption.navtech.co.uk.common.UserSettings

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The instance registers itself with setListener, so every purchase-flow result reaches
 * onPurchasesUpdated below.
 */
class Billing(activity: FragmentActivity, view: View) : PurchasesUpdatedListener, PurchaseHistoryResponseListener {

    lateinit var billingClient: BillingClient
    /**
     * Filled on an IO coroutine once setup succeeds; it stays empty until then, so purchaseProduct
     * must wait for the "SkuDetailsReady" broadcast.
     */
    var skuDetailsArrayList = ArrayList<SkuDetails>()
    /**
     * Kept as an Activity because launchBillingFlow needs one to show the purchase screen.
     */
    var activity: Activity = activity
    var view = view

    /**
     * Construction builds and connects the client at once, so billingClient is initialized before
     * any other method can run.
     */
    init {
        LaunchBillingCycle()
    }

    fun LaunchBillingCycle(){
        // The client uses the view's context, and setListener(this) sends purchase results to
        // onPurchasesUpdated.
        billingClient = BillingClient
            .newBuilder(view.context)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Fetching starts only on OK; any other setup result leaves skuDetailsArrayList
                // empty and skips the history check.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    println("BILLING | startConnection | RESULT OK")
                    //STEP 1
                    GlobalScope.launch(Dispatchers.IO) {
                        // Suspends until the query returns; the !! on the next line throws if the
                        // result has no list.
                        val result = queryInAppSkuDetails()
                        for (details in result.skuDetailsList!!) {
                            skuDetailsArrayList.add(details)
                        }
                        /**Notify listeners that the in-app product details have been fetched**/
                        val intent = Intent("SkuDetailsReady").apply {
                            // You can also include some extra data.
                            putExtra("message", "Success")
                        }
                        // Sent through UserSettings.context; receivers can call purchaseProduct
                        // from this point on.
                        LocalBroadcastManager.getInstance(UserSettings.context).sendBroadcast(intent)
                        /**************************************************************************************************************************************************************************/
                        checkExpiryDateAndPurchaseHistoryAgree()
                        /**************************************************************************************************************************************************************************/
                    }

                }
            }
            override fun onBillingServiceDisconnected() { }
        })
    }
    //STEP 2
    suspend fun queryInAppSkuDetails(): SkuDetailsResult
    {
        val skuListInApp = ArrayList<String>()

        // Each ID puts the text after the last hyphen of "1.91-np250", which is "np250", into the
        // pattern. Everything before "cts.tool" is then 29 characters long, which is exactly what
        // every drop(29) in this class strips off.
        skuListInApp.add(String.format(("uk.co.navsoft.istreams.%s.cts.tool"), "1.91-np250".substringAfterLast("-")))
        skuListInApp.add(String.format(("uk.co.navsoft.istreams.%s.set.tool"), "1.91-np250".substringAfterLast("-")))
        skuListInApp.add(String.format(("uk.co.navsoft.istreams.%s.1month.tidedata"), "1.91-np250".substringAfterLast("-"))) // for Tides
        skuListInApp.add(String.format(("uk.co.navsoft.istreams.%s.6month.tidedata"), "1.91-np250".substringAfterLast("-")))
        skuListInApp.add(String.format(("uk.co.navsoft.istreams.%s.1year.tidedata"), "1.91-np250".substringAfterLast("-")))

        val params = SkuDetailsParams.newBuilder()
        // Uses INAPP, so the time-limited tide-data items are queried as one-off products too.
        params.setSkusList(skuListInApp).setType(BillingClient.SkuType.INAPP)

        return billingClient.querySkuDetails(params.build())
    }

    /**
     * sku is a bare suffix such as "set.tool", compared with each stored ID after its 29-character
     * prefix is dropped. At least one match must exist, since skuDet[0] is read without a check.
     */
    fun purchaseProduct(sku: String) {
        val skuDet = ArrayList<SkuDetails>()
        for(skuDetails in skuDetailsArrayList){
           if(skuDetails.sku.drop(29) == sku) skuDet.add(skuDetails)
        }
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDet[0])
            .build()
        // The outcome arrives later in onPurchasesUpdated, not as a return value here.
        billingClient.launchBillingFlow(activity, flowParams)
    }

    //STEP3
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when(billingResult.responseCode){
            BillingClient.BillingResponseCode.OK -> { // COMPLETED PURCHASE
                // On OK the list is treated as non-null, and each purchase gets its own coroutine
                // so they are handled independently.
                val purchasesList = purchases!!.toList()
                for (purchase in purchasesList){
                    GlobalScope.launch(Dispatchers.IO) {
                        handlePurchase(purchase)
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {            //USER HAS CANCELED

            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {

            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {         // ERROR

            }
            else -> {
            }
        }
    }

    //STEP 4
    //Since the tool is for endless use. it needs to acknowledge - instead of consume
    //Subscription gets consumed
    suspend fun handlePurchase(purchase: Purchase) {

        // Pending or other states fall through with nothing changed.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            GlobalScope.launch(Dispatchers.IO) {

                // For example, "1month.tidedata" contains no ".tool", so it is consumed, which
                // lets it be bought again later.
                if(purchase.sku.drop(29).contains(".tool").not()){
                    consumePurchase(purchase)//consume subscriptions so you can get new ones when they run out.
                }else{
                    // Acknowledges only once; a tool that is already acknowledged goes straight to
                    // setting its flag.
                    if(purchase.isAcknowledged.not()) {
                        val acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.purchaseToken)

                        // Runs as a child coroutine whose result is ignored, so the flag below is
                        // set without waiting for the acknowledgement.
                        launch (Dispatchers.IO){ // ignoring
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
                        }
                    }
                }

                // Only the two tools set a flag here; tide-data items are handled in
                // consumePurchase.
                when(purchase.sku.drop(29)){
                    "cts.tool" -> UserSettings.ctsToolIsPurchased = true
                    "set.tool" -> UserSettings.setToolIsPurchased = true
                }
            }
        }
    }

    //STEP 5
    private fun consumePurchase(purchase: Purchase){
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // Consumption runs on its own coroutine, so handlePurchase returns before it finishes.
        GlobalScope.launch(Dispatchers.IO) {
            val responseCode: ConsumeResult = billingClient.consumePurchase(consumeParams)
            // The expiry is extended and the broadcast sent only when consumption reports OK; a
            // failed consume changes nothing.
            if (responseCode.billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                // Months passed are 1, 6 or 12, matching each product's suffix.
                when(purchase.sku.drop(29)){
                    "1month.tidedata" -> UserSettings.increaseRandomExpirationDate(1)
                    "6month.tidedata" -> UserSettings.increaseRandomExpirationDate(6)
                    "1year.tidedata"  -> UserSettings.increaseRandomExpirationDate(12)
                }
                /* Notify listeners that the subscription product has been consumed */
                val intent = Intent("SubscriptionPurchased").apply {
                    // You can also include some extra data.
                    putExtra("message", "Success")
                }
                LocalBroadcastManager.getInstance(UserSettings.context).sendBroadcast(intent)
            }
        }
    }

    /*
    * This method queries the user's in-app purchase history
    * */
    suspend fun checkExpiryDateAndPurchaseHistoryAgree() {
        // Reads the INAPP history to restore the tool flags and to total the time left on
        // tide-data purchases.
        val purchaseHistoryResult = billingClient.queryPurchaseHistory(BillingClient.SkuType.INAPP)
        val currDate = Calendar.getInstance().time
        // Starts at now in milliseconds, and each unexpired tide purchase adds its remaining time,
        // so overlapping purchases stack. Example: 20 days left on a monthly purchase plus 100
        // days on a six-month one gives now plus 120 days.
        var latestExpirationDate = currDate.time

        for (record in purchaseHistoryResult.purchaseHistoryRecordList!!) {
            val itemPurchasedOnDate = Date(record.purchaseTime)
            when(record.sku.drop(29)){
                "cts.tool" -> UserSettings.ctsToolIsPurchased = true
                "set.tool" -> UserSettings.setToolIsPurchased = true
                "1month.tidedata" -> {
                    val expirationDate = addMonths(itemPurchasedOnDate, 1)
                    // Expired purchases add nothing.
                    if(expirationDate.after(currDate)) {
                        latestExpirationDate += (expirationDate.time - currDate.time)
                    }
                }
                "6month.tidedata" -> {
                    val expirationDate = addMonths(itemPurchasedOnDate, 6)
                    if(expirationDate.after(currDate)) {
                        latestExpirationDate += (expirationDate.time - currDate.time)
                    }
                }
                "1year.tidedata" -> {
                    val expirationDate = addYears(itemPurchasedOnDate, 1)
                    if(expirationDate.after(currDate)) {
                        latestExpirationDate += (expirationDate.time - currDate.time)
                    }
                }
            }
        }
        // Writes only when some time remains; otherwise UserSettings.expirationDate is left as it
        // was.
        if(latestExpirationDate > currDate.time){// user has subscription
            UserSettings.expirationDate = Date(latestExpirationDate)
        }
    }

    override fun onPurchaseHistoryResponse(
        billingResult: BillingResult,
        purchaseHistoryRecords: MutableList<PurchaseHistoryRecord>?
    ) {
        TODO("Not yet implemented")
    }
}
