/*
 * Builds time-picker views and overlays them at the bottom of an Activity's content. Both methods
 * inflate the same layout and fill CustomerPickerView wheels with string labels. They preselect
 * the entry for the passed value and attach the caller's listener. They then place the unit labels
 * using offsets worked out from the screen width, and call addContentView.
 */
package com.evdevan.xunsmart.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.view.CustomerPickerView;

import java.util.ArrayList;
import java.util.List;

public class TimePickerHelper {

    /**
     * 时间选择弹出框分钟（10-60）
     * @param minute 初始值
     * @param status 0 隐藏标题，1、2 设置不同标题
     * @param minuteOnSelectListener 回调接口
     */
    public static void showMinutePicker(Activity activity, String minute, int status, CustomerPickerView.OnSelectListener minuteOnSelectListener) {
        final View view = View.inflate(activity, R.layout.select_time_view, null);
        CustomerPickerView minPickerView = view.findViewById(R.id.start_min_pv);
        minPickerView.setMarginAlphaValue(3.8f,"M");
        // Hides the hour wheel and its label so that only the minute wheel shows, on a
        // minute-specific background.
        view.findViewById(R.id.start_hour_pv).setVisibility(View.GONE);
        view.findViewById(R.id.start_hour_pv_hour).setVisibility(View.GONE);
        view.findViewById(R.id.picker_view).setBackgroundResource(R.drawable.time_select_minute_bg);

        TextView timeTypeView = view.findViewById(R.id.tv_settime_type);
        // Status 0 hides the title; values other than 0, 1 and 2 leave it visible with the
        // layout's own text.
        if (status == 0) {
            timeTypeView.setVisibility(View.GONE);
        }
        if (status == 1) {
            timeTypeView.setText(activity.getString(R.string.apply_time));
        } else if (status == 2) {
            timeTypeView.setText(activity.getString(R.string.rest_time));
        }

        List<String> minuteList = new ArrayList<String>();
        // Produces six entries, "10" through "60".
        for(int i=10; i<=60; i+=10) {
            String str = "";
            if (i < 10) {
                str = "0";
            }
            minuteList.add(str + i);
        }

        minPickerView.setData(minuteList);
        minPickerView.setOnSelectListener(minuteOnSelectListener);
        // Maps the value to its list index: "30" gives 30/10 - 1 = 2, which is the "30" entry.
        // Non-numeric input throws NumberFormatException.
        minPickerView.setSelected(Integer.valueOf(minute)/10 - 1);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        // The offsets scale from a 1080-pixel-wide design: at 1080 px, itemWidth = (1080 - 17)/2 =
        // 531 and the minute label padding is 1080 - 531 + 28 = 577.
        int itemWidth = (widthPixels - 17*widthPixels/1080)/2;

        TextView tvMin = view.findViewById(R.id.start_min_pv_min);
        tvMin.setPadding(widthPixels - itemWidth  + 28 * widthPixels / 1080, 0, 0, 0);
        tvMin.setTextColor(0xFFDF5600);


        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Added over the existing content, anchored bottom and centred; each call adds another
        // view, and nothing here removes it.
        activity.addContentView(view, param);
    }
    /**
     * 时间选择弹出框小时（0-23）分钟（0-59）
     * @param hour 初始值
     * @param minute 初始值
     * @param status 0 隐藏标题，1、2 设置不同标题
     * @param hourOnSelectListener 回调接口
     * @param minuteOnSelectListener 回调接口
     */
    public static void showHourMinutePicker(Activity activity, String hour, String minute, int status, CustomerPickerView.OnSelectListener hourOnSelectListener, CustomerPickerView.OnSelectListener minuteOnSelectListener) {
        final View view = View.inflate(activity, R.layout.select_time_view, null);
        CustomerPickerView hourPickerView = view.findViewById(R.id.start_hour_pv);
        hourPickerView.setMarginAlphaValue(3.8f,"H");

        CustomerPickerView minPickerView = view.findViewById(R.id.start_min_pv);
        minPickerView.setMarginAlphaValue(3.8f,"M");

        TextView timeTypeView = view.findViewById(R.id.tv_settime_type);
        if (status == 0) {
            timeTypeView.setVisibility(View.GONE);
        }
        if (status == 1) {
            timeTypeView.setText(activity.getString(R.string.start_time));
        } else if (status == 2) {
            timeTypeView.setText(activity.getString(R.string.end_time));
        }

        List<String> hourList = new ArrayList<String>();
        List<String> minuteList = new ArrayList<String>();

        // The labels run "00" to "23" and "00" to "59", so each value equals its index: "07"
        // selects index 7.
        for(int i=0; i<24; i++) {
            String str = "";
            if (i < 10) {
                str = "0";
            }
            hourList.add(str + i);
        }
        for(int i=0; i<60; i++) {
            String str = "";
            if (i < 10) {
                str = "0";
            }
            minuteList.add(str + i);
        }
        hourPickerView.setData(hourList);
        hourPickerView.setOnSelectListener(hourOnSelectListener);
        // Integer.valueOf accepts a leading zero, as in "07", but throws NumberFormatException on
        // non-numeric text.
        hourPickerView.setSelected(Integer.valueOf(hour));
        minPickerView.setData(minuteList);
        minPickerView.setOnSelectListener(minuteOnSelectListener);
        minPickerView.setSelected(Integer.valueOf(minute));

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int widthPixels = dm.widthPixels;
        // A quarter width is used here: at 1080 px, itemWidth = 1063/4 = 265, so the hour label
        // padding is 265 + 48 = 313 and the minute label padding is 1080 - 265 + 28 = 843.
        int itemWidth = (widthPixels - 17*widthPixels/1080)/4;
        TextView tvHour = view.findViewById(R.id.start_hour_pv_hour);
        tvHour.setPadding(itemWidth + 48 * widthPixels / 1080, 0, 0, 0);
        tvHour.setTextColor(0xFFDF5600);

        TextView tvMin = view.findViewById(R.id.start_min_pv_min);
        tvMin.setPadding(widthPixels - itemWidth  + 28 * widthPixels / 1080, 0, 0, 0);
        tvMin.setTextColor(0xFFDF5600);


        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        activity.addContentView(view, param);
    }
}
