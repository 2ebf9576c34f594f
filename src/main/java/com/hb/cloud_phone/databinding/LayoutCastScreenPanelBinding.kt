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
    val c: RecyclerView = root.findViewById(R.id.c)
    val d: RecyclerView = root.findViewById(R.id.d)
    val g: LinearLayout = root.findViewById(R.id.g)
    val i: Switch = root.findViewById(R.id.i)
    val m: SmartRefreshLayout = root.findViewById(R.id.m)
    val p: TextView = root.findViewById(R.id.p)
    val q: TextView = root.findViewById(R.id.q)
    val r: TextView = root.findViewById(R.id.r)
    val s: TextView = root.findViewById(R.id.s)
    val t: TextView = root.findViewById(R.id.t)
    val u: TextView = root.findViewById(R.id.u)
    val v: TextView = root.findViewById(R.id.v)
    val w: TextView = root.findViewById(R.id.w)
    val x: TextView = root.findViewById(R.id.x)
    val y: TextView = root.findViewById(R.id.y)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.layout_cast_screen_panel, parent, attachToParent))

        @JvmStatic
        fun bind(rootView: View) = LayoutCastScreenPanelBinding(rootView as LinearLayout)
    }
}
