/*
 * Shows one gallery image full-screen and fetches the original from the server when it is not yet
 * stored locally. onCreate finds or creates the database record for the image name passed in the
 * intent. It shows the local original if there is one, or else a preview file, and it reattaches a
 * completion callback when an earlier download is still running or pending. fetchRemoteImage sends
 * an encrypted request through RequestTask, and startDownload hands the returned URL to the system
 * download manager and saves the new download ID on the record. The broadcast receiver matches
 * finished download IDs against that record and runs its callback, which decodes the file, stores
 * its path and enables sharing.
 */
package com.evdevan.xunsmart.gallery;

import uk.co.senab.photoview.PhotoView;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadHelper;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.utils.AesCrypto;
import com.evdevan.xunsmart.utils.EncodeUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.StatusBarHelper;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.io.File;
import java.net.URL;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

/**
 * Activity that also handles clicks on the title-bar buttons itself through onClick.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private PhotoView photoView;
    private ProgressBar progressBar;
    private XunSmartApp app;
    private GalleryDbHelper database;
    /**
     * Set to 1 in onCreate when the original file is already on disk, otherwise 0. It gates the
     * automatic fetch in onCreate and the download_btn case in onClick.
     */
    private int imageState;
    private ImageButton userInfoButton;
    private StatusBarHelper statusBarHelper;
    private DownloadHelper downloadHelper;
    private GalleryItem photoInfo;
    private ImageButton menuButton;
    private URL url = null;
    private String fileName=null;
    private int screenWidth;
    private int screenHeight;

    /**
     * DownloadManager broadcasts completion for every download, so this receiver compares the
     * broadcast ID with the one stored on the record. A missing extra reads as -1.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                // Fires only when the IDs match and a callback is attached. The callback set in
                // onCreate clears itself once the original is loaded, so later broadcasts for that
                // ID are ignored.
                if(photoInfo.getDownloadId()== downloadId && photoInfo.getDownloadCallback()!= null){
                    photoInfo.getDownloadCallback().onComplete(String.valueOf(downloadId));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        setupStatusBar();
        photoView = (PhotoView)findViewById(R.id.img);
        photoView.setMinimumScale(0.5f);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm); // 获取分辨率
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Keep a copy of the context
        app = (XunSmartApp)this.getApplication();

        // Open a connection to the internal database
        database = new GalleryDbHelper(this);


        downloadHelper = new DownloadHelper(this);

        // Retrieve the name of the selected image
        fileName = this.getIntent().getStringExtra("name");

        // The record is looked up by file name together with the primary member's eid. A null
        // result means this image has never been opened before.
        photoInfo = database.queryItem(fileName,app.getFamily().getPrimaryMember().getEid());
        if(photoInfo==null)
        {
            photoInfo = new GalleryItem();
            photoInfo.setEid(app.getFamily().getPrimaryMember().getEid());
            photoInfo.setName(fileName);
            // getTimestampString must return a decimal string, otherwise Long.valueOf throws
            // NumberFormatException. The timestamp is then set again from NetworkUtil.parseTime on
            // the same name.
            String timestampString=NetworkUtil.getTimestampString(fileName);
            photoInfo.setTimestamp(Long.valueOf(timestampString).longValue());
            photoInfo.setTimestamp(NetworkUtil.parseTime(fileName));
            // Saves the new record before any later updateItem call in this activity changes it.
            database.insertItem(photoInfo);
        }

        // Original location is the external files dir plus rootDir, eid, "/" and name. Both
        // completion callbacks rebuild this same path, so all three must be changed together.
        File file = new File(getApplicationContext().getExternalFilesDir(null), GalleryConfig.rootDir + photoInfo.getEid()+"/" + fileName);
        if(file.exists()){
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            photoView.setImageBitmap(bitmap);
            imageState = 1;
            if(photoInfo.getSourcePath() == null){
                photoInfo.setSourcePath(file.getAbsolutePath());
                database.updateItem(photoInfo);
            }
        }
        else {
            imageState = 0;
            String filePath = null;
            //这里设计了preview版本会放在preview的目录下。
            //而原文件会放在原来的Gallery中。
            if(photoInfo.getPreviewPath()==null)
            {
                // The preview path is built by appending to the absolute path string rather than
                // by passing a child to File. Any separator therefore has to come from previewDir
                // itself.
                filePath=getApplicationContext().getExternalFilesDir(null).getAbsolutePath() + GalleryConfig.previewDir + app.getFamily().getPrimaryMember().getEid()+"/"+fileName;
            }
            else {
                filePath=photoInfo.getPreviewPath();
            }
            File filePreview = new File(filePath
            );

            // The preview is only a placeholder while the original is missing. Its path is written
            // to the database only once.
            if(filePreview.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(filePreview.getAbsolutePath());
                photoView.setImageBitmap(bitmap);
                if(photoInfo.getPreviewPath() == null){
                    photoInfo.setPreviewPath(filePath);
                    database.updateItem(photoInfo);
                }
            }



            // -1 is treated as "no earlier download", the same default the receiver uses.
            long downloadId = photoInfo.getDownloadId();
            if(downloadId != -1){
                Map downloadStatus = downloadHelper.queryStatus(downloadId);
                int status = (Integer)downloadStatus.get(DownloadManager.COLUMN_STATUS);
                // Only running or pending downloads get a callback reattached. Finished or failed
                // ones are left alone, and the fetch below may start a new one.
                if(status == DownloadManager.STATUS_RUNNING ||
                        status == DownloadManager.STATUS_PENDING){
                    // This callback is stored on the record, so the receiver can reach it after
                    // the activity is recreated while the download continues.
                    DownloadCallback callback = new DownloadCallback() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onComplete(String downloadId) {
                            if(database == null)
                            {
                                Log.e("xxxx","database is null.");
                                return;
                            }
                            // Compares the broadcast ID with the record's current ID. A completion
                            // from an older, replaced download is ignored.
                            if(Long.valueOf(downloadId)== photoInfo.getDownloadId()){
                                File file = new File(getApplicationContext().getExternalFilesDir(null), GalleryConfig.rootDir + photoInfo.getEid() + "/"+fileName);
                                if(file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    photoView.setImageBitmap(bitmap);
                                    photoInfo.setSourcePath(file.getAbsolutePath());
                                    // Detaching the callback makes any repeated broadcast for this
                                    // ID a no-op.
                                    photoInfo.setDownloadCallback(null);
                                    database.updateItem(photoInfo);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    menuButton.setClickable(true);
                                }
                            }
                        }

                        @Override
                        public void onError(String downloadId) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    };
                    photoInfo.setDownloadCallback(callback);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

        }

        // Retrieve the image from the server if not in the cache memory
        // Network type 0 is downloaded on, 1 (mobile data) only when not restricted to Wi-Fi
        int netStatus = NetworkUtil.getNetworkType(this);
        // Example: netStatus 1 with Wi-Fi-only set skips the fetch and leads to the toast below if
        // the original is missing. netStatus 0 always fetches while imageState is 0.
        if((netStatus==0
            || (netStatus==1 && !app.isDownloadWifiOnly()))
                && imageState==0)
        {
            fetchRemoteImage();
            progressBar.setVisibility(View.VISIBLE);
        }


        // Tells the user why no original is being loaded on mobile data under the Wi-Fi-only
        // setting.
        if(app.isDownloadWifiOnly() && netStatus==1
        && !file.exists())
        {
            ToastUtils.showShortToast(this,"处于移动数据网络状态，不会下载原图。");
        }


        userInfoButton = (ImageButton)findViewById(R.id.iv_title_userinfo);
        userInfoButton.setOnClickListener(this);
        menuButton = (ImageButton) findViewById(R.id.iv_title_menu);
        menuButton.setOnClickListener(this);
        // Sharing needs a source file, so the button stays unclickable until a completion callback
        // sets the path and re-enables it.
        if(photoInfo.getSourcePath() == null){
            menuButton.setClickable(false);
        }


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered last and paired with unregisterReceiver in onDestroy.
        registerReceiver(downloadReceiver, intentFilter);

    }
    private void setupStatusBar() {
        // The translucent status flag is used only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        statusBarHelper=new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setStatusBarTintColor(getResources().getColor(R.color.bg_color_orange));
        statusBarHelper.setStatusBarMode(true, this);

    }
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        // The flag is set with OR or cleared with AND-NOT, which leaves all other window flags
        // unchanged.
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()){
            case R.id.iv_title_userinfo:
                // Goes back to MainActivity and finishes this preview, so it is not left on the
                // back stack.
                intent = new Intent(this,MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.iv_title_menu:
                shareImage();
                break;
            case R.id.download_btn:
                // A manual fetch happens only when the original was missing at onCreate.
                if(imageState == 0){
                    fetchRemoteImage();
                    progressBar.setVisibility(View.VISIBLE);
                }
                break;
            default:break;
        }
    }


    public void shareImage(){
        String path=photoInfo.getSourcePath();
        Uri uri= Uri.fromFile(new File(path));
        LogUtil.error("share uri:"+uri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM,uri);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent,"分享到"));
    }

    /**
     * Returns without a request when there is no net service or session ID. The caller has already
     * made the progress bar visible by then.
     */
    private void fetchRemoteImage() {
        //Get a valid session ID
        if (app.getNetService() == null || app.getNetService().getSessionId() == null) {
            app.debugLog("Netservice null.");
            return;
        }

        String key;
        // Uses the record's name, falling back to the intent's file name. Either way the server
        // key becomes, for eid 42 and name a.jpg, EP/42/ALBUM/SOURCE/a.jpg.
        if(photoInfo != null){
            key = photoInfo.getName();
        } else {
            key = fileName;
        }
        // Build the filename
        key = "EP/" + app.getFamily().getPrimaryMember().getEid() + "/ALBUM/SOURCE/" + key;

        // Build the request
        JSONObject jsondata = new JSONObject();
        // The request carries the object key and the session ID.
        jsondata.put("key",key);
        jsondata.put("sid",app.getNetService().getSessionId());
        RequestTask task = new RequestTask(new DownloadCallback() {
            @Override
            public void onStart() {

            }

            // The response arrives encrypted. A null response, an empty one or one shorter than
            // four characters counts as failure and just hides the progress bar.
            @Override
            public void onComplete(String result) {
                // Deals with failure or bad result
                if(result == null || result.equals("") || result.length()<4)
                {
                    LogUtil.error("xxxx no result!");
                    progressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                // Decrypt the result
                String jsonString = NetworkUtil.decrypt(result,app.getNetService().getAesKey());

                // Deals with application failure
                if (!NetworkUtil.isJson(jsonString)) {
                    LogUtil.error("xxxx not Jason.");
                    progressBar.setVisibility(View.INVISIBLE);
                }else{
                    //Obtain a download handle
                    startDownload(jsonString);
                }
            }

            @Override
            public void onError(String s) {

            }
        });
        String aesKey= app.getNetService().getAesKey();
        // The JSON is encrypted with the session AES key, which is passed twice to encryptCbc,
        // then encoded. The session ID is appended in plain text after the encoded payload.
        String param = EncodeUtil.encode(AesCrypto.encryptCbc(jsondata.toJSONString(),aesKey,aesKey));
        // Send the request
        param += app.getNetService().getSessionId();
        // Posts the parameter string to downloadUrl. The callback above handles the reply.
        task.execute(GalleryConfig.downloadUrl,param);
    }

    /**
     * After onDestroy the database field is null, so a reply that arrives late does nothing.
     */
    private void startDownload(String jsonString) {
        if(database == null){
            return;
        }
        JSONObject jsonObject= (JSONObject) JSONValue.parse(jsonString);
        // A negative code in the decrypted JSON means the server refused. The user gets a toast
        // and no download is queued.
        if((Integer) jsonObject.get("code")<0){
            ToastUtils.showShortToast(this,"loading failed,please try again later!");
            return;
        }
        String url = (String) jsonObject.get("url");

        // Works like the callback in onCreate, but stays attached after completion.
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(String downloadId) {
                if(Long.valueOf(downloadId)== photoInfo.getDownloadId()){
                    //get all files under this folder
                    new File(getApplicationContext().getExternalFilesDir(null),
                            GalleryConfig.rootDir + photoInfo.getEid() + "/").list();
                    File file = new File(getApplicationContext().getExternalFilesDir(null),
                            GalleryConfig.rootDir + photoInfo.getEid() + "/" + fileName);
                    if(file.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        photoView.setImageBitmap(bitmap);
                        photoInfo.setSourcePath(file.getAbsolutePath());
                        database.updateItem(photoInfo);
                        progressBar.setVisibility(View.INVISIBLE);
                        menuButton.setClickable(true);
                    }
                }
            }

            @Override
            public void onError(String downloadId) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        // The callback is attached before enqueueing, so it is already in place when the ID is
        // stored.
        photoInfo.setDownloadCallback(callback);

        // Both mobile and Wi-Fi networks are allowed for the transfer. The eid, name and
        // flagDefault are passed along with the URL.
        long downloadId = downloadHelper.enqueue(this, url, DownloadHelper.NETWORK_MOBILE | DownloadHelper.NETWORK_WIFI
                , photoInfo.getEid(),photoInfo.getName(), GalleryConfig.flagDefault);
        // Persisting the ID lets the receiver match the completion now and lets a later onCreate
        // check its status with queryStatus.
        photoInfo.setDownloadId(downloadId);
        database.updateItem(photoInfo);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the field lets startDownload and the onCreate callback detect that the activity
        // is gone.
        database.close();
        database = null;
        unregisterReceiver(downloadReceiver);
        if(progressBar!=null && progressBar.isActivated())
            progressBar.setVisibility(View.INVISIBLE);
    }
}
