/*
 * Extends the emoticon keyboard so that another object can hear when the soft keyboard opens, with
 * its height, or closes. The base class handles each event first, and then the listener is called
 * if one is set.
 */
package com.android.travelorange.business.message.chat

import android.content.Context
import android.util.AttributeSet
import sj.keyboard.XhsEmoticonsKeyBoard

class XhsEmoticonsKeyBoard2(context: Context, attrs: AttributeSet?) : XhsEmoticonsKeyBoard(context, attrs) {

    var listener: OnSoftKeywordStateChangedListener? = null

    override fun onSoftPop(height: Int) {
        super.onSoftPop(height)
        listener?.onSoftPop(height)
    }

    override fun onSoftClose() {
        super.onSoftClose()
        listener?.onSoftClose()
    }

    interface OnSoftKeywordStateChangedListener {
        fun onSoftPop(keyboardHeight: Int)

        fun onSoftClose()
    }
}
