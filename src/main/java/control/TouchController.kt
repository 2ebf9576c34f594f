package control

import org.webrtc.DataChannel

/**
 * Carries the data channel that the cloud phone opened to StreamRenderer.dispatchTouch, which reaches it as
 * controller.session.client.channelInfo.touchChannel.
 */
class TouchController(touchChannel: DataChannel) {
    class ChannelInfo(val touchChannel: DataChannel)
    class Client(val channelInfo: ChannelInfo?)
    class Session(val client: Client)

    val session = Session(Client(ChannelInfo(touchChannel)))
}
