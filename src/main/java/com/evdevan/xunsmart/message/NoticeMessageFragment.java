/*
 * Shows the notices of the family's primary member in a RecyclerView backed by the notices list,
 * with pull-to-refresh and load-more from SHSwipeRefreshLayout. Stored notices are read from
 * ChatMsgDao when the view is created; refresh and load-more then send 40211 requests through the
 * app's net service, keyed on a stored mark for the watch or on the last shown notice. onResult
 * stores notices it has not seen, appends them, moves the mark and broadcasts an action that
 * NoticeReceiver answers by sorting newest first and refreshing the adapter and empty layout. The
 * receiver lives from onCreateView to onDestroyView and also keeps the device nickname current.
 */
package com.evdevan.xunsmart.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.activitys.DeviceSettingActivity;
import com.evdevan.xunsmart.activitys.MainActivity;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.bean.NoticeMsgData;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.dao.ChatMsgDao;
import com.evdevan.xunsmart.gallery.swiplayout.SHSwipeRefreshLayout;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.NetworkUtil;
import com.evdevan.xunsmart.utils.ProtocolMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class NoticeMessageFragment extends Fragment implements JsonCallback{

    /**
     * Passed to the adapter in initList, then only cleared, filled and sorted in place, each time
     * followed by a notify, here or in NoticeReceiver.
     */
    private ArrayList<NoticeMsgData> notices;
    private NoticeMessageAdapter adapter;
    private XunSmartApp app;
    private NoticeReceiver receiver;

    private View titleView;
    private ImageButton userInfoButton;
    private ImageButton menuButton;
    private TextView deviceName;
    private RecyclerView messageList;
    private RelativeLayout noMsgLayout;
    private SHSwipeRefreshLayout swipeRefreshLayout;
    private TextView networkTypeView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice_message,container,false);

        // app must be set before initViews, which reads the family through it; setUserVisibleHint
        // checks it for null to skip requests made before the view exists.
        app = (XunSmartApp) this.getActivity().getApplication();
        receiver = new NoticeReceiver();
        // Registered before initList sends its broadcast, so the receiver is in place to sort the
        // stored notices and show or hide the empty layout.
        receiver.register(this.getActivity());
        initViews(view);
        initList();
        loadLatestNotices();
        return view;
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (app != null){
            if (isVisibleToUser) {
                loadLatestNotices();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        receiver.unregister(this.getActivity());
    }

    private void initViews(View view){
        titleView = view.findViewById(R.id.title);
        userInfoButton = (ImageButton) view.findViewById(R.id.iv_title_userinfo);
        // The left button shows, with the back selector as background, only when the family has
        // more than one member.
        if(app.getFamily().getMembers().size() > 1){
            userInfoButton.setVisibility(View.VISIBLE);
            userInfoButton.setBackgroundResource(R.drawable.btn_title_back_selector);
        }else{
            userInfoButton.setVisibility(View.GONE);
        }
        userInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is read again at click time: exactly one member opens MainActivity's
                // selection dialog anchored at the title, so the host must be MainActivity; any
                // other count finishes the activity.
                if (app.getFamily().getMembers().size() == 1) {
                    ((MainActivity) getActivity()).openSelectItemDialog(titleView);
                }else{
                    getActivity().finish();
                }
            }
        });
        menuButton = (ImageButton) view.findViewById(R.id.iv_title_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), DeviceSettingActivity.class);
                intent.putExtra("watch_id", app.getFamily().getPrimaryMember().getWatchId());
                startActivity(intent);
            }
        });
        deviceName = (TextView) view.findViewById(R.id.device_name);
        deviceName.setText(app.getFamily().getPrimaryMember().getNickName());

        messageList = (RecyclerView) view.findViewById(R.id.view_notice_msg_list);
        noMsgLayout = (RelativeLayout) view.findViewById(R.id.no_msg_layout);

        swipeRefreshLayout = (SHSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SHSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLatestNotices();
            }

            @Override
            public void onLoadMore() {
                loadMoreNotices();
            }

            @Override
            public void onRefreshPullStateChanged(float percent, int status) {
                // Statuses 1, 2 and 3 each set their own header text; any other status leaves the
                // text as it is.
                switch (status) {
                    case 1:
                        swipeRefreshLayout.setRefreshViewText("下拉刷新");
                        break;
                    case 2:
                        swipeRefreshLayout.setRefreshViewText("松开刷新");
                        break;
                    case 3:
                        swipeRefreshLayout.setRefreshViewText("正在刷新");
                        break;
                }
            }

            @Override
            public void onLoadMorePullStateChanged(float percent, int status) {

            }
        });
        networkTypeView = (TextView) view.findViewById(R.id.networkType);
    }

    private void initList(){
        notices = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        messageList.setLayoutManager(layoutManager);
        adapter = new NoticeMessageAdapter(this.getActivity(),notices);
        messageList.setAdapter(adapter);


        // Fills notices from stored messages for the primary member's watch id and family eid
        // without notifying the adapter; the broadcast below reaches NoticeReceiver, which sorts
        // the list, toggles the empty layout and notifies.
        ChatMsgDao.getInstance(app).readAllMsgForFamily(app.getFamily().getPrimaryMember().getWatchId(), app.getFamily().getEid(), notices);
        Intent newIntent = new Intent("com.jalderel.robot.acion.receive.notice.msg.all");
        this.getActivity().sendBroadcast(newIntent);
    }

    /**
     * Asks for up to 200 notices between a fixed upper key and the key built from the stored mark
     * for this watch id, both of the form GP/<gid>/MSG/<reversed key>. The body is message 40211
     * stamped with the current GMT time as an int, and onResult handles replies whose CID is
     * 40212.
     */
    private void loadLatestNotices(){
        NetworkRequest request = new NetworkRequest();
        request.setCallback(NoticeMessageFragment.this);
        String gid = app.getFamily().getPrimaryMember().getWatchId();
        JSONObject pl = new JSONObject();
        pl.put("GID",gid);
        pl.put("Type","all");
        pl.put("Size",200);
        pl.put("KeyBegin","GP/" + gid + "/MSG/" + DateUtils.reversedKeyFromString("21000101010101001"));
        pl.put("KeyEnd","GP/" + gid + "/MSG/" + DateUtils.reversedKeyFromString(app.getLastNoticeMsg(gid)));
        request.setBody(ProtocolMessage.buildVersionedMessage(40211, Long.valueOf(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), pl));
        // Without a net service no reply will come, so the refresh spinner is stopped here rather
        // than in onResult.
        if(app.getNetService() != null){
            app.getNetService().sendRequest(request);
        }else{
            swipeRefreshLayout.finishRefresh();
        }
    }

    /**
     * Builds the same request as loadLatestNotices for 20 notices, ending at a fixed lower key;
     * with an empty list it starts from the stored mark instead of the last shown notice.
     */
    private void loadMoreNotices() {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(NoticeMessageFragment.this);
        String gid = app.getFamily().getPrimaryMember().getWatchId();
        JSONObject pl = new JSONObject();
        pl.put("GID",gid);
        pl.put("Type","all");
        pl.put("Size",20);
        // Continue from the oldest notice already shown
        if(notices.size() > 0) {
            pl.put("KeyBegin", "GP/" + gid + "/MSG/" + DateUtils.reversedKeyFromString(DateUtils.previousTimestamp(this.notices.get(this.notices.size() - 1).getDate())));
        }else
            pl.put("KeyBegin", "GP/" + gid + "/MSG/" + DateUtils.reversedKeyFromString(app.getLastNoticeMsg(gid)));
        pl.put("KeyEnd","GP/" + gid + "/MSG/" + DateUtils.reversedKeyFromString("20170101010101001"));
        request.setBody(ProtocolMessage.buildVersionedMessage(40211, Long.valueOf(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), pl));
        if(app.getNetService() != null){
            app.getNetService().sendRequest(request);
        }else{
            swipeRefreshLayout.finishLoadmore();
        }
    }

    @Override
    public void onResult(JSONObject request, JSONObject result) {

        // CID must be an integer JSON value, since it is cast straight to Integer.
        int cid = (Integer) result.get("CID");
        int rc = ProtocolMessage.getRc(result);

        if(cid == 40212){
            // A reply that arrives after the fragment is detached is dropped before any view or
            // the activity is touched.
            if(!isAdded()) return;
            // Both spinners stop for every 40212 reply, because refresh and load-more share this
            // CID and the reply is not matched to the request that caused it.
            swipeRefreshLayout.finishRefresh();
            swipeRefreshLayout.finishLoadmore();
            if (rc > 0) {
                JSONObject jPL = (JSONObject) result.get("PL");
                if (jPL.containsKey("List")) {
                    JSONArray newNotices = (JSONArray) jPL.get("List");
                    // An empty List with a non-empty markKey moves the stored mark to markKey's
                    // last path segment, so the next loadLatestNotices builds its KeyEnd from it.
                    // Example: GP/g1/MSG/abc stores reversedKeyChecked of abc.
                    if (newNotices.size() == 0) {
                        String markKey = (String) jPL.get("markKey");
                        if (markKey != null) {
                            if (markKey.length() > 0) {
                                // A markKey with no slash gives index -1, so substring(0) keeps
                                // the whole string.
                                int index = markKey.lastIndexOf("/");
                                String markSegment = markKey.substring(index + 1);
                                app.setLastNoticeMsg(app.getFamily().getPrimaryMember().getWatchId(),DateUtils.reversedKeyChecked(markSegment));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < newNotices.size(); i++) {
                            JSONObject notice = (JSONObject) newNotices.get(i);
                            NoticeMsgData newNotice;
                            NoticeMsgData timerNotice;
                            String type = (String) notice.get("Type");
                            // An apktimer notice carries an array of timer messages, and each
                            // becomes its own notice with type code 7, the outer EID, the device
                            // id from Key, and its own text and timestamp.
                            if (type.equals("apktimer")) {
                                // Any exception here is swallowed, so a malformed timer notice
                                // loses its remaining messages and, if it is the last entry,
                                // leaves the stored mark where it was.
                                try {
                                    JSONArray timerMsgs = (JSONArray) notice.get("Content");
                                    String lastTimestamp = "";
                                    for (int j = 0; j < timerMsgs.size(); j++) {
                                        JSONObject timerMsg = (JSONObject) timerMsgs.get(j);
                                        timerNotice = new NoticeMsgData();
                                        timerNotice.setTypeCode(7);
                                        timerNotice.setEid((String) notice.get("EID"));
                                        // Example: Key GP/dev1/MSG/xyz gives dev1 as the device id
                                        // and xyz as the last segment.
                                        String[] keyParts = ((String) notice.get("Key")).split("/");
                                        timerNotice.setDeviceId(keyParts[1]);
                                        timerNotice.setContent((String) timerMsg.get("text"));
                                        // lastTimestamp comes from the outer Key, so it is the
                                        // same for every timer message of this notice.
                                        lastTimestamp = DateUtils.reversedKeyChecked(keyParts[keyParts.length - 1]);
                                        timerNotice.setDate((String) timerMsg.get("timestamp"));
                                        // hasChatMsg checks device id, family eid and date, so a
                                        // reply repeating stored notices adds nothing to the list
                                        // or the store.
                                        if (!ChatMsgDao.getInstance(app).hasChatMsg(timerNotice.getDeviceId(), app.getFamily().getEid(), timerNotice.getDate())) {
                                            ChatMsgDao.getInstance(app).insertChatMsg(timerNotice.getDeviceId(), app.getFamily().getEid(), timerNotice);
                                            notices.add(timerNotice);
                                        }
                                    }
                                    // Only the last entry of the reply moves the stored mark, to
                                    // nextTimestamp of its key-derived timestamp.
                                    if(i == newNotices.size() - 1) {
                                        app.setLastNoticeMsg(app.getFamily().getPrimaryMember().getWatchId(),DateUtils.nextTimestamp(lastTimestamp));
                                    }
                                } catch (Exception e) {
                                }
                            } else {
                                newNotice = new NoticeMsgData();
                                newNotice = NoticeMsgData.fromJson(newNotice, notice);
                                // The mark moves before the duplicate check, so it advances even
                                // when the last notice is already stored.
                                if(i == newNotices.size() - 1) {
                                    app.setLastNoticeMsg(app.getFamily().getPrimaryMember().getWatchId(), DateUtils.nextTimestamp(newNotice.getDate()));
                                }
                                if ((!ChatMsgDao.getInstance(app).hasChatMsg(newNotice.getDeviceId(), app.getFamily().getEid(), newNotice.getDate()))) {
                                    ChatMsgDao.getInstance(app).insertChatMsg(newNotice.getDeviceId(), app.getFamily().getEid(), newNotice);
                                    // Type code 5 notices are stored but not added to the shown
                                    // list.
                                    if (newNotice.getTypeCode() != 5)
                                        notices.add(newNotice);
                                }
                            }
                        }
                        // The broadcast, not a direct notify, makes NoticeReceiver sort the new
                        // entries into date order and refresh the adapter and the empty layout.
                        Intent newIntent = new Intent("com.jalderel.robot.acion.receive.notice.msg.all");
                        this.getActivity().sendBroadcast(newIntent);

                    }
                }
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        int networkType = NetworkUtil.getNetworkType(this.getActivity());
        // Network type 1 together with the wifi-only download setting shows the network notice,
        // and a task posted on the main thread hides it after 3000 ms.
        if(app.isDownloadWifiOnly() && networkType == 1){
            networkTypeView.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    networkTypeView.setVisibility(View.GONE);
                }
            },3000L);
        }
    }


    /**
     * As an inner class it reads and changes the fragment's notices, adapter and views directly.
     */
    class NoticeReceiver extends BroadcastReceiver{

        public void register(Context context) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.jalderel.robot.acion.receive.notice.msg.all");
            filter.addAction("com.jalderel.robot.acion.parse.notice.msg.done");
            filter.addAction("com.jalderel.robot.action.refresh.allgroups");
            filter.addAction("com.jalderel.robot.action.receive.get.device.info");
            filter.addAction("com.jalderel.robot.action.receive.set.device.info.change");
            // Registered in onCreateView and removed in onDestroyView. Each register needs exactly
            // one unregister, since unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            context.registerReceiver(this, filter);
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both notice actions end in a sort and a refresh; only the parse-done action re-reads
            // the store first.
            if ("com.jalderel.robot.acion.receive.notice.msg.all".equals(action) || "com.jalderel.robot.acion.parse.notice.msg.done".equals(action)){
                if ("com.jalderel.robot.acion.parse.notice.msg.done".equals(action)) {
                    // NetService has stored a pushed or offline notice: the stored list is read again.
                    notices.clear();
                    ChatMsgDao.getInstance(app).readAllMsgForFamily(app.getFamily().getPrimaryMember().getWatchId(), app.getFamily().getEid(), notices);
                }
                // Dates are compared as strings in reverse order, so "20170102" sorts before
                // "20170101".
                if(notices.size() > 0) {
                    // Newest notices first
                    Collections.sort(notices, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            NoticeMsgData p1 = (NoticeMsgData) o1;
                            NoticeMsgData p2 = (NoticeMsgData) o2;
                            return compareDate(p1, p2);
                        }
                        public int compareDate(NoticeMsgData n1, NoticeMsgData n2) {
                            return n2.getDate().compareTo(n1.getDate());
                        }
                    });
                    noMsgLayout.setVisibility(View.GONE);
                }else
                    noMsgLayout.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }else if("com.jalderel.robot.action.refresh.allgroups".equals(action)){
                // Group refreshes only redraw rows; the list itself is unchanged.
                adapter.notifyDataSetChanged();
            }else if(action.equals("com.jalderel.robot.action.receive.get.device.info") || action.equals("com.jalderel.robot.action.receive.set.device.info.change")){
                // Device-info changes only update the nickname in the title.
                deviceName.setText(app.getFamily().getPrimaryMember().getNickName());
            }
        }
    }
}
