/*
 * Binds ContactInfo records to album rows in a RecyclerView, each showing a cover from the company
 * URL, the school field as name, the signature field as a formatted date and zero to three stars
 * from the phone field. Covers are cached as files and loaded through Picasso. A
 * SparseBooleanArray of positions holds the selection shared by setChecked, selectAll, isChecked
 * and getSelectedItems, and selectMode 1 shows a checkbox on each row. Binding the last row raises
 * page and reports it to the load-more listener once per item count, and setPage resets that
 * guard; listeners must be set before rows are bound.
 */
package com.evdevan.xunsmart.maichang;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.ContactInfo;
import com.evdevan.xunsmart.callback.ViewListeners;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Held by reference to the caller's list, so rows show that list's current contents after the
	 * caller changes it and notifies.
	 */
	private List<ContactInfo> albums;
	/**
	 * Page last requested or set by the owner; onBindViewHolder increments it before each
	 * load-more call, so starting at 1 the first call reports 2.
	 */
	private int page = 1;
	/** The item count at which the next page was last asked, so a rebind of the last row asks no more. */
	private int loadMoreCount = 0;
	
	/**
	 * This field fires on plain row taps and checkbox taps. The field below fires on long press.
	 */
	private ViewListeners.ItemClickListener  onItemClickListener;
	private ViewListeners.ItemLongClickListener onItemLongClickListener;
	private ViewListeners.PositionListener onLoadMoreListener;

	/**
	 * Keyed by adapter position, not by album, so albums inserted or removed before a checked one
	 * shift which album reads as checked; unset positions read as false.
	 */
	private SparseBooleanArray checkedItems;
	/**
	 * Value 1 shows each row's checkbox on its next bind; any other value hides it and removes its
	 * click listener.
	 */
	private int selectMode = 0;

	public AlbumAdapter(Context context, List<ContactInfo> albums, int page) {

		checkedItems = new SparseBooleanArray();
		this.albums = new ArrayList<ContactInfo>();
		this.context = context;
		this.albums = albums;
		this.page = page;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	/**
	 * Resetting loadMoreCount lets the next last-row bind ask for page + 1 even when the item
	 * count equals the count of the previous request, for example after the list is replaced with
	 * another list of 20.
	 */
	public void setPage(int page){
		this.page = page;
		loadMoreCount = 0;
	}

	@Override
	public int getItemCount() {
		if (albums != null)
			return albums.size();
		return 0;
	}
	
	public void setChecked (int position, boolean checked){
		
		checkedItems.put(position, checked);
	}
	
	/**
	 * Clears, then writes the same value for positions 0 to size - 1; explicit false entries read
	 * the same as missing ones in isChecked.
	 */
	public void selectAll (boolean checked){
		
		checkedItems.clear(); // positions past a shrunk list would stay checked
		for (int i =0; i < albums.size(); i++){
			setChecked(i, checked);
		}
	}
	
	public boolean isChecked (int position){
		
		return checkedItems.get(position);
	}
	
	public void setSelectMode (int mode){
		
		selectMode = mode;
	}
	
	public ArrayList<ContactInfo> getSelectedItems (){
		
		ArrayList<ContactInfo> selectedAlbums = new ArrayList<ContactInfo>();
		
		for (int i =0; i < albums.size(); i++){
			if (isChecked(i))
				selectedAlbums.add(albums.get(i));
		}
		
		return selectedAlbums;
	}

	@Override
	public AlbumViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		View albumView = inflater.inflate(R.layout.maichang_album_item, null);

		return new AlbumViewHolder(albumView);
	}

	 class AlbumViewHolder extends RecyclerView.ViewHolder{

		 	RelativeLayout layout;
	        ImageView cover;
	        TextView name;
	        TextView date;
	        ImageView star1;
	        ImageView star2;
	        ImageView star3;
	        CheckBox checkBox;

	        public AlbumViewHolder(View itemView) {
	            super(itemView);
				layout = (RelativeLayout) itemView.findViewById(R.id.layout_track_item);
	            cover = (ImageView)itemView.findViewById(R.id.iv_album);
	            name = (TextView)itemView.findViewById(R.id.tv_album_name);
	            date = (TextView)itemView.findViewById(R.id.tv_album_createdate);
	            star1 = (ImageView) itemView.findViewById(R.id.mc_album_start_1);
	            star2 = (ImageView) itemView.findViewById(R.id.mc_album_start_2);
	            star3 = (ImageView) itemView.findViewById(R.id.mc_album_start_3);
				checkBox = (CheckBox) itemView.findViewById(R.id.select_checkbox);

	        }

	   }

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

		final AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
		
		final ContactInfo contactInfo = this.albums.get(position);
		// The company field carries the cover URL; null skips both the cache and the network and
		// shows the default cover as the background.
		String photoUrl = contactInfo.getCompany();
		final File  saveDir = XunSmartApp.getIconDir();
		final String saveDirPath = saveDir.getAbsolutePath() ;
		// Covers are cached in the icon dir as mc_<address>_<remark>.jpg. The first bind downloads
		// and saves the cover, and later binds read the file instead of the network.
		// A recycled row drops its former album's cover and any late download of it.
		albumViewHolder.cover.setTag(null);
		Picasso.with(this.context).cancelRequest(albumViewHolder.cover);
		albumViewHolder.cover.setImageDrawable(null);
		if(photoUrl != null){
			// Example: address 12 and remark 5 give mc_12_5.jpg, so two albums with the same
			// address and remark share one cached cover.
			final String photoName = "mc_"+contactInfo.getAddress() + "_" + contactInfo.getRemark() + ".jpg";
			final File coverFile = new File(saveDir,photoName);
			if(!coverFile.exists()){
				Target target = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						//  Bitmap loaded
						Log.e("xxxx","onBitmapLoaded");
						// The tag check shows the bitmap only while this row still waits for this
						// target; after a rebind the tag is another target or null, yet the bitmap
						// is still saved, so the next bind of that album reads the file.
						if (albumViewHolder.cover.getTag() == this)
							albumViewHolder.cover.setImageBitmap(bitmap);
						GalleryConfig.saveBitmap(bitmap,saveDirPath,photoName);
					}
					@Override
					public void onBitmapFailed(Drawable drawable) {
						albumViewHolder.cover.setBackgroundResource(R.drawable.mc_album_default);
					}
					@Override
					public void onPrepareLoad(Drawable drawable) {
						albumViewHolder.cover.setBackgroundResource(R.drawable.mc_album_default);
					}
				};
				albumViewHolder.cover.setTag(target); // Picasso holds a Target only weakly
				Picasso.with(this.context)
						.load(photoUrl)
						.placeholder(R.drawable.mc_album_default)
						.error(R.drawable.mc_album_default)

						.into(target);
			}else{
				Log.e("Coverbitmap","Coverbitmap is exists!"+photoName);
				Picasso.with(this.context)
						.load(new File(saveDirPath,photoName))
						.placeholder(R.drawable.mc_album_default)
						.error(R.drawable.mc_album_default)

						.into(albumViewHolder.cover);
			}
		}
		else{
			albumViewHolder.cover.setBackgroundResource(R.drawable.mc_album_default);
		}

		albumViewHolder.name.setText(contactInfo.getSchool());
		// getSignature must hold a decimal long; any other text makes Long.parseLong throw
		// NumberFormatException during the bind.
		albumViewHolder.date.setText(DateUtils.formatMinute(Long.parseLong(contactInfo.getSignature())));


		if (onItemClickListener != null) {
			albumViewHolder.layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time, so the listener gets the row's current
					// place even after items move.
					int pos = albumViewHolder.getLayoutPosition();
					onItemClickListener.onItemClick(v, pos);
				}
			});
		}

		// getPhone must not be null, since a switch on a String throws NullPointerException on
		// null. Values other than "1", "2" and "3", such as "0" or "5", show three empty stars.
		switch (contactInfo.getPhone()){
			case "1":
				albumViewHolder.star1.setBackgroundResource(R.drawable.mc_album_star_yes);
				albumViewHolder.star2.setBackgroundResource(R.drawable.mc_album_star_no);
				albumViewHolder.star3.setBackgroundResource(R.drawable.mc_album_star_no);
				break;
			case "2":
				albumViewHolder.star1.setBackgroundResource(R.drawable.mc_album_star_yes);
				albumViewHolder.star2.setBackgroundResource(R.drawable.mc_album_star_yes);
				albumViewHolder.star3.setBackgroundResource(R.drawable.mc_album_star_no);
				break;
			case "3":
				albumViewHolder.star1.setBackgroundResource(R.drawable.mc_album_star_yes);
				albumViewHolder.star2.setBackgroundResource(R.drawable.mc_album_star_yes);
				albumViewHolder.star3.setBackgroundResource(R.drawable.mc_album_star_yes);
				break;

			default:
				albumViewHolder.star1.setBackgroundResource(R.drawable.mc_album_star_no);
				albumViewHolder.star2.setBackgroundResource(R.drawable.mc_album_star_no);
				albumViewHolder.star3.setBackgroundResource(R.drawable.mc_album_star_no);
				break;

		}
		// Reaching the last item requests the next page
		if (position == this.getItemCount() - 1 && loadMoreCount != this.getItemCount()){
			LogUtil.error("mcalbum:" + position + ":" + this.getItemCount());
			// Once per item count, so a rebind of the last row does not advance the page again.
			// onLoadMoreListener must be set before the last row is bound.
			loadMoreCount = this.getItemCount();
			// Example: with 20 albums, binding row 19 sets loadMoreCount to 20 and page from 1 to
			// 2; binding row 19 again does nothing, and when the list grows to 40, binding row 39
			// asks for page 3.
			page++;
			onLoadMoreListener.onSelected(page);
		}
		if(selectMode == 1){
			albumViewHolder.checkBox.setVisibility(View.VISIBLE);
			// The box is set from checkedItems on every bind, since a recycled row would otherwise
			// still show the previous album's state.
			albumViewHolder.checkBox.setChecked(isChecked(position));

			albumViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The stored state is flipped before the listener is told, so a listener
					// reading isChecked sees the new value.
					if (isChecked(position))
						setChecked(position, false);
					else
						setChecked(position, true);
					onItemClickListener.onItemClick(v, position);
				}
			});
		}else {
			albumViewHolder.checkBox.setVisibility(View.GONE);
			// Removing the listener keeps a recycled row in normal mode from toggling a selection.
			albumViewHolder.checkBox.setOnClickListener(null);
		}
		if (onItemLongClickListener != null){

			albumViewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					int pos = albumViewHolder.getLayoutPosition();
					onItemLongClickListener.onItemLongClick(v, pos);
					return true;
				}
			});
		}

		
	}

	public void setOnItemClickListener(ViewListeners.ItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	public void setOnItemLongClickListener(ViewListeners.ItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}
	public void setOnLoadMoreListener(ViewListeners.PositionListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

}
