/*
 * Callers hand a view container to startConnection, register listeners for events and statistics,
 * send control and clipboard messages over the connection while it lives, and end it with dispose.
 */
package streamapi

import android.view.ViewGroup
import com.ixtato.pullstream.webrtc.data.ActionCommandEventType
import com.ixtato.pullstream.webrtc.data.ActionCommandEventValue
import com.ixtato.pullstream.webrtc.data.ActionImeInputValue
import com.ixtato.pullstream.webrtc.data.CommandCode
import streamevent.PullStreamEventListener
import streamevent.RtcStatsListener

/**
 * One pull-stream connection to a cloud phone: signalling, the peer connection, its data channel and video.
 */
interface PullStreamRTC {
    fun startConnection(surfaceViewContainer: ViewGroup)
    fun setEventListener(l: PullStreamEventListener)
    fun setRtcStatsListener(l: RtcStatsListener)
    fun sendClipboard(data: String)
    fun sendLocalClipboard()
    fun changeStreamStatus(visible: Boolean)
    fun sendActionCommand(action: ActionCommandEventType, value: ActionCommandEventValue, cameraId: String)
    fun sendKeyCommand(command: CommandCode)
    fun sendClarityLevel(level: Int)
    fun sendImeiMode(imeiMode: ActionImeInputValue)
    fun dispose()
}
