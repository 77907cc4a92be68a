/*
 * Builds a dialog pinned to the bottom of the screen that lists a guide's arrangements, each with
 * a delete action. The nested Builder gathers options into a private Params holder through chained
 * setters. create() reads that holder once to pick the theme, size the window, inflate the list
 * and wire the adapter. Deleting an entry closes the dialog and sends the delete request. On
 * success it shows a toast and posts a bus refresh event rather than editing the shown list in
 * place.
 */
package com.android.travelorange.business.guide

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.android.travelorange.Bus
import com.android.travelorange.api.SimpleObserver
import com.android.travelorange.api.attach
import com.android.travelorange.api.requestSchedulers
import com.android.travelorange.api.requester
import com.android.travelorange.api.ReqUi
import com.android.travelorange.api.resp.EmptyEntity
import com.android.travelorange.api.resp.GuideArrangeInfo
import com.android.travelorange.currUser
import com.android.travelorange.postEvent
import com.android.travelorange.toast
import com.garbelor.guide.question.R

class GuideArrangeListDialog private constructor(context: Context, theme: Int) : Dialog(context, theme) {

    /**
     * Option holder owned by one Builder; canCancel and hasShadow are read only when create()
     * runs.
     */
    private class Params {
        lateinit var mContext: Context
        var hasShadow: Boolean = true
        var canCancel: Boolean = true
        val dataList: MutableList<GuideArrangeInfo> = mutableListOf()
    }

    class Builder(context: Context) {
        private val p: Params = Params()

        init {
            p.mContext = context
        }

        fun setCancelable(cc: Boolean): Builder {
            p.canCancel = cc
            return this
        }

        /**
         * Replaces rather than extends: clearing first means repeated calls keep only the last
         * list, and addAll copies the elements so later changes to sourceList are not seen.
         */
        fun setArrangeList(sourceList: List<GuideArrangeInfo>): Builder {
            p.dataList.clear()
            p.dataList.addAll(sourceList)
            return this
        }


        @SuppressLint("InflateParams")
        fun create(): GuideArrangeListDialog {
            // The theme depends on hasShadow, which starts as true.
            val dialog = GuideArrangeListDialog(p.mContext, if (p.hasShadow) R.style.Theme_Light_NoTitle_Dialog else R.style.Theme_Light_NoTitle_NoShadow_Dialog)
            dialog.window?.run {
                setWindowAnimations(R.style.Animation_Bottom_Rising)
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                // -1 and -2 are the platform's MATCH_PARENT and WRAP_CONTENT, so with zero decor
                // padding and bottom gravity the dialog spans the full width and is only as tall
                // as its content.
                lp.width = -1
                lp.height = -2
                attributes = lp
                setGravity(Gravity.BOTTOM)
            }
            val view = LayoutInflater.from(p.mContext).inflate(R.layout.guide_arrange_list_dialog, null)
            val vClose: View = view.findViewById(R.id.vClose)
            vClose.setOnClickListener { dialog.dismiss() }
            val vRecycler: RecyclerView = view.findViewById(R.id.vRecycler)
            vRecycler.layoutManager = LinearLayoutManager(p.mContext)
            val adapter = GuideArrangeAllAdapter(
                    object : GuideArrangeAllAdapter.OnDeleteClickListener {
                        override fun onDeleteClick(gai: GuideArrangeInfo) {
                            // The dialog is dismissed before the request runs, so the request and
                            // its loading dialog are attached to the now-hidden content view, and
                            // other screens learn of the success only through the posted refresh
                            // event.
                            dialog.dismiss()
                            requester().guideArrangeDel(gai.id).requestSchedulers().attach(view).subscribe(object : SimpleObserver<EmptyEntity, EmptyEntity>() {
                                override fun onSuccess(o: EmptyEntity) {
                                    toast("已删除")
                                    postEvent(Bus.GUIDE_ARRANGE_INFO_REFRESH)
                                }
                            }.ui(ReqUi().loadingDialog(view, "删除中")))
                        }
                    }
            )
            vRecycler.adapter = adapter
            // true marks this as an initial fill, and the third argument is the current user's id,
            // in the slot where GuideArrangeListLayout passes the viewed guide's id.
            adapter.append(p.dataList, true, currUser().userId)
            dialog.setContentView(view)
            // canCancel governs both outside taps and the back key together.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }

    }

}
