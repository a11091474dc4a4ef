/*
 * Fills the preview pager with gallery items and fetches missing content from the server. An item
 * with a source path is shown from that file. Otherwise loadPreview asks the server for a download
 * address, and handleResult queues a download through DownloadHelper. When the matching download
 * finishes, the file is shown in the page's image or video view, its path is stored as the item's
 * source path, and the item is saved through GalleryDbHelper, so later pages load it locally.
 */
package com.evdevan.xunsmart.gallery.adapter;

import uk.co.senab.photoview.PhotoView;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadHelper;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.io.File;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class previewPageviewAdapter extends previewBasicAdapter<GalleryItem> {

    private Context context;
    private XunSmartApp app;

    private DownloadHelper downloader;

    public previewPageviewAdapter(Context context, XunSmartApp app) {
        this.context = context;
        this.app = app;
        this.downloader = new DownloadHelper(context);
    }

    @Override
    public int getType(GalleryItem item) {
        return item.getType();
    }

    @Override
    public String getUrl(GalleryItem item) {
        return item.getUrl();
    }

    @Override
    public String getPath(GalleryItem item){
        return item.getSourcePath();
    }

    @Override
    public boolean hasLocalPath(GalleryItem item) {
        // A null or empty source path means nothing has been downloaded yet, so the base sends the
        // page to loadPreview.
        return item.getSourcePath()!=null && !item.getSourcePath().equals("");
    }

    // Asks the server for the preview's download address, then downloads it.
    @Override
    public void loadPreview(final GalleryItem item, final View view, final ProgressBar progressBar) {
        RequestTask requestTask;

        // The object key joins the primary family member's eid with the item name under the album
        // preview folder: eid 42 and name a.jpg give EP/42/ALBUM/PREVIEW/a.jpg. The session id
        // goes with it in the JSON parameters.
        String objectKey="EP/"+app.getFamily().getPrimaryMember().getEid()+"/ALBUM/PREVIEW/"+item.getName();
        JSONObject param=new JSONObject();
        param.put("key",objectKey);
        param.put("sid",app.getNetService().getSessionId());
        requestTask=new RequestTask(new DownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(String result) {
                // An empty reply hides the progress bar and stops there; onStart and onError do
                // nothing here.
                if(result==null || result.equals("")){
                    LogUtil.error("xxxx no result!");
                    progressBar.setVisibility(View.INVISIBLE);
                }else
                    handleResult(result,item,view,progressBar);
            }

            @Override
            public void onError(String error) {

            }
        });
        // RequestTask is given the download endpoint and the JSON parameters as a string.
        requestTask.execute(GalleryConfig.downloadUrl,param.toJSONString());
    }

    private void handleResult(String response, final GalleryItem item, final View view, final ProgressBar progressBar){
        JSONObject jsonObject = (JSONObject) JSONValue.parse(response);
        // A negative code counts as a failure: only a toast is shown, and the progress bar is left
        // as it is.
        int code=(int)jsonObject.get("code");
        if(code<0){
            ToastUtils.showShortToast(context,"loading failed,please try again later!");
        }else{
            String url=(String)jsonObject.get("url");
            DownloadCallback callback=new DownloadCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(String downloadId) {
                    // downloadId is the finished download's task id. Completions for other tasks are
                    // ignored.
                    if(Long.valueOf(downloadId)==item.getDownloadId()){
                        // The file is looked for under external storage at rootDir + eid + "/" +
                        // name. If it is not there, the progress bar stays visible.
                        File file=new File(Environment.getExternalStorageDirectory(),GalleryConfig.rootDir+
                                item.getEid()+"/"+item.getName());
                        if(file.exists()){
                            // The target view decides how the file is shown: a PhotoView gets the
                            // image, and any other view is treated as a VideoView that starts once
                            // it is prepared.
                            if(view instanceof PhotoView) {
                                Picasso.with(context).load(file).into((PhotoView) view);
                            }else{
                                final VideoView videoView=(VideoView) view;
                                videoView.setVideoPath(file.getAbsolutePath());
                                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        videoView.start();
                                    }
                                });
                            }
                            // Setting the source path and saving the item makes hasLocalPath true
                            // for it, so the page loads the file directly from then on.
                            item.setSourcePath(file.getAbsolutePath());
                            GalleryDbHelper dbHelper=new GalleryDbHelper(context);
                            dbHelper.updateItem(item);
                            dbHelper.close();
                            progressBar.setVisibility(View.INVISIBLE);
                        }

                    }
                }

                @Override
                public void onError(String error) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            };
            // The callback goes on the item before the download starts. The returned task id is
            // what onComplete matches against.
            item.setDownloadCallback(callback);
            // The download is queued with both the mobile and the Wi-Fi network flags, the item's
            // eid and name, and the default flag.
            item.setDownloadId(downloader.enqueue(context,url,DownloadHelper.NETWORK_MOBILE | DownloadHelper.NETWORK_WIFI,item.getEid(),item.getName(),GalleryConfig.flagDefault));
        }
    }
}
