/*
 * Builds a bottom sheet style dialog offering four creation shortcuts and a close button, and a
 * dismissible tip bubble. Builder collects options into Params, and create() reads them to pick
 * the theme and the cancel behaviour. It then sizes the window full width at the bottom, inflates
 * the layout and wires the click handlers. Each shortcut dismisses the dialog before starting its
 * target screen. The group shortcut instead opens a second SheetDialog with two creation modes,
 * each logging an analytics event. The tip bubble's shown state persists in shared preferences
 * across dialogs.
 */
package com.android.travelorange.business.home

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.android.travelorange.analyticsOnEvent
import com.android.travelorange.anim
import com.android.travelorange.animDelay
import com.android.travelorange.backgroundRipple
import com.android.travelorange.business.community.ArticleCreateActivity
import com.android.travelorange.business.group.GroupCreateActivity
import com.android.travelorange.business.group.GroupTemplateListActivity
import com.android.travelorange.business.guide.GuideArrangeAddFreeActivity
import com.android.travelorange.business.guide.GuideArrangeCalendarActivity
import com.android.travelorange.spReadBoolean
import com.android.travelorange.spWrite
import com.android.travelorange.startActivity
import com.android.travelorange.view.SheetDialog
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.primary_center_menu_dialog.view.*

class PrimaryCenterMenuDialog private constructor(context: Context, theme: Int): Dialog(context, theme){
    // Holds the builder's options until create() copies them onto the dialog; mContext is set in
    // Builder's init, so it is initialised before create() can read it.
    private class Params {
        internal lateinit var mContext: Context
        /**
         * No Builder method changes this, so it stays true and create() takes the shadowed theme
         * branch.
         */
        internal var hasShadow = true
        internal var canCancel = true
    }

    class Builder(context: Context){
        private val p = Params()

        init {
            p.mContext = context
        }

        /**
         * Sets one flag that create() applies to both back-key cancelling and outside-touch
         * cancelling.
         */
        fun setCancelable(cc: Boolean): Builder{
            p.canCancel = cc;
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): PrimaryCenterMenuDialog{
            val dialog = PrimaryCenterMenuDialog(p.mContext,
                    if (p.hasShadow) R.style.Theme_Light_NoTitle_Dialog
                    else R.style.Theme_Light_NoTitle_NoShadow_Dialog)
            // Window settings are applied only when the dialog has a window. Zero decor padding
            // plus MATCH_PARENT width lets the layout reach both screen edges, and WRAP_CONTENT
            // height with BOTTOM gravity pins it to the bottom.
            dialog.window?.run {
                setWindowAnimations(R.style.Animation_Bottom_Rising)
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                attributes = lp
                setGravity(Gravity.BOTTOM)
            }
            // The view is inflated without a parent, which is what the InflateParams suppression
            // above covers.
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.primary_center_menu_dialog, null)

            view.layPost.backgroundRipple()
            // Dismissing first means the menu is already closing when the new screen opens, rather
            // than remaining on return.
            view.layPost.setOnClickListener {
                dialog.dismiss()
                view.layPost.startActivity(ArticleCreateActivity::class.java)
            }

            view.layDemand.backgroundRipple()
            view.layDemand.setOnClickListener {
                dialog.dismiss()
                view.layDemand.startActivity(GuideArrangeAddFreeActivity::class.java, mapOf("redirect" to true))
            }

            view.layGroup.backgroundRipple()
            view.layGroup.setOnClickListener {
                dialog.dismiss()
                // The menu dialog is dismissed before the sheet is built, and the sheet uses the
                // inflated view's context. Inside each sheet callback, the lambda's dialog
                // parameter shadows the outer one and refers to the sheet itself.
                SheetDialog.Builder(view.context)
                        .addMenu("普通创建", DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            view.layGroup.analyticsOnEvent("main_create_group_id", arrayOf("type"), arrayOf("普通创建"))
                            view.layGroup.startActivity(GroupCreateActivity::class.java)
                        })
                        .addMenu("模板创建", DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                            view.layGroup.analyticsOnEvent("main_create_group_id", arrayOf("type"), arrayOf("模板创建"))
                            view.layGroup.startActivity(GroupTemplateListActivity::class.java);
                        })
                        .create().show()
            }

            view.layTrip.backgroundRipple()
            view.layTrip.setOnClickListener {
                dialog.dismiss()
                view.layTrip.analyticsOnEvent("main_all_group_id")
                view.layTrip.startActivity(GuideArrangeCalendarActivity::class.java)
            }

            view.vClose.setOnClickListener { dialog.dismiss() }

            //气泡提示
            view.vTipClose.setOnClickListener {
                // Closing the tip stores false under this key, so the check below skips the
                // fade-in on every later create().
                spWrite("tip", "primary_center_time", false)
                view.layTip.anim(R.anim.fade_out, View.GONE)
            }

            // The key defaults to true when nothing is stored, so the tip fades in 1500 ms after
            // the first dialogs until the user closes it.
            if (spReadBoolean("tip", "primary_center_time", true)){
                view.layTip.animDelay(R.anim.fade_in, View.VISIBLE, 1500)
            }

            dialog.setContentView(view)
            // Both calls use the same flag, so outside touches and the back key either both cancel
            // or both do nothing.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }
}
