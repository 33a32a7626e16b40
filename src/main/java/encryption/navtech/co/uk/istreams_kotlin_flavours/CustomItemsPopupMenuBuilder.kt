/*
 * Top-level factories give MainActivity's popup menu its rows. Each one wraps a new
 * CustomItemsPopupMenuBuilder over a new PopupMenuSetup for the activity and returns the row
 * object as the function that fills a MaterialPopupMenu item holder. Only the set tool's row takes
 * a custom-view holder.
 */
package encryption.navtech.co.uk.istreams_kotlin_flavours

import com.github.zawadz88.materialpopupmenu.MaterialPopupMenuBuilder

/**
 * Builds the menu's rows for PopupMenuSetup; parent.parent is the activity that the rows call.
 */
internal class CustomItemsPopupMenuBuilder(val parent: PopupMenuSetup)

private fun builder(activity: MainActivity) = CustomItemsPopupMenuBuilder(PopupMenuSetup(activity))

fun inAppPurchaseMenuItem(activity: MainActivity): (MaterialPopupMenuBuilder.ItemHolder) -> Unit = InAppPurchaseItem(builder(activity))

fun infoMenuItem(activity: MainActivity): (MaterialPopupMenuBuilder.ItemHolder) -> Unit = InfoItem(builder(activity))

fun rateToolMenuItem(activity: MainActivity): (MaterialPopupMenuBuilder.ItemHolder) -> Unit = RateToolItem(builder(activity))

fun settingsMenuItem(activity: MainActivity): (MaterialPopupMenuBuilder.ItemHolder) -> Unit = SettingsItem(builder(activity))

fun setToolMenuItem(activity: MainActivity): (MaterialPopupMenuBuilder.CustomItemHolder) -> Unit = SetToolItem(builder(activity))
