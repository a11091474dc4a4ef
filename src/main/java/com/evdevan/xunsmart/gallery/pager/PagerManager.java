/*
 * Creates both pages at once in the host's child fragment manager, gives each the same
 * GalleryListener, and commits with commitNow so the pages exist before create returns. showPage
 * shows the chosen page and hides every other one in a single transaction. release nulls both
 * fields, so no other method may be called after it.
 */
package com.evdevan.xunsmart.gallery.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.evdevan.xunsmart.gallery.BaseGalleryFragment;
import com.evdevan.xunsmart.gallery.LocalGalleryFragment;
import com.evdevan.xunsmart.gallery.contentFragment;
import com.evdevan.xunsmart.gallery.listener.GalleryListener;

/**
 * The two pages of the photos tab in one container of the host: 0 the local album, 1 the cloud
 * album, which shows first. Only one page is shown at a time.
 */
public class PagerManager {

    private Fragment host;
    private BaseGalleryFragment[] pages;

    public static PagerManager create(Fragment host, int containerId, GalleryListener listener) {
        PagerManager manager = new PagerManager();
        manager.host = host;
        manager.pages = new BaseGalleryFragment[]{new LocalGalleryFragment(), new contentFragment()};
        FragmentTransaction transaction = host.getChildFragmentManager().beginTransaction();
        for (BaseGalleryFragment page : manager.pages) {
            page.setListener(listener);
            transaction.add(containerId, page);
        }
        // Adding both pages and hiding the local one happen in one transaction, so the local page
        // is never drawn visible.
        transaction.hide(manager.pages[0]).commitNow();
        return manager;
    }

    public void showPage(int index) {
        FragmentTransaction transaction = host.getChildFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            // An index outside 0..1 matches no page, so every page is hidden.
            if (i == index) {
                transaction.show(pages[i]);
            } else {
                transaction.hide(pages[i]);
            }
        }
        transaction.commitNow();
    }

    public BaseGalleryFragment getPage(int index) {
        return pages[index];
    }

    public void release() {
        host = null;
        pages = null;
    }
}
