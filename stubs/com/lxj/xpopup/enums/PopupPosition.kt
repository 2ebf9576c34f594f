/* Stand-in for XPopup's com.lxj.xpopup.enums.PopupPosition (XPopup is not served here). */
package com.lxj.xpopup.enums

enum class PopupPosition { Left, Right, Top, Bottom }
