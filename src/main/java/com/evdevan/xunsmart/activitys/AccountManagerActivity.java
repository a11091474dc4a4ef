/*
 * Reads the family contact from the application and redraws the title, nickname row and avatar on
 * every resume. It listens for broadcasts from the network layer to commit or redraw changes. A
 * head-image change runs as a chain of activity results: an album pick or camera capture feeds a
 * crop request, and the crop output is recompressed, saved under a hash-named file in the icon
 * directory and uploaded through NetService. A loading dialog stays up until the send-image
 * broadcast dismisses it. The nickname and headKey fields hold pending values, and needRefresh
 * decides whether a later get-device-info broadcast redraws the screen.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.BaseContact;
import com.evdevan.xunsmart.services.NetService;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.CommonUtil;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.utils.BitmapDecoder;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.HashUtil;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.evdevan.xunsmart.view.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Shows the account's head image and nickname row, and lets the user replace the head image.
 * The new image comes from the camera or album, is cropped to a square, compressed and uploaded.
 */
public class AccountManagerActivity extends NormalActivity implements View.OnClickListener {
    // View
    private ImageButton backButton;
    private TextView titleView;
    private RelativeLayout headLayout;
    private ImageView headImage;
    private CustomSettingView nicknameSetting;
    private LoadingDialog progressDialog;

    // Data
    private String nickname, headKey;
    /**
     * Taken from the application and possibly null; both network calls below check it before use.
     */
    private NetService netService;
    private BaseContact userInfo;
    /**
     * Set true after a nickname confirm or a head upload and cleared when the set-device-info
     * result arrives; while it is true, get-device-info broadcasts trigger a redraw.
     */
    private boolean needRefresh;

    // receiver
    private BroadcastReceiver receiver;

    // Request for image
    private final int REQUEST_PICK = 1;
    private final int REQUEST_CAPTURE = 2;
    private final int REQUEST_CROP = 3;
    /**
     * captureFile is the camera's output target, kept so the capture result can find the photo;
     * cropFile is the crop output that saveHeadImage reads, rewrites and renames.
     */
    private File captureFile = null, cropFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are found before listeners and the receiver are set up, because the receiver's
        // callbacks use progressDialog and headImage directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
        initViews();
        initData();
        initListeners();
        initReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on each resume also resets any pending nickname or head key to userInfo's
        // values, then redraws after returning from the camera, album or crop screens.
        loadUserInfo();
        refreshViews();
    }

    private void initViews() {
        backButton = findViewById(R.id.iv_title_back);
        titleView = findViewById(R.id.tv_title);
        headImage = findViewById(R.id.iv_head);
        headLayout = findViewById(R.id.user_headimg);
        nicknameSetting = findViewById(R.id.user_ncikname);

        // The callback is empty, and initView is called at once so that setContent and show can be
        // used later in saveHeadImage.
        progressDialog = new LoadingDialog(this, R.style.Theme_DataSheet, new LoadingDialog.DialogCallback() {
        });
        progressDialog.initView();
    }

    private void initData() {
        netService = app.getNetService();
        userInfo = app.getFamily();
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        headLayout.setOnClickListener(this);
        nicknameSetting.setClickable(false);
    }

    private void loadUserInfo() {
        nickname = userInfo.getNickName();
        headKey = userInfo.getHeadKey();
    }

    private void refreshViews() {
        titleView.setText(getString(R.string.account_manager));
        nicknameSetting.setState(userInfo.getNickName());
        nicknameSetting.setIvArrow(null);
        Drawable headDrawable = app.loadAvatarDrawable(getResources(), userInfo.getHeadKey(), userInfo.getEid(), R.drawable.relation_custom, true);
        ImageLoadUtil.load(headImage, R.drawable.head_2, headDrawable);
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Comparing with the constant first keeps the check false for a null action
                // instead of throwing.
                if ("com.jalderel.robot.action.receive.send.image.data".equals(action)) {
                    progressDialog.dismiss();
                } else if (action.equals("com.jalderel.robot.action.receive.set.device.info")) {
                    needRefresh = false;
                    // A missing extra reads as 0, which commits the pending nickname; 1 commits
                    // the pending head key; any other value commits nothing, but the views are
                    // still redrawn.
                    int result = intent.getIntExtra("setting_result", 0);
                    if (result == 0) {
                        userInfo.setNickName(nickname);
                    } else if (result == 1) {
                        userInfo.setHeadKey(headKey);
                    }
                    refreshViews();
                } else if ("com.jalderel.robot.action.receive.get.device.info".equals(action)) {
                    // Redraws only while an edit started on this screen is still waiting for its
                    // result.
                    if (needRefresh) {
                        refreshViews();
                    }
                } else if ("action.downlaod.headimg.ok".equals(action)) {
                    // Only the avatar is reloaded here, from userInfo's current head key, once the
                    // download broadcast arrives.
                    Drawable headDrawable = app.loadAvatarDrawable(getResources(), userInfo.getHeadKey(), userInfo.getEid(), R.drawable.relation_custom, true);
                    ImageLoadUtil.load(headImage, R.drawable.head_2, headDrawable);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalderel.robot.action.receive.send.image.data");
        filter.addAction("com.jalderel.robot.action.receive.set.device.info");
        filter.addAction("com.jalderel.robot.action.receive.get.device.info");
        filter.addAction("action.downlaod.headimg.ok");
        // Registered in onCreate and unregistered in onDestroy, so broadcasts that arrive while
        // the activity is paused still update its views.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_back:
                finish();
                break;
            case R.id.user_headimg:
                showHeadDialog();
                break;
            case R.id.user_ncikname:
                showNicknameDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * 修改昵称对话框
     */
    private void showNicknameDialog() {
        // The first callback, labelled cancel, does nothing; the second, labelled confirm,
        // receives the edited text.
        DialogUtil.createEditDialog(this, 6, 0, getText(R.string.edit_nickname).toString(), userInfo.getNickName(), null,
                new DialogUtil.DialogCallback() {
                    @Override
                    public void onClick(View v, String content) {

                    }
                }, getText(R.string.cancel).toString(),
                new DialogUtil.DialogCallback() {
                    @Override
                    public void onClick(View v, String content) {
                        // Empty text is rejected with a toast, and nothing is stored or sent.
                        if (content.length() < 1) {
                            ToastUtils.showToast(AccountManagerActivity.this, getText(R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
                            return;
                        }
                        // The row shows the new name at once, but userInfo changes only when the
                        // set-device-info broadcast reports result 0.
                        nickname = content;
                        nicknameSetting.setState(content);
                        if (netService != null) {
                            netService.modifyDeviceSetting(userInfo.getEid(), "NickName", nickname);
                        }
                        needRefresh = true;
                    }
                }, getText(R.string.confirm).toString()).show();
    }

    /**
     * 修改头像
     */
    private void showHeadDialog() {
        // The camera label is added first and the album label second.
        ArrayList<String> datas = new ArrayList<>();
        datas.add(getText(R.string.head_edit_camera).toString());
        datas.add(getText(R.string.head_edit_pics).toString());
        DialogUtil.createListDialog(this, getText(R.string.edit_head).toString(), datas, new DialogUtil.ListDialogListener() {

            @Override
            public void onItemClick(View v, int position) {
                switch (position) {
                    case 1: // From camera
                        captureFromCamera();
                        break;
                    default: // From album
                        pickFromAlbum();
                        break;
                }
            }
        }, -1, new DialogUtil.DialogCallback() {
            @Override
            public void onClick(View v, String content) {

            }
        }, getText(R.string.cancel).toString()).show();
    }

    /**
     * 选择图片
     */
    private void pickFromAlbum() {
        // Picks from the external image collection; the returned data Uri is handed to cropImage.
        Intent i = new Intent(Intent.ACTION_PICK, null);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(i, REQUEST_PICK);
    }

    /**
     * 拍摄照片
     */
    private void captureFromCamera() {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A timestamped name gives each capture its own file in the icon directory; any existing
        // file with that name is deleted first.
        File outputImage = new File(XunSmartApp.getIconDir(), System.currentTimeMillis() + ".jpg");
        if (outputImage.exists()) {
            outputImage.delete();
        }
        // onActivityResult finds the photo through this field, not through the returned intent.
        captureFile = outputImage;
        i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        startActivityForResult(i, REQUEST_CAPTURE);
    }

    public void cropImage(Uri uri) {
        // A fixed name, so each crop replaces the previous temporary file.
        File cropFile = new File(XunSmartApp.getIconDir(), "tempcrop.jpg");
        if (cropFile.exists()) {
            cropFile.delete();
        }
        this.cropFile = cropFile;
        // Requests a 1:1 crop scaled to 160 by 160 and written as JPEG to cropFile; with
        // return-data false, the image is not carried back in the intent, so saveHeadImage reads
        // the file.
        Intent i = new Intent("com.android.camera.action.CROP");
        i.setDataAndType(uri, "image/*");
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", 160);
        i.putExtra("outputY", 160);
        i.putExtra("noFaceDetection", true); // no face detection
        i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        i.putExtra("noFaceDetection", true); // no face detection
        i.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(cropFile));
        i.putExtra("return-data", false);
        startActivityForResult(i, REQUEST_CROP);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK:
                // A pick that returns no intent is skipped; any exception from cropImage is logged
                // with the album-failure message.
                if (data != null) {
                    try {
                        cropImage(data.getData());
                    } catch (Exception e) {
                        LogUtil.error(getString(R.string.get_image_from_album_failed), e);
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CAPTURE:
                // Runs only when the camera actually wrote the file named in captureFile.
                if (captureFile != null && captureFile.exists()) {
                    try {
                        // The photo is inserted into MediaStore, with the DATA column set to the
                        // file's path, to get a content Uri that can be handed to the crop
                        // activity.
                        ContentValues values = new ContentValues(4);
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "headimage");
                        values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
                                "this is headimage");
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                                "image/jpeg");
                        values.put(MediaStore.Images.ImageColumns.DATA,
                                captureFile.getAbsolutePath());
                        Uri uri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                values);
                        cropImage(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_CROP:
                if (data != null) {
                    app.debugLog("startPhotoZoom crop data ==" + data);
                } else {
                    app.debugLog("startPhotoZoom crop data == null");
                }
                // saveHeadImage runs 100 ms later through a Handler on the current thread; it
                // reads cropFile, not the returned intent, so this branch runs even when data is
                // null.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        saveHeadImage(data);
                    }
                }, 100);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 压缩裁剪后的头像，保存并上传
     */
    private void saveHeadImage(Intent data) {
        Bitmap bitmap = null;
        try {
            // Loads the crop output; if either side is above 160 pixels, it decodes again with
            // BitmapDecoder aiming at 160 by 160.
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                    Uri.fromFile(cropFile));
            if (bitmap.getWidth() > 160 || bitmap.getHeight() > 160) {
                bitmap = BitmapDecoder.decodeSampled(cropFile.getPath(),
                        160, 160);
            }
            // Overwrites cropFile with a JPEG at quality 70, so the bytes read and hashed below
            // are the compressed ones.
            FileOutputStream fos = new FileOutputStream(cropFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If decoding failed, bitmap is still null here and the drawable is built around it.
        Resources r = getApplicationContext().getResources();
        Drawable headDrawable = new BitmapDrawable(r, bitmap);
        try {
            // The hash of the compressed bytes becomes both the head key and the file name: a hash
            // h gives h.jpg in the icon directory.
            byte[] imageBytes = CommonUtil.readFileBytes(cropFile);
            String hash = HashUtil.hash(imageBytes);

            File iconFile = new File(XunSmartApp.getIconDir(), hash + ".jpg");
            // The bytes are written again after the rename, so iconFile holds imageBytes even if
            // renameTo returned false.
            cropFile.renameTo(iconFile);
            FileOutputStream fos = new FileOutputStream(iconFile);
            fos.write(imageBytes);
            fos.flush();
            // The head key is set on userInfo before the upload, so the avatar and later redraws
            // use the new file at once.
            userInfo.setHeadKey(hash);
            ImageLoadUtil.load(headImage, R.drawable.head_2, headDrawable);
            if (netService != null) {
                netService.uploadHeadImage(2, userInfo.getEid(), imageBytes);
            }
            needRefresh = true;
            // The check avoids showing the dialog a second time when an earlier upload is still in
            // progress.
            if (!progressDialog.isShowing()) {
                progressDialog.setContent(1, getString(R.string.is_upload_image));
                progressDialog.show();
            }

        } catch (FileNotFoundException e) {
            LogUtil.error(getString(R.string.save_image_data_failed), e);
        } catch (Exception ex) {

        }
    }
}
