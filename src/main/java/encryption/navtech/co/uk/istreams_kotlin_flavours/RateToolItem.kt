/*
 * Populates a popup row labelled "Rate tool" whose tap calls showInterpolator, with a black label
 * and a tinted dark icon.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

internal class RateToolItem(private val parent : CustomItemsPopupMenuBuilder) :
    (MaterialPopupMenuBuilder.ItemHolder) -> Unit {
    override fun invoke(itemHolder: MaterialPopupMenuBuilder.ItemHolder) {
        itemHolder.label = "Rate tool"
        itemHolder.labelColor = Color.BLACK
        itemHolder.icon = R.mipmap.streams_dark
        // The icon tint comes from a colour resource resolved against the object three parent
        // links up.
        itemHolder.iconColor = ContextCompat.getColor(parent.parent.parent,R.color.material_on_surface_emphasis_medium)
        // Only stored here; showInterpolator runs when the row is tapped.
        itemHolder.callback = {parent.parent.parent.showInterpolator();
        }
    }

}
