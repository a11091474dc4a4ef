/*
 * Shows local media as a grid grouped by day. groupByDate turns the flat item list into header
 * rows (type 0) and item rows (type 1) in this.items, and every other method indexes that same
 * list by adapter position. Binding loads each thumbnail from its file and records the file path
 * as the item's URL, which a click in browse mode needs before it opens the preview screen. In
 * selection mode a click toggles the row's stored checked flag through setItemChecked, which may
 * also set the day's header, and then rebinds the row so the checkbox and scale animation follow.
 * Long clicks go to the adapter's listener.
 */
package com.evdevan.xunsmart.gallery.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.gallery.listener.ModeChangeListener;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.model.GalleryRow;
import com.evdevan.xunsmart.gallery.previewLocalActivity;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalGalleryAdapter extends BaseGalleryAdapter {

    public boolean selectable=true;

    public LocalGalleryAdapter(Context context, ArrayList<GalleryItem> items, XunSmartApp app,
                               ModeChangeListener modeListener){
        super(context,items,app,modeListener);
    }

    // Groups the items by day; each day becomes a header row followed by its item rows.
    @Override
    void groupByDate(ArrayList<GalleryItem> items) {
        // Rebuilds the row list from scratch, so rows from any earlier call are dropped.
        this.items=new ArrayList<>();

        // Insertion-ordered map from a day key (a millisecond time as a string) to that day's
        // items. The order matters because the rows are built later by walking this map.
        HashMap<String, ArrayList<GalleryItem>> dateGroup=new LinkedHashMap<>();
        for(int i=0;i<items.size();i++){
            Calendar cal=Calendar.getInstance();
            cal.setTime(DateUtils.parseTimestamp(items.get(i).getDate()));
            Date date1= cal.getTime();
            boolean newDay=true;
            // Each item is compared by isSameDay with every existing key, so each item costs one
            // scan of the groups. A match inserts at the front, so a day's list ends up in reverse
            // input order: items A, B, C of one day become C, B, A.
            for (Map.Entry<String, ArrayList<GalleryItem>> entry : dateGroup.entrySet()){
                cal.setTimeInMillis(Long.valueOf(entry.getKey()));
                Date date2=cal.getTime();
                if(DateUtils.isSameDay(date1,date2)){
                    entry.getValue().add(0,items.get(i));
                    newDay=false;
                    break;
                }

            }
            // A new day's key comes from this item's own time with hour, minute and millisecond
            // cleared, and the item starts that day's list.
            if(newDay){
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(DateUtils.parseTimestamp(items.get(i).getDate()));
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.MILLISECOND,0);
                String key=String.valueOf(calendar.getTimeInMillis());
                ArrayList<GalleryItem> list=new ArrayList<>();
                list.add(items.get(i));
                dateGroup.put(key,list);
            }
        }

        // Each group's header goes to index 0 and its items to indices 1..n, which pushes earlier
        // groups down. The groups therefore end up in reverse of first-seen order: for days D1
        // then D2 the rows are the D2 header, the D2 items, the D1 header, then the D1 items.
        for (Map.Entry<String, ArrayList<GalleryItem>> entry : dateGroup.entrySet()){
            String date=entry.getKey();
            // A header row carries the day key as its title, which onBindViewHolder parses back
            // into a long.
            GalleryRow title=new GalleryRow(0,date,null);
            this.items.add(0,title);
            ArrayList<GalleryItem> group=entry.getValue();
            for(int i=0;i<group.size();i++) {
                GalleryRow row = new GalleryRow(1, group.get(i).getName(), group.get(i));
                this.items.add(i + 1, row);
            }
        }

    }

    @Override
    public void loadData() {
        // Local items need no network request, so this only logs.
        LogUtil.error("xxxx :Local Data,There is no need to request.");
    }

    // A header takes the new state only when every item of its day has that state.
    @Override
    public void setItemChecked(int position,boolean checked){
        items.get(position).checked=checked;
        boolean sameState=true;
        int parent=-1;
        // Walks back to the nearest header and notes whether any item between it and this row
        // holds a different state.
        int pos=position-1;
        while(pos >= 0){
            if(items.get(pos).type== 0){
                parent=pos;
                break;
            }
            if(items.get(pos).checked!=checked)
                sameState=false;
            pos--;
        }
        // With no header above (parent stays -1) only the row itself changes. Otherwise the
        // forward scan stops at the next header or at the end of the list. For example, checking
        // the last unchecked item of a three-item day also checks its header.
        if(parent!=-1){
            if(sameState){
                pos=position+1;
                while(pos<items.size() && items.get(pos).type==1){
                    if(items.get(pos).checked!=checked) {
                        sameState=false;
                        break;
                    }
                    pos++;
                }
            }
            if(sameState)
                items.get(parent).checked=checked;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Type 0 gets the header layout and any other type gets the thumbnail layout. The holder
        // keeps the type so it knows which views it found.
        if(viewType==0)
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_title_ly,null,false);
        else
            view= LayoutInflater.from(parent.getContext()).inflate(R.layout.img_item_ly,null,false);
        return new GalleryViewHolder(view,viewType,this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        GalleryViewHolder holder=(GalleryViewHolder) viewHolder;
        if(holder.viewType==0){
            // The header title is the day key in milliseconds, turned back into a long for the
            // date label.
            holder.title.setText(DateUtils.formatDayLabel(context,Long.valueOf(items.get(position).title)));
        }else{
            GalleryItem item=items.get(position).item;
            // Types other than typeNone and typeVideo leave the sign as the recycled view last had
            // it.
            if(item.getType()==GalleryConfig.typeNone)
                holder.videoSign.setVisibility(View.INVISIBLE);
            else if(item.getType()==GalleryConfig.typeVideo)
                holder.videoSign.setVisibility(View.VISIBLE);
            // The thumbnail is the item's own file (its preview path). The URL is set only when
            // the file exists, and onClick opens a preview only for items with a URL.
            File file=new File(item.getPreviewPath());
            if(file.exists()) {
                Picasso.with(context)
                        .load(file)
                        .resizeDimen(R.dimen.imageview_width, R.dimen.imageview_height)
                        .centerCrop()
                        .placeholder(R.drawable.mc_album_default)
                        .into(holder.thumbnail);
                item.setUrl(file.getAbsolutePath());
            }else{
                // Cancelling any pending Picasso load on this recycled view keeps an earlier row's
                // image from landing over the placeholder.
                Picasso.with(context).cancelRequest(holder.thumbnail);
                holder.thumbnail.setImageResource(R.drawable.mc_album_default);
            }
            // selectMode 1 is selection mode, where the checkbox shows the row's stored state.
            if(GalleryConfig.selectMode==1){
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(items.get(position).checked);
            }else{
                holder.checkBox.setVisibility(View.INVISIBLE);
            }
            // Runs on every bind, so a rebind after a toggle shrinks or restores the thumbnail to
            // match the stored state.
            holder.animateScale(items.get(position));
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }
    @Override
    public int getItemViewType(int position) {
        // The row type, 0 or 1, is returned as the view type, matching the two cases in
        // onCreateViewHolder.
        return items.get(position).type;
    }

    /**
     * Holds one row's views. Header holders find only the title, so thumbnail, checkBox and
     * videoSign stay null for them and are only used when viewType is 1.
     */
    class GalleryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{

        private ViewPropertyAnimator animator;

        ImageView thumbnail;
        TextView title;
        CheckBox checkBox;
        int viewType;
        ImageView videoSign;

        LocalGalleryAdapter owner;

        public GalleryViewHolder(View view,int type,LocalGalleryAdapter owner){
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            this.viewType=type;
            if(type==0)
                title=(TextView) view.findViewById(R.id.title);
            else{
                thumbnail=(ImageView) view.findViewById(R.id.img_item);
                checkBox=(CheckBox) view.findViewById(R.id.checkbox);
                // The checkbox ignores taps so that a tap reaches the row's onClick, which flips
                // the box and records the state.
                checkBox.setClickable(false);
                videoSign=(ImageView) view.findViewById(R.id.video_sign);
            }
            this.owner=owner;
        }

        @Override
        public void onClick(View v) {
            if(GalleryConfig.selectMode==1 && viewType==1){
                checkBox.setChecked(!checkBox.isChecked());
                // getAdapterPosition gives the row's current index in items. notifyItemChanged
                // then rebinds the row, which reapplies the stored state to the checkbox and the
                // animation.
                setItemChecked(getAdapterPosition(),checkBox.isChecked());
                notifyItemChanged(getAdapterPosition());
            }else if(GalleryConfig.selectMode==0 && viewType==1){
                // This opens the preview by file name. On a header, or when selectMode is neither
                // 0 nor 1, a click does nothing.
                GalleryItem item=items.get(getAdapterPosition()).item;
                if(item.getUrl()==null || item.getUrl().equals("")){
                    LogUtil.error("xxxx preview path null.");
                }else {
                    Intent intent = new Intent(context, previewLocalActivity.class);
                    intent.putExtra("name", item.getName());
                    context.startActivity(intent);
                }
            }
        }

        public void animateScale(GalleryRow row){
            // The animator is fetched once and reused. Checked rows scale to 0.8 and all others
            // back to 1.0, over 200 ms.
            if(animator==null)
                animator=thumbnail.animate();
            if(row.checked){
                animator.scaleX(0.8f).scaleY(0.8f).setDuration(200);
            }else{
                animator.scaleX(1.0f).scaleY(1.0f).setDuration(200);
            }
            animator.start();
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns the listener's answer on whether the long click is consumed; with no
            // listener it returns false, so the event is not consumed.
            if(listener!=null) {
                LogUtil.error("xxxx onLongClick.");
                return listener.onItemLongClick(v, getAdapterPosition());
            }
            else
                return false;
        }
    }
}
