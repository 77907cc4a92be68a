/*
 * Keeps a RecyclerView list of picture entries capped at maxFetchCount, with one shared
 * placeholder entry, addMenu, as the last item whenever there is room. set, add, clear and remove
 * edit the backing list, put the placeholder back when the list is under the cap, notify
 * RecyclerView and pass the whole list, placeholder included, to the listener. Each item is a
 * FrameLayout holding a square image and a remove button. Tapping an image that has a realUri
 * opens it in ImageWatcherHelper. Tapping one without a realUri starts a multi-pick, and the
 * picked Uris come back through add.
 */
package com.android.travelorange.view

import android.annotation.SuppressLint
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.travelorange.Candy
import com.android.travelorange.api.attach
import com.android.travelorange.toastPicSubscribeUnhandledError
import com.android.travelorange.view.imagecropper.RxImagePicker
import com.android.travelorange.view.imagecropper.SquareImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.ielse.imagewatcher.ImageWatcherHelper
import com.garbelor.guide.question.R

/**
 * 多张图片适配器
 */
class PictureEntityAdapter2(private val iwHelper: ImageWatcherHelper) : RecyclerView
.Adapter<RecyclerView.ViewHolder>() {
    // The callback has an empty body, so subclasses override only what they need. It receives the
    // adapter's own backing list, not a copy, so the list also holds addMenu when that entry is
    // present.
    abstract class OnItemStateChangedListener {
        open fun onItemStateChanged(adapterFinalList: List<PictureEntity>) {
        }
    }

    private var cb: OnItemStateChangedListener? = null
    // Cap on the number of list entries, 9 unless the secondary constructor sets it. A full list
    // shows no placeholder.
    private var maxFetchCount = 9


    // Only this one instance serves as the add tile. Its realUri is read as null in refresh and
    // onClick, which is what makes it draw and act as the add button.
    private val addMenu = PictureEntity()
    private val pictureInfoListData = arrayListOf<PictureEntity>()
    fun setOnItemStateChangedListener(listener: OnItemStateChangedListener) {
        this.cb = listener
    }

    constructor(iwHelper: ImageWatcherHelper, maxCount: Int)
            : this(iwHelper) {
        maxFetchCount = maxCount
    }


    // Read-only view of the backing list, so it counts the placeholder too.
    val pictureInfoList: List<PictureEntity>
        get() = pictureInfoListData

    fun set(dataList: List<PictureEntity>) {
        // Resets isSelected on the caller's entries before they are stored.
        dataList.forEach { it.isSelected = false }
        pictureInfoListData.clear()
        pictureInfoListData.addAll(dataList)
        // For example, 9 entries with a cap of 9 leave no placeholder, while 8 entries get one as
        // the ninth item.
        if (pictureInfoListData.size < maxFetchCount) {
            pictureInfoListData.add(addMenu)
        }
        notifyDataSetChanged()
        cb?.onItemStateChanged(pictureInfoListData)
    }

    fun add(localUrls: List<Uri>?) {
        localUrls?.apply {
            // The placeholder is taken out first so the new pictures land before it and it ends up
            // last again.
            pictureInfoListData.remove(addMenu)
            forEach {
                val picture = PictureEntity()
                picture.localUri = it
                pictureInfoListData.add(picture)
            }
            if (pictureInfoListData.size < maxFetchCount) {
                pictureInfoListData.add(addMenu)
            }
            notifyDataSetChanged()
            cb?.onItemStateChanged(pictureInfoListData)
        }
    }

    // Called from a holder's remove button, so pictureInfo is the entry that holder last bound.
    private fun remove(pictureInfo: PictureEntity) {
        val idx = pictureInfoListData.indexOf(pictureInfo)
        if (idx > -1) {
            // Removal happens only while the list has more than one entry.
            if (pictureInfoListData.size > 1) {
                pictureInfoListData.remove(pictureInfo)
                notifyItemRemoved(idx)
                cb?.onItemStateChanged(pictureInfoListData)
            }
        }

        // 每次删除完检查一下是否需要增加一个按钮
        if (pictureInfoListData.size < maxFetchCount) {
            // This check keeps a second placeholder from being added when one is already present.
            if (!pictureInfoListData.contains(addMenu)) {
                pictureInfoListData.add(addMenu)
                notifyItemInserted(pictureInfoListData.size - 1)
            }
        }
    }

    fun clear() {
        pictureInfoListData.clear()
        // The list is empty here, so the placeholder is added whenever maxFetchCount is above 0.
        if (pictureInfoListData.size < maxFetchCount) {
            pictureInfoListData.add(addMenu)
        }
        notifyDataSetChanged()
        cb?.onItemStateChanged(pictureInfoListData)
    }

    inner class PicViewHolder @SuppressLint("RtlHardcoded") constructor(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * Assigned in refresh, which must run before onClick reads it.
         */
        internal lateinit var pictureEntity: PictureEntity
        internal var iPic: SquareImageView
        internal var vRemove: ImageView

        init {
            iPic = SquareImageView(itemView.context)
            iPic.run {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setOnClickListener(this@PicViewHolder)
                (itemView as ViewGroup).addView(this)
            }
            vRemove = ImageView(itemView.context)
            vRemove.run {
                this.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.RIGHT or Gravity.TOP
                }
                val spacing = Candy.convertDpToPx(3F)
                setPadding(spacing, spacing, spacing, spacing)
                setImageResource(R.mipmap.trip_image_remove)
                (itemView as ViewGroup).addView(this)
                setOnClickListener(this@PicViewHolder)
            }
        }

        override fun onClick(v: View) {
            // Taps on the image and on the remove button both reach this one listener, told apart
            // by view identity.
            if (v === iPic) {
                pictureEntity.realUri?.apply {
                    SparseArray<ImageView>().apply {
                        put(0, v as ImageView)
                        iwHelper.show(v, this, listOf(pictureEntity.realUri!!))
                    }
                } ?: {
                    val ctx = Candy.activity(iPic)
                    // The request is the free slots, counting one list entry as the placeholder.
                    // For example, with a cap of 9 and 3 pictures plus the add tile (size 4), it
                    // asks for 9 - 3 = 6.
                    RxImagePicker(ctx)
                            .queryMulti(maxFetchCount - (pictureInfoList.size - 1))
                            .attach(v)
                            .subscribe({ add(it) }) { throwable -> toastPicSubscribeUnhandledError(throwable) }

                }.invoke()
            } else if (v === vRemove) {
                remove(pictureEntity)
            }
        }

        /**
         * apply returns its receiver, so the block after ?: runs only when realUri is null. In
         * that case the add icon is drawn stretched and the remove button is hidden.
         */
        internal fun refresh(pictureInfo: PictureEntity) {
            pictureEntity = pictureInfo
            pictureEntity.realUri?.apply {
                vRemove.visibility = View.VISIBLE
                iPic.apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    Glide.with(Candy.activity(this))
                            .load(pictureEntity.realUri)
                            .apply(RequestOptions.placeholderOf(R.drawable.b_gray_e3e3e3_shape))
                            .into(this)
                }

            } ?: {
                vRemove.visibility = View.GONE
                iPic.apply {
                    scaleType = ImageView.ScaleType.FIT_XY
                    Glide.with(Candy.activity(this)).load(R.mipmap.trip_create_stay_add).into(this)
                }
            }()

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // A bare FrameLayout; PicViewHolder's init adds the image and the remove button to it.
        return PicViewHolder(FrameLayout(parent.context))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PicViewHolder).apply {
            refresh(pictureInfoListData[position])
        }
    }


    override fun getItemCount() = pictureInfoListData.size


}
