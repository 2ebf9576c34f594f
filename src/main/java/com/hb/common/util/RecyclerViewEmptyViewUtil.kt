package com.hb.common.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.hb.cloud_phone.R

/** The empty view of a list: a tip text. */
object RecyclerViewEmptyViewUtil {
    @JvmStatic
    fun getEmptyView(context: Context, tip: String): View {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_empty_view, null)
        view.findViewById<TextView>(R.id.tvEmptyTip).text = tip
        return view
    }
}
