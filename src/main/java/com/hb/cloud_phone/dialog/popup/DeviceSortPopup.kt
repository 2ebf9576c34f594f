package com.hb.cloud_phone.dialog.popup

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.hb.cloud_phone.R
import com.hb.common.util.MMKVUtil
import com.lxj.xpopup.core.AttachPopupView

/**
 * The sort choices of the device list. The choice is kept under "device_sort" (the list request sends it) and
 * handed to the listener; the current one is coloured.
 */
class DeviceSortPopup(context: Context, private val listener: SortSelectListener) : AttachPopupView(context) {

    interface SortSelectListener {
        fun onSortSelected(sort: String)
    }

    private val options = listOf(
        R.id.tvSortName to "name",
        R.id.tvSortNewest to "create_desc",
        R.id.tvSortExpiring to "remaining_asc"
    )

    override fun getImplLayoutId(): Int = R.layout.popup_device_sort

    override fun onCreate() {
        val current = MMKVUtil.getString("device_sort", null)
        for ((id, sort) in options) {
            val view = findViewById<TextView>(id)
            view.setTextColor(ContextCompat.getColor(context, if (sort == current) R.color.color_selected else R.color.color_text))
            view.setOnClickListener {
                MMKVUtil.putString("device_sort", sort)
                listener.onSortSelected(sort)
                dismiss()
            }
        }
    }
}
