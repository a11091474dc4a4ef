package com.evdevan.xunsmart.gallery;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.gallery.model.GalleryItem;
import com.evdevan.xunsmart.gallery.db.GalleryDbHelper;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadCallback;
import com.evdevan.xunsmart.gallery.downloadUtils.DownloadHelper;
import com.evdevan.xunsmart.gallery.downloadUtils.RequestTask;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.StatusBarHelper;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.EncodeUtil;
import com.evdevan.xunsmart.utils.ShareHelper;
import com.evdevan.xunsmart.utils.AesCrypto;

import java.io.File;
import java.util.HashMap;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class VideoPlayActivity extends AppCompatActivity implements View.OnClickListener{
    private VideoView videoView;
    private FrameLayout curtain;
    private ImageView previewImage;
    private RelativeLayout previewLayout;
    private ProgressBar progressBar;
    private ImageView signView;
    private MediaController mediaController;
    private GalleryDbHelper dbHelper;
    private String fileName = null;
    private GalleryItem item;
    private ImageButton userInfoButton;
    private ImageButton menuButton;
    private StatusBarHelper systemBarManager;
    private DownloadHelper downloadHelper;
    private int downloading = 0;
    private boolean shareReady = false;
    private boolean stoppedOnPause = false;
    private XunSmartApp app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vedio_play);

        initStatusBar();
        this.app = (XunSmartApp)getApplication();

        dbHelper = new GalleryDbHelper(this);
        downloadHelper = new DownloadHelper(this);

        previewLayout = (RelativeLayout)findViewById(R.id.videoPreview);
        previewImage = (ImageView)findViewById(R.id.preview);
        videoView = (VideoView)findViewById(R.id.videoV);
        curtain = (FrameLayout)findViewById(R.id.curtain);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        signView = (ImageView)findViewById(R.id.sign);
        signView.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                LogUtil.error("xxxx Vedio has Prepared.");
                curtain.setVisibility(View.GONE);
                mediaPlayer.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LogUtil.error("xxxx Vedio has finished.");
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                LogUtil.error("xxxx Vedio has error because Error Code ="+i+" extra = "+i1);
                return false;
            }
        });
        if(Build.VERSION.SDK_INT >= 21) {
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
        } else {
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
        }
        fileName = getIntent().getStringExtra("name");
        item = dbHelper.queryItem(fileName,app.getFamily().getPrimaryMember().getEid());
        if(item==null){
            item = new GalleryItem();
            item.setEid(app.getFamily().getPrimaryMember().getEid());
            item.setName(fileName);
            String strTime = NetworkUtil.getTimestampString(fileName);
            item.setTimestamp(Long.valueOf(strTime));
            item.setType(NetworkUtil.getFileType(fileName));
            dbHelper.insertItem(item);
        }
        File file = new File(getApplicationContext().getExternalFilesDir(null), GalleryConfig.sourceDir+item.getEid()+"/"+fileName);
        if(file.exists()) {
            previewLayout.setVisibility(View.INVISIBLE);
            videoView.setVideoPath(file.getAbsolutePath());
            if(item.getSourcePath()==null) {
                item.setSourcePath(file.getAbsolutePath());
                dbHelper.updateItem(item);
            }
        }else{
            Log.e("xxxx","video play name do not found.");
            File previewFile = null;
            if(item.getPreviewPath()==null) {
                previewFile = new File(getApplicationContext().getExternalFilesDir(null).getAbsolutePath(), GalleryConfig.previewDir+app.getFamily().getPrimaryMember().getEid()+"/"+fileName);
            }else{
                previewFile = new File(item.getPreviewPath());
            }
            if(previewFile.exists()){
                previewLayout.setVisibility(View.VISIBLE);
                curtain.setVisibility(View.INVISIBLE);
                Bitmap preBm = BitmapFactory.decodeFile(previewFile.getAbsolutePath());
                previewImage.setImageBitmap(preBm);
                if(item.getPreviewPath()==null){
                    item.setPreviewPath(previewFile.getAbsolutePath());
                    dbHelper.updateItem(item);
                }
             }
            long downloadId = item.getDownloadId();
            if(downloadId!=-1){
                HashMap<String,Integer> result = downloadHelper.queryStatus(downloadId);
                int status = result.get("status");
                // a download for this video is still in progress: wait for it to finish
                if(status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
                    downloading = 1;
                    progressBar.setVisibility(View.VISIBLE);
                    DownloadCallback callback = new DownloadCallback() {
                        @Override
                        public void onComplete(String downloadId) {
                            if (Long.valueOf(downloadId) == item.getDownloadId()) {
                                File file = new File(getApplicationContext().getExternalFilesDir(null), GalleryConfig.sourceDir+item.getEid()+"/"+fileName);
                                if (file.exists()) {
                                    videoView.setVideoPath(file.getAbsolutePath());
                                    item.setSourcePath(file.getAbsolutePath());
                                    item.setDownloadCallback(null);
                                    dbHelper.updateItem(item);
                                    progressBar.setVisibility(View.INVISIBLE);
                                    previewLayout.setVisibility(View.INVISIBLE);
                                    menuButton.setClickable(true);
                                    downloading = 0;
                                }
                            }
                        }
                        @Override
                        public void onError(String downloadId) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        @Override
                        public void onStart() {}
                    };
                    item.setDownloadCallback(callback);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }
        userInfoButton = (ImageButton)findViewById(R.id.iv_title_userinfo);
        userInfoButton.setOnClickListener(this);
        menuButton = (ImageButton)findViewById(R.id.iv_title_menu);
        menuButton.setOnClickListener(this);
        if(item.getShareUrl()==null){
            shareReady = false;
            requestShareUrl();
        }else{
            shareReady = true;
        }

        if(NetworkUtil.getNetworkType(this)==1&&!app.isDownloadWifiOnly()&&!file.exists()){
            ToastUtils.showShortToast(this, "处于移动数据网络状态，点击下载播放将会消耗流量。");
        }
        IntentFilter intent = new IntentFilter();
        intent.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver,intent);
    }
    // forwards completed system downloads of this video to the item's callback
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (item.getDownloadId() == downloadId) {
                    if (item.getDownloadCallback() != null) {
                        item.getDownloadCallback().onComplete(String.valueOf(downloadId));
                    }
                }
            }
        }
    };

    private void initStatusBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(true);
        }
        systemBarManager = new StatusBarHelper(this);
        systemBarManager.setStatusBarTintEnabled(true);
        systemBarManager.setStatusBarTintColor(getResources().getColor(R.color.bg_color_orange));
        systemBarManager.setStatusBarMode(true,this);
    }

    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
    public void shareVideo(String url){
        IWXAPI api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        ShareHelper.showShareDialog(this,api, Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext()),"示例应用",
                "视频：",item.getPreviewPath(),url).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a video stopped in onPause is opened again; onPrepared starts it
        if(stoppedOnPause) {
            stoppedOnPause = false;
            videoView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(videoView.isPlaying()) {
            videoView.stopPlayback();
            stoppedOnPause = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
        dbHelper = null;
        unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign:{
                int network = NetworkUtil.getNetworkType(this);
                if(network!=0&&(network!=1||app.isDownloadWifiOnly())) {
                    ToastUtils.showShortToast(this, "处于移动数据状态，请打开WLAN限制开关，再点击下载。");
                } else if (downloading == 0) {
                    requestDownload();
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    ToastUtils.showShortToast(this, "视频正在后台下载中，请稍候。");
                }
                break;
            }
            case R.id.iv_title_userinfo:{
                if(videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
                finish();
                startActivity(new Intent(this,MainActivity.class));
                break;
            }
            case R.id.iv_title_menu:{
                if(shareReady) {
                    shareVideo(item.getShareUrl());
                }else{
                    ToastUtils.showShortToast(this,getString(R.string.video_play_share_inf));
                }
                break;
            }
        }
    }
    private void requestShareUrl() {
        if(app.getNetService() != null && app.getNetService().getSessionId() != null) {
            DownloadCallback downloadCallback = new DownloadCallback() {
                @Override
                public void onComplete(String result) {
                    if(result == null || result.equals("") || result.length() < 4) {
                        LogUtil.error("xxxx no result!");
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        result = NetworkUtil.decrypt(result, app.getNetService().getAesKey());
                        if (!NetworkUtil.isJson(result)) {
                            LogUtil.error("xxxx not Jason.");
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            JSONObject jsonObject = (JSONObject) JSONValue.parse(result);
                            int code = (int) jsonObject.get("code");
                            if(code < 0){
                                ToastUtils.showShortToast(VideoPlayActivity.this,"failed to get share url,plz try it later.");
                                return;
                            }
                            String url = (String) jsonObject.get("playUrl");
                            item.setShareUrl(url);
                            shareReady = true;
                        }
                    }
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onError(String result) {

                }
            };
            String fileName = "EP/"+app.getFamily().getPrimaryMember().getEid()+"/ALBUM/SOURCE/"+this.fileName;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key",fileName);
            jsonObject.put("sid",app.getNetService().getSessionId());
            RequestTask requestTask = new RequestTask(downloadCallback);
            // request body: encrypted and encoded JSON followed by the session id
            String token = app.getNetService().getAesKey();
            String value = EncodeUtil.encode(AesCrypto.encryptCbc(jsonObject.toJSONString(),token,token));
            value +=app.getNetService().getSessionId();
            requestTask.execute(GalleryConfig.shareUrl, value);
        } else {
            app.onLogoutNotified("Netservice null.");
        }
    }
    private void requestDownload(){
        if(app.getNetService()!=null && app.getNetService().getSessionId() != null) {
            String fileName = item.getName();
            if(fileName==null){
                fileName = this.fileName;
            }
            fileName = "EP/"+app.getFamily().getPrimaryMember().getEid()+"/ALBUM/SOURCE/"+fileName;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", fileName);
            jsonObject.put("sid", app.getNetService().getSessionId());
            DownloadCallback callback = new DownloadCallback() {
                @Override
                public void onComplete(String result) {
                    if (result == null || result.equals("") || result.length() < 4) {
                        LogUtil.error("xxxx no result!");
                        progressBar.setVisibility(View.INVISIBLE);

                    } else {
                        result = NetworkUtil.decrypt(result, app.getNetService().getAesKey());
                        if (!NetworkUtil.isJson(result)) {
                            LogUtil.error("xxxx not Jason.");
                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            handleDownloadUrl(result);
                        }
                    }
                }

                @Override
                public void onStart() {}

                @Override
                public void onError(String result) {}
            };
            RequestTask requestTask = new RequestTask(callback);
            String token = app.getNetService().getAesKey();
            String value = EncodeUtil.encode(AesCrypto.encryptCbc(jsonObject.toJSONString(),token,token));
            value += app.getNetService().getSessionId();
            requestTask.execute(GalleryConfig.downloadUrl, value);
        } else {
            app.onLogoutNotified("Netservice null.");
        }
    }
    private void handleDownloadUrl(String result){
        if(dbHelper == null){
            return;
        }
        final Activity activity = this;
        JSONObject jsonObject = (JSONObject) JSONValue.parse(result);
        int code = (int)jsonObject.get("code");
        if(code < 0) {
            ToastUtils.showShortToast(this,"loading failed,please try again later!");
            return;
        }
        String url = (String)jsonObject.get("url");
        item.setDownloadUrl(url);
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onComplete(String downloadId) {
                if(dbHelper == null){
                    LogUtil.error("db is null.");
                    return;
                }
                if(Long.valueOf(downloadId)==item.getDownloadId()) {
                    File file = new File(activity.getExternalFilesDir(null), GalleryConfig.sourceDir+item.getEid()+"/"+item.getName());
                    if (file.exists()) {
                        videoView.setVideoPath(file.getAbsolutePath());
                        item.setSourcePath(file.getAbsolutePath());
                        dbHelper.updateItem(item);
                        progressBar.setVisibility(View.INVISIBLE);
                        previewLayout.setVisibility(View.INVISIBLE);
                        menuButton.setClickable(true);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        HashMap<String,Integer> result = downloadHelper.queryStatus(Long.valueOf(downloadId));
                        LogUtil.error(String.valueOf(result.get("status")));
                        ToastUtils.showShortToast(getApplicationContext(), String.valueOf(result.get("status")));
                    }
                    downloading = 0;
                }
            }
            @Override
            public void onError(String downloadId) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onStart() {}
        };
        item.setDownloadCallback(callback);
        long downloadId = downloadHelper.enqueue(this, url, DownloadHelper.NETWORK_MOBILE | DownloadHelper.NETWORK_WIFI, item.getEid(), item.getName(), GalleryConfig.flagSource);
        item.setDownloadId(downloadId);
        dbHelper.updateItem(item);
        downloading = 1;
    }
}
