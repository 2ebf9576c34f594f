/*
 * Holds the device status fields that sendCloudDeviceInfo encodes as JSON, with imeiMode
 * defaulting to null.
 */
package com.ixtato.pullstream.webrtc.data

data class CloudDeviceData(
    var rotation: Int,
    var screenWidth: Int,
    var screenHeight: Int,
    var gestureMode: Int,
    var level: Int,
    var isClarity: Boolean,
    var imeiMode: Int? = null,
)
