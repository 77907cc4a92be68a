/*
 * Lets the user edit a list of trip pictures: the list arrives as JSON in the intent, is shown in
 * a vertical RecyclerView where rows can be tapped to toggle selection and dragged by a handle to
 * reorder, and is returned as JSON when the title menu is tapped. The activity owns a
 * TripImageEditAdapter that holds the list. Each add, remove, row tap and select-all tap changes
 * the adapter and then calls notifySelectAllStateChanged, which redraws the select-all control
 * from the flag it is given. One ItemTouchHelper is attached to the RecyclerView and also handed
 * to the adapter, so row handles can start drags. Gson needs a Uri adapter registered both when
 * reading the list and when writing it back.
 */
package com.android.travelorange.business.trip

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.compatGetDrawable
import com.android.travelorange.requestPermissions
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.android.travelorange.view.recyclerview.helper.ItemTouchHelperAdapter
import com.android.travelorange.view.recyclerview.helper.SimpleItemTouchHelperCallback
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer
import jp.wasabeef.recyclerview.adapters.AlphaInAnimationAdapter
import kotlinx.android.synthetic.main.trip_edit_image_activity.*
import java.util.Collections

@SuppressLint("InlinedApi")
class TripEditImageActivity : BaseActivity() {

    private lateinit var tripImageEditAdapter: TripImageEditAdapter
    /**
     * Cap on the total number of pictures. The add button offers only the free slots, e.g. with 6
     * rows shown, 9 - 6 = 3 more can be picked.
     */
    private val MAX_SUPPORT_COUNT = 9

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.trip_edit_image_activity)


        // The title extra is optional; a null or empty value leaves the layout's own title in
        // place.
        val title = intent.getStringExtra("title")
        if (!title.isNullOrEmpty()) {
            layTitle?.title(title)
        }


        val recycler = vRecycler
        recycler.layoutManager = LinearLayoutManager(vRecycler.context)
        tripImageEditAdapter = TripImageEditAdapter()
        // A row tap has already toggled that entity's flag in its view holder; here the select-all
        // control is always reset to its unselected look, whatever the selection is now.
        tripImageEditAdapter.cb = object : TripImageEditAdapter.OnItemClickListener {
            override fun onItemClick(view: View, tpi: PictureEntity, position: Int) {

                notifySelectAllStateChanged(false)

            }

        }
        val data = intent.getStringExtra("pictureEntityList")

        // The UriDeserializer lets Uri fields in the JSON be rebuilt; setResultAndFinish registers
        // the matching UriSerializer for the way out.
        val gson = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriDeserializer()).create()

        // Gson returns null for a missing extra, and set() treats a null list as empty. set() also
        // clears every incoming selection flag.
        tripImageEditAdapter.set(gson.fromJson(data, object : TypeToken<List<PictureEntity>>() {

        }.type))

        // The adapter is wrapped only for the fade-in animation; the activity keeps its own
        // reference to reach the list operations.
        recycler.adapter = AlphaInAnimationAdapter(tripImageEditAdapter)


        // items are reordered by dragging only; swipe-to-dismiss is off
        val touchHelperCallback = object : SimpleItemTouchHelperCallback(tripImageEditAdapter) {
            override fun isItemViewSwipeEnabled(): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(touchHelperCallback)
        itemTouchHelper.attachToRecyclerView(vRecycler)
        // The adapter keeps this helper so a touch on a row's handle can call startDrag.
        tripImageEditAdapter.itemTouchHelper = itemTouchHelper

        layAdd.setOnClickListener({

            // Row count is read through the animation wrapper, so it is the number of pictures
            // currently in the list.
            val fetchCount = MAX_SUPPORT_COUNT - vRecycler.adapter!!.itemCount

            if (fetchCount < 1) {
                Candy.sneakerError(this, "最多上传${MAX_SUPPORT_COUNT}张图片")
                return@setOnClickListener
            }


            // Both menu entries ask for permissions first, dismiss the sheet whatever the answer,
            // and open the picker only when access was granted.
            SheetDialog.Builder(this)
                    .addMenu("从相册中选择", DialogInterface.OnClickListener { dialog, which ->
                        requestPermissions(this, arrayOf(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), Consumer {
                            dialog.dismiss()
                            if (it) {
                                // queryMulti gets fetchCount, so the picker cannot push the list
                                // past the cap.
                                RxImagePicker(this).setTranslucentStatusHeight(Candy.statusBarHeight)
                                        .queryMulti(fetchCount)
                                        .attach(this)
                                        .subscribe({
                                            tripImageEditAdapter.add(it)
                                            notifySelectAllStateChanged(false)
                                        }, {
                                            toastPicSubscribeUnhandledError(it)
                                        })

                            }
                        })

                    })
                    .addMenu("拍一张", DialogInterface.OnClickListener { dialog, which ->
                        requestPermissions(this, arrayOf<String>(
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), Consumer {
                            dialog.dismiss()
                            if (it) {
                                RxImagePicker(this)
                                        .setTranslucentStatusHeight(Candy.statusBarHeight)
                                        .takeCamera()
                                        .attach(this)
                                        .subscribe({
                                            // The camera yields one Uri, so it is wrapped in a
                                            // list to reuse add().
                                            tripImageEditAdapter.add(listOf(it))
                                            notifySelectAllStateChanged(false)
                                        }, {
                                            toastPicSubscribeUnhandledError(it)
                                        })
                            }
                        })
                    })
                    .create()
                    .show()
        })

        layRemove.setOnClickListener({
            // Removes every selected row; with none selected the list is unchanged.
            tripImageEditAdapter.removeSelected()
            notifySelectAllStateChanged(false)
        })



        laySelectAll.run {

            // The ripple background is set only on Lollipop and later; older versions keep the
            // layout's background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setBackgroundResource(R.drawable.b_white_ripple)
            }

            setOnClickListener({
                // Kotlin's all() is true for an empty list, so with no pictures this branch runs
                // and the control stays unselected.
                if (tripImageEditAdapter.isAllSelected()) {
                    tripImageEditAdapter.unselectAll()
                    notifySelectAllStateChanged(false)
                } else {
                    tripImageEditAdapter.selectAll()
                    notifySelectAllStateChanged(true)
                }
            })
        }

        // The title menu confirms the edit and returns the list.
        layTitle?.vMenu?.setOnClickListener({
            setResultAndFinish()
        })

    }

    /**
     * Serializes the list in its current order, drags and removals included, and ends the activity
     * with RESULT_OK.
     */
    fun setResultAndFinish() {
        val resultIntent = Intent()
        val gson = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriSerializer()).create()
        resultIntent.putExtra("result", gson.toJson(tripImageEditAdapter.pictureEntityList))
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * Draws the checkbox on the left of the label and switches the label text; callers pass the
     * state, it is not read from the adapter.
     */
    fun notifySelectAllStateChanged(selectedAll: Boolean) {
        laySelectAll.setCompoundDrawables(compatGetDrawable(
                if (selectedAll) R.mipmap.checkbox_selected
                else R.mipmap.checkbox_normal), null, null, null)
        laySelectAll.text = if (selectedAll) "取消全选" else "全选"
    }

    class TripImageEditAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {

        /**
         * Backing list; its order is the display order and the order returned to the caller.
         */
        private val entities = ArrayList<PictureEntity>()

        /**
         * Exposes the live list, not a copy, as a read-only view.
         */
        val pictureEntityList: List<PictureEntity>
            get() = entities

        /**
         * Replaces the whole list and rebinds every row.
         */
        fun set(dataList: List<PictureEntity>?) {
            entities.clear()
            dataList?.run {
                forEach {
                    it.isSelected = false
                }
                entities.addAll(dataList)
            }
            notifyDataSetChanged()
        }

        /**
         * Appends one new entity per Uri, with only localUri set, and notifies just the new range,
         * e.g. 4 existing + 3 new gives notifyItemRangeInserted(4, 3). A null list does nothing.
         */
        fun add(localUrls: List<Uri>?) {
            localUrls?.run {
                val lastSize = entities.size
                localUrls.forEach { url ->
                    val entity = PictureEntity().apply {
                        localUri = url
                    }
                    entities.add(entity)
                }
                notifyItemRangeInserted(lastSize, entities.size - lastSize)
            }

        }

        /**
         * A full rebind is needed so every row's checkbox is redrawn.
         */
        fun selectAll() {
            entities.forEach {
                it.isSelected = true
            }

            notifyDataSetChanged()
        }

        fun unselectAll() {
            entities.forEach {
                it.isSelected = false
            }
            notifyDataSetChanged()
        }

        fun isAllSelected(): Boolean {
            return entities.all { it.isSelected }
        }

        /**
         * Each removal is notified before the entity leaves the list, so indexOf still finds it
         * and gives its index after earlier removals: for A, B, C with A and C selected, A goes at
         * 0, then C goes at 1.
         */
        fun removeSelected() {
            val iterator = entities.iterator()
            while (iterator.hasNext()) {
                val entity = iterator.next()
                if (entity.isSelected) {
                    notifyItemRemoved(entities.indexOf(entity))
                    iterator.remove()
                }
            }
        }


        /**
         * Called after a row tap has toggled the entity's flag.
         */
        var cb: OnItemClickListener? = null

        interface OnItemClickListener {
            fun onItemClick(view: View, tpi: PictureEntity, position: Int)
        }

        /**
         * Set by the activity after the helper is attached.
         */
        var itemTouchHelper: ItemTouchHelper? = null


        /**
         * Swapping keeps entities in step with the row the helper moved; returning true accepts
         * the move.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            Collections.swap(entities, fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
            return true
        }

        /**
         * Removes the row at position; the activity's callback turns swipes off.
         */
        override fun onItemDismiss(position: Int) {
            entities.removeAt(position)
            notifyItemRemoved(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.trip_edit_image_list_content, parent, false)
            return PicViewHolder(view)
        }

        override fun getItemCount(): Int {
            return entities.size
        }

        /**
         * The adapter creates only PicViewHolder, so the cast holds for every row.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as PicViewHolder
            holder.refresh(entities[position], position)

        }

        /**
         * Inner so that it can reach the adapter's cb and itemTouchHelper.
         */
        inner class PicViewHolder : RecyclerView.ViewHolder {
            var iPic: ImageView
            var iState: ImageView
            var iMenu: ImageView
            /**
             * Position and entity as of the last refresh; the click handler uses both.
             */
            var pos: Int = 0
            lateinit var entity: PictureEntity

            constructor(itemView: View) : super(itemView) {
                iPic = itemView.findViewById(R.id.i_square) as ImageView
                iState = itemView.findViewById(R.id.i_state) as ImageView
                iMenu = itemView.findViewById(R.id.i_menu) as ImageView
                // A tap flips the bound entity's flag, redraws only this row, then tells the
                // listener.
                itemView.setOnClickListener {
                    entity?.run {
                        isSelected = !isSelected
                        refresh(entity, pos)
                    }
                    cb?.onItemClick(itemView, entity, pos)
                }

                // touching the handle starts a drag at once
                iMenu.setOnTouchListener({ v, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        // Returning false leaves the event unconsumed for other handlers.
                        itemTouchHelper?.startDrag(this@PicViewHolder)
                    }
                    false
                })


            }

            /**
             * Stores the bound entity and position, loads realUri with Glide and picks the
             * checkbox from the selection flag.
             */
            internal fun refresh(pictureEntity: PictureEntity, position: Int) {
                this@PicViewHolder.pos = position
                this@PicViewHolder.entity = pictureEntity
                Glide.with(Candy.activity(iPic))
                        .load(entity.realUri)
                        .into(iPic)
                iState.setImageResource(
                        if (entity.isSelected) R.mipmap.checkbox_selected
                        else R.mipmap.checkbox_normal
                )
            }
        }
    }

}
