package com.evdevan.xunsmart.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.listener.ModeChangeListener;
import com.evdevan.xunsmart.gallery.listener.OnItemClickListener;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.model.GalleryRow;

import java.io.File;
import java.util.ArrayList;

/**
 * Base of the album adapters: the items given to it, shown as rows (groupByDate builds them),
 * with the selection of file rows and the delete of the selected files.
 */
public abstract class BaseGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    XunSmartApp app;
    ArrayList<GalleryItem> data;
    ArrayList<GalleryRow> items = new ArrayList<>();
    OnItemClickListener listener;
    ModeChangeListener modeListener;
    public boolean scrollIdle = true;

    public BaseGalleryAdapter(Context context, ArrayList<GalleryItem> items, XunSmartApp app, ModeChangeListener modeListener) {
        this.context = context;
        this.app = app;
        this.data = items;
        this.modeListener = modeListener;
        groupByDate(items);
    }

    /** Builds the rows from the items. */
    void groupByDate(ArrayList<GalleryItem> items) {
    }

    public void loadData() {
    }

    public void setItemChecked(int position, boolean checked) {
        items.get(position).checked = checked;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public boolean isSelected(int position) {
        return items.get(position).checked;
    }

    /** Checks or unchecks the file rows from start to end, in either order. */
    public void selectRange(int start, int end, boolean selected) {
        for (int i = Math.min(start, end); i <= Math.max(start, end); i++) {
            if (items.get(i).type == 1) {
                setItemChecked(i, selected);
            }
        }
        notifyDataSetChanged();
    }

    public void clearData() {
        items.clear();
    }

    public void addData(ArrayList<GalleryItem> list) {
        groupByDate(list);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        for (GalleryRow row : items) {
            row.checked = false;
        }
    }

    /** Deletes the files of the checked rows from the phone and the rows from the list, then reports 0. */
    public void deleteSelectedFiles() {
        for (GalleryRow row : items) {
            if (row.type == 1 && row.checked) {
                new File(row.item.getSourcePath()).delete();
                data.remove(row.item);
            }
        }
        groupByDate(data);
        notifyDataSetChanged();
        modeListener.onDataChanged(0);
    }
}
