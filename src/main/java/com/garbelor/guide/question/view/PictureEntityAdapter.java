/*
 * Shows a list of PictureEntity items as square, centre-cropped images in a RecyclerView. set
 * replaces the list and add appends entries made from local Uris. Each holder loads its entity's
 * real Uri with Glide. When an ImageWatcher was supplied, tapping an image opens it there. The
 * list is public, so changes made to it outside set and add are not notified.
 */
package com.garbelor.guide.question.view;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.garbelor.guide.question.Candy;
import com.garbelor.guide.question.R;
import com.garbelor.guide.question.utils.GlideOptions;
import com.garbelor.guide.question.view.imagecropper.SquareImageView;
import com.garbelor.guide.question.view.imagewatcher.ImageWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureEntityAdapter extends RecyclerView.Adapter{

    /**
     * With no ImageWatcher, taps on images do nothing.
     */
    public PictureEntityAdapter(){
    }

    public PictureEntityAdapter(ImageWatcher imageWatcher) {
        this.vImageWatcher=imageWatcher;
    }

    /**
     * Callers can read this list; changing it directly skips the RecyclerView notifications.
     */
    public final List<PictureEntity> pictureInfoList = new ArrayList<>();
    private ImageWatcher vImageWatcher;

    public void set(List<PictureEntity> dataList) {
        pictureInfoList.clear();
        // A null dataList just empties the list. Otherwise the same entity objects are stored
        // after their selected flag is cleared.
        if (dataList != null) {
            for (PictureEntity x : dataList) {
                x.setSelected(false);
            }
            pictureInfoList.addAll(dataList);
        }
        notifyDataSetChanged();
    }

    public void add(List<Uri> localUrls) {
        if (localUrls != null) {
            // The old size is recorded so only the appended range is announced; for example, 3
            // existing items plus 2 Uris gives an insert at position 3 with count 2.
            int lastSize = pictureInfoList.size();
            for (Uri url : localUrls) {
                PictureEntity t = new PictureEntity();
                t.setLocalUri(url);
                pictureInfoList.add(t);
            }
            notifyItemRangeInserted(lastSize, pictureInfoList.size() - lastSize);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item view is the image itself, which is why the holder casts itemView directly to
        // ImageView.
        SquareImageView imageView = new SquareImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PicViewHolder(imageView);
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

        ImageView iPic;
        /**
         * The entity bound by the last refresh; onClick reads its Uri.
         */
        PictureEntity t;

        PicViewHolder(View itemView) {
            super(itemView);
            iPic = (ImageView) itemView;
            iPic.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v == iPic) {
                if(vImageWatcher != null) {
                    // The viewer gets a one-entry map keyed 0 with the tapped view as the origin,
                    // and a one-item list, so it shows only this picture.
                    SparseArray<ImageView> imageOriginList = new SparseArray<>();
                    imageOriginList.put(0, (ImageView) v);
                    vImageWatcher.show((ImageView) v, imageOriginList, Collections.singletonList(t.getRealUri()));
                }
            }
        }

        void refresh(PictureEntity pictureInfo) {
            t = pictureInfo;
            // When no Context is obtained for the view, loading is skipped, so a recycled view can
            // keep showing its earlier picture.
            Context ctx = Candy.INSTANCE.activity(iPic);
            if (ctx != null) {
                Glide.with(ctx)
                        .load(t.getRealUri())
                        .apply(RequestOptions.placeholderOf(R.drawable.b_gray_e3e3d3_shape))
                        .transition(GlideOptions.CrossFade)
                        .into(iPic);
            }
        }
    }
}
