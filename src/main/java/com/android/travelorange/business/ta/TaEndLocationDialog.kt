/*
 * Builds a bottom-anchored dialog that lists LocationInfo city names in a four-column grid under
 * an optional title. Builder stores the title and a copy of the list in its Params; create() then
 * builds the dialog, styles its window, inflates the layout, hands the list to the Params'
 * TaEndLocationAdapter and wires the close button. Each adapter row is an inner ViewHolder that
 * shows one city's cityName. Call set() and title() before create(), because create() reads Params
 * only at that moment.
 */
package com.android.travelorange.business.ta

import android.app.Dialog
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.travelorange.api.resp.LocationInfo
import com.android.travelorange.view.WrappableGridLayoutManager
import com.garbelor.guide.question.R
import kotlinx.android.synthetic.main.ta_end_location_dialog.view.*
import kotlinx.android.synthetic.main.ta_end_location_list_content.view.*

class TaEndLocationDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    // Plain holder for what the Builder collects; there is one per Builder, so its adapter is
    // created once and reused by every create() call on that Builder.
    class Params{
        lateinit var context: Context

        var title: String? = null

        val taEndLocationAdapter: TaEndLocationAdapter = TaEndLocationAdapter()
        val menuList = arrayListOf<LocationInfo>()
    }

    class Builder (context: Context){

        /**
         * Both flags are fixed at true, so create() always takes the shadowed theme and the dialog
         * is always cancelable by back press and outside touch.
         */
        val canCancel = true
        val shadow = true
        val p = Params()

        init{
            p.context = context
        }

        fun set(dataList: List<LocationInfo>): Builder {
            // Clearing first makes a second call replace rather than append, and copying means
            // later changes to the caller's list are not seen.
            p.menuList.clear()
            p.menuList.addAll(dataList)
            return this
        }

        fun title(t: String): Builder {
            p.title = t
            return this
        }

        fun create(): TaEndLocationDialog {
            val dialog = TaEndLocationDialog(p.context, if(shadow) R.style.Theme_Light_NoTitle_Dialog else R.style.Theme_Light_NoTitle_NoShadow_Dialog)

            // The window can be null, hence the check; when present the dialog is pinned to the
            // bottom at full width and content height, with zero decor padding so it spans edge to
            // edge.
            val windows = dialog.window
            if (windows != null) {
                windows.setWindowAnimations(R.style.Animation_Bottom_Rising)
                windows.decorView.setPadding(0,0,0,0)
                val lp = windows.attributes
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                windows.attributes = lp
                windows.setGravity(Gravity.BOTTOM)
            }
            // Inflated without a parent, so the window attributes set above, not the root's layout
            // params, govern the dialog's size.
            val view = LayoutInflater.from(p.context).inflate(R.layout.ta_end_location_dialog, null)

            view.vRecycler.layoutManager = WrappableGridLayoutManager(view.vRecycler.context, 4)
            view.vRecycler.adapter = p.taEndLocationAdapter
            p.taEndLocationAdapter.set(p.menuList)

            // A null or empty title leaves whatever text the layout defines.
            if(p.title != null && p.title!!.isNotEmpty()) {
                view.vTitle.text = p.title
            }

            view.vClose.setOnClickListener(object: View.OnClickListener{
                override fun onClick(v: View?) {
                    dialog.dismiss()
                }

            })

            dialog.setContentView(view)
            dialog.setCanceledOnTouchOutside(canCancel)
            dialog.setCancelable(canCancel)

            return dialog
        }
    }

    class TaEndLocationAdapter(): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val cityItems = arrayListOf<LocationInfo>()

        /**
         * Replaces all items and redraws the whole list through notifyDataSetChanged.
         */
        fun set(data: List<LocationInfo>) {
            cityItems.clear()
            cityItems.addAll(data)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ta_end_location_list_content, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder only ever returns this ViewHolder type.
            val vh = holder as ViewHolder
            vh.refresh(cityItems[position])
        }

        override fun getItemCount(): Int {
            return cityItems.size
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var city: LocationInfo

            private val vValue = itemView.vValue

            /**
             * Keeps the bound LocationInfo in city and shows only its cityName.
             */
            fun refresh(poi: LocationInfo) {
                city = poi

                vValue.text = city.cityName
            }
        }
    }
}
