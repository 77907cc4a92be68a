/*
 * Builds a bottom-anchored comment input dialog with a text field, a three-page emoticon pager and
 * a submit button. Builder gathers the context, optional target id, reply name and submit listener
 * into a private Params object. create() inflates the layout and wires every handler to those
 * shared fields. The face button toggles between the soft keyboard and the emoticon panel; submit
 * hands the text and single emoticon attachment to the listener; dismiss() hides the keyboard
 * first.
 */
package com.android.travelorange.business.community

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import com.android.travelorange.App
import com.android.travelorange.asyncTask
import com.android.travelorange.hideSoftKeyboard
import com.android.travelorange.showSoftKeyboard
import com.android.travelorange.toast
import com.android.travelorange.view.IndicatorView
import com.garbelor.guide.question.R

class CommentsInputDialog
private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    class Builder(context: Context) {
        private val p: Params = Params()
        init {
            p.context = context
        }

        /**
         * Calling this with no name still sets targetId, which changes the hint chosen in
         * create(); a non-null name takes precedence over it.
         */
        fun setTargetId(tId: Long, userDisplayName: String? = null): Builder {
            p.targetId = tId
            p.commentUserDisplayName = userDisplayName
            return this
        }

        fun setListener(cb: OnInputSubmitClickListener): Builder {
            p.submitListener = cb
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): CommentsInputDialog {
            val dialog = CommentsInputDialog(p.context, R.style.Theme_Light_NoTitle_Dialog)
            val window = dialog.window
            // Full width, wrap-content height, bottom gravity and zeroed decor padding make the
            // dialog a panel along the bottom edge.
            if (null != window) {
                window.setWindowAnimations(R.style.Animation_Bottom_Rising)
                window.decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT
                window.attributes = lp
                window.setGravity(Gravity.BOTTOM);
            }
            val layContainer = LayoutInflater.from(p.context).inflate(R.layout.comments_input_dialog, null)
            p.vInput = layContainer.findViewById(R.id.vInput)
            // Three cases: a non-null display name gives a reply hint quoting that name; otherwise
            // a non-null targetId gives a generic reply hint; otherwise a generic comment hint.
            p.vInput.hint = if (null != p.commentUserDisplayName) {
                "回复\"${p.commentUserDisplayName}\""
            } else if (null != p.targetId) {
                "期待你的回复"
            } else {
                "期待你的评论"
            }
            // Tapping the text field collapses an open emoticon panel and restores the face icon;
            // the auto-focus task below also triggers this through performClick.
            p.vInput.setOnClickListener {
                if (p.isEmotDisplaying) {
                    p.isEmotDisplaying = false
                    p.vFace.setImageResource(R.mipmap.comments_emot)
                    p.vPager.visibility = View.GONE
                    p.vBannerIndicator.visibility = View.GONE
                }
            }
            p.vFace = layContainer.findViewById(R.id.vFace)
            // These handlers use vPager and vBannerIndicator, assigned further down; they run only
            // on clicks after create() returns, by which time those lateinit fields are set.
            p.vFace.setOnClickListener {
                if (!p.isEmotDisplaying) {
                    // On opening, the flag and icon switch at once and the keyboard is hidden,
                    // while the pager and indicator become visible through asyncTask (argument
                    // 200) rather than immediately.
                    asyncTask(it, Runnable {
                        p.vPager.visibility = View.VISIBLE
                        p.vBannerIndicator.visibility = View.VISIBLE
                    }, 200)
                    p.isEmotDisplaying = true
                    p.vFace.setImageResource(R.mipmap.comments_keyboard)
                    dialog.hideSoftKeyboardForDialog()
                } else {
                    showSoftKeyboard(it, p.vInput)
                    p.isEmotDisplaying = false
                    p.vFace.setImageResource(R.mipmap.comments_emot)
                    p.vPager.visibility = View.GONE
                    p.vBannerIndicator.visibility = View.GONE
                }
            }
            p.vSubmit = layContainer.findViewById(R.id.vSubmit)
            p.vSubmit.setOnClickListener {
                // Either non-empty text or an attachment is enough; text is not trimmed, so
                // whitespace alone passes the check.
                val textInput: String = p.vInput.text.toString()
                val imageInput: String? = p.currEmotAttachment
                if (textInput.isEmpty() && imageInput.isNullOrEmpty()) {
                    toast(it, "尚未输入任何评论内容")
                    return@setOnClickListener
                }
                // The dialog is not dismissed here; the listener receives it with targetId and the
                // reply name, either of which may be null.
                hideSoftKeyboard(it)
                p.submitListener?.onInputSubmitClick(dialog, textInput, imageInput, p.targetId, p.commentUserDisplayName)
            }
            p.vEmotPreview = layContainer.findViewById(R.id.vEmotPreview)
            p.vEmotDelete = layContainer.findViewById(R.id.vEmotDelete)
            p.vEmotDelete.setOnClickListener {
                p.currEmotAttachment = null
                p.vEmotPreview.visibility = View.GONE
                p.vEmotDelete.visibility = View.GONE
            }
            p.vPager = layContainer.findViewById(R.id.vPager)
            // With three pages and a limit of 2, all pages fall within range of any current page,
            // so each stays attached once created.
            p.vPager.offscreenPageLimit = 2
            p.vPager.adapter = object : PagerAdapter() {
                // Each page is a new EmoticonLayout sharing Params.emoticonListener; the layout
                // itself is the page key, matched by equality in isViewFromObject.
                override fun instantiateItem(container: ViewGroup, position: Int): Any {
                    val layout = EmoticonLayout(container.context)
                    layout.cb = p.emoticonListener
                    layout.setPage(position)
                    container.addView(layout)
                    return layout
                }

                override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                    container.removeView(obj as View)
                }

                override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

                override fun getCount(): Int = 3

                override fun getPageTitle(position: Int): CharSequence = ""
            }
            p.vBannerIndicator = layContainer.findViewById(R.id.vBannerIndicator)
            // The count of 3 matches getCount(); onPageSelected below moves the highlighted dot to
            // the selected page.
            p.vBannerIndicator.reset(3, 0, R.drawable.b_gray_dfdfdf_oval, R.drawable.b_yellow_ffb100_oval)
            p.vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                }

                override fun onPageSelected(position: Int) {
                    p.vBannerIndicator.select(position, R.drawable.b_gray_dfdfdf_oval, R.drawable.b_yellow_ffb100_oval)
                }

            })

            // Auto-opens the keyboard, but only if the dialog is already showing when the task
            // runs; otherwise nothing happens.
            asyncTask(layContainer, Runnable {
                if (dialog.isShowing) {
                    with(p.vInput) {
                        requestFocus()
                        performClick()
                        showSoftKeyboard(this, p.vInput)
                    }
                }
            }, 50)
            dialog.setContentView(layContainer)
            // canCancel is always true, so outside taps and back both cancel, which runs the
            // dismiss() override.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }


    }

    // Per-dialog mutable state: builder inputs, view references, the panel flag and the
    // attachment, read and written by every closure in create().
    private class Params {
        val canCancel: Boolean = true

        lateinit var context: Context
        lateinit var vInput: EditText
        lateinit var vSubmit: View
        lateinit var vPager: ViewPager
        lateinit var vFace: ImageView
        lateinit var vBannerIndicator: IndicatorView
        var currEmotAttachment: String? = null
        lateinit var vEmotPreview: ImageView
        lateinit var vEmotDelete: ImageView
        var submitListener: OnInputSubmitClickListener? = null
        var targetId: Long? = null
        var commentUserDisplayName: String? = null
        var isEmotDisplaying: Boolean = false

        val emoticonListener: OnEmoticonClickListener = object : OnEmoticonClickListener {
            override fun onEmoticonClick(view: View, emot: String, pos: Int) {
                // The close entry clears the attachment; any other name replaces the current one,
                // and its drawable is resolved from that name for the preview.
                if (EmoticonConverter.EMOT_CLOSE == emot) {
                    currEmotAttachment = null
                    vEmotDelete.visibility = View.GONE
                    vEmotPreview.visibility = View.GONE
                } else {
                    currEmotAttachment = emot
                    vEmotDelete.visibility = View.VISIBLE
                    vEmotPreview.visibility = View.VISIBLE
                    vEmotPreview.setImageResource(EmoticonConverter.obtainResIdByName(emot))
                }
            }
        }

    }

    // The keyboard is hidden before super.dismiss(), while the dialog still has its focused view
    // and window token.
    override fun dismiss() {
        hideSoftKeyboardForDialog()
        super.dismiss()
    }

    fun hideSoftKeyboardForDialog() {
        val inputManager = App.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // If nothing in the dialog has focus, no hide request is made.
        currentFocus?.let {
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

}
