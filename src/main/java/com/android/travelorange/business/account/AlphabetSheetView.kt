/*
 * Draws a vertical strip of index labels and reports which label a finger is over. The strip
 * height minus edgePadding at top and bottom is split into equal integer slots, one per entry of
 * indexStrings. onDraw places each label on its slot's lower edge, and dispatchTouchEvent maps a
 * touch y back to a slot the same way. choose holds the highlighted slot: it is set while dragging
 * and reset to -1 on release, and each change calls invalidate so onDraw repaints the highlight.
 */
package com.android.travelorange.business.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import com.android.travelorange.convertDpToPx

/**
 * 边栏字母滑动条
 */
class AlphabetSheetView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * 当前选中的字母位置
     */
    private var choose = -1
    /**
     * "上下边距"
     */
    private val edgePadding: Int
    private val paint: Paint = Paint()
    /**
     * 字母列表
     */
    private var indexStrings = listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

    init {
        edgePadding = convertDpToPx(5f)
    }

    /**
     * 绘制边栏字母
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val height = height
        val width = width
        // Integer division drops the remainder, so spare pixels collect below the last label; for
        // example, height 560 and edgePadding 10 give (560 - 20) / 26 = 20 per slot.
        val singleHeight = (height - edgePadding * 2) / indexStrings.size // 获取每一个字母的高度
        for (i in indexStrings.indices) {
            paint.color = 0xFFFFD100.toInt() // 每个字母显示颜色
            paint.typeface = Typeface.DEFAULT_BOLD // 设置字体
            paint.isAntiAlias = true
            if (i == choose) {
                paint.color = 0xFF1F1F1F.toInt()// "字母选中颜色"
            }
            // 设置画笔大小
            // /note 确定字母位置
            val displayString: String
            // "#" and "%" are drawn as the words "Hot" and "His" in smaller text; every other
            // entry is drawn as itself.
            if ("#" == indexStrings[i]) {
                paint.textSize = 22f
                displayString = "Hot"
            } else if ("%" == indexStrings[i]) {
                paint.textSize = 22f
                displayString = "His"
            } else {
                paint.textSize = 34f
                displayString = indexStrings[i]
            }


            // Centers the text horizontally by subtracting half its measured width, which depends
            // on the textSize just set.
            val xPos = width / 2 - paint.measureText(displayString) / 2
            // The baseline sits at the bottom of slot i, shifted down by edgePadding; with the
            // numbers above, slot 0 draws at y 30 and slot 2 at y 70.
            val yPos: Float = (singleHeight * i + singleHeight + edgePadding).toFloat()
            canvas.drawText(displayString, xPos, yPos, paint)
            // Because the paint is cleared here, color, typeface and anti-aliasing are set again
            // at the top of each pass.
            paint.reset()// "重置画笔"
        }
    }

    /**
     * "处理点击事件"
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val number = event.action
        val y = event.y
        val oldChoose = choose
        val listener = onTouchingLetterChangedListener
        // The touch y is mapped onto the same slots onDraw uses, offset by edgePadding. Values
        // outside 0 until size are filtered out below.
        val singleHeight = (height - edgePadding * 2) / indexStrings.size
        // With slot height 20 and edgePadding 10, y 55 gives 2.25, which truncates to slot 2
        // ("C"); a y just above edgePadding gives a small negative that truncates to 0.
        val c = ((y - edgePadding) / singleHeight).toInt()

        when (number) {
            MotionEvent.ACTION_UP -> {
                choose = -1
                invalidate()
            }
            else -> if (oldChoose != c && c >= 0 && c < indexStrings.size) {
                listener?.onTouchingLetterChanged(indexStrings[c])
                choose = c
                invalidate()
            }
        }

        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true
    }

    /**
     * "设置字母数据源"
     */
    fun setIndexText(indexStrings: List<String>) {
        // From the next pass on, the new list's size sets the slot height for both drawing and
        // touch mapping.
        this.indexStrings = indexStrings
        invalidate()
    }

    private var onTouchingLetterChangedListener: OnTouchingLetterChangedListener? = null

    fun setOnTouchingLetterChangedListener(onTouchingLetterChangedListener: OnTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener
    }

    /**
     * "定义字母变化监听器"
     */
    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String)
    }

}
