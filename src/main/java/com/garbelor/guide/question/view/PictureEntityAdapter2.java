/*
 * Backs an editable picture grid in a RecyclerView. A single placeholder entity, addMenu, is kept
 * at the end of the list while there is room. set, add, remove and clear change the list,
 * re-append the placeholder when it fits, notify the RecyclerView and pass the list to an optional
 * listener. Each holder shows either a picture with a remove button or the add tile. Tapping a
 * picture opens the ImageWatcher; tapping the add tile starts a multi-image pick whose result goes
 * back into add.
 */
package com.garbelor.guide.question.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.guide.question.Candy;
import com.garbelor.guide.question.R;
import com.garbelor.guide.question.view.imagecropper.RxImagePicker;
import com.garbelor.guide.question.view.imagecropper.SquareImageView;
import com.garbelor.guide.question.view.imagewatcher.ImageWatcher;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureEntityAdapter2 extends RecyclerView.Adapter {

    /**
     * Limit on real pictures; the placeholder is appended only while the list size is below it.
     */
    private int MAX_FETCH_COUNT = 9;
    /**
     * One shared instance is reused as the add tile; any entity whose real Uri is null is drawn as
     * that tile.
     */
    private final PictureEntity addMenu = new PictureEntity();
    public final List<PictureEntity> pictureInfoList = new ArrayList<>();
    private final ImageWatcher vImageWatcher;
    /**
     * Optional; while it is null, no state changes are reported.
     */
    private OnItemStateChangedListener cb;

    public static abstract class OnItemStateChangedListener {
        /**
         * Receives the adapter's own list, including the placeholder when present; changing it
         * alters the adapter's data without a notify.
         */
        protected void onItemStateChanged(List<PictureEntity> /* mutable */ adapterFinalList) {}
    }

    public void setOnItemStateChangedListener(@NonNull OnItemStateChangedListener listener) {
        cb = listener;
    }

    public PictureEntityAdapter2(@NonNull ImageWatcher imageWatcher) {
        this.vImageWatcher = imageWatcher;
    }

    public PictureEntityAdapter2(@NonNull ImageWatcher imageWatcher, int maxCount) {
        this(imageWatcher);
        // maxCount replaces the default limit of 9.
        this.MAX_FETCH_COUNT = maxCount;
    }

    public void set(@NonNull List<PictureEntity> dataList) {
        // The given entities are stored with selected cleared. If there are already
        // MAX_FETCH_COUNT or more, all are kept and no add tile is shown.
        for (PictureEntity x : dataList)
            x.setSelected(false);
        pictureInfoList.clear();
        pictureInfoList.addAll(dataList);
        if (pictureInfoList.size() < MAX_FETCH_COUNT)
            pictureInfoList.add(addMenu);
        notifyDataSetChanged();
        if (cb != null) cb.onItemStateChanged(pictureInfoList);
    }

    public void add(List<Uri> localUrls) {
        if (localUrls != null) {
            // The placeholder is taken out first so new pictures go before it and it returns at
            // the end. For example, with a limit of 9, 2 pictures plus the tile, adding 3 Uris
            // gives 5 pictures plus the tile. A null list changes nothing and calls no listener.
            pictureInfoList.remove(addMenu);
            for (Uri url : localUrls) {
                PictureEntity t = new PictureEntity();
                t.setLocalUri(url);
                pictureInfoList.add(t);
            }
            if (pictureInfoList.size() < MAX_FETCH_COUNT)
                pictureInfoList.add(addMenu);
            // A full refresh is used because the placeholder has moved.
            notifyDataSetChanged();
            if (cb != null) cb.onItemStateChanged(pictureInfoList);
        }
    }

    private void remove(PictureEntity pictureInfo) {
        int idx = pictureInfoList.indexOf(pictureInfo);
        // An entry is removed only when the list holds more than one; the listener is called only
        // when something was actually removed.
        if (idx > -1 && pictureInfoList.size() > 1) {
            pictureInfoList.remove(pictureInfo);
            notifyItemRemoved(idx);
            if (cb != null) {
                cb.onItemStateChanged(pictureInfoList);
            }
        }
        // After a removal the add tile returns if there is room and it is missing; for example,
        // removing one of 9 pictures at limit 9 inserts the tile at index 8.
        if (pictureInfoList.size() < MAX_FETCH_COUNT
                && !pictureInfoList.contains(addMenu)) {
            pictureInfoList.add(addMenu);
            notifyItemInserted(pictureInfoList.size() - 1);
        }
    }

    public void clear() {
        pictureInfoList.clear();
        // The list is empty at this point, so the add tile is added whenever the limit is above
        // zero.
        if (pictureInfoList.size() < MAX_FETCH_COUNT)
            pictureInfoList.add(addMenu);
        notifyDataSetChanged();
        if (cb != null) cb.onItemStateChanged(pictureInfoList);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context ctx = parent.getContext();
        // The item root is a FrameLayout; the holder adds the image to it and lays the remove
        // button over the image.
        return new PicViewHolder(new FrameLayout(ctx));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PicViewHolder) holder).refresh(pictureInfoList.get(position));
    }

    @Override
    public int getItemCount() {
        return pictureInfoList.size();
    }

    private class PicViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SquareImageView iPic;
        ImageView vRemove;
        /**
         * The entity bound by the last refresh; both click handlers act on it.
         */
        PictureEntity t;

        @SuppressLint("RtlHardcoded")
        PicViewHolder(View itemView) {
            super(itemView);

            iPic = new SquareImageView(itemView.getContext());
            iPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iPic.setOnClickListener(this);
            ((ViewGroup) itemView).addView(iPic);

            vRemove = new ImageView(itemView.getContext());
            FrameLayout.LayoutParams lpRemove = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The remove button sits at the top-right over the image, and its 3dp padding enlarges
            // its touch area.
            lpRemove.gravity = Gravity.TOP | Gravity.RIGHT;
            vRemove.setLayoutParams(lpRemove);
            int spacing = Candy.INSTANCE.convertDpToPx(3.0F);
            vRemove.setPadding(spacing, spacing, spacing, spacing);
            vRemove.setImageResource(R.mipmap.trip_image_remove);
            ((ViewGroup) itemView).addView(vRemove);
            vRemove.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v == iPic) {
                // The Uri decides what a tap means: a non-null Uri opens the viewer, and null
                // marks the add tile, which starts picking.
                Uri loadUrl = t.getRealUri();
                if (loadUrl != null) { // 查看大图
                    SparseArray<ImageView> imageOriginList = new SparseArray<>();
                    imageOriginList.put(0, (ImageView) v);
                    vImageWatcher.show((ImageView) v, imageOriginList, Collections.singletonList(t.getRealUri()));

                } else { //  选择图片获取图片
                    Context ctx = Candy.INSTANCE.activity(iPic);
                    if (ctx != null) {
                        // The pick count is the limit minus the pictures already present; size − 1
                        // leaves out the add tile being tapped. For example, with limit 9 and 4
                        // pictures plus the tile, it asks for 5. The picked Uris are passed to
                        // add.
                        new RxImagePicker((Activity) ctx).queryMulti(MAX_FETCH_COUNT - (pictureInfoList.size() - 1)).subscribe(new Consumer<List<Uri>>() {
                            @Override
                            public void accept(List<Uri> localUrls) throws Exception {
                                add(localUrls);
                            }
                        });
                    }
                }

            } else if (v == vRemove) {
                // remove also puts the add tile back when there is room.
                remove(t);
            }


        }

        void refresh(@NonNull PictureEntity pictureInfo) {

            t = pictureInfo;
            Uri loadUrl = t.getRealUri();
            // Holders are recycled, so both branches set the remove button's visibility and the
            // scale type again. The add tile hides the remove button and stretches its icon with
            // FIT_XY.
            if (loadUrl != null) {
                vRemove.setVisibility(View.VISIBLE);
                iPic.setScaleType(ImageView.ScaleType.CENTER_CROP); //适应方式

                Context ctx = Candy.INSTANCE.activity(iPic);
                if (ctx != null) {
                    Glide.with(ctx)
                            .load(t.getRealUri()) //图片资源
                            .apply(RequestOptions.placeholderOf(R.drawable.b_gray_e3e3d3_shape)) //预加载的占位图
                            .into(iPic); // 加载图片的ImageView
                }

            } else { // 选择本地图片
                vRemove.setVisibility(View.GONE); //删除按钮的显示与否
                iPic.setScaleType(ImageView.ScaleType.FIT_XY);

                Context ctx = Candy.INSTANCE.activity(iPic);
                if (ctx != null) {
                    Glide.with(ctx)
                            .load(Integer.valueOf(R.mipmap.trip_create_stay_add)) //图片资源的路径
                            .into(iPic); // 加载图片到的imageview
                }
            }
        }
    }
}
