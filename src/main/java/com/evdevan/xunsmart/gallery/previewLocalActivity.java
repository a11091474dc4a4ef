/*
 * Shows one locally saved photo or video, named by the "name" intent extra, from the primary
 * member's video-call folder on external storage. onCreate styles the status bar, reads the file
 * name and derives its type. initViews then shows the photo layout for type 0 or the video layout
 * for type 1; any other type changes neither layout. Videos start playing as soon as they are
 * prepared.
 */
package com.evdevan.xunsmart.gallery;

import uk.co.senab.photoview.PhotoView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.StatusBarHelper;

import java.io.File;

public class previewLocalActivity extends AppCompatActivity {

    private ImageButton backButton;

    private RelativeLayout imgLayout,videoLayout;

    private PhotoView photoView;

    private VideoView videoView;
    private MediaController mediaController;

    private StatusBarHelper statusBarHelper;

    private XunSmartApp app;

    private String fileName;

    /**
     * 0 selects the photo view and 1 selects the video view; the value is set from the file name
     * in onCreate.
     */
    private int fileType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_local);
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            setTranslucentStatus(true);
        }
        this.statusBarHelper = new StatusBarHelper(this);
        this.statusBarHelper.setStatusBarTintEnabled(true);
        this.statusBarHelper.setStatusBarTintColor(getResources().getColor(R.color.bg_color_orange));
        this.statusBarHelper.setStatusBarMode(true, this);

        app = (XunSmartApp) getApplication();

        fileName = getIntent().getStringExtra("name");
        fileType = NetworkUtil.getFileType(fileName);

        initViews();
    }

    /**
     * Sets or clears only the translucent-status bit in the window flags and leaves the other
     * flags as they are.
     */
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

    private void initViews(){
        backButton = (ImageButton) findViewById(R.id.iv_title_userinfo);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgLayout = (RelativeLayout) findViewById(R.id.img_ly);
        videoLayout = (RelativeLayout) findViewById(R.id.video_ly);

        photoView = (PhotoView) findViewById(R.id.img);
        videoView = (VideoView) findViewById(R.id.videoV);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                LogUtil.error("xxxx Vedio has Prepared.");
                // Starts playback automatically once the video source is ready.
                mp.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtil.error("xxxx Vedio has finished.");
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtil.error("xxxx Vedio has error because Error Code =" + what + " extra = " + extra);
                // Returning false leaves the default MediaPlayer error handling in effect.
                return false;
            }
        });

        // Before Lollipop the activity is finished, but finish() returns normally, so the rest of
        // initViews still runs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
        }
        else {
            finish();
        }

        if(fileType == 0){
            imgLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);

            // A missing file leaves the photo view empty instead of raising an error.
            File file = new File(Environment.getExternalStorageDirectory(),GalleryConfig.videoCallDir + app.getFamily().getPrimaryMember().getEid() + "/" + fileName);
            if(file.exists()){
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                photoView.setImageBitmap(bitmap);
            }
        }
        else if(fileType == 1){
            imgLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);

            File file = new File(Environment.getExternalStorageDirectory(),GalleryConfig.videoCallDir + app.getFamily().getPrimaryMember().getEid() + "/" + fileName);
            // The path is set only when the file exists; the prepared listener then begins
            // playback.
            if(file.exists()){
                videoView.setVideoPath(file.getAbsolutePath());
            }
        }
    }
}
