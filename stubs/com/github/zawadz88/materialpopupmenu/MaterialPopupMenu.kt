// Stand-in for the material-popup-menu library (com.github.zawadz88.materialpopupmenu), which no
// registry serves: a popup list anchored to a view, with only the members that the app calls.
package com.github.zawadz88.materialpopupmenu

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

fun popupMenu(init: MaterialPopupMenuBuilder.() -> Unit): MaterialPopupMenu =
    MaterialPopupMenuBuilder().apply(init).build()

class MaterialPopupMenuBuilder {
    var style: Int = 0
    var dropdownGravity: Int = Gravity.NO_GRAVITY
    private val sections = ArrayList<SectionHolder>()

    fun section(init: SectionHolder.() -> Unit) {
        sections.add(SectionHolder().apply(init))
    }

    // Sections are merged into one list with no divider or title between them, unlike the library,
    // which shows each section as its own group.
    fun build() = MaterialPopupMenu(style, dropdownGravity, sections.flatMap { it.items })

    class SectionHolder {
        internal val items = ArrayList<Any>()
        fun item(init: ItemHolder.() -> Unit) { items.add(ItemHolder().apply(init)) }
        fun customItem(init: CustomItemHolder.() -> Unit) { items.add(CustomItemHolder().apply(init)) }
    }

    class ItemHolder {
        var label: String? = null
        var labelColor: Int = 0
        var icon: Int = 0
        var iconColor: Int = 0
        var callback: () -> Unit = {}
    }

    class CustomItemHolder {
        var layoutResId: Int = 0
        var viewBoundCallback: (View) -> Unit = {}
        var callback: () -> Unit = {}
    }
}

class MaterialPopupMenu(private val style: Int, private val dropdownGravity: Int, private val items: List<Any>) {

    fun show(context: Context, anchor: View) {
        val list = LinearLayout(context)
        list.orientation = LinearLayout.VERTICAL
        val attrs = context.obtainStyledAttributes(style, intArrayOf(android.R.attr.popupBackground))
        list.background = attrs.getDrawable(0)
        attrs.recycle()
        val popup = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        val density = context.resources.displayMetrics.density
        for (item in items) {
            val row: View
            val callback: () -> Unit
            if (item is MaterialPopupMenuBuilder.CustomItemHolder) {
                row = LayoutInflater.from(context).inflate(item.layoutResId, list, false)
                item.viewBoundCallback(row)
                callback = item.callback
            } else {
                item as MaterialPopupMenuBuilder.ItemHolder
                row = LinearLayout(context).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding((16 * density).toInt(), 0, (16 * density).toInt(), 0)
                    minimumHeight = (48 * density).toInt()
                    addView(ImageView(context).apply {
                        setImageResource(item.icon)
                        imageTintList = ColorStateList.valueOf(item.iconColor)
                    }, (24 * density).toInt(), (24 * density).toInt())
                    addView(TextView(context).apply {
                        text = item.label
                        setTextColor(item.labelColor)
                        textSize = 16f
                        setPadding((16 * density).toInt(), 0, 0, 0)
                    })
                }
                callback = item.callback
            }
            row.setOnClickListener {
                callback()
                popup.dismiss()
            }
            list.addView(row)
        }
        popup.showAsDropDown(anchor, 0, 0, dropdownGravity)
    }
}
