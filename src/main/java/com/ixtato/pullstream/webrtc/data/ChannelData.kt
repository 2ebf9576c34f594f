/*
 * Builds typed messages for a WebRTC data channel and sends them. The companion factories pair a
 * ChannelDataType with a payload string, which is usually the Gson JSON of a data object.
 * sendToTarget then serializes the whole ChannelData with the same shared Gson instance. The
 * payload therefore travels as a JSON string nested inside the outer JSON object. The result is
 * sent as UTF-8 text.
 */
package com.ixtato.pullstream.webrtc.data

import android.util.Log
import com.google.gson.Gson
import java.nio.ByteBuffer
import org.webrtc.DataChannel

data class ChannelData constructor(val type: ChannelDataType, val data: String?, val myId: String? = "") {

    companion object {
        private val gson = Gson()

        @JvmStatic
        fun click(touchData: TouchData): ChannelData {
            return ChannelData(ChannelDataType.ClickData, gson.toJson(touchData))
        }

        fun requestDeviceInfo(): ChannelData {
            // The payload is an empty string rather than null, so Gson still writes the data
            // field.
            return ChannelData(ChannelDataType.ActionRequestCloudDeviceInfo, "")
        }

        fun sendActionCommandEvent(action: ActionCommandEventType, value: ActionCommandEventValue, cameraId: String): ChannelData {
            val eventMap = mutableMapOf("action" to action.name, "value" to value.name)
            // A cameraId of "-1" leaves the key out, so a call with "-1" yields JSON with only
            // action and value.
            if (cameraId != "-1") {
                eventMap["cameraId"] = cameraId
            }
            return ChannelData(ChannelDataType.ActionCommandEvent, gson.toJson(eventMap))
        }

        fun sendAction(actionData: KeyEventData): ChannelData {
            return ChannelData(ChannelDataType.ActionInput, gson.toJson(actionData))
        }

        fun sendClarityLevel(level: Int): ChannelData {
            return ChannelData(ChannelDataType.ActionClarity, gson.toJson(ClarityData(level)))
        }

        fun sendImeiMode(imeiMode: ActionImeInputValue): ChannelData {
            return ChannelData(ChannelDataType.ActionImeInput, gson.toJson(ImeStatusData(imeiMode)))
        }

        fun streamStatus(trackData: TrackEventData): ChannelData {
            return ChannelData(ChannelDataType.ActionTrack, gson.toJson(trackData))
        }

        fun sendCloudDeviceInfo(deviceData: CloudDeviceData): ChannelData {
            return ChannelData(ChannelDataType.ActionUpdateCloudStatus, gson.toJson(deviceData))
        }

        @JvmStatic
        fun clipboard(data: String): ChannelData {
            return ChannelData(ChannelDataType.ClipboardData, data)
        }

        fun sendCloudClipToDevice(text: String): ChannelData {
            return ChannelData(ChannelDataType.CloudClipData, text)
        }
    }

    override fun toString(): String {
        // This is the wire format sent by sendToTarget. Gson's default settings drop null fields,
        // so a null data or myId is simply absent.
        return gson.toJson(this)
    }

    fun sendToTarget(dataChannel: DataChannel?) {
        // A missing channel only logs a warning, and the message is not queued or retried.
        if (dataChannel == null) {
            Log.w("-main-", "send failed: dataChannel is null")
            return
        }
        val timestamp = System.currentTimeMillis()
        Log.i("C_P_S", "send data to DataChannel: dataChannel = $dataChannel, $this, timestamp = $timestamp")
        // Passing false marks the buffer as text rather than binary for the receiving peer.
        dataChannel.send(DataChannel.Buffer(
            ByteBuffer.wrap(toString().toByteArray(Charsets.UTF_8)),
            false
        ))
    }
}
