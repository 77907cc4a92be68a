/*
 * Lets a user build an article for a community from an ordered list of text and picture rows, then
 * hands it to a preview screen. The community comes as JSON in the launching intent, or the user
 * picks it later through CommunityListActivity3. Text rows are created and edited in
 * PropertyEditActivity, whose results come back in onActivityResult tagged by an action string.
 * Pictures come from the album or camera through RxImagePicker. Every row lives in the inner
 * adapter's dataList, which drag handles reorder and delete buttons shrink, and the menu button
 * checks community, title and content before serialising them into extras for
 * ArticlePreviewActivity.
 */
package com.android.travelorange.business.community

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.travelorange.BaseActivity
import com.android.travelorange.Candy
import com.android.travelorange.RequestCode
import com.android.travelorange.api.attach
import com.android.travelorange.api.resp.CommunityInfo
import com.android.travelorange.business.PropertyEditActivity
import com.android.travelorange.compatGetColor
import com.android.travelorange.convertDpToPx
import com.android.travelorange.fromJson
import com.android.travelorange.requestPermissions
import com.android.travelorange.startActivity
import com.android.travelorange.startActivityForResult
import com.android.travelorange.toJson
import com.android.travelorange.toast
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.view.PictureEntity
import com.android.travelorange.view.SheetDialog
import com.android.travelorange.view.SpaceItemDecoration
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.android.travelorange.view.recyclerview.helper.ItemTouchHelperAdapter
import com.android.travelorange.view.recyclerview.helper.SimpleItemTouchHelperCallback
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.garbelor.guide.question.R
import io.reactivex.functions.Consumer
import jp.wasabeef.recyclerview.animators.FadeInAnimator
import kotlinx.android.synthetic.main.article_create_activity.*
import java.util.Collections

class ArticleCreateActivity: BaseActivity() {

    /**
     * Selected community. Null means none is chosen yet, which keeps the picker row visible and
     * blocks publishing.
     */
    private var ci: CommunityInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.article_create_activity)

        val communityInfoText = intent.getStringExtra("communityInfo")
        // A missing or empty extra leaves ci null, so the branch below shows the community picker
        // row.
        if (communityInfoText.isNullOrEmpty() == false) {
            ci = fromJson(communityInfoText, CommunityInfo::class.java)
        }

        if(ci == null) {
            // 未填时显示
            vPublishCommunity.visibility = View.VISIBLE
            vLine1.visibility = View.VISIBLE
            vPublishCommunity.setOnClickListener {
                // The result returns under RequestCode.COMMUNITY, where onActivityResult sets ci
                // and shows its title in this row.
                startActivityForResult(CommunityListActivity3::class.java, RequestCode.COMMUNITY)
            }
        } else {
            // 已填不显示
            vPublishCommunity.visibility = View.GONE
            vLine1.visibility = View.GONE
        }

        layTitle?.vMenu?.setOnClickListener {
            // result() returns the adapter's live list in its current dragged order, so the
            // preview gets rows as the user arranged them.
            val contentList: List<ArticleCells> = articleCreateAdapter.result()
            val title = vPublishTitle.text.toString()

            // Checks run in order, community then title then content, and only the first failure
            // is toasted. The title is not trimmed, so a title of spaces passes.
            if (ci == null) {
                toast("请选择社区")
            } else if (title.isEmpty()) {
                toast("请添加文章标题")
            } else if (contentList.isEmpty()) {
                toast("请添加文章内容")
            } else {
                // Picture cells hold a PictureEntity whose localUri is a Uri, so a Uri adapter is
                // registered for the content list. The community goes through the plain toJson
                // helper instead.
                val gson = GsonBuilder().registerTypeAdapter(Uri::class.java, PictureEntity.UriSerializer()).create()
                startActivity(ArticlePreviewActivity::class.java, mapOf(
                        "communityInfo" to toJson(ci!!),
                        "title" to title,
                        "data" to gson.toJson(contentList)
                ))
            }
        }

        //region recyclerView
        val recycler = vRecycler
        recycler.itemAnimator = FadeInAnimator()////自带的是DefaultItemAnimator
        recycler.addItemDecoration(SpaceItemDecoration(recycler.context)
                .setEdgeSpace(12f)
                .setSpace(12f)
                .setSpaceColor(recycler.compatGetColor(com.keyboard.view.R.color.white)))
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        // Assigned before the touch callback that wraps it. The lateinit field would throw if read
        // earlier, but the menu listener above only reads it on a later click.
        articleCreateAdapter = ArticleCreateAdapter()
        //拖动排序，禁用侧滑
        val touchHelperCallback = object : SimpleItemTouchHelperCallback(articleCreateAdapter) {
            // Returning false stops rows from being swiped away, so removal goes only through each
            // row's delete button.
            override fun isItemViewSwipeEnabled(): Boolean {
                return false
            }
        }
        val itemTouchHelper = ItemTouchHelper(touchHelperCallback)
        itemTouchHelper.attachToRecyclerView(vRecycler)
        // Kept on the adapter so each row's sort handle can start a drag on touch-down instead of
        // waiting for a long press.
        articleCreateAdapter.itemTouchHelper = itemTouchHelper
        recycler.adapter = articleCreateAdapter
        //endregion
        //空占位符
        vEmptySet.setOnClickListener { startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                arrayOf("title", "content", "maxLength", "action", "inputMinHeight"),
                arrayOf("添加正文内容", "", "9999", "add", convertDpToPx(120f).toString())) }
        //插入一个默认文本行
        vText.setOnClickListener { startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                arrayOf("title", "content", "maxLength", "action", "inputMinHeight"),
                arrayOf("添加正文内容", "", "9999", "add", convertDpToPx(120f).toString())) }
        //插入一个图片行
        vPicture.setOnClickListener {
            // Both menu entries ask for storage permissions, and the camera entry also asks for
            // CAMERA. The sheet is dismissed whatever the answer, and an image is picked only when
            // permission is granted.
            val dialog = SheetDialog.Builder(this)
                    .addMenu("从相册中选择") { dialog, _ ->
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer<Boolean> { allow ->
                            dialog.dismiss()
                            if (allow) {
                                RxImagePicker(this)
                                .setTranslucentStatusHeight(Candy.statusBarHeight)
                                .queryAlbum()
                                .attach(this)
                                .subscribe({
                                    called ->
                                    articleCreateAdapter.add(ArticleCells(2, null, PictureEntity().apply {
                                        localUri = called
                                    }))
                                }) {
                                    // On a picker error no cell is added and the error goes to the
                                    // shared toast helper.
                                    throwable -> this@ArticleCreateActivity.toastPicSubscribeUnhandledError(throwable)
                                }
                            }
                        })
                    }
                    .addMenu("拍一张") {dialog, _ ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        Consumer<Boolean> { allow ->
                            dialog.dismiss()
                            if (allow) {
                                RxImagePicker(this)
                                .setTranslucentStatusHeight(Candy.statusBarHeight)
                                .takeCamera()
                                .attach(this)
                                .subscribe({
                                    called ->
                                    articleCreateAdapter.add(ArticleCells(2, null, PictureEntity().apply {
                                        localUri = called
                                    }))
                                }) {
                                    throwable -> this@ArticleCreateActivity.toastPicSubscribeUnhandledError(throwable)
                                }
                            }
                        })
                    }
                    .create()
            dialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Adding and editing text share PROPERTY_EDIT, and the returned action extra tells them
        // apart: "add", or "edit" followed by the row index.
        if (requestCode == RequestCode.PROPERTY_EDIT) {
            if (resultCode == Activity.RESULT_OK) {
                val action = data!!.getStringExtra("action")!!
                if (action.startsWith("add")) {
                    val result = data.getStringExtra("result")
                    //insert
                    //add new row
                    articleCreateAdapter.add(ArticleCells(1, result, null))
                } else if (action.startsWith("edit")) {
                    //edit
                    val result = data.getStringExtra("result")
                    // The index follows the four letters of "edit". For example, "edit3" gives
                    // substring "3" and row 3.
                    val sIdx = Integer.parseInt(action.substring("edit".length))
                    //edit cell
                    articleCreateAdapter.change(result, sIdx)
                }
            }
        } else if (requestCode == RequestCode.COMMUNITY) {
            // A cancelled pick or empty data keeps the previous ci and label.
            if (resultCode == Activity.RESULT_OK && data != null) {
                data.getStringExtra("communityInfo")
                        ?.let { communityInfo ->
                            ci = communityInfo.fromJson(communityInfo, CommunityInfo::class.java)
                            // Shows the chosen community's title in the row that opened the
                            // picker, which stays visible after a pick.
                            vPublishCommunity.text = ci!!.title
                        }
            }
        }
    }

    /**
     * Created in onCreate. Read by the menu, the picture callbacks and onActivityResult.
     */
    lateinit var articleCreateAdapter: ArticleCreateAdapter

    /**
     * Inner so it and its holders can reach the activity's vEmptySet and start
     * PropertyEditActivity for results.
     */
    inner class ArticleCreateAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchHelperAdapter {

        /**
         * Replaces all rows with a full refresh and does not change the empty placeholder.
         */
        fun set(sourceList: List<ArticleCells>) {
            dataList.clear()
            dataList.addAll(sourceList)
            notifyDataSetChanged()
        }

        /**
         * Returns the backing list itself, so later adds, moves and deletes also show up in the
         * returned list.
         */
        fun result(): List<ArticleCells> {
            return dataList
        }

        /**
         * Appends at the end, redraws everything, and hides the empty placeholder because at least
         * one row now exists.
         */
        fun add(source: ArticleCells) {
            dataList.add(source)
            notifyDataSetChanged()
            vEmptySet.visibility = View.GONE
        }

        /**
         * An out-of-range index is ignored, so "edit5" with three rows changes nothing. An edited
         * cell is forced to type 1, so its text is shown.
         */
        fun change(textValue: String, idx: Int) {
            if (idx < dataList.size && idx >= 0) {
                dataList[idx].type = 1
                dataList[idx].text = textValue
                notifyItemChanged(idx)
            }
        }

        /**
         * Single source of row order and content for binding, dragging, deleting and publishing.
         */
        val dataList: MutableList<ArticleCells> = mutableListOf()
        var itemTouchHelper: ItemTouchHelper? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.article_create_cell, parent, false))
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).refresh(dataList.get(position), position)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Swap exchanges only the two positions. When moves arrive one neighbour at a time, such
         * as 0→1 then 1→2, the dragged row ends at 2 and the rows it passed each shift up by one.
         */
        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            Collections.swap(dataList, fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
            return true
        }

        /**
         * Removes the row but does not show the placeholder again, unlike the delete button.
         */
        override fun onItemDismiss(position: Int) {
            dataList.removeAt(position)
            notifyItemRemoved(position)
        }

        inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            private lateinit var ac: ArticleCells
            /**
             * Set on every bind and again at delete time.
             */
            var pos: Int = 0

            private val vDelete: View = itemView.findViewById(R.id.vDelete)
            private val vSort: View = itemView.findViewById(R.id.vSort)
            private val vImg: ImageView = itemView.findViewById(R.id.vImg)
            val vText: TextView = itemView.findViewById(R.id.vText)

            init {
                // The editor is opened with the row's current text and an action of "edit" plus
                // this holder's current adapter position, so its result can be routed back to the same row.
                vText.setOnClickListener { startActivityForResult(PropertyEditActivity::class.java, RequestCode.PROPERTY_EDIT,
                        arrayOf("title", "content", "maxLength", "action", "inputMinHeight"),
                        arrayOf("添加正文内容", vText.text.toString(), "9999", "edit" + adapterPosition, convertDpToPx(120f).toString())) }
                // Pressing the handle starts a drag at once. Returning false leaves the touch
                // unconsumed.
                vSort.setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        itemTouchHelper?.startDrag(this)
                    }
                    false
                }
                vDelete.setOnClickListener {
                    pos = adapterPosition
                    // adapterPosition can be -1 (NO_POSITION) while a holder is leaving the list,
                    // so the bounds check skips such clicks.
                    if (pos >= 0 && pos < dataList.size) {
                        dataList.removeAt(pos)
                        notifyItemRemoved(pos)
                        // 刷新后续行，使其位置保持最新
                        notifyItemRangeChanged(pos, dataList.size - pos)
                    }
                    // Deleting the last row shows the placeholder again, so new content can be
                    // added from it.
                    if (dataList.isEmpty()) {
                        vEmptySet.visibility = View.VISIBLE
                    }
                }
            }

            fun refresh(articleCells: ArticleCells, position: Int) {
                this.ac = articleCells
                // pos is refreshed on every bind; the edit and delete listeners read the adapter
                // position at click time, since a moved row is not rebound.
                this.pos = position

                // Type 1 rows show only text and type 2 rows only an image. Any other type keeps
                // whatever visibility the recycled view last had.
                if (ac.type == 1) {
                    vImg.visibility = View.GONE
                    vText.visibility = View.VISIBLE
                    vText.text = ac.text
                } else if (ac.type == 2) {
                    vImg.visibility = View.VISIBLE
                    vText.visibility = View.GONE
                    // Type-2 cells are always built with a PictureEntity in this file, so pic is
                    // expected to be non-null here.
                    val localUri = ac.pic!!.localUri
                    Glide.with(vImg.context)
                            .load(localUri)
                            .into(vImg)
                }
            }
        }
    }

}
