/*
 * Lets the user type a six-character verification code for binding a device and forwards it to
 * BindResultActivity. A broadcast receiver registered in onCreate and unregistered in onDestroy
 * closes this screen when the bind-end action arrives, so it does not stay in the back stack once
 * binding completes. The layout scrolls to keep the next button above the soft keyboard, and the
 * text cursor is shown only while the field holds text.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

public class BindInputImsiActivity extends NormalActivity implements View.OnClickListener{
    private BroadcastReceiver bindEndReceiver;
    /**
     * Holds the last submitted code, read from the field on each tap of the next button.
     */
    private String imsi;
    private EditText imsiEdit;
    private Button nextButton;
    private ImageButton backButton;
    private RelativeLayout dataLayer;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_input_imsi);
        initViews();
        registerBindReceiver();
    }

    private void initViews(){
        imsiEdit = (EditText) findViewById(R.id.edit_imsi);
        nextButton = (Button) findViewById(R.id.btn_next_step);
        nextButton.setOnClickListener(this);
        backButton = (ImageButton)findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);
        TextView titleView = (TextView)this.findViewById(R.id.tv_title);
        titleView.setText(R.string.bind_new_title);
        dataLayer = (RelativeLayout)findViewById(R.id.show_data_layer);

        // Keeps the next button visible by scrolling the data layer when the keyboard opens.
        setupKeyboardScroll(dataLayer,nextButton);
        imsiEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Cursor visibility follows the field content: hidden when empty, for example
                // after deleting the last character.
                if(s.length() > 0) {
                    imsiEdit.setCursorVisible(true);
                } else {
                    imsiEdit.setCursorVisible(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void registerBindReceiver(){
        bindEndReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                String action=intent.getAction();
                // The filter registers only the bind-end action, so the receiver finishes this
                // screen as soon as it arrives.
                if(action.equals("com.jalderel.robot.action.receive.bindend")){
                    BindInputImsiActivity.this.finish();
                }
            }
        };
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("com.jalderel.robot.action.receive.bindend");
        registerReceiver(bindEndReceiver, intentFilter);
    }

    private void unregisterBindReceiver(){
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; swallowing it lets onDestroy always finish.
            unregisterReceiver(bindEndReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBindReceiver();
    }

    @Override
    public void onClick(View v) {
        if(v==nextButton){
            imsi=imsiEdit.getText().toString();
            // Length counts characters, not digits: "12345" and "1234567" are rejected with a
            // toast, while "ab12cd" passes.
            if(imsi==null||imsi.length()!=6){
                ToastUtils.showToast(this,getText(R.string.bind_verifycode_length_error).toString(),Toast.LENGTH_SHORT);
            }else {
                hideKeyboard();
                Intent intent=new Intent();
                intent.setClass(this, BindResultActivity.class);
                // CLEAR_TOP reuses an existing BindResultActivity in the task and removes the
                // screens above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Result code 1 with the code under "imsi" tells BindResultActivity a request is
                // being sent, as the message text also states.
                intent.putExtra("result_code", 1);
                intent.putExtra("imsi", imsi);
                intent.putExtra("msg_content", getText(R.string.bind_result_req_send));
                startActivity(intent);
            }
        }else if(v==backButton){
            finish();
        }
    }

    private void hideKeyboard() {
        // peekDecorView returns null before the window's decor exists, in which case there is no
        // keyboard to hide.
        View view = getWindow().peekDecorView();
        if (view != null) {//强制隐藏键盘
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Public and static so other screens can reuse it. On each global layout pass it compares the
     * root view height with the bottom of the visible frame; a gap over 100 pixels is taken as an
     * open keyboard, and the root scrolls by how far focusedView's bottom lies below the visible
     * area. A gap of 100 or less resets the scroll to the top.
     */
    public static void setupKeyboardScroll(final View root, final View focusedView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        // r will be populated with the coordinates of your view
                        // that area still visible.
                        root.getWindowVisibleDisplayFrame(r);
                        int alldiff = root.getRootView().getHeight() - r.bottom;
                        if (alldiff > 100) {
                            LogUtil.debug("不可视区域高度大于100，则键盘显示" + alldiff);
                            int[] location = new int[2];
                            focusedView.getLocationInWindow(location);
                            // For example, a button bottom at 1500 and a visible bottom at 1200
                            // give 300, so the content scrolls up 300 pixels; a negative value
                            // scrolls the other way.
                            int diff = location[1] + focusedView.getHeight() - r.bottom;
                            if (diff != 0) {
                                root.scrollTo(0, diff);
                            }
                        } else {
                            LogUtil.debug("不可视区域高度小于100，则键盘隐藏" + alldiff);
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }
}
