/*
 * Shows locally stored gallery files for the primary member's watch in a two-column grid. loadData
 * scans a directory on external storage into the shared GalleryConfig.sourceCache and sorts it
 * oldest first; onResume clears and rescans the cache each time once the adapter exists, then
 * refills the adapter. Pull-to-refresh and load-more are turned off in onActivityCreated. A long
 * press reports browse mode to the listener, or in select mode starts a drag selection that
 * DragSelectionProcessor applies through the adapter's selection methods.
 */
package com.evdevan.xunsmart.gallery;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.gallery.adapter.LocalGalleryAdapter;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.listener.ModeChangeListener;
import com.evdevan.xunsmart.gallery.listener.OnItemClickListener;
import com.evdevan.xunsmart.gallery.dragSelect.DragSelectListener;
import com.evdevan.xunsmart.gallery.dragSelect.DragSelectionProcessor;
import com.evdevan.xunsmart.utils.NetworkUtil;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

public class LocalGalleryFragment extends BaseGalleryFragment implements ModeChangeListener {
	private RecyclerView recyclerView;
	private DragSelectionProcessor dragSelectionProcessor;
	private DragSelectListener dragSelectListener;
	private RelativeLayout noDataView;
	private ProgressBar progressBar;
	/**
	 * Orders items by ascending timestamp with comparisons rather than subtraction; it is used
	 * only by the sort in loadData.
	 */
	private Comparator<GalleryItem> dateComparator = new Comparator<GalleryItem>(){
		public int compare(GalleryItem arg0, GalleryItem arg1) {
			return compareByDate(arg0, arg1);
		}
		public int compareByDate(GalleryItem p1, GalleryItem p2) {
			if (p1.getTimestamp() < p2.getTimestamp())
				return -1;
			else if (p1.getTimestamp() > p2.getTimestamp())
				return 1;
			else
				return 0;
		}
	};
	/**
	 * Appends to sourceCache without clearing it, so callers clear it first. A missing directory
	 * or a null listing leaves the cache unchanged.
	 */
	@Override
	public void loadData(){
		// Path is videoCallDir with the watch's eid appended directly, with no separator added here.
		File dir = new File(Environment.getExternalStorageDirectory(), GalleryConfig.videoCallDir+app.getFamily().getPrimaryMember().getEid());
		if (dir.exists()){
			File[] files = dir.listFiles();
			// listFiles returns null when the path is not a directory or cannot be read.
			if (files == null)
				return;
			for(int k= 0;k<files.length;k++){
				GalleryItem item = new GalleryItem();
				item.setName(files[k].getName());
				String dateTimeStr = NetworkUtil.getTimestampString(files[k].getName());
				// longer values may not fit in a long
				if(dateTimeStr.length()>18){
					continue;
				}else{
					// A string of 18 characters or fewer that is not all digits makes Long.valueOf
					// throw NumberFormatException, and nothing here catches it.
					item.setTimestamp(Long.valueOf(dateTimeStr));
				}
				item.setDate(NetworkUtil.getDateFromName(files[k].getName()));
				item.setSourcePath(files[k].getPath());
				// Local items have no separate thumbnail, so the file itself serves as both source
				// and preview.
				item.setPreviewPath(files[k].getPath());
				GalleryConfig.sourceCache.add(item);
			}
			// Sorts the whole shared cache, oldest first, once every file has been added.
			Collections.sort(GalleryConfig.sourceCache, dateComparator);
		}
	}
	@Override
	void refreshData() {
	}

	@Override
	void initViews(View rootView) {
		noDataView = (RelativeLayout) rootView.findViewById(R.id.no_data);
		// The no-data view is only ever hidden here, never shown again.
		if(GalleryConfig.sourceCache.size()>0)
			noDataView.setVisibility(View.GONE);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbar);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
		adapter = new LocalGalleryAdapter(getActivity(), GalleryConfig.sourceCache, app,this);
		// Two spans per row: items of view type 0 return span 2 and fill the row, and all others
		// return 1 and take one column each.
		GridLayoutManager glm = new GridLayoutManager(getActivity(), 2);
		glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return adapter.getItemViewType(position) == 0 ? 2 : 1;
			}
		});
		recyclerView.setLayoutManager(glm);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			public void onScrollStateChanged(RecyclerView param, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// scrollIdle is true only in SCROLL_STATE_IDLE; dragging and settling both set
					// it false.
					adapter.scrollIdle = true;
				} else {
					adapter.scrollIdle = false;

				}
			}
		});

		adapter.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public boolean onItemLongClick(View view, int position) {
				// In browse mode a long press reports selectMode, which is 0, to listener. In select
				// mode it starts drag selection at that position.
				if(GalleryConfig.selectMode == 0) {
					// This reports mode 0, which GalleryFragment treats as a toggle into select
					// mode.
					listener.onModeChanged(GalleryConfig.selectMode);
				}else {
					dragSelectListener.startDragSelection(position);
				}
				return true;
			}
		});
		dragSelectionProcessor = new DragSelectionProcessor(
				new DragSelectionProcessor.SelectionHandler() {
					@Override
					public boolean isSelected(int position) {
						return adapter.isSelected(position);
					}
					@Override
					public void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart) {
						// Every drag update is passed to the adapter as a range; calledFromOnStart
						// is ignored.
						adapter.selectRange(start, end, isSelected);
					}
					@Override
					public Set<Integer> getSelection() {
						return null;
					}
				}).withMode(DragSelectionProcessor.Mode.Simple);
		dragSelectListener = new DragSelectListener().withSelectListener(dragSelectionProcessor);
		recyclerView.addOnItemTouchListener(dragSelectListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after super, so refreshLayout is used only once the base class has run its own
		// onActivityCreated.
		disableRefresh();
	}

	void disableRefresh() {
		refreshLayout.setRefreshEnable(false);
		refreshLayout.setLoadmoreEnable(false);
	}

	@Override
	void finishRefresh() {
		refreshLayout.finishRefresh();
	}

	@Override
	void finishLoadmore() {
		refreshLayout.finishLoadmore();
	}

	@Override
	public void onDataChanged(int result) {
		if (result == 0) {
			adapter.notifyDataSetChanged();
		} else {
			android.util.Log.e("xxxx" , String.valueOf(result));
		}
		// The progress bar is hidden whatever the result.
		progressBar.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onResume(){
		super.onResume();
		// adapter is null until initViews runs, so the rescan is skipped until then. The cache is
		// cleared first because loadData only appends.
		if(adapter!=null){
			GalleryConfig.sourceCache.clear();
			loadData();
			adapter.clearData();
			adapter.addData(GalleryConfig.sourceCache);
			if(GalleryConfig.sourceCache.size()>0)
				noDataView.setVisibility(View.GONE);
		}
	}
}
