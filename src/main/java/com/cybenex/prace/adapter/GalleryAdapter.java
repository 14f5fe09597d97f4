/*
 * Feeds a staggered grid of media cells from one GalleryPage, which grows page by page through
 * appendGallery and is dropped by clear. getView takes a column width (half the display width for
 * a new cell, the recycled cell's own width otherwise). It uses a sized thumbnail when both the
 * content type and the file name mark the media as an image, and a per-type icon otherwise. Cell
 * and image are sized to that width, keeping the media's aspect ratio, then loaded with Picasso. A
 * frame animation on the image view's background starts after each bind, and the load callbacks
 * stop it through stopLoadingAnimation.
 */
package com.cybenex.prace.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cybenex.prace.MenuActivity;
import com.cybenex.prace.R;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.model.GalleryPage;
import com.cybenex.prace.model.Media;
import com.cybenex.prace.utils.MimeUtils;
import com.etsy.android.grid.ExtendableListView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class GalleryAdapter extends BaseAdapter {

	private static final String TAG = GalleryAdapter.class.getName();
	
	/**
	 * Null means no items, so getCount reports 0; appendGallery merges later pages into this same
	 * object's content list.
	 */
	private GalleryPage mGallery;
	private MenuActivity mActivity;
	
	public GalleryAdapter(MenuActivity activity, GalleryPage gallery) {
	    mActivity = activity;
	    mGallery = gallery;
	}
		
	public void clear() {
	    mGallery = null;
	    notifyDataSetChanged();
	}
	    
	@Override
	public int getCount() {
	    return (mGallery == null)? 0: mGallery.getContent().size();
	}

	@Override
	public Media getItem(int position) {
		return mGallery.getContent().get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the media hash string, so with hasStableIds the list can keep track of
		// an item across appends.
		return getItem(position).getHash().hashCode();
	}
	
	@Override
	public boolean hasStableIds() {
	    return true;
	}

	
	private class Holder {
		ImageView image;
		TextView filename;
		TextView user;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final Holder holder;
		final int columnWidth;
		if (v == null) {
			v = mActivity.getLayoutInflater().inflate(R.layout.gallery_item, null);
			// A freshly inflated view has not been laid out and has no width yet, so the column is
			// half the display width, e.g. 1080 px gives 540.
			columnWidth = mActivity.getDisplaySize().x / 2;
			holder = new Holder();
			holder.image = (ImageView) v.findViewById(R.id.gallery_item_image_imageview);
			holder.filename = (TextView) v.findViewById(R.id.gallery_item_filename_textview);
			v.setTag(holder);
		}
		else {
			holder = (Holder) v.getTag();
			// A recycled view has been laid out already, so its measured width is the column
			// width.
			columnWidth = v.getWidth();
		}
		
		final Media media = getItem(position);
		String thumbUrl = null;
		
		// Both checks must pass: an image content type alone, or an image file extension alone,
		// falls through to the icon branch.
		if (MimeUtils.isImage(media.getContentType()) && MimeUtils.getMediaType(media.getFileName()) != null && MimeUtils.getMediaType(media.getFileName()).equals(MimeUtils.MediaType.image)) {
			// Takes the first variant wider than the column, small before medium, else the full
			// URL; e.g. column 540, small 320 and medium 640 gives the medium URL.
			if (media.getWidthSmall() > columnWidth) { 
				thumbUrl = media.getUrlSmall();
			} 
			else if (media.getWidthMedium() > columnWidth) {
				thumbUrl = media.getUrlMedium();
			} 
			else {
				thumbUrl = media.getUrl();
			}
		}
		
		MimeUtils.MediaType mediaType = MimeUtils.getMediaType(media.getFileName());
		int resourceId = (mediaType == null)? R.drawable.mimetype_default: mediaType.resourceId;
		int imageHeight;
		// Height keeps the media's ratio: column 540 with a 1200x800 image gives 540*800/1200 =
		// 360; a width of 0 uses the fixed 336 instead.
		if (thumbUrl != null &&  media.getWidth() >= 0 && media.getHeight() >= 0) {
			int imageWidth = columnWidth;
			imageHeight = (media.getWidth() > 0)? imageWidth * media.getHeight() / media.getWidth(): 336;
			Picasso.with(mActivity).load(thumbUrl).resize(imageWidth, imageHeight).centerCrop().into(holder.image, new Callback() {
				
				@Override
				public void onSuccess() {
					stopLoadingAnimation(holder.image);
				}
				
				@Override
				public void onError() {
					stopLoadingAnimation(holder.image);
					holder.image.setScaleType(ImageView.ScaleType.CENTER);
					holder.image.setImageResource(R.drawable.ic_gallery_broken_48);
				}
			});
		}
		else {
			// Icon cells are square, as wide as they are tall.
			imageHeight = columnWidth;
			Picasso.with(mActivity).load(resourceId).resize(columnWidth, imageHeight).centerCrop().into(holder.image, new Callback() {

				@Override
				public void onSuccess() {
					// The icon is in: the loading animation stops, as for an image.
					stopLoadingAnimation(holder.image);
				}

				@Override
				public void onError() {
					// No icon either: the animation stops all the same.
					stopLoadingAnimation(holder.image);
				}
			});
		}
	
		
		CybenexManager.getInstance().getContact(media.getSender());
		
		holder.filename.setText(media.getFileName());	
	
		// Image and cell both get the computed size now, so the grid can place the cell at its
		// height before the picture arrives.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
		if (layoutParams == null) {
			layoutParams = new RelativeLayout.LayoutParams(columnWidth, imageHeight);
		}
		else {
			layoutParams.width = columnWidth;
			layoutParams.height = imageHeight;
		}
		
		holder.image.setLayoutParams(layoutParams);
		
		ExtendableListView.LayoutParams lp = (ExtendableListView.LayoutParams) v.getLayoutParams();
		if (lp == null) {
			lp = new ExtendableListView.LayoutParams(columnWidth, imageHeight);
		}
		else {
			lp.width = columnWidth;
			lp.height = imageHeight;
		}
		v.setLayoutParams(lp);
		
		// Posted so it runs once the view is attached; the cast requires the background to be an
		// AnimationDrawable.
		holder.image.post(new Runnable() {
			
			@Override
			public void run() {
				AnimationDrawable animationDrawable = (AnimationDrawable) holder.image.getBackground(); 
				animationDrawable.start();
			}
		});
		
		return v;
	}

	/**
	 * Stops the loading animation set as the view background, once a load ends either way.
	 */
	private void stopLoadingAnimation(final ImageView image) {
		image.post(new Runnable() {

			@Override
			public void run() {
				AnimationDrawable animationDrawable = (AnimationDrawable) image.getBackground();
				animationDrawable.stop();
			}
		});
	}

	/**
	 * The first page becomes the held page; later pages add their items and element count, e.g. 20
	 * and 20 give 40, and take their last-page flag from the newest page.
	 */
	public void appendGallery(GalleryPage gallery) {
		if (mGallery == null) {
		    Log.i(TAG, "appendGallery: initial page " + gallery.getContent().size());
			mGallery = gallery;
		}
		else {
		    Log.i(TAG, "appendGallery: adding page " + gallery.getContent().size() + " to existing page " + mGallery.getContent().size());
            mGallery.setNumberOfElements(mGallery.getNumberOfElements() + gallery.getNumberOfElements());
			mGallery.getContent().addAll(gallery.getContent());
			mGallery.setLastPage(gallery.isLastPage());
		}
		notifyDataSetChanged();
	}
}
