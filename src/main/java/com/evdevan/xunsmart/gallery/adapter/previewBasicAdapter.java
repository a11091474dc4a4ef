/*
 * Pages through a list of items, showing each page either as a zoomable image or as a video box
 * with a play button, chosen by getType. Subclasses supply an item's type, its local file path,
 * its URL, whether a local file exists, and loadPreview, which fetches the content when there is
 * no local file. The base decides which of these to call for each page. setItems replaces the list
 * and refreshes the pager.
 */
package com.evdevan.xunsmart.gallery.adapter;

import uk.co.senab.photoview.PhotoView;

import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.gallery.GalleryConfig;

import java.io.File;
import java.util.ArrayList;

public abstract class previewBasicAdapter<T> extends PagerAdapter {

    private ArrayList<T> items;

    public void setItems(ArrayList<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, before setItems runs, counts as no pages.
        return items==null ? 0:items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the key, so a page matches its key only
        // when they are the same object.
        return view==o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        View view=LayoutInflater.from(container.getContext()).inflate(R.layout.preview_item_ly,container,false);
        final RelativeLayout videoBox=(RelativeLayout)view.findViewById(R.id.video);
        final PhotoView imageView=(PhotoView)view.findViewById(R.id.img);
        final ProgressBar progressBar=(ProgressBar)view.findViewById(R.id.progressbar);
        // Only typeNone is shown as an image; any other type is shown as a video.
        if(getType(items.get(position))==GalleryConfig.typeNone){
            videoBox.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            // Items with a local path load that file straight into the image. Items without one go
            // through loadPreview, which is given the progress bar to hide.
            if(hasLocalPath(items.get(position)))
                Picasso.with(container.getContext())
                        .load(new File(getPath(items.get(position)))).into(imageView);
            else
                loadPreview(items.get(position),imageView,progressBar);

        }else{
            videoBox.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            final VideoView videoView=(VideoView)view.findViewById(R.id.video_view);
            // The video box's background is decoded from the file at the item's URL;
            // createFromPath gives null if it cannot decode that file.
            videoView.setBackground(Drawable.createFromPath(getUrl(items.get(position))));
            ImageButton button=(ImageButton)view.findViewById(R.id.play);
            // Playback waits for a tap on the play button. With a local file the video starts once
            // it is prepared; otherwise loading goes to loadPreview with the VideoView as its
            // target.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(hasLocalPath(items.get(position))){
                        videoView.setVideoPath(getPath(items.get(position)));
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                videoView.start();
                            }
                        });
                    }else{
                        loadPreview(items.get(position),videoView,progressBar);
                    }
                }
            });
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem added, so removing it undoes that page.
        container.removeView((View)object);
    }

    public abstract int getType(T item);

    public abstract void loadPreview(T item,View view,ProgressBar progressBar);

    public abstract String getUrl(T item);

    public abstract String getPath(T item);

    public abstract boolean hasLocalPath(T item);
}
