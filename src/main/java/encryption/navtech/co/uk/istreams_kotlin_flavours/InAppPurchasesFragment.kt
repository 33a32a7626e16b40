/*
 * Presents a purchase dialog for tide-data subscriptions and two tool add-ons. The dialog is sized
 * from the activity window and closed on any configuration change. On view creation it sets the
 * item labels, routes every button to onClick and builds the shared top-level Billing object. The
 * click handler and the price receiver both read that object, so neither may run before
 * onViewCreated. Prices and purchase results arrive as local broadcasts, registered in onCreate
 * and unregistered in onDestroy. A price broadcast writes each product's price onto its button,
 * and a purchase broadcast refreshes the subscription labels and hides tools already bought.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.SkuDetails

import encryption.navtech.co.uk.common.UserSettings

import java.util.Calendar

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Shared top-level lateinit, set in onViewCreated; reading it earlier, from a click or a
 * broadcast, throws UninitializedPropertyAccessException.
 */
lateinit var billing: Billing

var skuDetailsArrayList: ArrayList<SkuDetails> = ArrayList()

/**
 * Keys of the arguments Bundle.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class InAppPurchasesFragment : DialogFragment(), View.OnClickListener {

    private var param1: String? = null
    private var param2: String? = null

    /**
     * Set only by setOnFragmentInteractionListener; while it is null, onDetach notifies no one.
     */
    private var listener: SettingsFragment.OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
        // Registered once here and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mMessageReceiverPricesFetched, IntentFilter("SkuDetailsReady"))

        LocalBroadcastManager.getInstance(activity!!).registerReceiver(mMessageReceiverSubPurchased, IntentFilter("SubscriptionPurchased"))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The size is only computed in onStart, so the dialog closes instead of keeping a stale
        // size.
        dismiss()
    }

    override fun onStart() {
        super.onStart()

        val height = (activity?.window?.decorView?.height!!)
        val width = (activity?.window?.decorView?.width!!)

        val landscape = width > height

        var limit = 0.9
        val intLimit = 1.2

        // size the dialog from the screen's shorter side, smaller on large tablets
        if (height >= 1600 || width >= 1600) {
            if (Utils.isTablet(context!!)) {
                limit = 0.5
            }
        }
        val dialogHeight: Int
        val dialogWidth: Int
        if (landscape) {
            // Example: a non-tablet window 1920 wide by 1080 high keeps limit 0.9, giving height
            // 972 and width 1166; the 480 floor only matters on small windows.
            dialogHeight = (height * limit).toInt().coerceAtLeast(480)
            dialogWidth = (dialogHeight * intLimit).toInt()
        }
        else {
            // Portrait mirrors this from the width: a tablet window 1600 by 2560 gets limit 0.5,
            // so width 800 and height 960.
            dialogWidth = (width * limit).toInt().coerceAtLeast(480)
            dialogHeight = (dialogWidth * intLimit).toInt()
        }
        dialog?.window?.setLayout(dialogWidth, dialogHeight)

        val header = requireView().findViewById<TextView>(R.id.headerText)
        header.text = String.format(" %d tides access ", Calendar.getInstance().get(Calendar.YEAR))
    }

    /**
     * A 'Fail' message leaves the buttons unchanged; a missing message counts as success.
     */
    private val mMessageReceiverPricesFetched = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val mess = intent.getStringExtra("message")
            if (mess != "Fail") {
                for (skuDetails in billing.skuDetailsArrayList) {
                    // Reads billing's own list; only the product id after its first 29 characters
                    // is compared, and any other remainder is skipped.
                    when (skuDetails.sku.drop(29)) {
                        "set.tool" -> requireView().findViewById<Button>(R.id.buySetTool).text =
                            skuDetails.price
                        "cts.tool" -> requireView().findViewById<Button>(R.id.buyCtsTool).text =
                            skuDetails.price
                        "1month.tidedata" -> requireView().findViewById<Button>(R.id.buy1Month).text =
                            skuDetails.price
                        "6month.tidedata" -> requireView().findViewById<Button>(R.id.buy6Months).text =
                            skuDetails.price
                        "1year.tidedata" -> requireView().findViewById<Button>(R.id.buy1Year).text =
                            skuDetails.price
                    }
                }
            }
        }
    }

    private val mMessageReceiverSubPurchased = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val mess = intent.getStringExtra("message")
            if (mess != "Fail") {
                updateInAppItemsText()
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_in_app_purchases, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the current subscription and tool state before any broadcast arrives.
        updateInAppItemsText()
        requireView().findViewById<Button>(R.id.buy1Month).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buy6Months).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buy1Year).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buySetTool).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.buyCtsTool).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.restoreButton).setOnClickListener(this)
        billing = Billing(activity!!, view)
    }

    /**
     * Called from onViewCreated and after each purchase broadcast. With zero or more days left,
     * the three subscription labels get an 'Add ' prefix; testing the one-month label for 'Add'
     * stops a repeat call from prefixing twice. Rows of purchased tools are set GONE.
     */
    fun updateInAppItemsText() {
        if (IstreamsProducts.daysRemaininOnSubscription() >= 0) {
            val str1 = requireView().findViewById<TextView>(R.id.buy1monthTextView).text
            if (!str1.contains("Add")) {
                val str6 = requireView().findViewById<TextView>(R.id.buy6monthsTextView).text
                val str12 = requireView().findViewById<TextView>(R.id.buy1yearTextView).text
                requireView().findViewById<TextView>(R.id.buy1monthTextView).text = "Add $str1"
                requireView().findViewById<TextView>(R.id.buy6monthsTextView).text = "Add $str6"
                requireView().findViewById<TextView>(R.id.buy1yearTextView).text = "Add $str12"
            }
        }
        if (UserSettings.setToolIsPurchased) {
            requireView().findViewById<RelativeLayout>(R.id.menu_set_tool).visibility = View.GONE
        }
        if (UserSettings.ctsToolIsPurchased) {
            requireView().findViewById<RelativeLayout>(R.id.menu_cts_tool).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes both registrations from onCreate; a broadcast arriving after the view is gone
        // would make requireView throw.
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mMessageReceiverPricesFetched)
        LocalBroadcastManager.getInstance(activity!!).unregisterReceiver(mMessageReceiverSubPurchased)
    }

    override fun onDetach() {
        super.onDetach()
        // Code 2 reaches the settings listener whenever the dialog leaves its activity, including
        // after the dismiss on a configuration change.
        listener?.onFragmentInteraction(2)
    }

    fun setOnFragmentInteractionListener(listener: SettingsFragment.OnFragmentInteractionListener) {
        this.listener = listener
    }

    override fun onClick(v: View?) {

        // A missing tag becomes the string 'null', and toInt then throws NumberFormatException.
        val but = v?.tag.toString().toInt()

        // tag 9 is the restore button, the others index the purchasable products
        if (but == 9) {
            // GlobalScope keeps the restore check running on the IO dispatcher after the dialog
            // closes.
            GlobalScope.launch(Dispatchers.IO) {
                billing.checkExpiryDateAndPurchaseHistoryAgree()
            }
        }
        else {
            // Tags 0 to 4 index this list in order, e.g. tag 2 buys '1year.tidedata'; the names
            // are the same suffixes the price receiver matches.
            val purchaseables = listOf("1month.tidedata", "6month.tidedata", "1year.tidedata", "set.tool", "cts.tool")
            billing.purchaseProduct(purchaseables[but])
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment InAppPurchasesFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                InAppPurchasesFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
