/*
 * First-run screen where the user picks their relation to a device named by the "EID" intent
 * extra, from a ten-row list. Rows 0 to 7 are fixed relations and are covered and unclickable when
 * another contact in the device's group already uses them; row 8 opens a separate screen and row 9
 * asks for a custom name. Next stores the relation in the family's custom info, sends command
 * 10051, copies that info into the local contacts and database, then opens the main or device-list
 * screen. A 10052 reply either triggers the follow-up 30031 request or schedules a retry. Back is
 * disabled, so the screen only closes through Next, a missing device or the finish broadcast.
 */
package com.evdevan.xunsmart.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.ToastUtils;
import com.evdevan.xunsmart.utils.ProtocolMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class FirstSetActivity extends NormalActivity implements View.OnClickListener, JsonCallback {

    private ListView relationList;
    /**
     * Backing rows for the adapter; the adapter holds this same list, so rows added to it show up
     * after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> relationItems;
    private RelationAdapter adapter;
    private Button nextButton;
    private DeviceInfo device;
    /**
     * -1 means nothing chosen, 0 to 7 a fixed row and 1000 the custom row; row 8 is never stored
     * here because it opens another screen.
     */
    private int selectedIndex = -1;
    /**
     * Relation names already taken in the device's group; replaced wholesale by loadUsedRelations.
     */
    private ArrayList<String> usedRelations = new ArrayList<String>() ;
    String eid;
    private String nickname;

    BroadcastReceiver finishReceiver;
    /**
     * Row order matters: it must match the icon array in loadRelationItems, and indices 8 and 9
     * are special-cased in the item click handler, onClick and getView.
     */
    String[] relationNames = {"爸爸", "妈妈", "爷爷", "奶奶", "外公","外婆","姥爷","姥姥","其他","自定义"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_set);

        findViewById(R.id.iv_title_back).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.first_set_title);
        // getExtras() is assumed non-null; the screen must be started with an "EID" extra.
        eid = this.getIntent().getExtras().getString("EID");
        device = app.getFamily().findMember(eid);

        nextButton = (Button)findViewById(R.id.btn_next_step);
        nextButton.setOnClickListener(this);
        relationItems = new ArrayList<HashMap<String, Object>>();

        adapter = new RelationAdapter(FirstSetActivity.this, relationItems, R.layout.relationship_list_item,
                new String[] {"imgHead", "relationDetail","selected"}, new int[] {R.id.relaiton_avatar, R.id.relaiton_name, R.id.iv_selected});
        relationList = (ListView)findViewById(R.id.relation_list);
        relationList.setAdapter(adapter);
        relationList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A taken fixed relation is ignored silently; rows 8 and 9 are never blocked,
                // whatever their names.
                if(usedRelations.contains(relationNames[i])&&(i!=8&&i!=9)){ //判断关系是否在群组中已经定义了
                }else {
                    if(i==8){   //其他关系
                        Intent intent = new Intent(FirstSetActivity.this,FirstSetOtherRelationshipSet.class);
                        intent.putExtra("EID",eid);
                        startActivity(intent);
                    }else
                    {
                        if (i==9){  //自定义关系
                            // selectedIndex is set to 1000 before the dialog opens, so cancelling
                            // leaves the custom row marked; onClick then rejects Next until a
                            // nickname exists.
                            selectedIndex = 1000; //自定义
                            String msg = getText(R.string.relation_custom_alert).toString();
                            DialogUtil.createEditDialog(FirstSetActivity.this, 6, 0, getText(R.string.group_nickname).toString(),
                                    nickname, msg, new DialogUtil.DialogCallback() {
                                        @Override
                                        public void onClick(View view, String n) {
                                        }
                                    }, getText(R.string.cancel).toString(),
                                    new DialogUtil.DialogCallback() {
                                        @Override
                                        public void onClick(View view, String n) {
                                            // The nickname is kept and Next is enabled only on
                                            // confirm with at least one character; an empty entry
                                            // keeps any previous nickname.
                                            if (n.length() < 1) {
                                                ToastUtils.showToast(FirstSetActivity.this,
                                                        getText(R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
                                            } else {
                                                nickname = n;
                                                nextButton.setEnabled(true);
                                                nextButton.setVisibility(View.VISIBLE);
                                                nextButton.invalidate();
                                            }
                                        }
                                    }, getText(R.string.confirm).toString()).show();
                        }else {
                            selectedIndex = i;
                            nextButton.setEnabled(true);
                            nextButton.setVisibility(View.VISIBLE);
                            nextButton.invalidate();
                        }
                        // Redraws all rows so the radio marks follow the new selectedIndex.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Rows must be loaded before loadUsedRelations, which reads device set just above.
        loadRelationItems();
        registerFinishReceiver();
        loadUsedRelations();
    }

    private void loadRelationItems(){
        // Ten icons for the ten names; entries 6 and 7 reuse the drawables of 4 and 5.
        int[] relationIcons = {
                R.drawable.relation_0,
                R.drawable.relation_1,
                R.drawable.relation_2,
                R.drawable.relation_3,
                R.drawable.relation_4,
                R.drawable.relation_5,
                R.drawable.relation_4,
                R.drawable.relation_5,
                R.drawable.relation_other,
                R.drawable.relation_custom,
        };
        // Loops i from 0 to 9 inclusive, exactly the length of both arrays.
        for(int i=0;i<=9;i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("imgHead", relationIcons[i]);
            map.put("relationDetail", relationNames[i]);
            map.put("selected", R.drawable.radio_bt_0);
            relationItems.add(map);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Closes this screen when the row-8 relation screen announces it has finished, so the user
     * does not land back here.
     */
    private void registerFinishReceiver() {
        finishReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // 接收到关系设置界面finish的消息后，直接finish
                String action = intent.getAction();
                if(action.equals("com.jalderel.robot.action.set.relation.end")) {
                    FirstSetActivity.this.finish();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jalderel.robot.action.set.relation.end");
        this.registerReceiver(finishReceiver, intentFilter);
    }

    private void unregisterFinishReceiver() {
        try {
            this.unregisterReceiver(this.finishReceiver);
        }
        catch(Exception e) {
        }
    }

    /**
     * The device is looked up again on each start; if it is no longer in the family the screen
     * closes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        device = app.getFamily().findMember(eid);
        if (device == null) {
            this.finish();
            return;
        }
    }

    /**
     * Finds the group owned by the device's watch id (the last match wins) and collects each
     * contact's relation to this device, read from the contact's relation map keyed by the device
     * EID. A contact with no entry adds null, which matches no row name.
     */
    private void loadUsedRelations() {
        usedRelations =new ArrayList<>();
        ArrayList<ContactGroup> groups = app.getFamily().getGroups();
        ContactGroup watchGroup = new ContactGroup();
        for(ContactGroup group : groups){
            if(group.getOwner().equals(device.getWatchId())){
                watchGroup= group;
            }
        }
        for(FamilyMember member : watchGroup.getContacts()){
            String relation = (String) member.getCustomInfo().getRelation().get(this.device.getEid());
            usedRelations.add(relation);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.unregisterFinishReceiver();
        // Makes the device with this eid the primary member; if several match, the last one wins.
        if(app.getFamily().getMembers()!=null&&app.getFamily().getMembers().size()>0){
            for(DeviceInfo s : app.getFamily().getMembers()){
                if(eid.equals(s.getEid())){
                    app.getFamily().setPrimaryMember(s);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        // A click with nothing selected shows the no-relation toast instead.
        if ((v == this.nextButton)&&selectedIndex!=-1) {
            // The custom row needs a nickname from the dialog; fixed rows do not.
            if (selectedIndex >= 1000 && (nickname == null || nickname.length() == 0)) {
                ToastUtils.showToast(FirstSetActivity.this, getText(R.string.wrong_nickname).toString(), Toast.LENGTH_SHORT);
                return;
            }

            // Covers 0 to 7; the relation name comes from the app for that index and overwrites
            // any custom nickname typed earlier.
            if (selectedIndex < 9) {
                nickname = app.getRelationName(selectedIndex);
            }
            // The relation is stored before the request so the custom info it sends already
            // contains it.
            app.getFamily().putRelation(eid,nickname);
            sendCustomRelationRequest();
            device = app.getFamily().findMember(eid);
            if (device == null) {
                FirstSetActivity.this.finish();
                return;
            }
            // With exactly one member the user goes to the main screen; otherwise to the device
            // list, and the bind broadcast is sent.
            if(app.getFamily().getMembers().size()==1){
                this.startActivity(new Intent(this, MainActivity.class));
            }else {
                this.startActivity(new Intent(this, DevicesListActivity.class));
                sendBroadcast(new Intent("com.jalderel.robot.action.bind.new.watch"));
            }
            FirstSetActivity.this.finish();
        }else {
            ToastUtils.showToast(FirstSetActivity.this, getText(R.string.no_relation).toString(), Toast.LENGTH_SHORT);
        }
    }

    // 改变自定义关系
    private int retryCount = 0;
    /**
     * Sends the family's whole custom info as "Custom" under command 10051, then updates local
     * contacts even when no network service exists. A retry runs this whole method again.
     */
    private void sendCustomRelationRequest() {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);

        JSONObject json = new JSONObject();
        json.put("Custom", app.getFamily().getCustomInfo().toJson());
        request.setBody(app.buildRequest(10051, json));

        if (app.getNetService() != null) {
            app.getNetService().sendRequest(request);
        }

        this.updateMemberRelations();
    }


    /**
     * Sends sub_action 211 with the given EID to group gid as command 30031. The formatted GMT
     * time is parsed as a long and narrowed to int, which keeps only its low 32 bits.
     */
    private void sendSetRelationRequest(String aid, String gid) {
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);

        JSONObject json = new JSONObject();
        json.put("sub_action", 211);
        json.put("EID", aid);

        request.setBody(ProtocolMessage.buildMessageWithTgid(30031, Long.valueOf(DateUtils.formatNowGmt()).intValue(), app.getAppEid(), null, gid, json));
        if (app.getNetService() != null) {
            app.getNetService().sendRequest(request);
        }
    }

    /**
     * Handles only cid 10052.
     */
    @Override
    public void onResult(JSONObject request, JSONObject response) {
        int cid = ProtocolMessage.getCid(response);
        int rc = ProtocolMessage.getRc(response);

        if (cid == 10052) {
            // rc 1 and -103 both count as success.
            if (rc == 1 || rc == -103) {
                this.nextButton.setEnabled(true);
                this.nextButton.setTextColor(this.getResources().getColor(R.color.black));
                if (this.nickname != null && this.nickname.length() > 0) {
                    // The target group is the one whose first member has this eid, and its owner
                    // is used as gid; every group must have at least one member, and the last
                    // match wins.
                    String gid = null;
                    ArrayList<ContactGroup> groups = app.getFamily().getGroups();
                    for (ContactGroup g : groups) {
                        DeviceInfo device = g.getMembers().get(0);
                        if (device.getEid().equals(eid)) {
                            gid = g.getOwner();
                        }
                    }
                    if (gid != null)
                        this.sendSetRelationRequest(app.getFamily().getEid(), gid);
                }
            } else {
                // Each failure adds one; retries happen while the count stays under 3, so one send
                // plus two retries, each 1000 ms after its failure, is the most.
                this.retryCount ++;
                if (this.retryCount < 3) {
                    this.nextButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FirstSetActivity.this.sendCustomRelationRequest();
                        }
                    }, 1000) ;
                }
            }
        }
    }

    /**
     * For every group, each contact whose eid equals the family eid gets a copy of the family's
     * custom info (through toJson and parseJson), and that contact is saved to UserRelationDao
     * with the device's watch id, name and nickname.
     */
    private void updateMemberRelations() {
        Iterator<ContactGroup> iterator = app.getFamily().getGroups().iterator();
        while (iterator.hasNext()){
            Iterator<FamilyMember> contactIterator = iterator.next().getContacts().iterator();
            while (contactIterator.hasNext()) {
                FamilyMember fm = contactIterator.next();
                if (fm.getEid().equals(app.getFamily().getEid())) {
                    fm.getCustomInfo().parseJson(app.getFamily().getCustomInfo().toJson());
                    UserRelationDao.getInstance(FirstSetActivity.this.getApplicationContext()).addUserRelation(fm, device.getWatchId(), device.getName(), device.getNickName(), fm.getCustomInfo().toJson());
                }
            }

        }
    }

    /**
     * The system back key is swallowed; the screen cannot be left this way.
     */
    @Override
    public void onBackPressed() {
        // 不能返回
    }

    private class RelationAdapter extends SimpleAdapter {

        public RelationAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View con, ViewGroup parent) {
            View view = super.getView(position, con, parent);
            if(position==9){
                // 自定义关系
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);

                view.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
                if(selectedIndex>=1000) {
                    (view.findViewById(R.id.iv_selected)).setBackgroundResource(R.drawable.radio_bt_1);
                }else {
                    (view.findViewById(R.id.iv_selected)).setBackgroundResource(R.drawable.radio_bt_0);
                }
                view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }else if(position==8)
            {
                // 其他关系
                view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);

                view.findViewById(R.id.iv_member_next).setVisibility(View.VISIBLE);
                view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }
            else {
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);

                view.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
                if(selectedIndex==position) {
                    (view.findViewById(R.id.iv_selected)).setBackgroundResource(R.drawable.radio_bt_1);
                }else {
                    (view.findViewById(R.id.iv_selected)).setBackgroundResource(R.drawable.radio_bt_0);
                }
                //判断关系是否在群组中已经定义了
                if(usedRelations.contains(relationNames[position])){
                    view.findViewById(R.id.cover).setVisibility(View.VISIBLE);
                }else {
                    view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
    }

}
