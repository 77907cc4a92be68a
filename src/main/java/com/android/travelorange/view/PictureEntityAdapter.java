/*
 * Shows pictures in a RecyclerView as center-cropped images loaded with Glide. Tapping one opens
 * it in the ImageWatcherHelper viewer when a helper was given. pictureInfoList is the one backing
 * list: set() replaces its contents and add() appends entries made from local URIs, and both
 * notify the adapter. Rows then rebind through onBindViewHolder into PicViewHolder.refresh(),
 * which records the entity the click handler will show.
 */
package com.android.travelorange.view;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.travelorange.Candy;
import com.android.travelorange.utils.GlideOptions;
import com.android.travelorange.view.imagecropper.SquareImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.ielse.imagewatcher.ImageWatcherHelper;
import com.garbelor.guide.question.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 图片显示适配
 *
 */
public class PictureEntityAdapter extends RecyclerView.Adapter {
	
	/**
	 * Stays null with the no-argument constructor, and then taps on a picture do nothing.
	 */
	private ImageWatcherHelper iwHelper;

	/**
	 * Public so callers can read it, but editing it directly sends no change notification to the
	 * RecyclerView.
	 */
	public final List<PictureEntity> pictureInfoList = new ArrayList<>();
	
	public PictureEntityAdapter() {
		super();
	}

	public PictureEntityAdapter(ImageWatcherHelper iwHelper) {
		super();
		this.iwHelper = iwHelper;
	}

	public void set(List<PictureEntity> data){
		pictureInfoList.clear();
		if(data != null) {
			for(PictureEntity p : data){
				// The selected flag is reset on the caller's own entity objects, which the list
				// then holds as they are.
				p.setSelected(false);
			}
			pictureInfoList.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void add(List<Uri> localUrls){
		if(localUrls != null) {
			int firstAddIndex = pictureInfoList.size();
			for (Uri localUrl : localUrls) {
				PictureEntity entity = new PictureEntity();
				entity.setLocalUri(localUrl);
				pictureInfoList.add(entity);
			}
			// Announces only the new tail. With 3 existing items and 2 URIs added, positions 3 and
			// 4 are inserted.
			notifyItemRangeInserted(firstAddIndex, pictureInfoList.size() - firstAddIndex);
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ImageView imageView = new SquareImageView(parent.getContext());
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
		
		/**
		 * Reassigned on each bind, so a recycled holder's click opens the picture it shows now.
		 */
		PictureEntity pictureEntity;
		ImageView iPic;

		PicViewHolder(View itemView) {
			super(itemView);
			iPic = (ImageView) itemView;
			iPic.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if(v == iPic){
				if(iwHelper != null){
		            // The viewer gets just this one image at index 0, so it has no neighbouring
		            // pictures to move to.
		            SparseArray<ImageView> map = new SparseArray<>();
		            map.put(0, (ImageView) v);
		            iwHelper.show((ImageView) v, map, Collections.singletonList(pictureEntity.getRealUri()));
		        }
			}
		}
		
		void refresh(PictureEntity pictureInfo) {
			pictureEntity = pictureInfo;

			// Glide is tied to the context Candy returns for this view, and the gray placeholder
			// fills the cell while the image loads.
			Context ctx = Candy.INSTANCE.activity(iPic);
			RequestOptions options = RequestOptions.placeholderOf(R.drawable.b_gray_e3e3e3_shape);
	        Glide.with(ctx)
					.load(pictureEntity.getRealUri())
					.apply(options)
					.transition(GlideOptions.CrossFade)
					.into(iPic);
		}
	}
}
