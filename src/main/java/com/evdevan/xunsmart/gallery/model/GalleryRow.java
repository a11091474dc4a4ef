package com.evdevan.xunsmart.gallery.model;

/**
 * A row of the local album: type 0 is a day header whose title is the day as a millis string,
 * type 1 is a file whose title is the file name.
 */
public class GalleryRow {
    public int type;
    public String title;
    public GalleryItem item;
    public boolean checked;

    public GalleryRow(int type, String title, GalleryItem item) {
        this.type = type;
        this.title = title;
        this.item = item;
    }
}
