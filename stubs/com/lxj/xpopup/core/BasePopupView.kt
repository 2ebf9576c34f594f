/*
 * Stand-in for XPopup's popup views (com.lxj.xpopup.core, not served here): a subclass gives its layout
 * (getImplLayoutId) and binds it in onCreate; show() places it in the activity's content next to the anchor
 * that XPopup.Builder was given; a tap outside it or dismiss() removes it.
 */
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    var popupInfo = XPopup.PopupInfo()
    private var created = false
    protected val content = FrameLayout(context)

    protected abstract fun getImplLayoutId(): Int

    protected open fun onCreate() {}

    fun show(): BasePopupView {
        val root = (context as Activity).findViewById<ViewGroup>(android.R.id.content)
        if (!created) {
            LayoutInflater.from(context).inflate(getImplLayoutId(), content, true)
            addView(content, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            setOnClickListener { dismiss() }
            created = true
            onCreate()
        }
        placeContent(root)
        if (parent == null) root.addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return this
    }

    private fun placeContent(root: ViewGroup) {
        val anchor = popupInfo.atView ?: return
        val a = IntArray(2).also { anchor.getLocationInWindow(it) }
        val r = IntArray(2).also { root.getLocationInWindow(it) }
        val x = a[0] - r[0]
        val y = a[1] - r[1]
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val (left, top) = when (popupInfo.position) {
            PopupPosition.Bottom -> x to y + anchor.height
            PopupPosition.Top -> x to y - content.measuredHeight
            PopupPosition.Left -> x - content.measuredWidth to y
            PopupPosition.Right -> x + anchor.width to y
        }
        content.translationX = minOf(left + popupInfo.offsetX, root.width - content.measuredWidth).toFloat()
        content.translationY = (top + popupInfo.offsetY).toFloat()
    }

    open fun dismiss() {
        (parent as? ViewGroup)?.removeView(this)
        if (popupInfo.destroyOnDismiss && created) {
            content.removeAllViews()
            removeAllViews()
            created = false
        }
    }
}

/** A popup attached to a view; its content background can be coloured. */
abstract class AttachPopupView(context: Context) : BasePopupView(context) {
    fun setPopupBackgroundColor(color: Int): AttachPopupView {
        content.setBackgroundColor(color)
        return this
    }
}
