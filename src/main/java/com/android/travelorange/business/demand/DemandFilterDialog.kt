/*
 * Builds a right-anchored filter dialog for gender, type, food and level codes. Builder writes
 * defaults and a callback into one Params holder, and create() reads that holder once to draw the
 * initial selection, so setDefaultValue must come before create. Every click handler made in
 * create() shares the same Params instance: tapping an option writes its code there and recolours
 * its row. The level grid keeps its own selectedValue and copies it into Params.lv only when
 * confirm is tapped, and that tap hands all four codes plus the dialog to the listener.
 */
package com.android.travelorange.business.demand

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.android.travelorange.Candy
import com.android.travelorange.business.trip.TripDailyEntity
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.view.SpaceItemDecoration
import com.garbelor.guide.question.R

/**
 * The constructor is private, so instances come only from Builder.create(), which also fills in
 * the window, the content and the click wiring.
 */
class DemandFilterDialog private constructor(context: Context, theme: Int): Dialog(context, theme) {

    class Builder(context: Context) {
        /**
         * This one Params object is captured by every click lambda built in create(). It therefore
         * holds the live selection for the dialog's whole lifetime, not just during building.
         */
        private val p = Params()

        init {
            p.mContext = context
        }

        /**
         * A null argument maps to that row's "any" code: -1 for gender and 0 for the rest. For
         * example, setDefaultValue(null, 2, null, 5) stores gender -1, type 2, food 0 and lv 5.
         * Values are not range-checked, so a code that no when branch in create() handles leaves
         * that row as inflated but is still reported on confirm.
         */
        fun setDefaultValue(gender: Int?, type: Int?, food: Int?, lv: Int?): Builder {
            p.gender = gender ?: -1
            p.type = type ?: 0
            p.food = food ?: 0
            p.lv = lv ?: 0

            return this
        }

        /**
         * If no callback is set, cb stays null and the confirm tap has no effect because of the
         * safe call.
         */
        fun setCallback(listener: DemandFilterConditionListener): Builder {
            p.cb = listener

            return this
        }

        /**
         * Inflates and wires the whole dialog, then draws the initial state from Params. Listeners
         * are attached before the initial colours are applied; both paths use the same selected
         * and normal styling, so the order does not change the result. Each call makes a new
         * dialog but reuses this Builder's Params, so two dialogs from one Builder would share
         * their selection.
         */
        @SuppressLint("InflateParams")
        fun create(): DemandFilterDialog {
            val dialog = DemandFilterDialog(p.mContext, R.style.Theme_Light_NoTitle_Dialog)
            val screenWidth = Candy.screenWidth

            // The dialog is 66% of the screen width. With a width of 1080 this gives 712.8, which
            // setLayout truncates to 712 px, while the unrounded float is reused as the
            // translationX that hides the level panel.
            val dialogWith = screenWidth * 0.66f

            // The window can be null, in which case size, gravity and animation are skipped.
            // Otherwise the dialog fills the full height on the right edge with no decor padding.
            dialog.window?.let {
                it.setWindowAnimations(R.style.Animation_Right_Enter)
                it.decorView.setPadding(0, 0, 0, 0)
                it.setLayout(dialogWith.toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
                it.setGravity(Gravity.RIGHT)
            }

            // The layout is inflated with no parent and attached later through setContentView.
            val contentView = LayoutInflater.from(p.mContext).inflate(R.layout.demand_filter_dialog, null)

            val vGenderAll = contentView.findViewById<TextView>(R.id.vGenderAll)
            val vGenderMale = contentView.findViewById<TextView>(R.id.vGenderMale)
            val vGenderFemale = contentView.findViewById<TextView>(R.id.vGenderFemale)
            // Each gender handler stores its code (-1, 1 or 0, as the listener's comment
            // describes) and restyles all three buttons. The tapped button gets colorPrimaryDark
            // text and the selected background; the others get the normal look, so only one ever
            // appears selected.
            vGenderAll.setOnClickListener {
                p.gender = -1
                vGenderAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vGenderAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vGenderMale.setTextColor(compatGetColor(R.color.normal))
                vGenderMale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vGenderFemale.setTextColor(compatGetColor(R.color.normal))
                vGenderFemale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vGenderMale.setOnClickListener {
                p.gender = 1
                vGenderAll.setTextColor(compatGetColor(R.color.normal))
                vGenderAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vGenderMale.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vGenderMale.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vGenderFemale.setTextColor(compatGetColor(R.color.normal))
                vGenderFemale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vGenderFemale.setOnClickListener {
                p.gender = 0
                vGenderAll.setTextColor(compatGetColor(R.color.normal))
                vGenderAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vGenderMale.setTextColor(compatGetColor(R.color.normal))
                vGenderMale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vGenderFemale.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vGenderFemale.setBackgroundResource(R.drawable.demand_filter_selected_selector)
            }

            // The type row follows the same one-of-many pattern, with codes 0 (any) through 3, in
            // the order All, 1, 2, 3.
            val vTypeAll = contentView.findViewById<TextView>(R.id.vTypeAll)
            val vType1 = contentView.findViewById<TextView>(R.id.vType1)
            val vType2 = contentView.findViewById<TextView>(R.id.vType2)
            val vType3 = contentView.findViewById<TextView>(R.id.vType3)
            vTypeAll.setOnClickListener {
                p.type = 0

                vTypeAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vTypeAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vType1.setTextColor(compatGetColor(R.color.normal))
                vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType2.setTextColor(compatGetColor(R.color.normal))
                vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType3.setTextColor(compatGetColor(R.color.normal))
                vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vType1.setOnClickListener {
                p.type = 1

                vTypeAll.setTextColor(compatGetColor(R.color.normal))
                vTypeAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType1.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vType1.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vType2.setTextColor(compatGetColor(R.color.normal))
                vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType3.setTextColor(compatGetColor(R.color.normal))
                vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vType2.setOnClickListener {
                p.type = 2

                vTypeAll.setTextColor(compatGetColor(R.color.normal))
                vTypeAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType1.setTextColor(compatGetColor(R.color.normal))
                vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType2.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vType2.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vType3.setTextColor(compatGetColor(R.color.normal))
                vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vType3.setOnClickListener {
                p.type = 3

                vTypeAll.setTextColor(compatGetColor(R.color.normal))
                vTypeAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType1.setTextColor(compatGetColor(R.color.normal))
                vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType2.setTextColor(compatGetColor(R.color.normal))
                vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType3.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vType3.setBackgroundResource(R.drawable.demand_filter_selected_selector)
            }

            // The food row uses codes 0 (any), 1 and 2, each written into p.food and shown by
            // restyling the three buttons.
            val vFoodAll = contentView.findViewById<TextView>(R.id.vFoodAll)
            val vFood1 = contentView.findViewById<TextView>(R.id.vFood1)
            val vFood2 = contentView.findViewById<TextView>(R.id.vFood2)
            vFoodAll.setOnClickListener {
                p.food = 0

                vFoodAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vFoodAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vFood1.setTextColor(compatGetColor(R.color.normal))
                vFood1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vFood2.setTextColor(compatGetColor(R.color.normal))
                vFood2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vFood1.setOnClickListener {
                p.food = 1

                vFoodAll.setTextColor(compatGetColor(R.color.normal))
                vFoodAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vFood1.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vFood1.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vFood2.setTextColor(compatGetColor(R.color.normal))
                vFood2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
            }
            vFood2.setOnClickListener {
                p.food = 2

                vFoodAll.setTextColor(compatGetColor(R.color.normal))
                vFoodAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vFood1.setTextColor(compatGetColor(R.color.normal))
                vFood1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vFood2.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vFood2.setBackgroundResource(R.drawable.demand_filter_selected_selector)
            }

            // The level picker is a panel (layLevelContent) that slides over the dialog. vLv shows
            // the chosen level as a summary in the main view.
            val vLv = contentView.findViewById<TextView>(R.id.vLv)
            val layLevelContent = contentView.findViewById<View>(R.id.layLevelContent)
            val vRecycler = contentView.findViewById<RecyclerView>(R.id.vRecycler)
            // The 19 fixed cells in a 3-column grid make 7 rows, the last holding only the cell
            // for 18.
            vRecycler.layoutManager = GridLayoutManager(vRecycler.context, 3)
            vRecycler.addItemDecoration(SpaceItemDecoration(vRecycler.context).setEdgeSpace(12f).setSpace(12f).setSpaceColor(Color.WHITE))
            p.lvAdapter = LvAdapter()
            // This runs after the adapter has already stored the tapped position in selectedValue.
            // It refreshes the summary with the same label rule the grid cells use and then slides
            // the panel back out.
            p.lvAdapter.listener = View.OnClickListener {
                vLv.text = if(p.lvAdapter.selectedValue == 0){
                    "不限"
                }else{
                    p.lvAdapter.selectedValue.toString()
                }

                // Shifting by the full dialog width moves the panel past the right edge of the
                // dialog over 200 ms.
                layLevelContent.animate().translationX(dialogWith).setDuration(200).start()
            }
            vRecycler.adapter = p.lvAdapter
            val layLevel = contentView.findViewById<View>(R.id.layLevel)
            // The panel starts shifted off to the right, so making it visible does not cover the
            // filters. Tapping layLevel animates it to translationX 0.
            layLevelContent.translationX = dialogWith
            layLevelContent.visibility = View.VISIBLE
            layLevel.setOnClickListener {
                layLevelContent.animate().translationX(0f).setDuration(200).start()
            }
            val vLvClose = contentView.findViewById<View>(R.id.vLvClose)
            // The ripple background is applied only on API 21 and above; older versions keep
            // whatever background the layout gives the close button.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                vLvClose.setBackgroundResource(R.drawable.b_black_ripple)
            }
            // Closing refreshes the summary and hides the panel without changing selectedValue, so
            // the grid's current choice stays pending until confirm.
            vLvClose.setOnClickListener {
                vLv.text = if(p.lvAdapter.selectedValue == 0){
                    "不限"
                }else{
                    p.lvAdapter.selectedValue.toString()
                }

                layLevelContent.animate().translationX(dialogWith).setDuration(200).start()
            }

            val vReset = contentView.findViewById<View>(R.id.vReset)
            // Reset restores every row to its "any" code and clears the grid selection. It does
            // not call the listener, so nothing is reported until confirm is tapped.
            vReset.setOnClickListener {
                p.gender = -1
                vGenderAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vGenderAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vGenderMale.setTextColor(compatGetColor(R.color.normal))
                vGenderMale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vGenderFemale.setTextColor(compatGetColor(R.color.normal))
                vGenderFemale.setBackgroundResource(R.drawable.demand_filter_normal_selector)

                p.type = 0
                vTypeAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vTypeAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vType1.setTextColor(compatGetColor(R.color.normal))
                vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType2.setTextColor(compatGetColor(R.color.normal))
                vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vType3.setTextColor(compatGetColor(R.color.normal))
                vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)

                p.food = 0
                vFoodAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                vFoodAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                vFood1.setTextColor(compatGetColor(R.color.normal))
                vFood1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                vFood2.setTextColor(compatGetColor(R.color.normal))
                vFood2.setBackgroundResource(R.drawable.demand_filter_normal_selector)

                p.lv = 0
                vLv.text = "不限"
                // selectedValue is set before notifyDataSetChanged so the rebind highlights cell 0
                // and clears the old highlight.
                p.lvAdapter.selectedValue = 0
                p.lvAdapter.notifyDataSetChanged()
            }

            val vConfirm = contentView.findViewById<View>(R.id.vConfirm)
            // The grid selection is copied into p.lv here because level taps only change the
            // adapter. Without this line, confirm would report the initial default level. The
            // dialog is passed to the listener and is not dismissed here.
            vConfirm.setOnClickListener {
                p.lv = p.lvAdapter.selectedValue
                p.cb?.onItemChanged(dialog, p.gender, p.type, p.food, p.lv)
            }

            // These blocks apply the starting look from the defaults. None of the when blocks has
            // an else branch, so an unhandled code (for example type 7) leaves every button in
            // that row styled as inflated.
            when(p.gender){
                -1 -> {
                    vGenderAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vGenderAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vGenderMale.setTextColor(compatGetColor(R.color.normal))
                    vGenderMale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vGenderFemale.setTextColor(compatGetColor(R.color.normal))
                    vGenderFemale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
                0 -> {
                    vGenderAll.setTextColor(compatGetColor(R.color.normal))
                    vGenderAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vGenderMale.setTextColor(compatGetColor(R.color.normal))
                    vGenderMale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vGenderFemale.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vGenderFemale.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                }
                1 -> {
                    vGenderAll.setTextColor(compatGetColor(R.color.normal))
                    vGenderAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vGenderMale.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vGenderMale.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vGenderFemale.setTextColor(compatGetColor(R.color.normal))
                    vGenderFemale.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
            }

            when(p.type){
                0 -> {
                    vTypeAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vTypeAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vType1.setTextColor(compatGetColor(R.color.normal))
                    vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType2.setTextColor(compatGetColor(R.color.normal))
                    vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType3.setTextColor(compatGetColor(R.color.normal))
                    vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
                1 -> {
                    vTypeAll.setTextColor(compatGetColor(R.color.normal))
                    vTypeAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType1.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vType1.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vType2.setTextColor(compatGetColor(R.color.normal))
                    vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType3.setTextColor(compatGetColor(R.color.normal))
                    vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
                2 -> {
                    vTypeAll.setTextColor(compatGetColor(R.color.normal))
                    vTypeAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType1.setTextColor(compatGetColor(R.color.normal))
                    vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType2.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vType2.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vType3.setTextColor(compatGetColor(R.color.normal))
                    vType3.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
                3 -> {
                    vTypeAll.setTextColor(compatGetColor(R.color.normal))
                    vTypeAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType1.setTextColor(compatGetColor(R.color.normal))
                    vType1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType2.setTextColor(compatGetColor(R.color.normal))
                    vType2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vType3.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vType3.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                }
            }

            when(p.food){
                0 -> {
                    vFoodAll.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vFoodAll.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vFood1.setTextColor(compatGetColor(R.color.normal))
                    vFood1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vFood2.setTextColor(compatGetColor(R.color.normal))
                    vFood2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
                1 -> {
                    vFoodAll.setTextColor(compatGetColor(R.color.normal))
                    vFoodAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vFood1.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vFood1.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                    vFood2.setTextColor(compatGetColor(R.color.normal))
                    vFood2.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }
                2 -> {
                    vFoodAll.setTextColor(compatGetColor(R.color.normal))
                    vFoodAll.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vFood1.setTextColor(compatGetColor(R.color.normal))
                    vFood1.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                    vFood2.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vFood2.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                }
            }

            // Summary text and grid highlight both come from p.lv. For example, lv 5 shows "5" and
            // highlights cell 5. A level above 18 matches no cell, so no cell is highlighted.
            vLv.text = if(p.lv == 0){
                "不限"
            }else{
                p.lv.toString()
            }
            p.lvAdapter.selectedValue = p.lv
            p.lvAdapter.notifyDataSetChanged()


            dialog.setContentView(contentView)
            // canCancel is a constant true, so back presses and outside taps always close the
            // dialog.
            dialog.setCanceledOnTouchOutside(p.canCancel)
            dialog.setCancelable(p.canCancel)

            return dialog
        }
    }

    /**
     * Params is the mutable state shared by Builder and every click handler. Gender, type, food
     * and lv hold the current codes, where 0, or -1 for gender, means "any".
     */
    private class Params{
        lateinit var mContext: Context
        var cb: DemandFilterConditionListener? = null

        /**
         * This default applies when setDefaultValue is never called. Under the gender codes, -1
         * here starts with "any" selected.
         */
        var gender = -1
        /**
         * These defaults match the codes that setDefaultValue substitutes for null.
         */
        var type = 0
        var food = 0
        var lv = 0

        /**
         * This is assigned in create() before any handler can run, and every read of it happens
         * inside create() or its listeners.
         */
        lateinit var lvAdapter: LvAdapter
        val canCancel = true
    }

    /**
     * onItemChanged gets the dialog plus the four codes on every confirm tap, so it can be called
     * more than once for one dialog.
     */
    interface DemandFilterConditionListener {
        // gender 性别 -1---不限 0---女 1---男
        // type 0---不限
        // food 0---不限
        // lv 0---不限
        fun onItemChanged(dialog: Dialog, gender: Int, type: Int, food: Int, lv: Int)
    }

    /**
     * The grid shows a fixed set of cells whose adapter position is itself the level value, with 0
     * labelled as "any".
     */
    class LvAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(){
        val list = mutableListOf<TripDailyEntity>()

        /**
         * This is the position of the highlighted cell, where 0 is the "any" cell. create() writes
         * it from p.lv, and cell taps and reset also change it.
         */
        var selectedValue = 0
        /**
         * Called after a tap has updated selectedValue and requested a rebind. The view passed in
         * is the tapped cell.
         */
        var listener: View.OnClickListener? = null

        /**
         * Cells are built in code rather than inflated. Each is a centred 12sp TextView at least
         * 26dp tall, styled as unselected until refresh() decides otherwise.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val vContent = TextView(parent.context).also {
                it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                it.textSize = 12f
                it.gravity = Gravity.CENTER
                it.minHeight = it.convertDpToPx(26f)
                it.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                it.setTextColor(it.compatGetColor(R.color.normal))
            }

            return ViewHolder(vContent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(position)
        }

        override fun getItemCount(): Int {
            // The count is fixed at 19, giving levels 0 to 18, and does not depend on list.
            return 19
        }

        /**
         * The holder is inner so its click handler and refresh() can read and write the adapter's
         * selectedValue and listener.
         */
        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
            val vContent: TextView = itemView as TextView

            /**
             * pos is -1 until the first bind, and refresh() updates it on every rebind. The click
             * handler reads this field instead of the adapter position.
             */
            var pos = -1

            init {
                // A tap stores this cell's value and rebinds every cell so the previous highlight
                // is cleared before the listener reacts. For example, tapping cell 4 sets
                // selectedValue to 4 and highlights only that cell.
                vContent.setOnClickListener {
                    this@LvAdapter.selectedValue = pos
                    this@LvAdapter.notifyDataSetChanged()

                    listener?.onClick(vContent)
                }
            }

            /**
             * refresh() highlights the cell when its position equals selectedValue. The label is
             * the "any" text for position 0 and the number itself otherwise, so position 7 shows
             * "7".
             */
            fun refresh(position: Int){
                pos = position

                if(this@LvAdapter.selectedValue == pos){
                    vContent.setTextColor(compatGetColor(R.color.colorPrimaryDark))
                    vContent.setBackgroundResource(R.drawable.demand_filter_selected_selector)
                }else{
                    vContent.setTextColor(compatGetColor(R.color.normal))
                    vContent.setBackgroundResource(R.drawable.demand_filter_normal_selector)
                }


                vContent.text = if(pos == 0){
                    "不限"
                }else{
                    pos.toString()
                }
            }
        }
    }
}
