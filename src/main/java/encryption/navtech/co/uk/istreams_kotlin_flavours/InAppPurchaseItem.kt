/*
 * Configures the in-app purchase popup row with a black label, a cart icon, a tinted icon colour
 * and a tap action calling showInAppPurchases.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class InAppPurchaseItem(private val parent : CustomItemsPopupMenuBuilder) :
    (MaterialPopupMenuBuilder.ItemHolder) -> Unit {
    override fun invoke(itemHolder: MaterialPopupMenuBuilder.ItemHolder) {
        itemHolder.label = "InApp Purchase"
        itemHolder.labelColor = Color.BLACK
        itemHolder.icon = R.mipmap.shopping_cart
        // The tint colour is resolved using the object three parent links up as the Context.
        itemHolder.iconColor = ContextCompat.getColor(parent.parent.parent,R.color.material_on_surface_emphasis_medium)
        // This lambda runs only when the row is tapped, not while the menu is built.
        itemHolder.callback = {(parent.parent.parent.showInAppPurchases())}
    }

}
