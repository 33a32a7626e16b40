@file:JvmName("InAppPurchasesFragmentKt")

package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.android.billingclient.api.SkuDetails

/**
 * Shared across the package; reading it before onViewCreated assigns it throws
 * UninitializedPropertyAccessException.
 */
lateinit var billing: Billing

/**
 * Starts empty, so a price broadcast that arrives before this list is filled changes no buttons.
 */
var skuDetailsArrayList: ArrayList<SkuDetails> = ArrayList()

/**
 * These keys match the literal strings used with the arguments Bundle.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
