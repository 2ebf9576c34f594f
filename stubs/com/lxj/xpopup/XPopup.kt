/*
 * Stand-in for XPopup (com.lxj.xpopup, not served here), written from the app's calls: Builder collects where an
 * attached popup goes; show() adds the popup to the activity's content, beside (below, above, ...) the anchor
 * view, moved by the offsets; dismiss() removes it.
 */
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.enums.PopupPosition
import android.view.View

class XPopup {
    class Builder(private val context: Context) {
        private val info = PopupInfo()

        fun isDestroyOnDismiss(destroy: Boolean) = apply { info.destroyOnDismiss = destroy }
        fun atView(view: View) = apply { info.atView = view }
        fun offsetX(x: Int) = apply { info.offsetX = x }
        fun offsetY(y: Int) = apply { info.offsetY = y }
        fun popupPosition(position: PopupPosition) = apply { info.position = position }

        fun asCustom(popup: BasePopupView): BasePopupView {
            popup.popupInfo = info
            return popup
        }
    }

    class PopupInfo {
        var destroyOnDismiss = false
        var atView: View? = null
        var offsetX = 0
        var offsetY = 0
        var position = PopupPosition.Bottom
    }
}
