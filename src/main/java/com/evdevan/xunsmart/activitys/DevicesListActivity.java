/*
 * Home screen that lists the family's watches, with one row per watch showing avatar, nickname,
 * age and sex icon, plus an admin button when the current user holds the binding. watchList comes
 * from app.getFamily().getMembers() and is handed to DeviceAdapter. Unbind, group-refresh and
 * device-info broadcasts rebuild the adapter, while onResume only notifies the existing one.
 * Tapping a row or one of its icons first makes that watch the app's last watch if it differs from
 * the primary member, then opens MainActivity at a page index or the device settings. onStop and
 * onResume toggle app.enabled so a splash ad can appear when the app returns to the front.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.RequestConfig;
import com.evdevan.xunsmart.gallery.GalleryConfig;
import com.evdevan.xunsmart.utils.AdUtil;
import com.evdevan.xunsmart.utils.BackgroundTask;
import com.evdevan.xunsmart.utils.ImageLoadUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.StatusBarHelper;
import com.evdevan.xunsmart.utils.SystemUpdateUtils;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class DevicesListActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private XunSmartApp app;
    private BroadcastReceiver actionReceiver;
    private ImageButton userInfoButton;
    private ImageButton addDeviceButton;
    private StatusBarHelper statusBar;
    private DeviceAdapter adapter;
    /**
     * Set once when the activity is recreated from saved state and never cleared. It blocks the
     * splash ad in onResume for the rest of this instance's life.
     */
    private boolean restarted = false;
    /**
     * The adapter holds the same list object until a broadcast replaces both. The add button's
     * limit of ten counts this list.
     */
    private ArrayList<DeviceInfo> watchList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (XunSmartApp) getApplicationContext();
        // A non-null bundle means the system rebuilt the activity. Setting app.enabled to true
        // keeps onResume from treating this as a return to the foreground.
        if(savedInstanceState != null){
            app.debugLog("MainActivity is fc!");
            restarted = true;
            app.enabled = true;
        }
        setContentView(R.layout.activity_devices_list);

        setupStatusBar();

        // Must be assigned before initViews, which passes this list to the adapter.
        watchList = app.getFamily().getMembers();
        initViews();
        promptUpdates();
        initReceiver();
        app.debugLog(getClass().getSimpleName());
        app.checkMemberInfo();
        LogUtil.error("devicesList:"+getClass().getSimpleName());
    }

    private void setupStatusBar() {
        // The translucent status flag is only set from API 19 up. Older versions get only the tint
        // helper.
        if (Build.VERSION.SDK_INT >= 19) {
            setStatusBarTranslucent(true);
        }
        statusBar = new StatusBarHelper(this);
        statusBar.setStatusBarTintEnabled(true);
        statusBar.setStatusBarTintColor(getResources().getColor(R.color.bg_color_orange));
        statusBar.setStatusBarMode(true, this);
    }

    //设置透明
    private void setStatusBarTranslucent(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets just the translucent bit and AND with the complement clears just that bit,
            // so the window's other flags are left as they were.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);

    }

    private void initViews() {
        ((TextView) findViewById(R.id.device_name)).setText(getString(R.string.my_baby_str));

        userInfoButton = (ImageButton) findViewById(R.id.iv_title_userinfo);
        userInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent userIntent = new Intent(DevicesListActivity.this, UserInfoActivity.class);
                startActivity(userIntent);
            }
        });
        addDeviceButton = (ImageButton) findViewById(R.id.iv_title_menu);
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At most ten watches: with ten or more already listed, a toast replaces the bind
                // screen.
                if(watchList.size()>=10){
                    ToastUtils.showShortToast(DevicesListActivity.this, getString(R.string.max_watch_num_prompt_msg));
                }else{
                    Intent it = new Intent(DevicesListActivity.this, BindNewActivity.class);
                    startActivity(it);
                }
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.list);
        adapter = new DeviceAdapter(watchList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Adds a divider drawn with the thickline drawable below each row. See
        // DividerItemDecoration for the spacing.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.thickline, LinearLayoutManager.VERTICAL));
    }

    private void initReceiver() {
        actionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The quit action finishes only this activity. The receiver itself is released in
                // onDestroy.
                if (action.equals("com.jalderel.robot.action.app.quit")) {
                    finish();
                } else if(action.equals("com.jalderel.robot.action.unbind.resetwatch")){
                    LogUtil.error("get BroadCastReceiver :Const.ACTION_UNBIND_RESET_FOCUS_WATCH:" + app.getFamily().getMembers());
                    // A fresh adapter is built around the list returned now, so rows follow
                    // whatever list object getMembers hands back after the change.
                    watchList = app.getFamily().getMembers();
                    adapter = new DeviceAdapter(watchList);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else if(action.equals("com.jalderel.robot.action.refresh.allgroups")) {
                    //add new watch
                    watchList = app.getFamily().getMembers();
                    adapter = new DeviceAdapter(watchList);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } else if(action.equals("com.jalderel.robot.action.receive.get.device.info")
                        ||action.equals("com.jalderel.robot.action.receive.set.device.info.change")){
                    // Device-info results and changes get the same full rebuild, so every row
                    // binds its nickname, birth date, sex and avatar again.
                    watchList = app.getFamily().getMembers();
                    adapter = new DeviceAdapter(watchList);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // The filter lists exactly the five actions that onReceive branches on. Any other action
        // would not reach the receiver.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.jalderel.robot.action.app.quit");
        actionFilter.addAction("com.jalderel.robot.action.unbind.resetwatch");
        actionFilter.addAction("com.jalderel.robot.action.refresh.allgroups");
        actionFilter.addAction("com.jalderel.robot.action.receive.get.device.info");
        actionFilter.addAction("com.jalderel.robot.action.receive.set.device.info.change");
        // Registered in onCreate and removed only in onDestroy, so the list keeps updating while
        // the activity is stopped in the background.
        registerReceiver(actionReceiver, actionFilter);
    }

    private void promptUpdates() {
        // A result of zero or less counts as no app update prompt. Only then is the watch update
        // prompt tried.
        int appPromptResult = SystemUpdateUtils.getInstance(app).promptAppUpdate(this, true);
        if(appPromptResult <= 0){//没有软件更新，检查系统更新
            SystemUpdateUtils.getInstance(app).promptWatchUpdate(this, true, true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so this activity and
        // its receiver stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pendingJoinRequest = app.getPendingJoinRequest();
        // The pending join request is cleared only after the net service has handled it. If the service is
        // still null, the request stays and is retried on the next resume.
        if(pendingJoinRequest != null && pendingJoinRequest.length() > 0){
            if(app.getNetService() != null){
                app.getNetService().showJoinRequestDialog(pendingJoinRequest);
                app.setPendingJoinRequest(null);// 单次执行
            }
        }
        // Reassigns watchList but notifies the adapter built earlier. That adapter keeps the list
        // object it was given, so rows pick up changes only when getMembers returns that same
        // object.
        watchList = app.getFamily().getMembers();
        adapter.notifyDataSetChanged();
        // 开机=>主页面时、
        // 后台=>前台切换时，再触发 广告弹窗
        if(!app.enabled && app.isAdSplashOn() && !restarted){
            app.enabled = true;
            LogUtil.debug(">>>>>>>>>>>>>>>>>>>切到前台 activity process");
            String adId = AdUtil.getSplashAdId(app);
            // The id is compared with a fixed marker string. When it matches, no config lookup or
            // ad happens.
            if(!adId.equals("#########")){
                RequestConfig cfg = new RequestConfig();
                // Linear search of app.getBeanList() for the config with this id. If none matches,
                // idx ends equal to the list size, e.g. with three configs and no match idx is 3
                // and no ad is shown.
                int idx=0;
                for(idx=0;idx<app.getBeanList().size();idx++){
                    cfg = app.getBeanList().get(idx);
                    if(cfg.id.equals(adId))
                        break;
                }
                if(idx != app.getBeanList().size()){
                    // cfg.id is passed as the ad file path argument, and showTime travels as a
                    // string that the task parses back.
                    showSplashAd(cfg.id, String.valueOf(cfg.showTime), cfg.targetUrl);
                }
            }
        }
        // Asks for a websocket state check on every resume, whatever happened above.
        sendBroadcast(new Intent("com.jalderel.robot.action.check.websocket.state"));
        LogUtil.error("onResume:"+getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // app.enabled becomes false only when isAppInForeground reports the app is no longer in
        // front. That arms the splash ad for the next onResume.
        app.enabled = app.isAppInForeground();
        if(!app.enabled){
            LogUtil.debug(">>>>>>>>>>>>>>>>>>>切到后台 activity process");
        }

    }

    private void showSplashAd(String adId, String adInterval, String targetUrl){
        // Builds and starts SplashAdActivity inside doInBackground. The params arrive in execute
        // order: id, interval string, target URL.
        new BackgroundTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... params) {
                LogUtil.info("adfilepath+adInterval+targetUrl:"+params[0]+":"+params[1]+":"+params[2]);
                Intent intent = new Intent(DevicesListActivity.this, SplashAdActivity.class);
                intent.putExtra("adEnterType", "1");
                intent.putExtra("adfilepath",params[0]);
                // The interval string came from String.valueOf of an int, so Integer.valueOf turns
                // it back into an int extra.
                intent.putExtra("adInterval",Integer.valueOf(params[1]));
                intent.putExtra("targetUrl",params[2]);
                DevicesListActivity.this.startActivity(intent);
                return "0";
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
            }

        }.execute(adId, adInterval, targetUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering is swallowed, so onDestroy always completes.
        try{
            unregisterReceiver(actionReceiver);
        }catch(Exception e){}
    }

    /**
     * Draws the given drawable as a horizontal line under each visible child and reserves its
     * intrinsic height as bottom spacing. Drawing goes through drawVertical only.
     */
    class DividerItemDecoration extends RecyclerView.ItemDecoration {
        private Drawable divider;
        private int orientation = LinearLayoutManager.VERTICAL;

        public DividerItemDecoration(Context context, int resId, int orientation) {
            this.orientation = orientation;
            // The drawable is loaded once here and reused: setBounds is applied again before each
            // draw.
            divider = context.getResources().getDrawable(resId);
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            drawVertical(canvas, parent);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Every item gets bottom space equal to the divider's intrinsic height, so the line
            // drawn in onDraw sits in that gap instead of over the next row.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }

        private void drawVertical(Canvas canvas, RecyclerView parent) {
            // Left and right follow the list's padding, so the line spans the content width only.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The line starts below the child's bottom margin and follows its translation
                // during animations. E.g. bottom 200, margin 4, translation 0 and a 2px drawable
                // give bounds from 204 to 206.
                final int top = child.getBottom() + params.bottomMargin +
                        (int) ViewCompat.getTranslationY(child);
                final int bottom = top + divider.getIntrinsicHeight();
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
        }
    }

    /**
     * Binds each DeviceInfo in watches to a DeviceViewHolder. The holders read watches through
     * their adapter reference to resolve clicks.
     */
    class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ArrayList<DeviceInfo> watches;

        public DeviceAdapter(ArrayList<DeviceInfo> list) {
            this.watches = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.devices_list_item_ly, null, false);

            return new DeviceViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            LogUtil.error("onBindViewHolder:"+getClass().getSimpleName()+":"+watches.toString()+":"+watches.size());
            // Each bind builds the masked avatar again through loadAvatar.
            Bitmap avatar = loadAvatar(i);
            DeviceViewHolder holder = (DeviceViewHolder) viewHolder;
            holder.headImage.setImageBitmap(avatar);

            String name = watches.get(i).getNickName();
            holder.nameText.setText(name);

            String dateOfBirth = watches.get(i).getDateOfBirth();
            String age = formatAge(dateOfBirth);
            holder.ageText.setText(age);

            // A sex value of 1 selects the boy icon. Any other value gets the girl icon.
            if(watches.get(i).getSex() == 1){ //man
                holder.sexImage.setImageResource(R.drawable.boy);
            }else {
                holder.sexImage.setImageResource(R.drawable.girl);
            }
            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // the user holds the binding.
            if(isBoundToCurrentUser(watches.get(i))){
                holder.adminButton.setVisibility(View.VISIBLE);
            }else{
                holder.adminButton.setVisibility(View.INVISIBLE);
            }
        }


        @Override
        public int getItemCount() {
            return watches.size();
        }

        /**
         * Loads the head drawable through app.loadAvatarDrawable with smallheadbg as the default,
         * then masks it with smallheadmask. If masking returns null, the plain smallheadbg bitmap
         * is returned instead.
         */
        private Bitmap loadAvatar(int position){
            String headKey = watches.get(position).getHeadKey();
            String eid = watches.get(position).getEid();
            // The cast requires loadAvatarDrawable to return a BitmapDrawable. Any other drawable
            // type throws ClassCastException here.
            BitmapDrawable headDrawable = (BitmapDrawable)app.loadAvatarDrawable(getResources(), headKey, eid, R.drawable.smallheadbg, false);
            Bitmap avatar = ImageLoadUtil.getMaskedBitmap(
                    BitmapFactory.decodeResource(getResources(),R.drawable.smallheadmask), headDrawable);
            if(avatar != null)
                return avatar;
            else
                return BitmapFactory.decodeResource(getResources(), R.drawable.smallheadbg);
        }

        /**
         * Precondition: dateOfBirth is non-null and starts with at least 8 digits in year, month, day
         * order. Otherwise substring or Integer.valueOf throws.
         */
        private String formatAge(String dateOfBirth){
            Calendar cal = Calendar.getInstance();
            int nowYear = cal.get(Calendar.YEAR);
            int nowMonth = cal.get(Calendar.MONTH) + 1;
            int nowDay = cal.get(Calendar.DAY_OF_MONTH);
            int birthYear = Integer.valueOf(dateOfBirth.substring(0, 4));
            int birthMonth = Integer.valueOf(dateOfBirth.substring(4, 6));
            int birthDay = Integer.valueOf(dateOfBirth.substring(6, 8));
            int year = 0;
            int month = 0;
            // Example: birth month 8, day 20, now month 3, day 10, and nowYear minus birthYear is
            // 5. nowMonth < birthMonth gives year 4 and month 3+12-8=7, then nowDay < birthDay
            // lowers month to 6, giving 4 years 6 months.
            year = nowYear - birthYear;
            if(nowMonth < birthMonth){
                year--;
                month += nowMonth + 12 - birthMonth;
            }else if(nowMonth == birthMonth){
                if(nowDay < birthDay){
                    year--;
                    month += 12;
                }
            }else{
                month += nowMonth - birthMonth;
            }
            // An unreached day of month takes one month off whichever branch ran above.
            if(nowDay < birthDay){
                month--;
            }
            String  age = "";
            // When the month count is zero, the month part is dropped and only years are shown.
            if(month == 0)
                age += String.valueOf(year)+getResources().getString(R.string.age_year_str);
            else
                age += String.valueOf(year)+getResources().getString(R.string.age_year_str)
                        +String.valueOf(month)+getResources().getString(R.string.age_month_str);
            return age;

        }
        /**
         * True when any group has this watch's id as owner and a remark equal to the family's eid.
         * False when no group matches or there are no groups.
         */
        private boolean isBoundToCurrentUser(DeviceInfo dev){
            for(ContactGroup group : app.getFamily().getGroups()){
                if(group.getOwner().equals(dev.getWatchId()) &&
                        group.getRemark().equals(app.getFamily().getEid())){
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds one row's views. The whole row and its five icons all respond to clicks, and the row's
     * watch is found through the adapter's current list.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        TextView nameText;
        ImageView headImage;
        ImageView sexImage;
        TextView ageText;
        ImageView adminButton;
        ImageView videocall;
        ImageView dynamic;
        ImageView record;
        ImageView photo;
        DeviceAdapter adapter;

        public DeviceViewHolder(View itemView, final DeviceAdapter adapter){
            super(itemView);
            this.adapter = adapter;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition reads the holder's current position, so the tap maps to
                    // the watch now shown in that row. The gallery preview cache is cleared only
                    // when the selected watch changes.
                    if(isDeviceChanged(adapter.watches.get(getAdapterPosition()))) {
                        app.setLastWatch(adapter.watches.get(getAdapterPosition()));
                        if(GalleryConfig.previewCache != null){
                            GalleryConfig.previewCache.clear();
                        }
                    }

                    // Opens MainActivity at page 0 whether or not the watch changed.
                    Intent itMain = new Intent(DevicesListActivity.this, MainActivity.class);
                    itMain.putExtra("page", 0);
                    startActivity(itMain);
                }
            });

            nameText = (TextView)itemView.findViewById(R.id.nametxt);
            headImage = (ImageView)itemView.findViewById(R.id.headimg);
            sexImage = (ImageView)itemView.findViewById(R.id.seximg);
            ageText = (TextView)itemView.findViewById(R.id.agetxt);
            adminButton = (ImageView)itemView.findViewById(R.id.adminsetting);
            // The five icons share this holder's onClick, which picks the action by view id.
            adminButton.setOnClickListener(this);
            videocall = (ImageView)itemView.findViewById(R.id.videocall);
            videocall.setOnClickListener(this);
            dynamic = (ImageView)itemView.findViewById(R.id.dynamic);
            dynamic.setOnClickListener(this);
            record = (ImageView)itemView.findViewById(R.id.record);
            record.setOnClickListener(this);
            photo = (ImageView)itemView.findViewById(R.id.photo);
            photo.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent it;
            // Each case makes the tapped watch current if needed, then opens a screen: device
            // settings for the admin icon, or MainActivity at page 0, 1, 2 or 3 for the other
            // icons.
            switch(v.getId()) {
                case R.id.adminsetting:
                    if(isDeviceChanged(adapter.watches.get(getAdapterPosition()))){
                        app.setLastWatch(adapter.watches.get(getAdapterPosition()));
                    }
                    it = new Intent(DevicesListActivity.this, DeviceSettingActivity.class);
                    startActivity(it);
                    break;
                case R.id.videocall:
                    if(isDeviceChanged(adapter.watches.get(getAdapterPosition()))){
                        app.setLastWatch(adapter.watches.get(getAdapterPosition()));
                    }
                    it = new Intent(DevicesListActivity.this, MainActivity.class);
                    it.putExtra("page", 0);
                    startActivity(it);
                    break;
                case R.id.dynamic:
                    if(isDeviceChanged(adapter.watches.get(getAdapterPosition()))) {
                        app.setLastWatch(adapter.watches.get(getAdapterPosition()));
                    }

                    it = new Intent(DevicesListActivity.this, MainActivity.class);
                    it.putExtra("page", 1);
                    startActivity(it);
                    break;
                case R.id.record:
                    if(isDeviceChanged(adapter.watches.get(getAdapterPosition()))) {
                        app.setLastWatch(adapter.watches.get(getAdapterPosition()));
                    }

                    it = new Intent(DevicesListActivity.this, MainActivity.class);
                    it.putExtra("page", 2);
                    startActivity(it);
                    break;
                case R.id.photo:
                    if(isDeviceChanged(adapter.watches.get(getAdapterPosition()))) {
                        app.setLastWatch(adapter.watches.get(getAdapterPosition()));
                    }

                    it = new Intent(DevicesListActivity.this, MainActivity.class);
                    it.putExtra("page", 3);
                    startActivity(it);
                    break;
            }
        }
    }

    /**
     * Calls GalleryConfig.clearCaches on every call, even when the watch is unchanged, then
     * compares eids with the family's primary member. A different eid returns true, and callers
     * then call setLastWatch.
     */
    private boolean isDeviceChanged(DeviceInfo dev){
        GalleryConfig.clearCaches();
        if(!app.getFamily().getPrimaryMember().getEid().equals(dev.getEid())){
            LogUtil.error("isDevChanged");
            return true;
        }
        return false;
    }

}
