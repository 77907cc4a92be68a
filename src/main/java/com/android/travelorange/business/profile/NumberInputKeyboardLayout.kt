/*
 * A keypad view that inflates a digit layout into itself and turns taps on its ten digit keys and
 * one delete key into string callbacks. init registers the view as the click listener for all
 * eleven keys. onClick maps the tapped key to a value and forwards it to cb, which is set through
 * setOnKeyClickListener or assigned directly.
 */
package com.android.travelorange.business.profile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.garbelor.guide.question.R

class NumberInputKeyboardLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : RelativeLayout(context, attrs), View.OnClickListener {

    /**
     * While this is null, every tap is ignored, because onClick only acts inside cb?.apply.
     */
    var cb: OnKeyClickListener? = null

    init {
        // Inflated with this as the root, so the keys become children of this layout and the
        // findViewById calls below and in onClick find them.
        LayoutInflater.from(context).inflate(R.layout.layout_number_input, this)

        findViewById<ImageView>(R.id.vCode1).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode2).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode3).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode4).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode5).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode6).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode7).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode8).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode9).setOnClickListener(this)
        findViewById<ImageView>(R.id.vCode0).setOnClickListener(this)
        findViewById<ImageView>(R.id.vDelete).setOnClickListener(this)
    }

    /**
     * Replaces any earlier listener; it has the same effect as assigning cb.
     */
    fun setOnKeyClickListener(listener: OnKeyClickListener) {
        cb = listener
    }

    /**
     * Finds the key by comparing v with each key view looked up again by id; e.g. tapping vCode0
     * sends "0" and vDelete sends "del". A view that is not in the list sends nothing.
     */
    override fun onClick(v: View) {
        cb?.apply {
            when (v) {
                findViewById<ImageView>(R.id.vCode1) -> {
                    onNumKeyDown("1")
                }
                findViewById<ImageView>(R.id.vCode2) -> {
                    onNumKeyDown("2")
                }
                findViewById<ImageView>(R.id.vCode3) -> {
                    onNumKeyDown("3")
                }
                findViewById<ImageView>(R.id.vCode4) -> {
                    onNumKeyDown("4")
                }
                findViewById<ImageView>(R.id.vCode5) -> {
                    onNumKeyDown("5")
                }
                findViewById<ImageView>(R.id.vCode6) -> {
                    onNumKeyDown("6")
                }
                findViewById<ImageView>(R.id.vCode7) -> {
                    onNumKeyDown("7")
                }
                findViewById<ImageView>(R.id.vCode8) -> {
                    onNumKeyDown("8")
                }
                findViewById<ImageView>(R.id.vCode9) -> {
                    onNumKeyDown("9")
                }
                findViewById<ImageView>(R.id.vCode0) -> {
                    onNumKeyDown("0")
                }
                findViewById<ImageView>(R.id.vDelete) -> {
                    onNumKeyDown("del")
                }
            }
        }


    }

    /**
     * Receives "0" to "9" for the digit keys or "del" for the delete key, one call per tap.
     */
    interface OnKeyClickListener {
        fun onNumKeyDown(value: String)
    }
}
