/*
 * Resolves the renew-select screen's views in bind and passes them to the private constructor, so
 * a binding only comes from inflate or bind. The three-argument inflate always inflates detached
 * and adds the root itself when asked, so bind gets the layout's own root.
 */
package com.hb.cloud_phone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.hb.cloud_phone.R
import com.hjq.bar.TitleBar
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/** View binding of activity_devcie_renew_select (written by hand as view binding generates it). */
class ActivityDevcieRenewSelectBinding private constructor(
    override val root: LinearLayout,
    @JvmField val titleBar: TitleBar,
    @JvmField val etSearch: EditText,
    @JvmField val vipTypeSelector: LinearLayout,
    @JvmField val tvVipType: TextView,
    @JvmField val systemSelector: LinearLayout,
    @JvmField val tvSystem: TextView,
    @JvmField val refreshLayout: SmartRefreshLayout,
    @JvmField val recyclerView: RecyclerView,
    @JvmField val tvSelectAll: TextView,
    @JvmField val tvSelectedCount: TextView,
    @JvmField val tvConfirm: TextView
) : ViewBinding {

    companion object {
        /**
         * Delegates with no parent and no attaching.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityDevcieRenewSelectBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityDevcieRenewSelectBinding {
            // Passing parent while not attaching still lets it supply the root's layout params.
            val root = inflater.inflate(R.layout.activity_devcie_renew_select, parent, false)
            // With a null parent, attachToParent has no effect.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityDevcieRenewSelectBinding = ActivityDevcieRenewSelectBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.titleBar),
            rootView.findViewById(R.id.etSearch),
            rootView.findViewById(R.id.vipTypeSelector),
            rootView.findViewById(R.id.tvVipType),
            rootView.findViewById(R.id.systemSelector),
            rootView.findViewById(R.id.tvSystem),
            rootView.findViewById(R.id.refreshLayout),
            rootView.findViewById(R.id.recyclerView),
            rootView.findViewById(R.id.tvSelectAll),
            rootView.findViewById(R.id.tvSelectedCount),
            rootView.findViewById(R.id.tvConfirm)
        )
    }
}
