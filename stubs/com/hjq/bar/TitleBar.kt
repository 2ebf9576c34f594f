/*
 * Stand-in for com.hjq.bar.TitleBar (not served here), written from the app's calls: a bar with a left view
 * (back), a title and a right view whose text is the layout's app:rightTitle (res/values/attrs.xml). Clicks on
 * the side views go to the OnTitleBarListener.
 */
package com.hjq.bar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.hb.cloud_phone.R

class TitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    val leftView = TextView(context)
    val titleView = TextView(context)
    val rightView = TextView(context)
    private var listener: OnTitleBarListener? = null

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        leftView.text = context.getString(R.string.back)
        rightView.text = context.obtainStyledAttributes(attrs, R.styleable.TitleBar).use { it.getString(R.styleable.TitleBar_rightTitle) }
        titleView.textSize = 17f
        listOf(leftView to Gravity.START, titleView to Gravity.CENTER, rightView to Gravity.END).forEach { (v, g) ->
            v.gravity = Gravity.CENTER_VERTICAL
            v.setPadding(padding, 0, padding, 0)
            addView(v, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, g or Gravity.CENTER_VERTICAL))
        }
        leftView.setOnClickListener { listener?.onLeftClick(this) }
        rightView.setOnClickListener { listener?.onRightClick(this) }
    }

    fun setTitle(title: CharSequence?): TitleBar {
        titleView.text = title
        return this
    }

    fun setOnTitleBarListener(listener: OnTitleBarListener?): TitleBar {
        this.listener = listener
        return this
    }
}

interface OnTitleBarListener {
    fun onLeftClick(titleBar: TitleBar?) {}
    fun onRightClick(titleBar: TitleBar) {}
}
