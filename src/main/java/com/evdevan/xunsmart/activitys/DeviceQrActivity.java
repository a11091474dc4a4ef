/*
 * Shows one watch's QR code and, when present, its IMEI and machine serial number. onCreate finds
 * the device in app.getFamily() by the "watch_id" extra, binds the views and wires the back
 * button. onResume then runs refreshInfo every time the screen comes to the front, so the display
 * reflects the stored device after changes made elsewhere. When the in-memory record lacks the
 * serial or the QR string, refreshInfo loads it from DeviceDao.
 */
package com.evdevan.xunsmart.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.dao.DeviceDao;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

public class DeviceQrActivity  extends NormalActivity {
    private DeviceInfo info;

    private ImageView qrIv;
    private TextView imeiTv;
    private TextView machsnTv;
    private TextView macTv;
    private ImageButton backBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_qr);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.device_qr_info);
        Bundle b = getIntent().getExtras();
        String watchId = b.getString("watch_id");
        // Precondition: the extra must name a member the family holds, because refreshInfo reads
        // info without a null check.
        info = app.getFamily().findMember(watchId);
        initViews();
        setListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshInfo();
    }

    private void initViews(){
        backBtn = (ImageButton)findViewById(R.id.iv_title_back);
        qrIv = (ImageView)findViewById(R.id.iv_device_qr);
        imeiTv = (TextView)findViewById(R.id.tv_imei);
        machsnTv = (TextView)findViewById(R.id.tv_machsn);
        macTv = (TextView)findViewById(R.id.tv_wifimac);
    }

    private void refreshInfo(){
        // Reloads from DeviceDao only when the serial or the QR string is missing. The loaded
        // object replaces info, so later resumes skip the reload once both values are present.
        if(info.getMachSerialNo() == null
                || info.getQrStr()==null)
            info = DeviceDao.getInstance(this).loadDevice(info);
        String qrStr = info.getQrStr();
        // Without a QR string the image is left as it was and only a short toast appears.
        if(qrStr == null){
            ToastUtils.showShortToast(this, "未获取到二维码信息");
        }else{
            qrIv.setImageBitmap(ImageLoadUtil.createQrCode(qrStr));
        }
        String imei = info.getImei();
        // A null or empty IMEI hides the row with GONE so the layout closes the gap. Otherwise the
        // resource label is prefixed to the value. The serial row below follows the same rule.
        if(imei != null && imei.length() > 0) {
            imeiTv.setText(getString(R.string.device_tv_imei)+imei);
            imeiTv.setVisibility(View.VISIBLE);
        } else
            imeiTv.setVisibility(View.GONE);
        String machsn = info.getMachSerialNo();
        if(machsn != null && machsn.length() > 0) {
            machsnTv.setText(getString(R.string.device_tv_machsn)+machsn);
            machsnTv.setVisibility(View.VISIBLE);
        } else
            machsnTv.setVisibility(View.GONE);
    }


    private void setListeners() {
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }
}
