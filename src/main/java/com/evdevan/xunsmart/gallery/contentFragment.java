/*
 * Shows a scrollable list of album previews for the family's primary member, and keeps a local
 * database and the shared GalleryConfig.previewCache in step with a server file list. requestFiles
 * posts a prefix and a session id, then hands the reply to handleResponse. handleResponse parses
 * the items, reconciles them with the database through syncLocalItems, then either appends to the
 * adapter or rebuilds it. Pull-to-refresh, the login broadcast and scrolling to the bottom all
 * start requests; the bottom scroll goes through loadMoreHandler and the nextKey cursor.
 * GalleryConfig.selectMode and the static noMoreData flag are shared state that gate refreshing
 * and paging.
 */
package com.evdevan.xunsmart.gallery;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.cutomLayout.CustomSwipeRefreshLayout;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.listener.ModeChangeListener;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

@SuppressLint("ValidFragment")
public class contentFragment extends BaseGalleryFragment implements ModeChangeListener {

    private LinearLayoutManager layoutManager;

    private ImageView previewImage;

    private ImageButton selectButton, deleteButton;

    private RecyclerView recyclerView;

    private CustomSwipeRefreshLayout swipeRefreshLayout;

    private GalleryDbHelper database;

    private XunSmartApp app;

    /**
     * Position of the last fully visible row, updated on every scroll and compared with the item
     * count when scrolling stops, to detect that the end was reached.
     */
    private int lastVisiblePosition = 0;
    private GalleryAdapter adapter = null;

    private ProgressBar progressBar;

    /**
     * Paging cursor taken from the server's NextKey; while it is empty, the next page is derived
     * from the last cached item's timestamp instead, and nothing in this class sets it back to
     * empty.
     */
    private String nextKey = "";

    /**
     * Set by an empty append page; cleared when a request starts the list over from its first page.
     */
    public static boolean noMoreData = false;

    /**
     * Built with a callback on the thread that creates the fragment, so requestFiles runs on that
     * thread's looper; message 0 reloads from the first page in replace mode.
     */
    private Handler refreshHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0){
                requestFiles("",0);
            }
            return false;
        }
    });

    /**
     * Orders items by ascending timestamp, so after sorting, element 0 holds the smallest
     * timestamp, which syncLocalItems uses as its reference.
     */
    private Comparator<GalleryItem> dateComparator = new Comparator() {
        public int compare(Object o1, Object o2){
            GalleryItem a1 = (GalleryItem) o1;
            GalleryItem a2 = (GalleryItem) o2;
            if( a1.getTimestamp() < a2.getTimestamp() ) {return -1;}
            else if( a1.getTimestamp() > a2.getTimestamp() ) {return 1;}
            else {return 0;}
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_fragment_ly,container,false);
        previewImage = (ImageView) view.findViewById(R.id.test_img);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

        selectButton = (ImageButton) view.findViewById(R.id.title_del);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectMode 0 is browsing and 1 is selecting. The delete confirmation sets it to
                // 2.
                if(GalleryConfig.selectMode == 0){
                    selectButton.setBackgroundResource(R.drawable.btn_cancle_selector);
                    deleteButton.setVisibility(View.VISIBLE);
                    GalleryConfig.selectMode = 1;
                }else{
                    selectButton.setBackgroundResource(R.drawable.btn_choose_selector);
                    deleteButton.setVisibility(View.GONE);
                    GalleryConfig.selectMode = 0;
                }
                // Redraws every row so the rows can reflect the new selection mode.
                adapter.notifyDataSetChanged();

            }
        });

        deleteButton = (ImageButton) view.findViewById(R.id.title_del_confirm);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.createDialog(
                        getContext(),
                        getContext().getString(R.string.files_delete_title),
                        getContext().getString(R.string.files_delete_content),
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View view) {
                                // The progress bar stays visible until onDataChanged hides it.
                                GalleryConfig.selectMode = 2;
                                adapter.deleteSelectedOnServer();
                                progressBar.setVisibility(View.VISIBLE);
                            }
                        },
                        getContext().getString(R.string.confirm)
                ).show();
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        swipeRefreshLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipe_ly);
        swipeRefreshLayout.setRefreshCompleteTimeout(1000);
        swipeRefreshLayout.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is ignored unless browsing, so the list is not replaced while items are
                // being selected or deleted.
                if(GalleryConfig.selectMode == 0){
                    refreshList();
                }
            }
        });

        app = (XunSmartApp) getActivity().getApplication();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalderel.robot.action.receive.login");
        Log.e("xxxx","registerReceiver com.robot.logfinish");
        // Registered here and unregistered in onDestroyView, so each view creation pairs with
        // exactly one removal.
        getActivity().registerReceiver(loginReceiver,filter);

        // The helper opened here is closed in onDestroyView.
        database = new GalleryDbHelper(getContext());

        initRecyclerView();

        boolean netState = NetworkUtil.isNetworkAvailable(getContext());

        // Offline, the list is seeded from the database only when the shared cache is empty, with
        // the current time in milliseconds as the upper key; otherwise the adapter already has the
        // cached list.
        if (!netState) {
            if (GalleryConfig.previewCache.size() == 0) {
                String fromKey = "";
                String toKey = String.valueOf(Calendar.getInstance().getTimeInMillis());
                ArrayList<GalleryItem> infos = queryLocalItems(fromKey, toKey);
                if (infos != null) {
                    GalleryConfig.previewCache.addAll(infos);
                    adapter.addPhotos(GalleryConfig.previewCache);
                }
            }
        }else {
            // Online requests need a session id; without one nothing is requested until the login
            // broadcast arrives.
            if(app.getNetService().getSessionId()!=null){
                requestFiles("",1);
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the admin of the watch's group can select or delete.
        if(!app.getFamily().belongsToCurrentGroup(app.getFamily().getPrimaryMember())){
            selectButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }else {
            // selectMode is static configuration and can outlive a pause, so the buttons are
            // restored to match it.
            if (GalleryConfig.selectMode == 0) {
                selectButton.setBackgroundResource(R.drawable.btn_choose_selector);
                deleteButton.setVisibility(View.GONE);
            } else {
                selectButton.setBackgroundResource(R.drawable.btn_cancle_selector);
                deleteButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the receiver registration and the database opening from onCreateView.
        getActivity().unregisterReceiver(loginReceiver);
        database.close();
    }

    private void initRecyclerView(){
        previewImage.setVisibility(View.INVISIBLE);
        // Passes this fragment as the listener whose onDataChanged resets the toolbar.
        adapter = new GalleryAdapter(getContext(),GalleryConfig.previewCache,app,database,this);
        // Exposes the same adapter to BaseGalleryFragment through its field.
        super.adapter = adapter;
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if(adapter == null){
                    return;
                }
                // Loads more only when scrolling has stopped with the final row fully visible and
                // in browsing mode; e.g. with 20 items, the last visible position must be 19.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition + 1 == adapter.getItemCount() && GalleryConfig.selectMode == 0){
                    Log.e("xxxx","bottom");
                    if(!noMoreData){
                        // Adapter mode 1 stays set until the request's onComplete resets it to 0.
                        adapter.setMode(1);
                        loadMoreHandler.sendEmptyMessage(0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
            }
        });
    }

    /**
     * An empty fromKey means no lower bound, so the limited query asks for at most 50 items up to
     * toKey; otherwise the range between the two keys is returned.
     */
    private ArrayList<GalleryItem> queryLocalItems(String fromKey,String toKey){
        if (fromKey.equals("")){
            return database.queryItems(app.getFamily().getPrimaryMember().getEid(),toKey,50);
        }
        return database.queryItems(app.getFamily().getPrimaryMember().getEid(),fromKey,toKey);
    }

    /**
     * Mode 1 appends the page to the list and mode 0 replaces it; an empty key asks for the first
     * page, and any other key is appended to the album preview prefix.
     */
    private void requestFiles(final String key, final int mode){
        if(key.equals("")){noMoreData = false;}

        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMMddmmss");
        String formatDate = monthFormat.format(calendar.getTime());

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("prefix", "EP/"+app.getFamily().getPrimaryMember().getEid()+"/ALBUM/PREVIEW/"+key);
        jsonObject.put("sid",app.getNetService().getSessionId());
        RequestTask requestTask = new RequestTask(new DownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(String result) {
                if( result == null || result.equals("")){
                    Log.e("xxxx","no result.");
                    adapter.setMode(0);
                    swipeRefreshLayout.finishRefresh();
                    return;
                }
                handleResponse(result,key,mode);
                adapter.setMode(0);
                swipeRefreshLayout.finishRefresh();
                return;
            }

            @Override
            public void onError(String error) {

            }
        });


        // Runs the request with the list URL and the JSON body as its two arguments.
        requestTask.execute(GalleryConfig.filelistUrl,jsonObject.toJSONString());
    }

    private void refreshList(){
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Expects result to be a JSON object with an integer code; a negative code shows a toast and
     * stops.
     */
    public void handleResponse(String result,String fromKey,int mode){
        Log.e("xxxx",result);
        JSONObject responseObject = (JSONObject) JSONValue.parse(result);
        int resultCode = (Integer) responseObject.get("code");
        if(resultCode < 0){
            ToastUtils.showShortToast(getContext(),"loading failed,please try again later!");
            return;
        }

        JSONArray fileArray = (JSONArray) responseObject.get("files");
        // An empty page in append mode sets noMoreData, so later bottom scrolls stop requesting;
        // in replace mode only the toast is shown.
        if(fileArray.size() == 0){
            ToastUtils.showShortToast(getContext(),getString(R.string.gallery_no_more_data));
            if(mode == 1){
                noMoreData = true;
                return;
            }
            return;
        }
        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
        for(int i = 0;i < fileArray.size();i++){
            JSONObject obj = (JSONObject) fileArray.get(i);
            String key = (String) obj.get("key");
            String name = NetworkUtil.getFileName(key);
            // Log files are skipped, so a page made only of logs yields an empty item list.
            if (name.contains(".log")){continue;}
            String timeString = NetworkUtil.getTimestampString(name);

            GalleryItem item = new GalleryItem();
            item.setEid(app.getFamily().getPrimaryMember().getEid());
            item.setType(NetworkUtil.getFileType(name));
            item.setName(name);
            item.setTimestamp(Long.valueOf(timeString));
            // Key type 0 marks a preview, whose URL goes to previewUrl; any other type sets
            // sourceUrl.
            if(NetworkUtil.getKeyType(key) == 0){
                item.setPreviewUrl((String) obj.get("url"));
            }else{
                item.setSourceUrl((String) obj.get("url"));
            }

            galleryItems.add(item);
        }
        // startKey bounds the local range this page is compared with: it comes from the server's
        // NextKey when present, else it is one past the last item's timestamp, e.g. last timestamp
        // 1000 gives "1001".
        String startKey;
        if(responseObject.containsKey("NextKey")){
            String nextKeyValue = (String) responseObject.get("NextKey");
            startKey = NetworkUtil.parseNextKey(nextKeyValue);
            // The raw NextKey is kept for the next scroll-triggered request.
            nextKey = nextKeyValue;
        }else {
            if(galleryItems.size() == 0){
                Log.e("xxxx","no img video files.");
                return;
            }else {
                startKey = String.valueOf(galleryItems.get(galleryItems.size() - 1).getTimestamp() + 1);
            }
        }

        // Local rows between startKey and fromKey are the ones this page should cover;
        // syncLocalItems deletes any of them the page lacks.
        ArrayList<GalleryItem> localItems = database.queryItems(app.getFamily().getPrimaryMember().getEid(),startKey,fromKey);

        Collections.sort(localItems,dateComparator);
        // syncLocalItems removes its inserted leading items from galleryItems, so the append
        // branch below adds only what remains.
        int listChanged = syncLocalItems(galleryItems,localItems);
        if(mode == 1){
            GalleryConfig.previewCache.addAll(galleryItems);
            adapter.addPhotos(galleryItems);
        }else {
            // In replace mode the list is rebuilt from the database only when the sync inserted or
            // deleted something.
            if (listChanged == 0) {
                ToastUtils.showShortToast(getContext(), getString(R.string.gallery_no_more_data));
            } else {
                GalleryConfig.previewCache.clear();
                adapter.clear();
                // Rereads the same key range so the cache reflects the database after the sync.
                GalleryConfig.previewCache.addAll(database.queryItems(app.getFamily().getPrimaryMember().getEid(), startKey, fromKey));
                adapter.addPhotos(GalleryConfig.previewCache);
            }
        }
    }

    /**
     * Returns 1 when rows were inserted, -1 when any local row was deleted (this overrides 1), and
     * 0 when nothing changed; an empty local list inserts every remote item and returns 1.
     */
    private int syncLocalItems(ArrayList<GalleryItem> galleryItems,ArrayList<GalleryItem> localItems){
        if(localItems == null || localItems.size() == 0){
            for (GalleryItem item : galleryItems){
                database.insertItem(item);
            }
            return 1;
        }
        int listChanged = 0;

        // localItems arrives sorted ascending, so element 0's timestamp, read through
        // DateUtils.parseReversedKey, is the reference date.
        Date latestLocalDate = DateUtils.parseReversedKey(localItems.get(0).getTimestamp());
        int i = 0;
        // Each leading remote item dated after the reference is inserted and then removed; i stays
        // 0 because each removal shifts the next item into place, and the loop stops at the first
        // item that is not after the reference.
        while ( i < galleryItems.size() && (DateUtils.parseReversedKey(galleryItems.get(i).getTimestamp()).after(latestLocalDate)) ){
            database.insertItem(galleryItems.get(i));
            galleryItems.remove(i);
            listChanged = 1;
        }

        // A local item whose name matches none of the remaining remote items is treated as gone
        // from the server, so its preview file, source file and row are all deleted.
        for(GalleryItem loc : localItems){
            boolean existFlag = false;
            for(int j = 0;j < galleryItems.size();j++){
                if(loc.getName().equals(galleryItems.get(j).getName())){
                    existFlag = true;
                    break;
                }
            }
            if(!existFlag){
                File file = new File(Environment.getExternalStorageDirectory(),GalleryConfig.previewDir + loc.getEid() + "/" + loc.getName());
                if (file.exists()) {file.delete();}
                file = new File(Environment.getExternalStorageDirectory(),GalleryConfig.sourceDir + loc.getEid() + "/" + loc.getName());
                if (file.exists()) {file.delete();}
                database.deleteItem(loc);
                listChanged = -1;
            }
        }

        return listChanged;
    }

    private Handler loadMoreHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 0){
                // Without a server cursor, the next page starts one below the last cached item's
                // timestamp, e.g. 1000 gives "999".
                if(nextKey.equals("")){
                    String fromKey = String.valueOf(GalleryConfig.previewCache.get(GalleryConfig.previewCache.size() - 1).getTimestamp() - 1 );
                    requestFiles(fromKey,1);
                }else {
                    requestFiles(nextKey,1);
                }
            }
            return false;
        }
    });

    @Override
    public void onDataChanged(int mode) {
        deleteButton.setVisibility(View.INVISIBLE);
        selectButton.setBackgroundResource(R.drawable.btn_choose_selector);
        progressBar.setVisibility(View.INVISIBLE);
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context,Intent intent) {
            // After a login, an empty cache is filled in append mode and an existing list is
            // refreshed in replace mode, both from the first page.
            if(intent.getAction().equals("com.jalderel.robot.action.receive.login")){
                if(GalleryConfig.previewCache.size() == 0){
                    requestFiles("",1);
                }
                else {
                    requestFiles("", 0);
                }
            }
        }
    };
}
