package com.hb.common.bean

import android.graphics.drawable.Drawable

/**
 * One function of the cast screen's side panel: icon, label and type code.
 */
class CastScreenFunctionBean(var icon: Drawable?, var name: String, var type: Int)
