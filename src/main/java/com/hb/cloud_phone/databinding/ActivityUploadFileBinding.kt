/*
 * Resolves the upload screen's root, pick button and file-name text in bind and hands them to the
 * private constructor. The three-argument inflate adds the root to the parent itself, so bind
 * always sees the layout's own root.
 */
package com.hb.cloud_phone.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.hb.cloud_phone.R

/** View binding of activity_upload_file (written by hand as view binding generates it). */
class ActivityUploadFileBinding private constructor(
    override val root: LinearLayout,
    @JvmField val tvPickFile: TextView,
    @JvmField val tvFileName: TextView
) : ViewBinding {

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityUploadFileBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityUploadFileBinding {
            // The parent only supplies layout params here; attaching happens on the next line.
            val root = inflater.inflate(R.layout.activity_upload_file, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ActivityUploadFileBinding = ActivityUploadFileBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tvPickFile),
            rootView.findViewById(R.id.tvFileName)
        )
    }
}
