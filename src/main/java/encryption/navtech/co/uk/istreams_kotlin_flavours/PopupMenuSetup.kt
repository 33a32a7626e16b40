/*
 * Builds the main popup menu when handed a MaterialPopupMenuBuilder. It sets a dark custom style
 * and bottom dropdown gravity, then adds one section. The section holds four standard items made
 * by helper functions, a custom set-tool row, a checkable CTS row and an "Other areas" item. The
 * CTS row reads the CompassView's tool flags both when its view is bound and when it is tapped,
 * and then calls back into MainActivity to switch tools.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder
import encryption.navtech.co.uk.common.UserSettings

/**
 * Implements the builder function type, so an instance can be passed wherever a lambda of that
 * type is accepted.
 */
class PopupMenuSetup(private val activity: MainActivity) : (MaterialPopupMenuBuilder) -> Unit {

    val parent: MainActivity get() = activity

    override fun invoke(builder: MaterialPopupMenuBuilder) {

        builder.apply {

            //Custom style for the menu background
            style = R.style.Widget_MPM_Menu_Dark_CustomBackground

            dropdownGravity = Gravity.BOTTOM

            section {

                item(inAppPurchaseMenuItem(activity))
                item(infoMenuItem(activity))
                item(rateToolMenuItem(activity))
                item(settingsMenuItem(activity))


                //For custom item layout using top level customItem() DSL function
                customItem(setToolMenuItem(activity))

                // CTS Display
                customItem {
                    layoutResId = R.layout.menu_cts_checkable

                    // The tick is set from the compass's current isCtsTool flag when the row view
                    // is bound, not when the menu is built.
                    viewBoundCallback = { view ->
                        val tickInCtsMenu = view.findViewById<ImageView>(R.id.tick_in_cts_menu)
                        val compassView = activity.findViewById<CompassView>(R.id.compassView)
                        tickInCtsMenu.visibility = if (compassView.isCtsTool) View.VISIBLE else View.INVISIBLE
                    }

                    callback = {
                        val compassView = activity.findViewById<CompassView>(R.id.compassView)
                        // If set tool is active get rid of it
                        if (compassView.isSetTool) {
                            // Clears the set tool before the CTS handling, so the set tool is not
                            // left active alongside CTS.
                            activity.setHide()
                        }
                        //If the user has permission to view the Cts tool then show it. If Cts is already visible then hide it
                        if (Utils.decryptCtsToolIsPurchased(UserSettings.context)) {
                            // Acts as a toggle: it shows CTS and refreshes the compass when CTS is
                            // off, and hides CTS when it is on.
                            if (!compassView.isCtsTool) {
                                activity.ctsShow()
                                activity.updateCompassView()
                            } else {
                                activity.ctsHide()
                            }
                        }
                        else {
                            // Without the purchase it plays a video instead, passing a raw
                            // resource id under the "PAYLOAD" extra.
                            val i = Intent(UserSettings.context, VideoActivity::class.java)
                            //Select video to run
                            i.putExtra("PAYLOAD", R.raw.cts_android)
                            activity.startActivity(i)
                        }
                    }
                }

                // Opens the about screen
                item {
                    label = "Other areas"
                    labelColor = Color.BLACK
                    icon = R.mipmap.menu_moreapps
                    iconColor = ContextCompat.getColor(activity, R.color.material_on_surface_emphasis_medium)
                    callback = {
                        val i = Intent(UserSettings.context, AboutActivity::class.java)
                        activity.startActivity(i)
                    }
                }
            }
        }
    }
}
