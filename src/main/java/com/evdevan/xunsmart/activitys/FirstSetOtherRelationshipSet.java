/*
 * Lets the user pick a relationship label for the watch named by the "EID" extra from a fixed
 * 16-entry list, greying out labels that other contacts in that watch's contact group already use.
 * Rows and stored indexes are offset by 8: row pos becomes pos + 8 in selectedPos and
 * disabledPositions, and the label index is selectedPos - 8. Pressing Next stores the label
 * through putRelation, uploads the family custom info, rewrites the matching local contact
 * records, and opens MainActivity or DevicesListActivity before finishing. A cid 10052 reply then
 * either sends a 30031 relation message to the watch's group owner or schedules another upload.
 * The end-action receiver lets this screen and others be closed by one broadcast.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.XunSmartApp;
import com.evdevan.xunsmart.callback.JsonCallback;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.bean.NetworkRequest;
import com.evdevan.xunsmart.dao.UserRelationDao;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.ProtocolMessage;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;

public class FirstSetOtherRelationshipSet extends NormalActivity implements View.OnClickListener, JsonCallback{

    private Button nextButton;
    private ListView relationList;
    
    private TextView titleView;
    private View backButton;
    private RelationAdapter adapter;
    /**
     * Row maps for the adapter; each holds an avatar drawable, a label and a radio drawable under
     * the keys bound in onCreate.
     */
    ArrayList<HashMap<String, Object>> listData;

    
    private ArrayList<Object> datas = new ArrayList<Object>();
    /**
     * Offset indexes (label index + 8) of labels already taken; rebuilt by initData and read by
     * the click listener and by getView on every bind.
     */
    private ArrayList<Integer> disabledPositions = new ArrayList<Integer>();
    
    /**
     * Offset index exempted from the disabled check; it stays -1 in this screen, so it never
     * matches a row's pos + 8, which is at least 8.
     */
    private int curPos = -1;
    /**
     * Offset index of the chosen row, or -1 while nothing is chosen; onClick refuses to continue
     * at -1.
     */
    private int selectedPos = -1;
    private XunSmartApp app;
    private String eid;
    private String selectedRelation;
    private DeviceInfo device;
    /**
     * Counts failed custom-info uploads; onResult stops rescheduling once it reaches 3.
     */
    private int retryTime = 0;
    BroadcastReceiver endReceiver;
    
    /**
     * Avatar for each row, parallel to relationLabels, so both arrays must keep 16 entries in the
     * same order.
     */
    int[] headRes = new int[]{
            R.drawable.relation_6, R.drawable.relation_7,
            R.drawable.relation_6, R.drawable.relation_7,
            R.drawable.relation_6, R.drawable.relation_7,
            R.drawable.relation_6, R.drawable.relation_7,
            R.drawable.relation_6, R.drawable.relation_7,
            R.drawable.relation_6, R.drawable.relation_7,
            R.drawable.relation_8, R.drawable.relation_9,
            R.drawable.relation_8, R.drawable.relation_9,
            };
    /**
     * Row labels; a label's index here, plus 8, is what disabledPositions and selectedPos store.
     */
    String[] relationLabels = new String[]{"伯伯", "伯母",
                                                "叔叔", "婶婶",
                                                "姑父", "姑妈",
                                                "姨夫", "姨妈",
                                                "舅舅", "舅妈",
                                                "干爸", "干妈",
                                                "哥哥", "姐姐",
                                                "弟弟", "妹妹",
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_set_other_relationship_set);
        app = (XunSmartApp)getApplication();
        eid = getIntent().getExtras().getString("EID");

        disabledPositions = new ArrayList<Integer>();
        // Finds the watch by the extra's EID; initData, onClick and updateLocalRelations all
        // dereference this device.
        device = app.getFamily().findMember(eid);
        selectedPos = -1;
        curPos = -1;
        listData = new ArrayList<HashMap<String, Object>>();
        adapter = new RelationAdapter(this, listData,R.layout.relationship_list_item,
                                            new String[]{"imgHead","relationDetail","selected"}, 
                                            new int[]{R.id.relaiton_avatar, R.id.relaiton_name,R.id.iv_selected});

        relationList = (ListView) findViewById(R.id.relation_list);
        relationList.setAdapter(adapter);
        relationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int pos, long id) {
                
                // Example: pos 2 gives 10; the row is selectable only if 10 is not in
                // disabledPositions, and a click on a covered row changes nothing.
                if(!disabledPositions.contains(pos + 8) || (pos + 8) == curPos){//没有被禁用
                    selectedPos = pos + 8;
                    // Redraws all rows so getView moves the radio mark to the new selection.
                    adapter.notifyDataSetChanged();
                } 
            }});
        initViews();
        registerEndReceiver();
        // Runs after initViews has filled the rows; getView reads disabledPositions when it draws,
        // so covers still appear.
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration made in onCreate; the receiver must not outlive the
        // activity.
        unregisterReceiver(endReceiver);
    }
    
    private void initData() {
        disabledPositions = new ArrayList<Integer>();
        // Uses the group whose owner is this watch's id; if several match, the last wins, and if
        // none does, a fresh empty ContactGroup is used.
        ArrayList<ContactGroup> groups = app.getFamily().getGroups();
        ContactGroup group = new ContactGroup();
        for(ContactGroup g : groups){
            if(g.getOwner().equals(device.getWatchId())){
                group = g;
            }
        }
        String relation;
        for(FamilyMember con : group.getContacts()){
            // Each contact's custom info maps a watch EID to the label that contact chose for that
            // watch.
            relation = (String)con.getCustomInfo().getRelation().get(device.getEid());
            // Example: a contact holding the label at index 2 adds 10, covering row 2; an unknown
            // label yields -1 + 8 = 7, which matches no row.
            disabledPositions.add(listIndexOf(relation)+ 8);
        }
    }
    /**
     * Linear search by exact string equality; returns -1 when the key matches no label, including
     * a null key.
     */
    private int listIndexOf(String key){
        for(int i = 0;i < relationLabels.length;i++){
             if(relationLabels[i].equals(key)){
                  return i;   
             }
        }
        return -1;
   }
    
    
    private void registerEndReceiver() {
        endReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Finishes this screen when another screen broadcasts the set-relation end action,
                // and also when onClick sends it from here.
                if(intent.getAction().equals("com.jalderel.robot.action.set.relation.end")){
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalderel.robot.action.set.relation.end");
        
        registerReceiver(endReceiver,filter);
    }



    private void initViews(){
        backButton = (ImageButton)findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(this);

        nextButton = (Button)findViewById(R.id.next_step);
        nextButton.setOnClickListener(this);

        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(R.string.first_set_title);
        
        // Builds one row per label (indexes 0 to 15), every row starting with the unselected radio
        // drawable.
        for(int i = 0;i <= 15;i++){
            HashMap<String,Object> item = new HashMap<String, Object>();
            item.put("imgHead", headRes[i]);
            item.put("relationDetail", relationLabels[i]);
            item.put("selected", R.drawable.radio_bt_0);
            
             listData.add(item);      
             adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            finish();
        } else if (nextButton == v) {
            if(selectedPos != -1){
                // Converts the offset selection back to a label index, e.g. selectedPos 10 gives
                // relationLabels[2].
                selectedRelation = relationLabels[selectedPos- 8];
                app.getFamily().putRelation(eid,selectedRelation);
                // Sends the upload and updates local records before navigating; the 10052 reply
                // reaches onResult through the JsonCallback set on the request.
                uploadCustomInfo();
                // Looks the watch up again after putRelation; if it is gone, the screen just
                // closes without navigating.
                device = app.getFamily().findMember(eid);
                if(device == null){
                    finish();
                } else {
                    // With exactly one family member the user goes to the main screen; otherwise
                    // to the device list, and a bind-new-watch broadcast is sent.
                    if(app.getFamily().getMembers().size() == 1){
                        startActivity(new Intent(this,MainActivity.class));
                    } else {
                        startActivity(new Intent(this,DevicesListActivity.class));
                        this.sendBroadcast(new Intent("com.jalderel.robot.action.bind.new.watch"));
                    }
                    // Closes FirstSetActivity, which waits under this screen with Back blocked.
                    this.sendBroadcast(new Intent("com.jalderel.robot.action.set.relation.end"));
                    finish();
                }
                
            } else {
                ToastUtils.showToast(this, getText(R.string.no_relation).toString(), Toast.LENGTH_SHORT);
            }
        }

    }
    
    private void uploadCustomInfo(){
        NetworkRequest request = new NetworkRequest();
        request.setCallback(this);
        JSONObject json = new JSONObject();
        json.put("Custom", app.getFamily().getCustomInfo().toJson());
        
       
        // The body is built with code 10051, and onResult reacts only to cid 10052.
        request.setBody(app.buildRequest(10051, json));
        // With no network service the request is never sent and no callback or retry follows, but
        // updateLocalRelations below still runs.
        if(app.getNetService()!=null)
            app.getNetService().sendRequest(request);
        
        updateLocalRelations();
    }
    private void sendRelationRequest(String relationEid,String targetEid) {
         NetworkRequest request = new NetworkRequest();
         request.setCallback(this);
         JSONObject json = new JSONObject();
         json.put("sub_action", 211);
         json.put("EID", relationEid);
         // The message id is the string from DateUtils.formatNowGmt parsed as a long and narrowed
         // to int; the family EID travels in the "EID" field with sub_action 211.
         request.setBody(ProtocolMessage.buildMessageWithTgid(30031, Long.valueOf(DateUtils.formatNowGmt())
                 .intValue(), app.getAppEid(),null,targetEid,json));
         if(app.getNetService()!=null)
             app.getNetService().sendRequest(request);
     }
    
    
    @Override
    public void onResult(JSONObject request, JSONObject json) {
        int cid = ProtocolMessage.getCid(json);
        int rc = ProtocolMessage.getRc(json);
        if(cid == 10052){
            // Codes 1 and -103 are both treated as success; any other code counts as a failure
            // toward the retry limit.
            if(rc == 1 || rc == -103){
                if (selectedRelation != null && selectedRelation.length() > 0) {
                    List<ContactGroup> list = app.getFamily().getGroups();
                    String targetEid = null;
                    for (ContactGroup g : list) {
                        // Picks the owner of the group whose first member is this watch; the last
                        // such group wins, and nothing is sent if none matches.
                        if (g.getMembers().get(0).getEid().equals(eid)) {
                            targetEid = g.getOwner();

                        }
                    }
                    if(targetEid!=null)
                        sendRelationRequest(app.getFamily().getEid(), targetEid);
                }
            } else {
                retryTime++;
                // retryTime reaches 1 and then 2 on the first two failures, so each schedules
                // another upload one second later; the third failure stops the retries.
                if(retryTime < 3){
                    nextButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            uploadCustomInfo();
                        } }, 1000);
                }
            }
        }
    }
    
    private class RelationAdapter extends SimpleAdapter{
        public RelationAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so both the radio drawable and the cover visibility are set on
            // every branch; setting only one case would leave stale state from an earlier row.
            View v = super.getView(position, convertView, parent);
            // Maps the adapter position to the same offset index used in selectedPos and
            // disabledPositions.
            int p = position + 8;
            if(selectedPos == p) {
                v.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_1);
            } else {
                v.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_0);
            }
            // The cover overlay marks a taken label; this uses the same test as the click
            // listener, so covered rows are exactly the unclickable ones.
            if(disabledPositions.contains(p) && p != curPos) {
                v.findViewById(R.id.cover).setVisibility(View.VISIBLE);
            }else{
              v.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }
            return v;
        }     
    }
        /*
         * 更新本地亲情号关系 
         */
        private  void updateLocalRelations(){
            
            List<ContactGroup> list = app.getFamily().getGroups();//获取手表密友圈
            for (ContactGroup g:list){
                List<FamilyMember> members = g.getContacts();
                // Only the contact whose EID equals the family's own EID is changed, so the user's
                // relations for other contacts stay untouched.
                for (FamilyMember fm : members) {
                    //家人关系只限本人设置时
                    if (fm.getEid().equals(app.getFamily().getEid()) ) {//成员eid == 设置本人信息时的eid
                        //保存新关系
                        fm.getCustomInfo().parseJson( app.getFamily().getCustomInfo().toJson());
                        // Overwrites that contact's custom info with the family custom info that
                        // putRelation just changed, then saves it keyed by this watch's id, name
                        // and nickname.
                        UserRelationDao.getInstance(getApplicationContext()).addUserRelation(fm, device.getWatchId(), device.getName(),device.getNickName(),
                                fm.getCustomInfo().toJson());
                    }
                }
            }
        }
        

}
