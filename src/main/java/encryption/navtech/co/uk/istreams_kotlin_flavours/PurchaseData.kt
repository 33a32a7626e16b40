/*
 * Mutable holder for the fields of one store purchase, each copied from the constructor into a var
 * property. developerPayload is the only nullable field.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

class PurchaseData(orderId: String, purchaseToken: String, sku: String, developerPayload: String?, isAcknowledged: Boolean, isAutoRenewing: Boolean, packageName: String, purchaseState: Int, purchaseTime: Long, signature: String) {
    var orderId: String = orderId
    var purchaseToken: String = purchaseToken
    var sku: String = sku
    var developerPayload: String? = developerPayload
    var isAcknowledged: Boolean = isAcknowledged
    var isAutoRenewing: Boolean = isAutoRenewing
    var packageName: String = packageName
    var purchaseState: Int = purchaseState
    var purchaseTime: Long = purchaseTime
    var signature: String = signature
}
