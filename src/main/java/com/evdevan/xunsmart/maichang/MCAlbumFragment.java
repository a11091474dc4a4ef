/*
 * Lists the works of the family's primary member, fetched page by page from a remote endpoint, and
 * lets the device's owner select several and delete them at once. loadOpusList and deleteOpus each
 * allow one request at a time and post the reply to a Handler keyed by TYPE_REFRESH,
 * TYPE_LOAD_MORE or TYPE_DELETE. That Handler rebuilds, extends or trims opusList and switches
 * between the list and an empty placeholder. Each JSON entry is packed into a ContactInfo whose
 * setters serve as slots, so the work id lives in remark and every lookup by id goes through
 * getRemark. editMode switches the title bar between normal buttons (settings, back) and batch
 * buttons (cancel, delete), and the adapter's select mode follows it.
 */
package com.evdevan.xunsmart.maichang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.DeviceSettingActivity;
import com.evdevan.xunsmart.activitys.MCSharePageActivity;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.bean.ContactInfo;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.callback.ViewListeners;
import com.evdevan.xunsmart.gallery.swiplayout.SHSwipeRefreshLayout;
import com.evdevan.xunsmart.utils.BackgroundTask;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.HttpUtil;
import com.evdevan.xunsmart.utils.LogUtil;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.view.AlbumItemDecoration;
import com.evdevan.xunsmart.view.LoadingDialog;

import java.util.ArrayList;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

public class MCAlbumFragment extends Fragment implements View.OnClickListener, JsonCallback {
    XunSmartApp app;
    private DeviceInfoReceiver deviceReceiver;
    private View titleBar;
    private RecyclerView albumList;
    private AlbumAdapter albumAdapter;
    private RelativeLayout noMsgLayout;
    private Handler handler;
    private LoadingDialog loadingDialog;
    private ImageButton userInfoButton;
    private ImageButton menuButton;
    private TextView deviceNameView;
    private TextView networkTypeView;

    private SHSwipeRefreshLayout refreshLayout;
    /**
     * what codes for handler messages: loadOpusList picks the first or second from its page
     * string, and deleteOpus sends the third.
     */
    private final int TYPE_REFRESH = 0;
    private final int TYPE_LOAD_MORE = 1;
    private final int TYPE_DELETE = 2;

    /**
     * Handed to the adapter when the view is made; the handler changes it in place and then calls
     * notifyDataSetChanged on the adapter.
     */
    private ArrayList<ContactInfo> opusList = new ArrayList<>();

    /**
     * Set from ownership of the primary member's device in onCreate and again on every long press;
     * it only gates entering batch mode.
     */
    private Boolean canEdit = false;
    /**
     * Set to 1 only by enterBatchMode and back to 0 only by the menu button's cancel branch; taps,
     * the title buttons and long presses read it.
     */
    private int editMode = 0;//编辑模式，1是批量操作模式

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (XunSmartApp) getActivity().getApplication();
        initHandler();
        // Later code reads getPrimaryMember without null checks, so a missing family or member
        // ends the host activity before any request starts.
        if (app.getFamily() == null || app.getFamily().getPrimaryMember() == null) {
            getActivity().finish();
            return;
        }
        // The first page is requested once the device is known. Any failure while building the
        // request falls into the background task's catch, and the task yields null.
        loadOpusList("1");
        // Only ever set to true here; the long-press listener can set it either way.
        if (app.isDeviceOwnedByApp(app.getFamily().getPrimaryMember())) {
            canEdit = true;
        }
    }

    private void initHandler(){
        // A Handler built with no Looper binds to the thread running onCreate, the main thread, so
        // handleMessage may touch views and opusList directly.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the raw reply string for list messages and the comma-joined id string
                // for delete messages.
                LogUtil.error("handler have data is :"+msg.obj.toString()+":"+msg.what);
                if(msg.what==TYPE_REFRESH) {
                    try {
                        JSONObject dataObj = (JSONObject) JSONValue.parse(msg.obj.toString());
                        // A "code" that is not an Integer, or a body that is not a JSON object,
                        // throws. The catch below drops that payload and the list stays.
                        if ((Integer) dataObj.get("code") == 1) {
                            JSONArray opusArray = (JSONArray) dataObj.get("data");
                            // The list is cleared only after code 1 is confirmed, so a failed or
                            // unparsable reply keeps what was shown.
                            opusList.clear();
                            // Resets the adapter's page to 1 to match the fresh first page.
                            albumAdapter.setPage(1);
                            // A value that is not a String makes its cast throw; the catch then
                            // drops the rest of the page, and entries added before it stay in the
                            // cleared list.
                            for (int i = 0; i < opusArray.size(); i++) {
                                JSONObject jo = (JSONObject) opusArray.get(i);
                                ContactInfo one_opus = new ContactInfo();
                                one_opus.setRemark((String) jo.get("opusId"));
                                one_opus.setAddress((String) jo.get("mcId"));
                                one_opus.setBirthday((String) jo.get("moodText"));
                                one_opus.setCompany((String) jo.get("coverPath"));
                                one_opus.setWechat((String) jo.get("flag"));
                                one_opus.setGrade((String) jo.get("performer"));
                                one_opus.setHobby((String) jo.get("musicUrl"));
                                one_opus.setSchool((String) jo.get("name"));
                                one_opus.setPhone((String) jo.get("totalScore"));
                                one_opus.setCity((String) jo.get("omId"));
                                one_opus.setQq((String) jo.get("averageScore"));
                                one_opus.setSignature((String) jo.get("createDate"));
                                one_opus.setGender((String) jo.get("H5Share"));
                                // The name slot holds the device EID, later forwarded as
                                // shareDeviceEid when an entry is opened.
                                one_opus.setName(app.getFamily().getPrimaryMember().getEid());
                                opusList.add(one_opus);
                            }
                            // The list replaces the placeholder when the page has at least one
                            // entry; an empty list shows the placeholder again below.
                            if(opusArray.size()>0){
                                noMsgLayout.setVisibility(View.GONE);
                                albumList.setVisibility(View.VISIBLE);
                                albumAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs whatever the reply was, so an empty first page or an unparsable reply
                    // with nothing loaded shows the placeholder.
                    if(opusList.size() == 0){
                        noMsgLayout.setVisibility(View.VISIBLE);
                        albumList.setVisibility(View.GONE);
                    }
                    albumAdapter.notifyDataSetChanged();
                }else if(msg.what==TYPE_LOAD_MORE){
                    try {
                        JSONObject dataObj = (JSONObject) JSONValue.parse(msg.obj.toString());
                        // Load-more appends to the current list instead of clearing it.
                        if ((Integer) dataObj.get("code") == 1) {
                            JSONArray opusArray = (JSONArray) dataObj.get("data");
                            for (int i = 0; i < opusArray.size(); i++) {
                                JSONObject jo = (JSONObject) opusArray.get(i);
                                ContactInfo one_opus = new ContactInfo();
                                one_opus.setRemark((String) jo.get("opusId"));
                                one_opus.setAddress((String) jo.get("mcId"));
                                one_opus.setBirthday((String) jo.get("moodText"));
                                one_opus.setCompany((String) jo.get("coverPath"));
                                one_opus.setWechat((String) jo.get("flag"));
                                one_opus.setGrade((String) jo.get("performer"));
                                one_opus.setHobby((String) jo.get("musicUrl"));
                                one_opus.setSchool((String) jo.get("name"));
                                one_opus.setPhone((String) jo.get("totalScore"));
                                one_opus.setCity((String) jo.get("omId"));
                                one_opus.setQq((String) jo.get("averageScore"));
                                one_opus.setSignature((String) jo.get("createDate"));
                                one_opus.setGender((String) jo.get("H5Share"));
                                one_opus.setName(app.getFamily().getPrimaryMember().getEid());
                                // Entries whose opusId is already listed, as when pages overlap,
                                // are skipped; isDuplicate scans the whole list, so each page
                                // costs list size times page size comparisons.
                                if(!isDuplicate(one_opus)){
                                    opusList.add(one_opus);
                                }
                            }
                            // An empty load-more page leaves the views as they are.
                            if(opusArray.size()>0){
                                noMsgLayout.setVisibility(View.GONE);
                                albumList.setVisibility(View.VISIBLE);
                                albumAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(msg.what == TYPE_DELETE){
                    String deletedIds = msg.obj.toString();
                    // Only the entries the server confirmed as deleted are removed locally.
                    removeDeleted(deletedIds);
                    // Clears the selection, but editMode stays 1, so batch mode remains on after a
                    // delete.
                    albumAdapter.selectAll(false);
                    if(opusList.size() == 0){
                        noMsgLayout.setVisibility(View.VISIBLE);
                        albumList.setVisibility(View.GONE);
                    }else{
                        albumAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Returns true at the first listed entry whose opusId, kept in remark, equals the new entry's.
     */
    private boolean isDuplicate(ContactInfo info){
        boolean ifDuplicate = false;
        for(int i= 0;i<opusList.size();i++){
            if(opusList.get(i).getRemark().equals(info.getRemark())){
                ifDuplicate = true;
                break;
            }
        }
        return ifDuplicate;
    }

    /**
     * Example: "7,9" removes the first entry with opusId 7, then the first with 9; an id not in
     * the list removes nothing.
     */
    private void removeDeleted(String deletedIds){
        String[] ids =  deletedIds.split(",");
        for(String id : ids){
            for(int i= 0;i<opusList.size();i++){
                ContactInfo info = opusList.get(i);
                if(info.getRemark().equals(id)){
                    opusList.remove(info);
                    // Stopping after the removal keeps the index loop from running on a shifted
                    // list and removes at most one entry per id.
                    break;
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mc_album, container, false);

        titleBar = view.findViewById(R.id.title);

        userInfoButton = (ImageButton) view.findViewById(R.id.iv_title_userinfo);
        // The back button shows only when the family has more than one member; its handler in
        // onClick then finishes the activity.
        if (app.getFamily().getMembers().size() > 1) {
            userInfoButton.setVisibility(View.VISIBLE);
            userInfoButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        } else {
            userInfoButton.setVisibility(View.GONE);
        }
        userInfoButton.setOnClickListener(this);
        menuButton = (ImageButton) view.findViewById(R.id.iv_title_menu);
        menuButton.setOnClickListener(this);
        deviceNameView = (TextView) view.findViewById(R.id.device_name);
        deviceNameView.setText(app.getFamily().getPrimaryMember().getNickName());

        albumList = (RecyclerView) view.findViewById(R.id.mc_album_list);
        noMsgLayout = (RelativeLayout) view.findViewById(R.id.no_msg_layout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        albumList.setLayoutManager(layoutManager);
        // The adapter starts at page 1, matching the first page requested in onCreate.
        albumAdapter = new AlbumAdapter(getContext(), opusList, 1);
        albumList.setAdapter(albumAdapter);
        albumList.addItemDecoration(new AlbumItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // The page handed back by the adapter is passed on as the page string. Any value other
        // than "1" is handled as load-more.
        albumAdapter.setOnLoadMoreListener(new ViewListeners.PositionListener() {
            @Override
            public void onSelected(int page) {
                // The page number becomes the string that loadOpusList compares with "1" to pick
                // refresh or load-more.
                loadOpusList(String.valueOf(page));
            }
        });
        networkTypeView = (TextView)view.findViewById(R.id.networkType);

        albumAdapter.setOnItemLongClickListener(new ViewListeners.ItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, int position) {
                // Only outside batch mode does a long press enter batch mode and toggle that item.
                // Toggling while already in batch mode happens in the tap listener below.
                if(v.getId() == R.id.layout_track_item){
                    // Ownership is checked again on each long press, so the result follows the
                    // current state, not the state at onCreate.
                    if (app.isDeviceOwnedByApp(app.getFamily().getPrimaryMember())) {
                        canEdit = true;
                    } else {
                        canEdit = false;
                    }
                    if(canEdit && editMode == 0){
                        enterBatchMode();
                        if(albumAdapter.isChecked(position)){
                            albumAdapter.setChecked(position,false);
                        }else{
                            albumAdapter.setChecked(position,true);
                        }
                        albumAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        albumAdapter.setOnItemClickListener(new ViewListeners.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(view instanceof Button){
                    view.getId();
                }
                else if( view instanceof RelativeLayout){
                    if(editMode == 1 ){
                        if(albumAdapter.isChecked(position)){
                            albumAdapter.setChecked(position,false);
                        }else{
                            albumAdapter.setChecked(position,true);
                        }
                        albumAdapter.notifyDataSetChanged();
                    }else {
                        // Outside batch mode a tap opens the share page for that entry, using the
                        // slots filled when the page was parsed.
                        ContactInfo contactInfo = opusList.get(position);
                        String sharePagUrl = contactInfo.getGender();
                        String sharePagName = contactInfo.getSchool();
                        String sharePagCoverUrl = null;
                        if (contactInfo.getCompany() != null) {
                            // Example: coverPath "pic/a/1.jpg" gives "mc_pica1.jpg"; without a
                            // cover path the extra stays null.
                            sharePagCoverUrl = "mc_" + contactInfo.getCompany().replace("/", "");
                        }
                        Intent intent = new Intent(getActivity(), MCSharePageActivity.class);
                        intent.putExtra("sharePagUrl", sharePagUrl);
                        intent.putExtra("sharePagName", sharePagName);
                        intent.putExtra("sharePagCoverUrl", sharePagCoverUrl);
                        intent.putExtra("shareDeviceEid", contactInfo.getName());
                        startActivity(intent);
                    }
                }
            }
        });

        // Built with an empty callback; both tasks and onDestroy dismiss it if it is showing.
        loadingDialog = new LoadingDialog(getActivity(), R.style.Theme_DataSheet,
                new LoadingDialog.DialogCallback() {

                });

        refreshLayout = (SHSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // Pulling down reloads page 1; paging onward comes from the adapter's load-more listener
        // instead.
        refreshLayout.setOnRefreshListener(new SHSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadOpusList("1");
            }

            @Override
            public void onLoadMore() {
                // A pull-up on the layout only ends its own indicator and loads nothing.
                refreshLayout.finishLoadmore();
            }

            @Override
            public void onRefreshPullStateChanged(float percent, int state) {
                // States 1, 2 and 3 set the prompts for pulling, releasing and refreshing; any
                // other state leaves the text as it is.
                switch (state) {
                    case 1:
                        refreshLayout.setRefreshViewText("下拉刷新");
                        break;
                    case 2:
                        refreshLayout.setRefreshViewText("松开刷新");
                        break;
                    case 3:
                        refreshLayout.setRefreshViewText("正在刷新");
                        break;
                }
            }

            @Override
            public void onLoadMorePullStateChanged(float percent, int state) {

            }
        });
        // Registered here and unregistered in onDestroy, so the receiver outlives the view until
        // the fragment is destroyed; a view made again replaces the one of the former view.
        if (deviceReceiver != null) {
            deviceReceiver.unregister(getActivity());
        }
        deviceReceiver = new DeviceInfoReceiver();
        deviceReceiver.register(getActivity());
        return view;
    }

    /**
     * Each change here is reversed step by step by the menu button's cancel branch in onClick.
     */
    private void enterBatchMode(){
        editMode = 1;
        deviceNameView.setText("批量操作");
        menuButton.setBackgroundResource(R.drawable.btn_cancel_selector);
        // The back button becomes the delete button and is shown even for a one-member family,
        // where it was hidden.
        userInfoButton.setBackgroundResource(R.drawable.btn_delete_selector);
        userInfoButton.setVisibility(View.VISIBLE);
        albumAdapter.setSelectMode(1);
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        int netType = NetworkUtil.getNetworkType(getActivity());
        // The notice shows only when downloads are limited to Wi-Fi and getNetworkType returns 1,
        // then hides itself after 3000 ms.
        if(app.isDownloadWifiOnly() && (netType == 1)){
            this.networkTypeView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    networkTypeView.setVisibility(View.GONE);
                }
            },3000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both tasks may still be pending here; their completion steps dismiss the dialog again
        // and finish the refresh.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // None is registered when onCreate finished the activity before the view was made.
        if (deviceReceiver != null) {
            deviceReceiver.unregister(getActivity());
        }
    }

    private String buildListParams(int offset){
        JSONObject inParam = new JSONObject();
        // Example: page "2" gives EID, offset 2, count 20, type 1 and vercode "0001"; the page
        // number itself is sent as offset.
        inParam.put("EID",app.getFamily().getPrimaryMember().getEid());
        inParam.put("offset",offset);
        inParam.put("count",20);
        inParam.put("type",1);
        inParam.put("vercode","0001");
        return inParam.toJSONString();
    }

    private String buildDeleteParams(String deletedOpusIds){
        JSONObject inParam = new JSONObject();
        inParam.put("eId",app.getFamily().getPrimaryMember().getEid());
        // The ids go out as one comma-joined string, the same string the delete message later
        // splits.
        inParam.put("opusIds",deletedOpusIds);
        inParam.put("vercode","0001");
        return inParam.toJSONString();
    }

    /**
     * Non-null while a list request is pending; the completion step sets it back to null.
     */
    private BackgroundTask<String, Void, String> queryTask = null;
    public void loadOpusList(String page){
        if(queryTask != null){
            // A call while a request is pending is ignored, so a pull to refresh during a
            // load-more is dropped; finishRefresh still ends the indicator when the pending
            // request completes.
            return;
        }
        queryTask = new BackgroundTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(String... params) {
                try {
                    // A page string that is not a number makes parseInt throw into the catch, so
                    // the task yields null.
                    String param=buildListParams(Integer.parseInt(params[0]));
                    return HttpUtil.post(app,
                            param,
                            "https://karaoke.example/karaoke/userOpusList", true,
                            app.getAssets().open("dxclient_t.bks"));
                } catch (Exception e) {

                }
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Cleared first, so the next loadOpusList call can start even if the steps below
                // fail.
                queryTask = null;
                LogUtil.info("ranks result" + result);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Runs after every request, including load-more pages and failures, so the pull
                // indicator never stays on.
                refreshLayout.finishRefresh();
                // A null or empty reply sends no message, and the list stays as it was.
                if(result != null && result.length()>0){
                    try{
                        Message msg = new Message();
                        // The page is compared as text: "1" replaces the list, and any other
                        // string, even "01", appends.
                        if(page.equals("1")){
                            msg.what = TYPE_REFRESH;
                        }else{
                            msg.what = TYPE_LOAD_MORE;
                        }
                        msg.obj = result;
                        handler.sendMessage(msg);
                    } catch (Exception e)
                    {

                    }
                }
            }
        };
        queryTask.execute(page);
    }

    private BackgroundTask<String, Void, String> deleteTask = null;
    /**
     * Follows the same one-at-a-time rule as loadOpusList, with deleteTask cleared on completion.
     */
    public void deleteOpus(String deletedOpusIds){
        if(deleteTask != null){
            return;
        }
        deleteTask = new BackgroundTask<String, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
            @Override
            protected String doInBackground(String... params) {
                try {
                    String param=buildDeleteParams(params[0]);
                    return HttpUtil.post(app,
                            param,
                            "https://karaoke.example/karaoke/batchDeleteOpus", true,
                            app.getAssets().open("dxclient_t.bks"));
                } catch (Exception e) {

                }
                return null;
            }
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                deleteTask = null;
                LogUtil.info("ranks result" + result);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if(result != null && result.length()>0){
                    try{
                        JSONObject dataObj = (JSONObject) JSONValue.parse(result);
                        // Only code 1 removes the entries locally; another code shows the failure
                        // toast, and an unparsable reply does nothing.
                        if ((Integer) dataObj.get("code") == 1) {
                            Message msg = new Message();
                            msg.what = TYPE_DELETE;
                            // Sends the ids this call was given, not ids read from the reply.
                            msg.obj = deletedOpusIds;
                            handler.sendMessage(msg);
                        }else{
                            ToastUtils.showShortToast(getActivity(), getResources().getString(R.string.mc_dele_story_fail));
                        }

                    } catch (Exception e)
                    {

                    }
                }
            }
        };
        deleteTask.execute(deletedOpusIds);
    }

    @Override
    public void onClick(View v) {
        if (v == userInfoButton) {
            // In batch mode this button deletes; outside it the button navigates back.
            if(editMode == 1){
                // With nothing selected only a prompt appears and no dialog opens.
                if(albumAdapter.getSelectedItems().size() == 0){
                    ToastUtils.showShortToast(getActivity(),"请选择作品删除...");
                    return;
                }
                // The listener given before the cancel label does nothing and the dialog just
                // closes; the one given before the confirm label starts the delete.
                DialogUtil.createDialog(getActivity(), "批量删除",
                        "儿童电脑将删除所选择的" + albumAdapter.getSelectedItems().size() + "个作品",
                        new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        }, getText(R.string.cancel).toString(), new DialogUtil.DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                String deletedOpusIds = null;
                                // Joins the selected opusIds with commas; selecting ids 7 and 9
                                // gives "7,9".
                                for (ContactInfo contactInfo : albumAdapter.getSelectedItems()) {
                                    if (deletedOpusIds == null) {
                                        deletedOpusIds = contactInfo.getRemark();
                                    } else {
                                        deletedOpusIds = deletedOpusIds + "," + contactInfo.getRemark();
                                    }
                                }
                                // Null only when the selection is empty by the time the confirm
                                // button is pressed.
                                if (deletedOpusIds == null) {
                                    return;
                                }
                                deleteOpus(deletedOpusIds);
                            }
                        }, getText(R.string.confirm).toString()).show();
                return;
            }

            if (app.getFamily().getMembers().size() == 1) {
                // This cast requires the host activity to be a MainActivity; the dialog is
                // anchored to the title bar.
                MainActivity activity = (MainActivity) getActivity();
                activity.openSelectItemDialog(titleBar);
            } else {
                getActivity().finish();
            }
        } else if (v == menuButton) {
            if(editMode == 0){
                // The device settings screen receives the primary member's EID as watch_id.
                Intent it = new Intent(getActivity(), DeviceSettingActivity.class);
                it.putExtra("watch_id", app.getFamily().getPrimaryMember().getEid());
                startActivity(it);
            }else{
                // Leaving batch mode restores the title, the menu and back buttons and the
                // adapter's mode, and clears any selection.
                editMode = 0;
                deviceNameView.setText(app.getFamily().getPrimaryMember().getNickName());
                menuButton.setBackgroundResource(R.drawable.btn_setting_selector);
                if (app.getFamily().getMembers().size() > 1) {
                    userInfoButton.setVisibility(View.VISIBLE);
                    userInfoButton.setBackgroundResource(R.drawable.btn_title_back_selector);
                } else {
                    userInfoButton.setVisibility(View.GONE);
                }
                albumAdapter.setSelectMode(0);
                albumAdapter.selectAll(false);
                albumAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResult(JSONObject request, JSONObject result){

    }

    /**
     * Keeps the title's device name in step with broadcasts about device info.
     */
    class DeviceInfoReceiver extends BroadcastReceiver {
        public void register(Context ctx) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.jalderel.robot.action.receive.get.device.info");
            filter.addAction("com.jalderel.robot.action.receive.set.device.info.change");

            // Registered on the context passed in, so unregister must be given the same activity.
            ctx.registerReceiver(this, filter);
        }

        public void unregister(Context ctx) {
            ctx.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.jalderel.robot.action.receive.get.device.info") ||
                    action.equals("com.jalderel.robot.action.receive.set.device.info.change")) {
                // Reads the nickname again from the app's family data instead of from the intent.
                deviceNameView.setText(app.getFamily().getPrimaryMember().getNickName());
            }
        }
    }
}
