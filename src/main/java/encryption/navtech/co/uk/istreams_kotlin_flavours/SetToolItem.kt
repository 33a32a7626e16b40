/*
 * Builds a checkable custom popup row for the Set tool. Its tick mirrors the compass view's
 * isSetTool flag. Tapping toggles the Set tool when the purchase check passes, otherwise it opens
 * VideoActivity with the Set tool video.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder
import encryption.navtech.co.uk.common.UserSettings

internal class SetToolItem(private val parent : CustomItemsPopupMenuBuilder) :
    (MaterialPopupMenuBuilder.CustomItemHolder) -> Unit {
    override fun invoke(itemHolder:  MaterialPopupMenuBuilder.CustomItemHolder) {
        // This layout must contain a view with id tick_in_menu, which the bound callback looks up.
        itemHolder.layoutResId = R.layout.view_custom_item_checkable
        // When the row's view is bound, the tick becomes visible only if the Set tool is on;
        // INVISIBLE keeps its layout space.
        itemHolder.viewBoundCallback = {
            it.findViewById<ImageView>(R.id.tick_in_menu).run {
                visibility =
                    if (this@SetToolItem.parent.parent.parent.findViewById<CompassView>(R.id.compassView).isSetTool) View.VISIBLE else View.INVISIBLE
            }
        }
        itemHolder.callback = {
            // cts Tool must be hidden if active
            if (parent.parent.parent.findViewById<CompassView>(R.id.compassView).isCtsTool)
            {
                // The Cts tool is hidden before the Set tool is toggled, so both are not active
                // together.
                parent.parent.parent.ctsHide()
            }

            if(Utils.decryptSetToolIsPurchased(UserSettings.context)) {
                // if the Set tool is not active, activate it
                if (parent.parent.parent.findViewById<CompassView>(R.id.compassView).isSetTool.not()) {
                    // setShow is followed by updateCompassView, while the hide branch makes no
                    // such call.
                    parent.parent.parent.setShow()
                    parent.parent.parent.updateCompassView()
                }
                // else Set Tool is active deactivate it
                else {
                    parent.parent.parent.setHide()
                }
            }
            else
            {
                // not purchased: show the Set tool video
                val intent = Intent(UserSettings.context, VideoActivity::class.java)
                // PAYLOAD carries the raw resource id of the Set tool video.
                intent.putExtra("PAYLOAD", R.raw.set_tool)
                parent.parent.parent.startActivity(intent)
            }
        }
    }
}
