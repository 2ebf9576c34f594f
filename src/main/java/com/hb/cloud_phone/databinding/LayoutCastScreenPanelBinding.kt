/*
 * Resolves the side panel's views under its LinearLayout root at construction and keeps them as
 * fields; ActivityCastScreenBinding builds one from its panel view via bind. Each lookup searches
 * only this root and its descendants, so ids shared with the cast screen resolve to the panel's
 * own views here.
 */
package com.hb.cloud_phone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.hb.cloud_phone.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * View binding of layout_cast_screen_panel, written as view binding generates it (fields the code reads).
 */
class LayoutCastScreenPanelBinding private constructor(override val root: LinearLayout) : ViewBinding {
    val rvDevices: RecyclerView = root.findViewById(R.id.rvDevices)
    val rvFunctions: RecyclerView = root.findViewById(R.id.rvFunctions)
    val llGroup: LinearLayout = root.findViewById(R.id.llGroup)
    /**
     * The layout must use the framework Switch or a subclass, or this assignment throws
     * ClassCastException.
     */
    val switchIme: Switch = root.findViewById(R.id.switchIme)
    val refreshLayout: SmartRefreshLayout = root.findViewById(R.id.refreshLayout)
    val tvLatency: TextView = root.findViewById(R.id.tvLatency)
    val tvDeviceGroup: TextView = root.findViewById(R.id.tvDeviceGroup)
    val tvDeviceId: TextView = root.findViewById(R.id.tvDeviceId)
    val tvDeviceName: TextView = root.findViewById(R.id.tvDeviceName)
    val tvPacketLoss: TextView = root.findViewById(R.id.tvPacketLoss)
    val tvClarity: TextView = root.findViewById(R.id.tvClarity)
    val tvGroup: TextView = root.findViewById(R.id.tvGroup)
    val tvJitter: TextView = root.findViewById(R.id.tvJitter)
    val tvVolumeDown: TextView = root.findViewById(R.id.tvVolumeDown)
    val tvVolumeUp: TextView = root.findViewById(R.id.tvVolumeUp)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.layout_cast_screen_panel, parent, attachToParent))

        @JvmStatic
        fun bind(rootView: View) = LayoutCastScreenPanelBinding(rootView as LinearLayout)
    }
}
