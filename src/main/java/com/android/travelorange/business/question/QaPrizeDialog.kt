/*
 * Builds a full-width dialog that shows a horizontal list of prizes, each with a cover image, a
 * title whose count suffix is drawn in red, and a submit button. Builder setters store options in
 * a Params holder, and create() reads them once to make the dialog, so every setter must run
 * before create(). create() inflates the layout and attaches a QuestionPrizeAdapter to the
 * recycler. A tap on an item's submit button goes through OnItemClickListener to the caller's
 * OnPrizeClickListener, together with the dialog.
 */
package com.android.travelorange.business.question

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.travelorange.asImageInto
import com.android.travelorange.api.resp.QuestionPrizeInfo
import com.garbelor.guide.question.R

/**
 * The constructor is private, so instances come only from Builder.create().
 */
class QaPrizeDialog private constructor(context: Context, themeResId: Int) : Dialog(context, themeResId) {

    /**
     * The handler gets the dialog so it can dismiss it, plus the tapped prize and its adapter
     * position.
     */
    interface OnPrizeClickListener {
        fun onPrizeClick(dialog: Dialog, prize: QuestionPrizeInfo, pos: Int)
    }

    class Builder(context: Context) {

        /**
         * State shared by the setters and create(); calling create() twice reuses the same list
         * and overwrites vRecycler and adapter.
         */
        private var p: Params = Params()

        init {
            p.context = context
        }

        fun setCancelable(cc: Boolean): QaPrizeDialog.Builder {
            p.canCancel = cc
            return this
        }

        fun setData(dataList: List<QuestionPrizeInfo>): QaPrizeDialog.Builder {
            // Copies the items into the builder's own list, so a repeated call replaces earlier
            // data instead of appending to it.
            p.scenicSpotList.clear()
            p.scenicSpotList.addAll(dataList)
            return this
        }

        fun setListener(listener: OnPrizeClickListener): QaPrizeDialog.Builder {
            p.cb = listener
            return this
        }

        @SuppressLint("InflateParams")
        fun create(): QaPrizeDialog {
            // Builder has no setter for hasShadow, so it keeps its default of true and picks the
            // shadowed theme.
            val dialog = QaPrizeDialog(p.context, if (p.hasShadow)
                R.style.Theme_Light_NoTitle_Dialog
            else
                R.style.Theme_Light_NoTitle_NoShadow_Dialog)

            // Zero decor padding plus MATCH_PARENT width let the content span the window's full
            // width, while the height wraps the content.
            dialog.window?.run {
                decorView.setPadding(0, 0, 0, 0)
                val lp = attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                this.attributes = lp
            }

            // With a null root the XML root's layout params have no parent to apply to, hence the
            // lint suppression.
            val view = LayoutInflater.from(p.context).inflate(R.layout.qa_prize_dialog, null)

            val vClose: ImageView = view.findViewById(R.id.vClose)
            vClose.setOnClickListener { dialog.dismiss() }

            p.vRecycler = view.findViewById(R.id.vRecycler)

            p.vRecycler.layoutManager = LinearLayoutManager(p.context, LinearLayoutManager.HORIZONTAL, false)

            p.adapter = QuestionPrizeAdapter()
            p.vRecycler.adapter = p.adapter
            // The adapter keeps the same list reference as Params.
            p.adapter.setData(p.scenicSpotList)
            p.adapter.setOnItemClickListener(object : OnItemClickListener {
                override fun onItemClick(view: View, data: QuestionPrizeInfo, position: Int) {
                    // If no listener was set, taps do nothing.
                    p.cb?.onPrizeClick(dialog, data, position)
                }
            })

            dialog.setContentView(view)
            // canCancel controls both outside-touch and back-key cancelling and defaults to true.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)
            return dialog
        }
    }

    /**
     * The lateinit fields are assigned only inside create(), so reading them before that throws.
     */
    private class Params {
        lateinit var vRecycler: RecyclerView
        lateinit var adapter: QuestionPrizeAdapter
        val scenicSpotList = mutableListOf<QuestionPrizeInfo>()
        var hasShadow = true
        var canCancel = true
        var cb: OnPrizeClickListener? = null
        lateinit var context: Context
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, data: QuestionPrizeInfo, position: Int)
    }

    internal class QuestionPrizeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Stays null until setData; getItemCount then returns 0, so the !! in onBindViewHolder is
         * not reached.
         */
        private var dataList: List<QuestionPrizeInfo>? = null

        private var listener: OnItemClickListener? = null

        fun setData(sourceList: List<QuestionPrizeInfo>) {
            dataList = sourceList
            notifyDataSetChanged()
        }


        fun setOnItemClickListener(cb: OnItemClickListener) {
            listener = cb
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.qa_prize_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder returns only this ViewHolder.
            holder as ViewHolder
            holder.refresh(dataList!![position], position)
        }

        override fun getItemCount(): Int {
            return dataList?.size ?: 0
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * pos and t are reassigned on every bind, so the click handler, set once in init,
             * reports the item that is currently bound.
             */
            var pos = 0
            lateinit var t: QuestionPrizeInfo
            var vTitle: TextView
            var vSubmit: TextView
            var vCover: ImageView

            init {
                vTitle = itemView.findViewById(R.id.vTitle)
                vSubmit = itemView.findViewById(R.id.vSubmit)
                vCover = itemView.findViewById(R.id.vCover)
                vSubmit.setOnClickListener {
                    listener?.onItemClick(vSubmit, t, pos)
                }
            }


            fun refresh(questionPrizeInfo: QuestionPrizeInfo, position: Int) {
                t = questionPrizeInfo
                pos = position

                // Highlight the "x<count>" part after the prize name
                vTitle.text = SpannableStringBuilder(run {
                    "${t.prize?.name}x${t.cashPrizeNum}"
                }).apply {
                    // For the name "Cup" and count 3, the text is "Cupx3" and the span covers
                    // indexes 3 to 5, so "x3" turns red. A null prize gives the text "nullx3" and
                    // a span from 0 that colors all of it.
                    setSpan(ForegroundColorSpan(0xFFE70101.toInt()), t.prize?.name?.length ?: 0, this.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                t.prize?.icon.asImageInto(vCover)
            }
        }
    }
}
