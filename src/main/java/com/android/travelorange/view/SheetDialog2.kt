/*
 * A bottom sheet dialog for picking one string from a list. Builder gathers the title, menu
 * strings, preselected index and confirm listener into one Params. create() sizes the window to
 * full width at the bottom of the screen with a rising animation, then fills a TagFlowLayout with
 * one row per string. Tapping a row stores its position in Params.currentIdx and rebuilds the
 * adapter so the selected icon moves. The submit button hands the dialog and currentIdx to the
 * confirm listener.
 */
package com.android.travelorange.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.android.travelorange.setDrawableRight
import com.garbelor.guide.question.R
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter
import com.zhy.view.flowlayout.TagFlowLayout

/**
 *  底部选项栏类似Sheet对话框
 */
class SheetDialog2(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    /**
     * Mutable state shared by the Builder, the row click handlers and the submit handler, so any
     * selection change is visible at confirm time.
     */
    class Params { // 参数用于临时传递
        lateinit var context: Context
        /**
         * Builder has no setter for this or for canCancel, so both stay true unless Params is
         * changed elsewhere.
         */
        var hasShadow = true
        var canCancel = true
        val menuList = arrayListOf<String>()
        var title = ""
        /**
         * -1 matches no row position, so no row starts marked as selected.
         */
        var currentIdx = -1
        var confirmListener: DialogInterface.OnClickListener? = null
    }

    class Builder(context: Context) {
        private val p = Params()

        init {
            p.context = context
        }

        fun setTitle(title: String): Builder {
            p.title = title
            return this
        }

        fun setMenu(texts: List<String>): Builder {
            // Appends rather than replaces, so repeated calls add up.
            p.menuList.addAll(texts)
            return this
        }

        fun setCurrentIdx(idx: Int): Builder {
            p.currentIdx = idx
            return this
        }

        fun setOnConfirmListener(cb: DialogInterface.OnClickListener): Builder {
            p.confirmListener = cb
            return this
        }

        /**
         * Each call builds a new dialog, but all of them share this Builder's one Params.
         */
        fun create(): SheetDialog2 {
            val dialog = SheetDialog2(p.context,
                    if (p.hasShadow) R.style.Theme_Light_NoTitle_Dialog
                    else R.style.Theme_Light_NoTitle_NoShadow_Dialog)
            dialog.window?.run {
                setWindowAnimations(R.style.Animation_Bottom_Rising)// 添加动画
                decorView.setPadding(0, 0, 0, 0)
                attributes = attributes.apply {
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                }
                setGravity(Gravity.BOTTOM)
            }

            val contentView = LayoutInflater.from(p.context).inflate(R.layout.sheet_dialog2, null)
            contentView.findViewById<TextView>(R.id.vTitle1).run {
                // An empty title hides the title view entirely.
                if (p.title.isEmpty()) {
                    visibility = View.GONE
                } else {
                    visibility = View.VISIBLE
                    text = p.title
                }
            }
            val laySheet = contentView.findViewById<TagFlowLayout>(R.id.laySheet)
            resetAdapter(laySheet)
            val vSubmit = contentView.findViewById<View>(R.id.vSubmit)
            // currentIdx is read when the button is clicked, so the listener gets the latest
            // tapped row, or the preset or -1 if nothing was tapped.
            vSubmit.setOnClickListener { p.confirmListener?.onClick(dialog, p.currentIdx) }
            dialog.setContentView(contentView)
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }


        /**
         * Rebuilding the whole adapter on each tap redraws every row, so only the row at
         * currentIdx shows the selected icon.
         */
        private fun resetAdapter(laySheet: TagFlowLayout) {
            laySheet.adapter = object : TagAdapter<String>(p.menuList) {
                override fun getView(parent: FlowLayout, position: Int, o: String): View {
                    val item = LayoutInflater.from(parent.context).inflate(R.layout.sheet_dialog2_flow_item, parent, false)
                    val vValue = item.findViewById<TextView>(R.id.vValue)
                    vValue.text = o
                    if (position == p.currentIdx) {
                        vValue.setDrawableRight(R.mipmap.sheet_item_selected)
                    } else {
                        vValue.setDrawableRight(R.mipmap.sheet_item_normal)
                    }
                    vValue.setOnClickListener {
                        p.currentIdx = position
                        resetAdapter(laySheet)
                    }
                    return item
                }
            }
        }
    }


}
