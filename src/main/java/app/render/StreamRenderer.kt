/*
 * Holds the shared video renderer and turns its touches into normalized touch messages for the
 * remote device. updateLayout works out the view size, the horizontal black-bar offset and the
 * content height from the device size and the frame size. handleTouch maps each MotionEvent action
 * to a down, up or move for each pointer. dispatchTouch remaps, filters, clamps and normalizes the
 * coordinates, then sends a TouchData over the controller's touch channel. Touches are ignored
 * until setScreenSize and updateLayout have both run.
 */
package app.render

import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.ixtato.pullstream.webrtc.data.ChannelData
import com.ixtato.pullstream.webrtc.data.TouchData
import control.TouchController

object StreamRenderer {
    private const val TAG = "StreamRenderer"
    var renderer: org.webrtc.SurfaceViewRenderer? = null
    /**
     * Clears the renderer and the layout state so that handleTouch ignores events until the next
     * setup; rotation and device size are kept.
     */
    fun reset() {
        renderer?.release()
        renderer?.clearImage()
        renderer?.setOnTouchListener(null)
        renderer = null
        controller = null
        screenSize = null

        viewWidth = 0f
        viewHeight = 0f
        offsetX = 0f
    }
    fun setDeviceInfo(deviceRotation :Int,deviceWidth :Int,deviceHeight:Int,sdkInt:Int){
        rotation = deviceRotation
        this.deviceWidth = deviceWidth
        this.deviceHeight = deviceHeight
        Log.d(TAG, "setCloudDeviceInfo rotation=$rotation, size=${deviceWidth}x$deviceHeight, mode=$sdkInt")
    }

    var deviceWidth = 1080
    var deviceHeight = 2340
    var rotation = 0
    var viewWidth = 0f
    var viewHeight = 0f
    var offsetX = 0f
    /**
     * Last sent position for each pointer id 0..9: x at index id and y at index id + 10.
     */
    val pointerPositions = FloatArray(20)
    /**
     * Indexed by pointer id, for ids 0..9.
     */
    val pointerDownTimes = LongArray(10)
    /** Pointer ids whose down was sent and that are not lifted yet. */
    val pointersDown = BooleanArray(10)
    var controller: TouchController? = null
    var screenSize: Pair<Int, Int>? = null   // 视图宽高
    /**
     * Takes the frame width and height. Example: device 1080x2340 with a frame of 1440x2340 gives
     * scaledWidth 1080 and a 180-pixel margin per side, which becomes offsetX 180 when the view is
     * also 1440 wide.
     */
    fun updateLayout(w: Int, h: Int) {
        val r = renderer ?: return
        if (r.parent !is ViewGroup) return
        if (w <= 0 || h <= 0) return
        // The renderer stays hidden until the first sized frame arrives, then it is shown after a
        // short delay.
        if (r.visibility != View.VISIBLE) r.postDelayed({ showRenderer(r) }, 30)

        viewWidth = r.width.toFloat()
        viewHeight = r.height.toFloat()
        // Integer arithmetic: the width the device picture takes when scaled to the frame height
        // h.
        val scaledWidth = (deviceWidth * h / deviceHeight).toFloat()
        offsetX = (((w - scaledWidth) / 2).coerceAtLeast(0f) * viewWidth / w).coerceAtLeast(0f)
        // The device aspect ratio times the view height; in rotation 1 this is the extent of the
        // content along x.
        contentHeight = deviceWidth.toFloat() / deviceHeight * viewHeight

    }

    var contentHeight = 0f

    fun attachTouchListener() {
        renderer?.setOnTouchListener { v, event -> handleTouch(v, event) }
    }

    fun handleTouch(view: View, event: MotionEvent): Boolean {
        // 尺寸未初始化时忽略事件
        if (screenSize == null || viewWidth <= 0 || viewHeight <= 0 || offsetX < 0) return true

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val idx = event.actionIndex
                // Ids outside 0..9 get no down time, and dispatchTouch drops them anyway.
                if (event.getPointerId(idx) in pointerDownTimes.indices) {
                    pointerDownTimes[event.getPointerId(idx)] = event.eventTime
                }
                dispatchTouch(event, MotionEvent.ACTION_DOWN, idx)
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                dispatchTouch(event, MotionEvent.ACTION_UP, event.actionIndex)
            }

            // A cancelled gesture lifts every pointer.
            MotionEvent.ACTION_CANCEL -> {
                for (i in 0 until event.pointerCount) {
                    dispatchTouch(event, MotionEvent.ACTION_UP, i)
                }
            }

            else -> {
                // Every other action is sent as a move for each pointer.
                for (i in 0 until event.pointerCount) {
                    dispatchTouch(event, MotionEvent.ACTION_MOVE, i)
                }
            }
        }
        return true
    }

    fun dispatchTouch(event: MotionEvent, action: Int, index: Int) {
        var x = event.getX(index)
        val y = event.getY(index)
        val deviceTouch: TouchData? = run {
            // 偏移区域外点击(黑边区) 直接放弃; a pointer pressed on the picture is still lifted there.
            val lift = action == MotionEvent.ACTION_UP && pointersDown.getOrElse(event.getPointerId(index)) { false }
            // Example: with viewWidth 1440 and offsetX 180, x = 100 or x = 1300 is dropped unless
            // it lifts a pointer that is down.
            if (!lift && (x > viewWidth - offsetX || x < offsetX)) return@run null

            // In rotation 1 the axes swap: cx is y, and cy works out to contentHeight - x.
            var (cx, cy) = if (rotation == 1) {
                (y - viewHeight / 2 + viewHeight / 2) to -(x - contentHeight / 2) + contentHeight / 2
            } else {
                // Otherwise x is stretched from the picture band [offsetX, viewWidth - offsetX] to
                // the full width, one half at a time around the centre, leaving a 0.1 gap at the
                // centre unchanged. Example: with width 1440 and offset 180, x = 180 maps to 0 and
                // x = 1260 maps to 1440.
                if (viewWidth / 2 - offsetX > 0) {
                    when {
                        x <= viewWidth / 2 - 0.1f && x >= offsetX ->
                            x = (x - offsetX) * viewWidth / 2 / (viewWidth / 2 - offsetX)

                        x <= viewWidth - offsetX && x >= viewWidth / 2 + 0.1f ->
                            x = (x - viewWidth / 2) * viewWidth / 2 /
                                    (viewWidth / 2 - offsetX) + viewWidth / 2
                    }
                }
                x to y
            }
            val pid = event.getPointerId(index)
            if (pid !in 0..9) return@run null
            // 上报路径丢弃小抖动
            if (action == MotionEvent.ACTION_MOVE) {
                // A move within 4 units of the last sent position on both axes is skipped. The
                // stored position is not updated in that case, so slow drift adds up until it
                // passes the threshold.
                val dy = pointerPositions[pid + 10] - cy
                val dx = pointerPositions[pid] - cx
                if (dy in -4f..4f && dx in -4f..4f) return@run null
            }

            // 转换完成之后坐标不应超出画面
            val (clampX, clampY) = if (rotation == 1) {
                cx.coerceIn(0f, viewHeight) to cy.coerceIn(0f, contentHeight)
            } else {
                cx.coerceIn(0f, viewWidth) to cy.coerceIn(0f, viewHeight)
            }
            cx = clampX
            cy = clampY
            pointerPositions[pid] = cx; pointerPositions[pid + 10] = cy
            // A down marks the pointer as pressed and an up clears it. Moves leave the mark
            // unchanged, which lets a later up pass the black-bar check.
            if (action != MotionEvent.ACTION_MOVE) pointersDown[pid] = action == MotionEvent.ACTION_DOWN
            // 归一化到 0..1
            val (nx, ny) = if (rotation == 1) {
                cx / contentHeight to cy / viewHeight
            } else {
                cx / viewWidth to cy / viewHeight
            }
            // 相对按下时刻的时长
            val pressDuration = (event.eventTime - (pointerDownTimes.getOrNull(pid) ?: 0L)).toInt()

            TouchData(
                event = action, index = pid, x = nx, y = ny,
                downtime = pressDuration, extra = null, device = "android"
            )
        }
        // The touch is sent only when a controller is set and its client has channel info.
        if (deviceTouch != null) controller?.let {
            val channel = it.session.client.channelInfo ?: return@let
            ChannelData.click(deviceTouch).sendToTarget(channel.touchChannel)
        }
    }

    /**
     * Assigned by RenderManager.setTrack; reading it before that throws.
     */
    lateinit var frameListener: FrameListener
    fun showRenderer(r: org.webrtc.SurfaceViewRenderer) {
        r.visibility = View.VISIBLE
    }

    fun setScreenSize(w:Int,h:Int){
        screenSize=Pair(w,h)
    }
}
