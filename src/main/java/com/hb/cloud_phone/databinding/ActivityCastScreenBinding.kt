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
    val b: LinearLayout = root.findViewById(R.id.b)
    val c: FrameLayout = root.findViewById(R.id.c)
    val e: LayoutCastScreenPanelBinding = LayoutCastScreenPanelBinding.bind(root.findViewById(R.id.e))
    val f: TextView = root.findViewById(R.id.f)
    val g: ImageView = root.findViewById(R.id.g)
    val h: ImageView = root.findViewById(R.id.h)
    val i: TextView = root.findViewById(R.id.i)
    val j: TextView = root.findViewById(R.id.j)
    val k: TextView = root.findViewById(R.id.k)
    val l: TextView = root.findViewById(R.id.l)
    val m: FrameLayout = root.findViewById(R.id.m)
    val n: LinearLayout = root.findViewById(R.id.n)
    val q: TextView = root.findViewById(R.id.q)
    val r: View = root.findViewById(R.id.r)
    val t: TextView = root.findViewById(R.id.t)
    val u: TextView = root.findViewById(R.id.u)
    val v: TextView = root.findViewById(R.id.v)
    val w: TextView = root.findViewById(R.id.w)

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false) =
            bind(inflater.inflate(R.layout.activity_cast_screen, parent, attachToParent))

        @JvmStatic
        fun bind(rootView: View) = ActivityCastScreenBinding(rootView as FrameLayout)
    }
}
