/*
 * Draws a vertical column of index labels and reports which label a finger is over. onDraw and
 * dispatchTouchEvent split the height, less edgePadding at the top and bottom, into equal integer
 * slots, so each touch maps to the label drawn there. choose links the two methods: a touch sets
 * it, onDraw paints that label dark, and lifting the finger clears it.
 */
package com.garbelor.guide.question.business.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import com.garbelor.guide.question.R
import kotlin.jvm.JvmOverloads

/**
 * 索引控件
 * 通过索引快速定位
 */
class AlphabetSheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * One Paint serves every label. onDraw resets it after each draw so that size and bold do not
     * carry over to the next label.
     */
    private val paint = Paint()

    // 当前点击选择的索引
    private var choose = -1

    // 当前索引数据
    private var indexStrings = listOf("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
        "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z")

    private val edgePadding = context.resources.getDimensionPixelSize(R.dimen.edge)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = height
        val width = width
        val contentHeight = height - edgePadding * 2
        // This is integer division. With height 1000, edge 20 and 26 labels, each slot is 36 px
        // and the last 24 px go unused.
        val singleHeight = contentHeight / indexStrings.size
        for (i in indexStrings.indices) {
            paint.color = 0xffffb100L.toInt()
            paint.typeface = Typeface.DEFAULT_BOLD
            // 设置抗锯齿
            paint.isAntiAlias = true
            if (i == choose) {
                paint.color = 0xff1f1f1fL.toInt()
                paint.isFakeBoldText = true
            }
            var finalDisplayChar = ""
            // "#" and "%" are drawn as the words Hot and His, in smaller text.
            if (indexStrings[i] == "#") {
                paint.textSize = 22f
                finalDisplayChar = "Hot"
            } else if (indexStrings[i] == "%") {
                paint.textSize = 22f
                finalDisplayChar = "His"
            } else {
                paint.textSize = 34f
                finalDisplayChar = indexStrings[i]
            }
            val xPos = width / 2 - paint.measureText(finalDisplayChar) / 2
            // The baseline sits at the bottom of the slot. With the numbers above, label 0 is
            // drawn at 36 + 20 = 56.
            val yPos = (singleHeight * i + singleHeight + edgePadding).toFloat()
            canvas.drawText(finalDisplayChar, xPos, yPos, paint)
            paint.reset()
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        val y = event.y
        val oldChoose = choose
        val listener = onTouchingLetterChangedListener
        // Maps onto the same slots that onDraw uses, offset by the edge padding. For example,
        // y 500 of 1000 with edge 20 gives (500 - 20) / 36 = 13, which is "N".
        val singleHeight = (height - edgePadding * 2) / indexStrings.size.coerceAtLeast(1)
        val c = ((y - edgePadding) / singleHeight).toInt()
        when (action) {
            MotionEvent.ACTION_UP -> {
                choose = -1
                invalidate()
            }
            else -> if (oldChoose != c) {
                if (c >= 0 && c < indexStrings.size) {
                    listener?.onTouchingLetterChanged(indexStrings[c])
                    choose = c
                    invalidate()
                }
            }
        }
        // Returning true consumes every event, so child views receive none.
        return true
    }

    /**
     * choose is not reset, so the old index can point at a new label until the next touch.
     */
    fun setIndexText(indexStrings: List<String>) {
        this.indexStrings = indexStrings
        invalidate()
    }

    private var onTouchingLetterChangedListener: OnTouchingLetterChangedListener? = null

    fun setOnTouchingLetterChangedListener(onTouchingLetterChangedListener: OnTouchingLetterChangedListener) {
        this.onTouchingLetterChangedListener = onTouchingLetterChangedListener
    }

    interface OnTouchingLetterChangedListener {
        fun onTouchingLetterChanged(s: String)
    }
}
