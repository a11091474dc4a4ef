/*
 * Feeds a RecyclerView with one row per calendar day of gallery items, followed by one footer row.
 * The constructor sorts the items newest first and buckets them into DateGroup entries keyed by a
 * day-start time in millis; the groups are then sorted newest day first. Binding a day row builds
 * one tile per item, showing a preview file already on external storage or downloading the preview
 * URL, saving the bitmap and recording its path through the database helper. A tap either toggles
 * that item's selection, while GalleryConfig.selectMode is 1, or opens a preview or video screen.
 * deleteSelectedOnServer sends the selected items' keys to the server, and a reply with code 0
 * leads to deleteSelected removing them locally.
 */
package com.evdevan.xunsmart.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.adapter.BaseGalleryAdapter;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.listener.ModeChangeListener;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadHelper;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class GalleryAdapter extends BaseGalleryAdapter{

    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's own list, sorted in place by the constructor; deleteSelected removes entries
     * from it, while addPhotos leaves it untouched.
     */
    private ArrayList<GalleryItem> photos;
    /**
     * The index of a group is also the adapter position of its day row, because the footer is
     * always placed after the last group.
     */
    private ArrayList<DateGroup> groups = new ArrayList<>();
    private DownloadHelper downloader;
    private GalleryDbHelper dbHelper;
    /**
     * Read only by the footer binding: 1 shows the status text, while 0 and 2 hide it.
     */
    private int mode = 0;
    private XunSmartApp app;
    private ModeChangeListener modeListener;

    /**
     * A larger timestamp sorts first.
     */
    private Comparator<GalleryItem> photoDateComparator = new Comparator<GalleryItem>() {
        @Override
        public int compare(GalleryItem p1, GalleryItem p2) {
            if(p1.getTimestamp() > p2.getTimestamp()) return -1;
            else if(p1.getTimestamp() < p2.getTimestamp()) return 1;
            else return 0;
        }
    };

    /**
     * Parses each dateKey as a long, so a later day sorts first; a key that is not numeric makes
     * Long.valueOf throw NumberFormatException.
     */
    private Comparator<DateGroup> groupDateComparator = new Comparator<DateGroup>() {
        @Override
        public int compare(DateGroup g1, DateGroup g2) {
            long d1 = Long.valueOf(g1.dateKey);
            long d2 = Long.valueOf(g2.dateKey);
            if(d1 > d2) return -1;
            else if(d1 < d2) return 1;
            else return 0;
        }
    };

    /**
     * Holds one day's items in the order they were added. dateKey comes from the first item's
     * parsed timestamp with hour, minute and millisecond set to zero.
     */
    class DateGroup{
        public String dateKey;//time in millis within the group's day
        public ArrayList<GalleryItem> photos = new ArrayList<>();
    }

    /**
     * The list must be sorted before groupByDate runs, because groups keep items in insertion
     * order; sorting first leaves each day's items newest first.
     */
    public GalleryAdapter(final Context context, ArrayList<GalleryItem> data, XunSmartApp app, GalleryDbHelper dbHelper,
                          ModeChangeListener modeListener) {
        super(context, data, app, modeListener);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.photos = data;
        // Sorts the caller's list in place. Sorting before grouping keeps each day's photos in
        // descending timestamp order.
        Collections.sort(photos,photoDateComparator);
        groupByDate();
        this.downloader = new DownloadHelper(this.context);
        this.dbHelper = dbHelper;
        this.app = app;
        this.modeListener = modeListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 is a day row and type 1 is the footer; getItemViewType returns only these two, so
        // the null branch is not reached through it.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.list_item_ly, parent, false);
            return new ItemHolder(view);
        } else if (viewType == 1) {
            View view = inflater.inflate(R.layout.foot_ly, parent, false);
            return new FooterHolder(view);
        }else{
            return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ItemHolder) {
            // position indexes groups directly, which holds because the footer takes the last
            // position.
            String groupTitle = DateUtils.formatDayLabel(context,Long.valueOf(groups.get(position).dateKey));
            ((ItemHolder) holder).titleView.setText(groupTitle);
            ((ItemHolder) holder).imageBox.removeAllViews();

            // The box was emptied just before, so every bind rebuilds all tiles from scratch
            // rather than reusing earlier ones.
            for(final GalleryItem photo : groups.get(position).photos){
                final LinearLayout imgView = (LinearLayout) inflater.inflate(R.layout.img_item_ly, null);
                imgView.setClickable(false);
                final CheckBox checkBox = (CheckBox)imgView.findViewById(R.id.checkbox);
                // Visibility follows the global selectMode. INVISIBLE keeps the checkbox's space,
                // so tiles do not shift when selection mode changes.
                if(GalleryConfig.selectMode==1){
                    checkBox.setVisibility(View.VISIBLE);
                }else{
                    checkBox.setVisibility(View.INVISIBLE);
                }
                // A freshly inflated checkbox starts unchecked, and this restores the checked
                // state by identity against the selection list, so a rebind does not lose ticks.
                for(Selection sl : selected){
                    if(sl.photo == photo) checkBox.setChecked(true);
                }
                final ImageView img = (ImageView) imgView.findViewById(R.id.img_item);
                final ImageView videoSign = (ImageView) imgView.findViewById(R.id.video_sign);
                // Only typeNone and typeVideo set the badge; any other type keeps the visibility
                // from the layout.
                if(photo.getType() == GalleryConfig.typeNone){
                    videoSign.setVisibility(View.INVISIBLE);
                }else if(photo.getType() == GalleryConfig.typeVideo){
                    videoSign.setVisibility(View.VISIBLE);
                }

                // Without a preview URL the tile gets no image, and its preview path is not set
                // here.
                if(photo.getPreviewUrl()!=null && !photo.getPreviewUrl().equals("")){
                    // Looks for a preview saved by an earlier load, under previewDir plus the
                    // item's eid and name, before going to the network.
                    File previewFile = new File(Environment.getExternalStorageDirectory(),GalleryConfig.previewDir+ photo.getEid() + "/" + photo.getName());
                    if(previewFile.exists()){
                        Picasso.with(context)
                                .load(previewFile)
                                .resizeDimen(R.dimen.imageview_width,R.dimen.imageview_height)
                                .centerCrop()
                                .into(img);
                        // Relies on the item being present in GalleryConfig.previewCache, matched
                        // through indexOf and so through equals.
                        int index = GalleryConfig.previewCache.indexOf(photo);
                        GalleryConfig.previewCache.get(index).setPreviewPath(previewFile.getAbsolutePath());
                        imgView.setClickable(true);
                    }else{
                        // The index is captured at bind time so the callback can tell whether the
                        // cache has shifted since.
                        final int index = GalleryConfig.previewCache.indexOf(photo);
                        Target target = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                Log.e("xxxx","onBitmapLoaded");
                                // A photo deleted or dropped from the list since this bind saves
                                // nothing, so its row stays gone; one that moved is bound anew.
                                if(GalleryConfig.previewCache.indexOf(photo) != index) return;
                                img.setImageBitmap(bitmap);
                                // Saves under previewDir plus the cached entry's eid, which
                                // matches the directory checked before a download on the next
                                // bind.
                                String previewPath = GalleryConfig.saveBitmap(bitmap, Environment.getExternalStorageDirectory().getAbsolutePath()+GalleryConfig.previewDir+GalleryConfig.previewCache.get(index).getEid(),photo.getName());
                                photo.setPreviewPath(previewPath);
                                imgView.setClickable(true);
                                // Persists the item with its new preview path.
                                dbHelper.updateItem(photo);
                            }

                            // A failed download leaves the tile blank and the preview path unset,
                            // so a normal tap on it only logs and returns.
                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {

                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        };
                        // Picasso holds a Target only weakly, so keeping it on the cache entry
                        // stops it from being collected before the bitmap arrives.
                        GalleryConfig.previewCache.get(index).target = target;
                        Picasso.with(context)
                                .load(photo.getPreviewUrl())
                                .resizeDimen(R.dimen.imageview_width,R.dimen.imageview_height)
                                .centerCrop()
                                .into(target);
                    }
                }
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the day row captured at bind time and is stored with the
                        // selection, and deleteSelected later uses it to find the group.
                        if(GalleryConfig.selectMode==1){
                            if(checkBox.isChecked()){
                                checkBox.setChecked(false);
                                updateSelection(photo,false,position);
                            }else{
                                checkBox.setChecked(true);
                                updateSelection(photo,true,position);
                            }
                        }else {
                            // Outside selection mode a tile opens nothing until a preview path has
                            // been recorded, either from an existing file or from a finished
                            // download.
                            if(photo.getPreviewPath() == null || photo.getPreviewPath().equals("")){
                                Log.e("xxxx","preview path null.");
                                return;
                            }
                            // typeNone opens PreviewActivity and every other type opens
                            // VideoPlayActivity; both get only the item name as an extra.
                            if(photo.getType()==GalleryConfig.typeNone) {
                                Intent showPreview = new Intent(context, PreviewActivity.class);
                                showPreview.putExtra("name", photo.getName());
                                context.startActivity(showPreview);
                            }else{
                                Intent playVideo = new Intent(context, VideoPlayActivity.class);
                                playVideo.putExtra("name", photo.getName());
                                context.startActivity(playVideo);
                            }
                        }
                    }
                });

                ((ItemHolder) holder).imageBox.addView(imgView);
                ((ItemHolder) holder).imageBox.setTag(position);
            }

        }else if(holder instanceof FooterHolder){
            final FooterHolder footerHolder = (FooterHolder) holder;
            // Any mode other than 0, 1 or 2 leaves the status visibility as it was.
            switch (mode) {
                case 0:
                case 2:
                    footerHolder.statusView.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    footerHolder.statusView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With three day groups the count is 4, so position 3 is the footer and positions 0 to 2
        // are day rows.
        if ( position == getItemCount() -1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        // The extra one is the footer, so an empty gallery still shows one row.
        return groups.size() + 1;
    }

    /**
     * The new photos join the day already shown or start a new one. All days are re-sorted before a
     * full refresh.
     */
    public void addPhotos(ArrayList<GalleryItem> pl){
        Collections.sort(pl,photoDateComparator);
        // Existing groups are copied aside, so new items are matched against the days already
        // shown; the first matching day takes the item.
        ArrayList<DateGroup> moreGroups = new ArrayList<>(groups);
        groups.clear();
        for(GalleryItem p : pl){
            boolean isNewGroup = true;
            Date pd;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.parseReversedKey(p.getTimestamp()));
            pd= calendar.getTime();
            for(int i=0; i<moreGroups.size(); i++){
                // The same Calendar is reused to turn each stored day key back into a Date for the
                // same-day test.
                calendar.setTimeInMillis(Long.valueOf(moreGroups.get(i).dateKey));
                if (DateUtils.isSameDay(pd,calendar.getTime())) {
                    moreGroups.get(i).photos.add(p);
                    isNewGroup = false;
                    break;
                }
            }
            if(isNewGroup){
                DateGroup group = new DateGroup();
                Calendar cld = Calendar.getInstance();
                cld.setTime(DateUtils.parseReversedKey(p.getTimestamp()));
                cld.set(Calendar.HOUR_OF_DAY,0);
                cld.set(Calendar.MINUTE,0);
                cld.set(Calendar.MILLISECOND,0);
                // A new day is appended at the end of the list and moves into place only with the
                // sort below; items that join an existing day go after its earlier items.
                group.dateKey = String.valueOf(cld.getTimeInMillis());
                group.photos.add(p);
                moreGroups.add(group);
            }
        }
        groups.addAll(moreGroups);
        Collections.sort(groups,groupDateComparator);
        notifyDataSetChanged();
    }

    /**
     * It does not call notifyDataSetChanged, so the list on screen changes only at the caller's
     * next notify or addPhotos.
     */
    public void clear(){
        groups.clear();
    }

    final public class ItemHolder extends RecyclerView.ViewHolder{
        public TextView titleView;
        public FlexboxLayout imageBox;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            imageBox = (FlexboxLayout) itemView.findViewById(R.id.img_box);
        }
    }

    final public class FooterHolder extends RecyclerView.ViewHolder{
        public TextView statusView;

        public FooterHolder(View itemView) {
            super(itemView);
            statusView =  (TextView) itemView.findViewById(R.id.tv_normal_refresh_footer_status);
        }
    }

    /**
     * Each item is checked against every group made so far, with the same same-day test and day
     * key as addPhotos, and the groups are sorted once at the end.
     */
    private void groupByDate(){
        for(int i=0; i<photos.size(); i++){
            Date pd;
            boolean isNewGroup = true;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.parseReversedKey(photos.get(i).getTimestamp()));
            pd= calendar.getTime();
            for(int j=0; j<groups.size(); j++){
                calendar.setTimeInMillis(Long.valueOf(groups.get(j).dateKey));
                if (DateUtils.isSameDay(pd,calendar.getTime())) {
                    groups.get(j).photos.add(photos.get(i));
                    isNewGroup = false;
                    break;
                }
            }
            if(isNewGroup){
                DateGroup group = new DateGroup();
                Calendar cld = Calendar.getInstance();
                cld.setTime(DateUtils.parseReversedKey(photos.get(i).getTimestamp()));
                cld.set(Calendar.HOUR_OF_DAY,0);
                cld.set(Calendar.MINUTE,0);
                cld.set(Calendar.MILLISECOND,0);
                group.dateKey = String.valueOf(cld.getTimeInMillis());
                group.photos.add(photos.get(i));
                groups.add(group);
            }
        }
        Collections.sort(groups,groupDateComparator);
    }

    /**
     * A full refresh rebinds every row, including the footer that reads mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    /**
     * A snapshot taken when an item is ticked: the day row position, the item's index in that day
     * found by name, and the item itself.
     */
    class Selection{
        int groupIndex = 0;
        int photoIndex = 0;
        GalleryItem photo;
    }

    private ArrayList<Selection> selected = new ArrayList<>();

    /**
     * Called only from a tile click, with checkState already flipped on the checkbox, so ticking
     * adds one entry and unticking removes it.
     */
    private void updateSelection(GalleryItem photo, boolean checkState,int position){
        Selection sl = new Selection();
        sl.groupIndex = position;

        for(int i=0; i<groups.get(position).photos.size(); i++){
            if(photo.getName().equals(groups.get(position).photos.get(i).getName())){
                sl.photoIndex = i;
                break;
            }
        }
        sl.photo = photo;

        if(checkState) selected.add(sl);
        else {
            // drop the entry added earlier for this photo
            for(int i=0; i<selected.size(); i++){
                // The match is by identity, the same test onBindViewHolder uses to restore ticks.
                if(selected.get(i).photo == photo){
                    selected.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Clears the list without a refresh, so bound checkboxes keep their state until their rows are
     * bound again.
     */
    @Override
    public void clearSelection() {
        selected.clear();
    }

    public void deleteSelectedOnServer(){
        String source;
        String preview;
        // Keys use the family's primary member eid; for eid E and name a.jpg the array gets
        // EP/E/ALBUM/SOURCE/a.jpg and then EP/E/ALBUM/PREVIEW/a.jpg.
        String eid = app.getFamily().getPrimaryMember().getEid();
        source = "EP/"+eid+"/ALBUM/SOURCE/";
        preview = "EP/"+eid+"/ALBUM/PREVIEW/";
        JSONArray jsonarr = new JSONArray();
        for(Selection sl : selected){
            jsonarr.add(source + sl.photo.getName());
            jsonarr.add(preview + sl.photo.getName());
        }

        JSONObject keysObj = new JSONObject();
        keysObj.put("key",jsonarr);
        // The request body holds the key array and the session id from the app's network service.
        keysObj.put("sid", app.getNetService().getSessionId());

        RequestTask deleteRequester = new RequestTask(new DownloadCallback() {
            @Override
            public void onComplete(String s) {
                // An empty or null reply is reported to the listener as -2, and a nonzero code
                // changes nothing locally.
                if(s==null || s.equals("")){
                    modeListener.onDataChanged(-2);
                    return;
                }
                JSONObject jsObj = (JSONObject) JSONValue.parse(s);
                // The code must parse to an Integer; any other number type would make this cast
                // throw ClassCastException.
                int retcode = (Integer) jsObj.get("code");
                if(retcode==0){
                    deleteSelected();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onError(String s) {

            }
        });
        // The request is posted to GalleryConfig.deleteUrl with the JSON text as its body.
        deleteRequester.execute(GalleryConfig.deleteUrl,keysObj.toJSONString());
    }

    /**
     * Runs only after the server has accepted the delete. It removes the local preview and source
     * files, the database row and the list entry, drops days left empty, then leaves selection mode.
     */
    public void deleteSelected(){
        for(Selection sl : selected){
            if(sl.photo.getPreviewPath()!=null){
                File delPreview = new File(sl.photo.getPreviewPath());
                if(delPreview.exists()) delPreview.delete();
            }
            if(sl.photo.getSourcePath()!=null){
                File delSource = new File(sl.photo.getSourcePath());
                if(delSource.exists()) delSource.delete();
            }
            dbHelper.deleteItem(sl.photo);
            photos.remove(sl.photo);
            // Uses the group position stored when the item was ticked, so groups must not be
            // rebuilt between selection and deletion.
            groups.get(sl.groupIndex).photos.remove(sl.photo);
        }
        // Runs backwards so removing an empty day does not shift the days still to be checked.
        for(int i=groups.size()-1; i>=0; i--){
            if(groups.get(i).photos.size()==0)
                groups.remove(i);
        }
        selected.clear();
        // Leaving selection mode is global, so the next bind hides every checkbox.
        GalleryConfig.selectMode = 0;
        notifyDataSetChanged();
        // Reports 0 to the listener after the local delete, compared with -2 for an empty server
        // reply.
        modeListener.onDataChanged(0);
    }

    /**
     * Ids are positions, so they change whenever days are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
