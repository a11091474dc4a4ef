/*
 * Lets the user set a newly added watch's nickname, sex, birthday, relation and avatar, sends them
 * to the server, then moves on to the main or device-list screen. Taps arrive in onClick, which
 * opens pickers and sub-activities. Their results return through onActivityResult by request codes
 * 1 to 4. Server replies return through onResult and are dispatched by cid. Replies are tied to
 * this screen's own sends by comparing their sn with headRequestId and infoRequestId. The EID from
 * the launching Intent selects the watchInfo that every step reads and edits, while the shared
 * family model in app receives the relation and custom info.
 */
package com.evdevan.xunsmart.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppInfo;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.utils.BitmapDecoder;
import com.evdevan.xunsmart.utils.CommonUtil;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.HashUtil;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.CustomSettingView;
import com.evdevan.xunsmart.view.CustomerPickerView;
import com.evdevan.xunsmart.view.LoadingDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.minidev.json.JSONObject;

/**
 * Acts as the click listener for its views and as the JsonCallback on every NetworkRequest it
 * builds, so all server replies land in onResult.
 */
public class WatchFirstSetActivity extends NormalActivity

        implements View.OnClickListener,JsonCallback{

    /**
     * Capture target made by startCamera. Request code 2 in onActivityResult goes on only if this
     * file exists afterwards.
     */
    private File cameraFile = null;

    /**
     * Fixed-name crop output set by startCrop. handleCropResult reads, recompresses and renames
     * it; the image never comes back through the Intent.
     */
    private File cropFile = null;

    private EditText nicknameEdit;

    private Button maleButton;
    private Button femaleButton;
    private Button completeButton;

    private ImageButton nicknameDeleteButton;

    private CustomSettingView birthdaySetting;
    private CustomSettingView relationSetting;

    /**
     * Working values of the birthday picker as zero-padded strings. They become birthday only when
     * the dialog is confirmed.
     */
    private String birthYear;
    private String birthMonth;
    private String birthDay;
    /**
     * Committed birthday as yyyyMMdd. It is shown as yyyy-MM-dd and sent as DateOfBirth when
     * Complete is tapped.
     */
    private String birthday="20101212";

    private CustomerPickerView dayPicker;

    private String eid;
    private String nickname;
    DeviceInfo watchInfo=new DeviceInfo();
    private ImageView headImage;

    /**
     * Bytes of the last cropped avatar, which uploadHead sends Base64-encoded.
     */
    byte[] headData=null;
    /**
     * sn of the avatar upload, compared against cid 40112 replies.
     */
    private int headRequestId;
    /**
     * sn of the Complete send. Only a cid 10252 reply carrying it leaves this screen.
     */
    private int infoRequestId;

    private LoadingDialog uploadDialog;
    /**
     * Stays null until RelationSetActivity returns RESULT_OK, and Complete refuses to send while
     * it is null.
     */
    private String relation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watch_first_set);
        // getExtras() must be non-null, so the launching Intent has to carry EID.
        eid=this.getIntent().getExtras().getString("EID");
        // Replaces the default DeviceInfo. initViews reads it directly, so the family must hold a
        // watch for this eid.
        watchInfo=app.getFamily().findMember(eid);
        TextView titleText=((TextView)this.findViewById(R.id.tv_title));
        titleText.setText(getText(R.string.watch_info_set));
        initViews();

        app.debugLog(this.getClass().getSimpleName());

    }

    /**
     * Binds the views and draws them from watchInfo. onResult calls it again after failures to
     * redraw from the updated watchInfo, which also replaces uploadDialog.
     */
    private void initViews(){
        this.findViewById(R.id.iv_title_back).setVisibility(View.GONE);
        nicknameEdit=(EditText)this.findViewById(R.id.edit_nickname);
        headImage=(ImageView)this.findViewById(R.id.iv_head);
        maleButton=(Button)this.findViewById(R.id.sel_sex_male);
        maleButton.setOnClickListener(this);
        femaleButton=(Button)this.findViewById(R.id.sel_sex_female);
        femaleButton.setOnClickListener(this);
        // A sex above 0 counts as male, which matches the male handler storing 1. Zero or a
        // negative value highlights female.
        if(watchInfo.getSex()>0){
            maleButton.setBackgroundResource(R.drawable.selsex_right_focus);
            maleButton.setTextColor(this.getResources().getColor(R.color.white));
            femaleButton.setBackgroundResource(R.drawable.selsex_left_unfocus);
            femaleButton.setTextColor(this.getResources().getColor(R.color.red_color));
        }else{
            maleButton.setBackgroundResource(R.drawable.selsex_right_unfocus);
            maleButton.setTextColor(this.getResources().getColor(R.color.red_color));
            femaleButton.setBackgroundResource(R.drawable.selsex_left_focus);
            femaleButton.setTextColor(this.getResources().getColor(R.color.white));
        }
        completeButton=(Button)this.findViewById(R.id.btn_complete);
        completeButton.setOnClickListener(this);
        // The avatar comes from the watch's head key and EID, falls back to default_head, and is
        // drawn under R.drawable.mask.
        ImageLoadUtil.load(headImage,
                R.drawable.mask,
                app.loadAvatarDrawable(getResources(),watchInfo.getHeadKey(),watchInfo.getEid(),R.drawable.default_head,true));
        headImage.setOnClickListener(this);
        nicknameDeleteButton=(ImageButton)this.findViewById(R.id.nickname_delete_keyword);
        nicknameDeleteButton.setOnClickListener(this);
        birthdaySetting=(CustomSettingView)this.findViewById(R.id.layout_birthday);
        relationSetting=(CustomSettingView)this.findViewById(R.id.layout_relation);
        // The field default 20101212 shows as 2010-12-12 until a date is confirmed in the dialog.
        birthdaySetting.setState(birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6, 8));
        birthdaySetting.setOnClickListener(this);
        relationSetting.setOnClickListener(this);

        // Places the cursor after any existing text.
        nicknameEdit.setSelection(nicknameEdit.getText().length());
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while the field has text.
                if(!s.toString().equals("")){
                    nicknameDeleteButton.setVisibility(View.VISIBLE);
                }else{
                    nicknameDeleteButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Created here, shown only by handleCropResult, and dismissed by onResult.
        uploadDialog=new LoadingDialog(this, R.style.Theme_DataSheet, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case  R.id.btn_complete:

                // Complete checks the nickname first, then the relation, and shows one toast for
                // the first check that fails.
                nickname=nicknameEdit.getText().toString();
                if(nickname.length()<1){
                    ToastUtils.showToast(this, getText(R.string.wrong_nickname).toString(),Toast.LENGTH_SHORT);
                }else if(relation==null){
                    ToastUtils.showToast(this, getText(R.string.wrong_attri).toString(),Toast.LENGTH_SHORT);
                }else{
                    // The nickname is set on watchInfo before sending, so the later DeviceDao
                    // update in onResult stores it.
                    watchInfo.setNickName(nickname);
                    JSONObject jsonObject=new JSONObject();

                    jsonObject.put("NickName",nickname);
                    jsonObject.put("Sex",watchInfo.getSex());
                    // birthday holds only a confirmed date, so scrolling the picker without
                    // confirming changes nothing sent here.
                    jsonObject.put("DateOfBirth", birthday);
                    // The sn is kept so that only this send's reply moves on to the next screen.
                    // The user's custom info is uploaded right after, on every valid tap.
                    infoRequestId=sendInfo(watchInfo.getEid(), jsonObject);
                    uploadCustomInfo();

                }
                break;
            // Opens a two-entry chooser. The listener sends entry index 1 to startCamera and any
            // other index to startPickPhoto.
            case R.id.iv_head: {
                final ArrayList<String> buttonTitles = new ArrayList<String>();
                buttonTitles.add(getText(R.string.head_edit_camera).toString());
                buttonTitles.add(getText(R.string.head_edit_pics).toString());
                DialogUtil.createListDialog(this, getText(R.string.edit_head).toString(),
                        buttonTitles,
                        new DialogUtil.ListDialogListener() {

                            @Override
                            public void onItemClick(View view, int which) {
                                if (which == 1) {
                                    WatchFirstSetActivity.this.startCamera();
                                } else {
                                    WatchFirstSetActivity.this.startPickPhoto();
                                }
                            }

                        }, -1, new DialogUtil.DialogCallback() {

                            @Override
                            public void onClick(View view, String name) {

                            }
                        }, getText(R.string.cancel).toString()).show();
            }
            break;

            case R.id.nickname_delete_keyword:
                // setText("") fires onTextChanged, which sets the button INVISIBLE. GONE is
                // applied afterwards, so after a clear the button takes no layout space.
                nicknameEdit.setText("");
                nicknameDeleteButton.setVisibility(View.GONE);
                break;


            case R.id.sel_sex_female:
                // Each sex tap updates watchInfo and sends the Sex field at once through
                // sendSettingItem. This is separate from the Complete send, which also includes
                // Sex.
                watchInfo.setSex(0);
                sendSettingItem("Sex",watchInfo.getSex());
                maleButton.setBackgroundResource(R.drawable.selsex_right_unfocus);
                maleButton.setTextColor(this.getResources().getColor(R.color.red_color));
                femaleButton.setBackgroundResource(R.drawable.selsex_left_focus);
                femaleButton.setTextColor(this.getResources().getColor(R.color.white));
                break;
            case R.id.sel_sex_male:
                watchInfo.setSex(1);
                sendSettingItem("Sex",watchInfo.getSex());
                maleButton.setBackgroundResource(R.drawable.selsex_right_focus);
                maleButton.setTextColor(this.getResources().getColor(R.color.white));
                femaleButton.setBackgroundResource(R.drawable.selsex_left_unfocus);
                femaleButton.setTextColor(this.getResources().getColor(R.color.red_color));
                break;
            case  R.id.layout_birthday:

                showBirthdayDialog();
                break;
            case R.id.layout_relation:
                // The current relation name is passed as "attri" so RelationSetActivity can start
                // from it. The choice comes back as request code 4.
                String attri=app.getFamily().getRelationName(eid);
                Intent intent=new Intent(this,RelationSetActivity.class);
                intent.putExtra("attri", attri);
                startActivityForResult(intent, 4);
                break;

            default:
                break;
        }

    }

    /**
     * Builds a bottom sheet with year, month and day pickers seeded from watchInfo's date of
     * birth. The day list is rebuilt on every year or month change, so it has as many entries as
     * DateUtils.daysInMonth returns. Confirm commits only a date that is not later than today.
     */
    private void showBirthdayDialog() {

        // A missing date is replaced by 20121212 and written into watchInfo, so there are always
        // eight digits to split.
        if(watchInfo.getDateOfBirth()==null){
            watchInfo.setDateOfBirth("20121212");
        }

        // Assumes watchInfo's date is yyyyMMdd with at least eight characters.
        birthYear=watchInfo.getDateOfBirth().substring(0, 4);
        birthMonth=watchInfo.getDateOfBirth().substring(4, 6);
        birthDay=watchInfo.getDateOfBirth().substring(6, 8);


        final Dialog dialog=new Dialog(this,R.style.Theme_DataSheet);

        final LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mView=inflater.inflate(R.layout.xiaomi_dialog_sel_birth, null);

        CustomerPickerView yearPicker=(CustomerPickerView)mView.findViewById(R.id.year_pv);
        yearPicker.setMarginAlphaValue(3.8f, "H");
        CustomerPickerView monthPicker=(CustomerPickerView)mView.findViewById(R.id.month_pv);
        monthPicker.setMarginAlphaValue(3.8f, "H");
        dayPicker=(CustomerPickerView)mView.findViewById(R.id.day_pv);
        dayPicker.setMarginAlphaValue(3.8f, "H");

        View pickView=mView.findViewById(R.id.birthday_picker_view);

        AppInfo appInfo=AppInfo.getInstance(this.getApplicationContext());
        int displayWidth=appInfo.getScreenWidth();

        View line1=mView.findViewById(R.id.line_1);
        View line2=mView.findViewById(R.id.line_2);

        // The divider lines sit at 40% and 70% of the screen width, offset by the picker view's x.
        // On a 1080-px screen that is 432 and 756 px plus that offset.
        line1.setTranslationX((pickView.getX()+displayWidth*4/10));
        line2.setTranslationX((pickView.getX()+displayWidth*7/10));

        TextView tvYear = (TextView) mView.findViewById(R.id.tv_year_pv);
        // Label offsets scale a 1080-px design. On a 1080-px screen the year label starts at 216 +
        // 55 = 271 px, the month at 594 + 30 = 624 px and the day at 918 + 30 = 948 px.
        tvYear.setPadding(displayWidth*2/10+55*displayWidth/1080, 0, 0, 0);
        tvYear.setTextColor(0xffdf5600);

        TextView tvMonth = (TextView) mView.findViewById(R.id.tv_month_pv);
        tvMonth.setPadding(displayWidth*11/20+30*displayWidth/1080, 0, 0, 0);
        tvMonth.setTextColor(0xffdf5600);

        TextView tvDay = (TextView) mView.findViewById(R.id.tv_day_pv);
        tvDay.setPadding(displayWidth*17/20+30*displayWidth/1080, 0, 0, 0);
        tvDay.setTextColor(0xffdf5600);


        List<String> yearList = new ArrayList<String>();
        List<String> monthList = new ArrayList<String>();
        List<String> dayList = new ArrayList<String>();

        Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);
        // Years run from 2000 through the current year inclusive, so a year's list index is the
        // year minus 2000. The zero padding never applies to years.
        for (int i = 2000; i < currentYear + 1; i++) {
            yearList.add((i < 10 ? "0" : "") + i);
        }
        for (int i = 1; i < 13; i++) {
            monthList.add((i < 10 ? "0" : "") + i);
        }
        for (int i = 1; i < 32; i++) {
            dayList.add((i < 10 ? "0" : "") + i);
        }

        yearPicker.setData(yearList);
        // A year change can change February's length, so the day list is rebuilt. A kept day that
        // no longer exists is clamped to the last day: with birthDay "29" and a 28-day month,
        // index 27 is selected and birthDay becomes "28".
        yearPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                birthYear = text;
                int currentDays = DateUtils.daysInMonth(birthYear, birthMonth);
                List<String> currentDaysList = new ArrayList<String>();
                for (int i = 1; i < currentDays + 1; i++) {
                    currentDaysList.add((i < 10 ? "0" : "") + i);
                }
                dayPicker.setData(currentDaysList);
                int dday = Integer.valueOf(birthDay).intValue();
                if (dday > currentDays) {
                    dayPicker.setSelected(currentDays - 1);
                    // For month lengths of 28 to 31 the unpadded string already has two digits, so
                    // it still joins into yyyyMMdd.
                    birthDay = Integer.valueOf(currentDays).toString();
                } else {
                    dayPicker.setSelected(Integer.valueOf(birthDay).intValue() - 1);
                }
            }
        });
        // The index is the year minus 2000; for example, 2012 selects index 12.
        yearPicker.setSelected(Integer.valueOf(birthYear).intValue() - 2000);

        monthPicker.setData(monthList);
        // Same rebuild and clamp as the year listener, but for a month change. For example,
        // birthDay "31" moving to a 30-day month selects index 29 and sets birthDay to "30".
        monthPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                birthMonth = text;
                int currentDays = DateUtils.daysInMonth(birthYear, birthMonth);
                List<String> currentDaysList = new ArrayList<String>();
                for (int i = 1; i < currentDays + 1; i++) {
                    currentDaysList.add((i < 10 ? "0" : "") + i);
                }
                dayPicker.setData(currentDaysList);
                int dday = Integer.valueOf(birthDay).intValue();
                if (dday > currentDays) {
                    dayPicker.setSelected(currentDays - 1);
                    birthDay = Integer.valueOf(currentDays).toString();
                } else {
                    dayPicker.setSelected(Integer.valueOf(birthDay).intValue() - 1);
                }
            }
        });
        // The month index is the month minus 1; for example, "04" selects index 3.
        monthPicker.setSelected(Integer.valueOf(birthMonth).intValue() - 1);

        // Builds the starting day list for the seeded year and month before the day picker's own
        // listener is attached.
        int currentDays = DateUtils.daysInMonth(birthYear, birthMonth);
        List<String> currentDaysList = new ArrayList<String>();
        for (int i = 1; i < currentDays + 1; i++) {
            currentDaysList.add((i < 10 ? "0" : "") + i);
        }
        dayPicker.setData(currentDaysList);
        dayPicker.setOnSelectListener(new CustomerPickerView.OnSelectListener() {
            @Override
            public void onSelect(String text) {
                birthDay = text;
            }
        });
        // The day index is the day minus 1; for example, "15" selects index 14.
        dayPicker.setSelected(Integer.valueOf(birthDay).intValue() - 1);

        Button dialog_cancel=(Button)mView.findViewById(R.id.cancel_btn);
        dialog_cancel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Cancel leaves birthday unchanged. Picked values may stay in birthYear,
                // birthMonth and birthDay, but the next opening overwrites them from watchInfo.
                dialog.dismiss();
            }

        });
        Button dialog_confirm=(Button)mView.findViewById(R.id.confirm_btn);
        dialog_confirm.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Joins the padded parts into yyyyMMdd; for example, "2012" + "03" + "15" gives
                // "20120315".
                final String timeString=birthYear+birthMonth+birthDay;
                long selectTime=Long.parseLong(timeString);
                long nowTime=Long.parseLong(DateUtils.formatNow().substring(0, 8));
                // Comparing eight-digit yyyyMMdd numbers orders them as dates; for example,
                // 20120315 < 20120401. A future date shows date_error and keeps the old birthday.
                // The dialog is dismissed in both cases.
                if(selectTime>nowTime){
                    ToastUtils.showToast(WatchFirstSetActivity.this,getString(R.string.date_error),Toast.LENGTH_SHORT);
                }else{
                    birthday=timeString;
                    watchInfo.setDateOfBirth(birthday);
                    birthdaySetting.setState(birthday.substring(0, 4) + "-" + birthday.substring(4, 6) + "-" + birthday.substring(6, 8));
                }
                dialog.dismiss();
            }

        });

        Window dialogWindow=dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp=dialogWindow.getAttributes();
        lp.x=0;
        // Gravity BOTTOM with MATCH_PARENT width pins the dialog as a full-width sheet along the
        // bottom edge.
        lp.y=-1000;
        lp.gravity=Gravity.BOTTOM;
        lp.width= WindowManager.LayoutParams.MATCH_PARENT;
        dialog.onWindowAttributesChanged(lp);
        dialog.setContentView(mView);
        dialog.show();


    }

    /**
     * Request code 1. The chosen image's Uri comes back as the result Intent's data.
     */
    private void startPickPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 1);
    }
    /**
     * Request code 2. The timestamped name gives each capture its own file. "output" is the
     * MediaStore.EXTRA_OUTPUT key, so the camera writes to cameraFile instead of returning the
     * image.
     */
    private void startCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File iconDir = XunSmartApp.getIconDir();
        String fileName = System.currentTimeMillis() + ".jpg";
        File tempfile = new File(iconDir, fileName);

        if (tempfile.exists()) {
            tempfile.delete();
        }
        cameraFile = tempfile;
        intent.putExtra("output", Uri.fromFile(cameraFile));
        startActivityForResult(intent, 2);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the gallery pick, 2 the camera capture, 3 the crop and 4 the
        // relation choice. Cases 1 to 3 ignore resultCode and rely on null data or a missing file
        // to skip a cancelled step.
        switch (requestCode) {
            case 1:
                if (data == null) {
                    break;
                }
                try {
                    // The gallery and camera paths both end in startCrop, whose result returns as
                    // request code 3.
                    startCrop(data.getData());
                } catch (Exception exception) {
                    LogUtil.error("从相册获取图片失败:", exception);

                }
                break;
            case 2:
                if (cameraFile == null || !cameraFile.exists()) {
                    break;
                }
                try {
                    // Registers the captured file in the media store, so the crop activity
                    // receives a content Uri rather than a file path.
                    ContentValues values = new ContentValues(4);
                    values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            "headimage");
                    values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
                            "this is headimage");
                    values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                            "image/jpeg");
                    values.put(MediaStore.Images.ImageColumns.DATA,
                            cameraFile.getAbsolutePath());
                    startCrop(this.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                break;
            case 3:

                if(data!=null)
                {
                    app.debugLog("startPhotoZoom crop data =="+data);
                }else{
                    app.debugLog("startPhotoZoom crop data == null");
                }
                // data is only logged. handleCropResult reads the crop from cropFile.
                handleCropResult(data);
                break;
            case 4:
                if(resultCode== Activity.RESULT_OK){
                    // Reached only on RESULT_OK, with the chosen name in the "attri" extra.
                    relation = data.getStringExtra("attri");
                    relationSetting.setState(relation);
                    app.getFamily().putRelation(eid,relation);
                    // A new relation is stored in the family first, then the custom info is uploaded
                    // again so it includes the relation.
                    uploadCustomInfo();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Sends the family's custom info as JSON under "Custom" with cid 10051. When there is no net
     * service, nothing is sent and no error is shown.
     */
    private void uploadCustomInfo(){
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setCallback(this);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Custom", app.getFamily().getCustomInfo().toJson());
        networkRequest.setBody(app.buildRequest(10051,jsonObject));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(networkRequest);
        }
    }

    /**
     * Every crop uses the same tempcrop.jpg. It is deleted first so an earlier crop is not read
     * back as this one.
     */
    public void startCrop(Uri uri) {
        File iconDir = XunSmartApp.getIconDir();
        File tempfile = new File(iconDir, "tempcrop.jpg");

        if (tempfile.exists()) {
            tempfile.delete();
        }
        cropFile = tempfile;

        Intent intent = new Intent("com.android.camera.action.CROP");

        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Asks the crop activity for a square 160×160 JPEG written to cropFile. return-data false
        // keeps the image out of the result Intent.
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 160);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("output", Uri.fromFile(cropFile));
        intent.putExtra("return-data", false);
        startActivityForResult(intent, 3);

    }



    /**
     * Shrinks the crop to fit 160×160, rewrites it as JPEG at quality 70, and stores it as
     * <md5>.jpg in the icon directory. It then sets the watch's head key and starts the upload.
     * The loading dialog shown at the end is dismissed in onResult, either when the upload fails
     * or in the cid 10252 branch.
     */
    private void handleCropResult(Intent data) {
        Bitmap bitmap=null;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(
                    this.getContentResolver(), Uri.fromFile(cropFile));
            // The crop activity may return a larger image than requested. In that case the file is
            // decoded again with sampling, bounded to 160 px per side.
            if (bitmap.getWidth() > 160
                    || bitmap.getHeight() > 160) {
                bitmap = BitmapDecoder.decodeSampled(cropFile.getPath(),
                        160, 160);

            }
            FileOutputStream outputStream = new FileOutputStream(cropFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            app.debugLog("startPhotoZoom crop data FileNotFoundException");
        } catch (IOException e) {
            app.debugLog("startPhotoZoom crop data IOException");
            e.printStackTrace();
        } catch (Exception e) {
            app.debugLog("startPhotoZoom crop data get other Exception:"+e.getMessage());
        }
        Resources resources = this.getApplicationContext()
                .getResources();
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        try {

            // The buffer holds the recompressed bytes, so the hash and the upload both describe
            // the quality-70 JPEG.
            byte[] buffer = CommonUtil.readFileBytes(cropFile);
            // The hash names both the stored file and the head key, so identical image bytes
            // always map to the same <md5>.jpg.
            String md5 = HashUtil.hash(buffer);
            headData=buffer;
            File iconDir = XunSmartApp.getIconDir();
            String fileName = md5 + ".jpg";
            File baseFile = new File(iconDir, fileName);
            // The hashed file ends up holding buffer whether or not the rename succeeds, because
            // buffer is written to it right after.
            cropFile.renameTo(baseFile);

            OutputStream outputStream = new FileOutputStream(baseFile);
            outputStream.write(buffer);
            outputStream.flush();
            watchInfo.setHeadKey(md5);
            if(headData!=null){
                // Keeps the sn so only this upload's reply continues the flow.
                headRequestId=uploadHead(watchInfo.getEid(),headData);
            }
            ImageLoadUtil.load(headImage,
                    R.drawable.mask,
                    drawable);
            if(!uploadDialog.isShowing()){
                uploadDialog.setContent(1, "正在上传头像");
                uploadDialog.show();
            }
        } catch (FileNotFoundException e) {
            LogUtil.error("保存裁剪之后的图片数据失败：", e);
            app.debugLog("startPhotoZoom crop data save FileNotFoundException");
        } catch (Exception e) {
            app.debugLog("startPhotoZoom crop data save other Exception:"+e.getMessage());
        }

    }

    //上传修改头像更新协议40111
    private int uploadHead(String eid, byte[] headData) {
        // Sends the avatar Base64-encoded without line breaks under the key GP/<eid>/HEAD/, as a
        // versioned cid 40111 message. The sn is the current GMT time string read as a number and
        // cut to int, and it is returned so the caller can match the reply.
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setCallback(this);
        JSONObject param = new JSONObject();
        JSONObject headJson = new JSONObject();
        String headImage = Base64.encodeToString(headData, Base64.NO_WRAP);
        headJson.put("head_image_date", headImage);
        String key = "GP/" + eid + "/HEAD/";
        param.put(key, headJson);
        int sn= Long.valueOf(DateUtils.formatNowGmt()).intValue();
        networkRequest
                .setBody(ProtocolMessage.buildVersionedMessage(
                        40111, sn, app.getAppEid(), param));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(networkRequest);
        }
        return sn;
    }

    /**
     * Receives every reply to requests this activity sent and dispatches on cid. rc 1 counts as
     * success, and -201 or -202 as a network error.
     */
    @Override
    public void onResult(JSONObject request, JSONObject response) {

        int rc = ProtocolMessage.getRc(response);
        int cid = ProtocolMessage.getCid(response);
        LogUtil.debug("callBack:" + request+":"+response);
        switch (cid) {

            case 40112:

                // After a successful upload whose sn matches, sendWatchInfo saves the custom info
                // that carries the new head key.
                if(rc==1) {
                    if (ProtocolMessage.getSn(response)==headRequestId){
                        sendWatchInfo(watchInfo);
                    }
                }else{

                    // On a failed upload with a matching sn, the head key is cleared, the device
                    // is saved, and the views are redrawn from the cleared watchInfo.
                    if(ProtocolMessage.getSn(response)==headRequestId){
                        if (rc == -201||rc == -202) {
                            ToastUtils.showToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);

                        }else{
                            ToastUtils.showToast(this, "设置失败", Toast.LENGTH_SHORT);
                        }
                        uploadDialog.dismiss();
                        watchInfo.setHeadKey(null);
                        DeviceDao.getInstance(this.getApplicationContext()).saveDevice(watchInfo);
                        initViews();

                    }
                }

                break;
            case 10252:
                // Every 10252 reply dismisses the loading dialog, including replies to sex changes
                // and to sendWatchInfo.
                uploadDialog.dismiss();
                if (rc == 1) {
                    //修改本地的watchInfo

                    ContactGroup group=app.getFamily().findGroup(watchInfo.getWatchId());

                    // The group's family name is rebuilt through CommonUtil.buildFamilyName after
                    // the watch info has changed.
                    if(group!=null){
                        String familyName= CommonUtil.buildFamilyName(group,this.getApplicationContext());
                        group.setFamilyName(familyName);
                    }
                    DeviceDao.getInstance(this.getApplicationContext()).updateDevice(watchInfo);
                    // Only the reply whose sn equals infoRequestId from Complete leaves this
                    // screen. Other 10252 successes stop after the DAO update.
                    if(ProtocolMessage.getSn(response)==infoRequestId){
                        //设置成功后跳转到列表页面
                        app.getFamily().setPrimaryMember(app.getFamily().findMember(watchInfo.getEid()));
                        Intent intent=new Intent("com.jalderel.robot.action.set.relation.end");
                        this.sendBroadcast(intent);
                        // With a single family member the app opens MainActivity. Otherwise it
                        // opens the device list and broadcasts that a new watch was bound.
                        if(app.getFamily().getMembers().size()==1){
                            Intent netIntent=new Intent(this,MainActivity.class);
                            startActivity(netIntent);

                        }else{
                            Intent netIntent=new Intent(this,DevicesListActivity.class);
                            startActivity(netIntent);
                            Intent newDeviceIntent=new Intent("com.jalderel.robot.action.bind.new.watch");
                            this.sendBroadcast(newDeviceIntent);
                        }
                        // Sent to the primary member's watch group after the next screen is
                        // started and before this one finishes.
                        sendRelationUpdate(app.getFamily().getPrimaryMember().getEid(), app.getFamily().getPrimaryMember().getWatchId());
                        this.finish();
                    }

                } else {
                    // A network error saves watchInfo locally and redraws. Other failures only
                    // show a toast, so the user stays here and can retry.
                    if (rc == -201||rc == -202) {
                        ToastUtils.showToast(this, getString(R.string.phone_network_error_prompt), Toast.LENGTH_SHORT);
                        DeviceDao.getInstance(this.getApplicationContext()).saveDevice(watchInfo);
                        initViews();

                    }else{
                        ToastUtils.showToast(this, "设置失败", Toast.LENGTH_SHORT);
                    }

                }

                break;
            case 10052:
                // For each group in which the family's own EID appears as a contact, stores that
                // contact's relation to the group's first device, then copies the family's
                // nickname and relation name onto it. Each such group must hold at least one
                // device, because index 0 is read without a check.
                List<ContactGroup> groups = app.getFamily().getGroups();
                for (ContactGroup group : groups) {
                    List<FamilyMember> members = group.getContacts();
                    for (FamilyMember member : members) {
                        if (member.getEid().equals(app.getFamily().getEid())) {
                            List<?> devices = group.getMembers();
                            DeviceInfo device = (DeviceInfo) devices.get(0);
                            UserRelationDao.getInstance(this.getApplicationContext()).addUserRelation(member, device.getWatchId(), device.getName(), device.getNickName(), member.getCustomInfo().toJson());
                            member.setNickName(app.getFamily().getNickName());
                            member.putRelation(device.getEid(),app.getFamily().getRelationName(device.getEid()));
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    private void sendRelationUpdate(String eid, String gid) {

        // Sends cid 30031 with sub_action 210 and the member EID, addressed to the group gid. Its
        // sn comes from the current GMT time and is not kept.
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setCallback(this);
        JSONObject content = new JSONObject();
        content.put("sub_action",210);
        content.put("EID",eid);
        networkRequest.setBody(ProtocolMessage.buildMessageWithTgid(30031,
                Long.valueOf(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), null, gid, content));

        if (app.getNetService() != null) {
            app.getNetService().sendRequest(networkRequest);
        }

    }
    //更新某个设备信息
    private void sendWatchInfo(DeviceInfo deviceInfo) {
        // Sends the device's EID and its whole custom info with cid 10251. In this screen it is
        // called only after an avatar upload succeeds.
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setCallback(this);
        JSONObject content = new JSONObject();
        content.put("EID", deviceInfo.getEid());
        content.put("Custom", deviceInfo.getCustomInfo().toJson());
        networkRequest.setBody(app.buildRequest(10251, content));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(networkRequest);
        }
    }
    /**
     * Sends one field plus the watch EID with cid 10251. The sex buttons use it for immediate
     * changes.
     */
    private void sendSettingItem(String type,Object obj){

        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setCallback(this);
        JSONObject param = new JSONObject();
        param.put(type, obj);
        param.put("EID",watchInfo.getEid());
        JSONObject jsonObject = app.buildRequest(10251,param);
        networkRequest.setBody(jsonObject);
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(networkRequest);
        }

    }

    /**
     * Adds EID to the caller's param in place, then sends it as a versioned cid 10251 message.
     * Returning the sn lets onClick keep it as infoRequestId.
     */
    public int sendInfo(String eid, JSONObject param) {
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setCallback(this);
        param.put("EID",eid);
        int sn= Long.valueOf(DateUtils.formatNowGmt()).intValue();

        networkRequest
                .setBody(ProtocolMessage.buildVersionedMessage(
                        10251, sn, app.getAppEid(), param));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(networkRequest);
        }
        return sn;
    }
}
