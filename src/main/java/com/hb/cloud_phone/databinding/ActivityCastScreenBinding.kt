/*
 * Finds the cast screen's views by id once, when bind wraps the inflated root, and keeps them as
 * fields. The panel's views get their own binding built from the view with id panel. The root must
 * be a FrameLayout, or bind throws ClassCastException.
 */
package com.hb.cloud_phone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.hb.cloud_phone.R

/**
 * View binding of activity_cast_screen, written as view binding generates it (fields the code reads).
 * The panel shares ids with this layout; the layout puts this layout's views first, so each id finds its own.
 */
class ActivityCastScreenBinding private constructor(override val root: FrameLayout) : ViewBinding {
    val llVirtualKeys: LinearLayout = root.findViewById(R.id.llVirtualKeys)
    val flVideoContainer: FrameLayout = root.findViewById(R.id.flVideoContainer)
    /**
     * The panel binding is built from the panel view itself, so its lookups stay inside the panel.
     */
    val panel: LayoutCastScreenPanelBinding = LayoutCastScreenPanelBinding.bind(root.findViewById(R.id.panel))
    val tvBack: TextView = root.findViewById(R.id.tvBack)
    val ivSignal: ImageView = root.findViewById(R.id.ivSignal)
    val ivDevice: ImageView = root.findViewById(R.id.ivDevice)
    val tvHome: TextView = root.findViewById(R.id.tvHome)
    val tvPrevious: TextView = root.findViewById(R.id.tvPrevious)
    val tvNext: TextView = root.findViewById(R.id.tvNext)
    val tvTask: TextView = root.findViewById(R.id.tvTask)
    val flLeftLayout: FrameLayout = root.findViewById(R.id.flLeftLayout)
    val llLoading: LinearLayout = root.findViewById(R.id.llLoading)
    val tvMenu: TextView = root.findViewById(R.id.tvMenu)
    val viewMask: View = root.findViewById(R.id.viewMask)
    val tvLatency: TextView = root.findViewById(R.id.tvLatency)
    val tvDeviceName: TextView = root.findViewById(R.id.tvDeviceName)
    val tvClarity: TextView = root.findViewById(R.id.tvClarity)
    val tvLoading: TextView = root.findViewById(R.id.tvLoading)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.activity_cast_screen, parent, attachToParent))

        @JvmStatic
        fun bind(rootView: View) = ActivityCastScreenBinding(rootView as FrameLayout)
    }
}
