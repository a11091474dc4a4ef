/*
 * Lets the user pick how a contact relates to the primary family member, and returns the chosen
 * name to the caller as an "attri" extra plus a "timeStampId". onCreate builds a ten-row list:
 * rows 0–7 map to AppConstants.primaryRelationNames, row 8 opens RelationSetOtherActivity for the
 * extended names, and row 9 opens a dialog for a typed custom name. loadUsedRelations first
 * collects the relations that the home group's contacts already hold. The adapter and the click
 * handler both use that list to cover and block names taken by someone else. The incoming "attri"
 * sets mode, which marks the custom row as checked when the current name is in neither preset
 * list.
 */
package com.evdevan.xunsmart.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalderel.robot.R;
import com.evdevan.xunsmart.AppConstants;
import com.evdevan.xunsmart.bean.ContactGroup;
import com.evdevan.xunsmart.bean.DeviceInfo;
import com.evdevan.xunsmart.bean.FamilyMember;
import com.evdevan.xunsmart.utils.CommonUtil;
import com.evdevan.xunsmart.utils.DateUtils;
import com.evdevan.xunsmart.utils.DialogUtil;
import com.evdevan.xunsmart.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationSetActivity extends NormalActivity {
    private TextView titleView;
    private View backButton;

    private ListView listView;
    private RelationAdapter adapter;
    /**
     * Backing rows for the adapter; each map holds an icon resource, a display label and a radio
     * drawable under the keys bound in initAdapter.
     */
    private ArrayList<HashMap<String, Object>> dataList;
    private DeviceInfo currentMember;
    private String currentAttri;
    /**
     * Relation names the home group's contacts currently hold toward currentMember; a contact
     * without an entry adds null.
     */
    private ArrayList<String> usedRelations;
    /**
     * Only the custom row (position 9) and its dialog hint read this, so rows 0–8 ignore it.
     */
    private int mode = 0;//当前关系所属的类别：0 常用，1 其他，2 自定义
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relation_set);
        initViews();
        initAdapter();
        bindListeners();
        currentAttri = getIntent().getStringExtra("attri");
        // Any name found in neither constant array selects mode 2. Mode is set after the adapter
        // is attached, and the rows are drawn on a later layout pass, so getView already sees the
        // final value.
        if(Arrays.asList( AppConstants.primaryRelationNames).contains(currentAttri)){
            mode = 0;
        }else if(Arrays.asList(AppConstants.extendedRelationNames).contains(currentAttri)){
            mode = 1;
        }else{
            mode = 2;
        }
    }

    private void initViews(){

        backButton = findViewById(R.id.iv_title_back);

        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(getText(R.string.group_nickname));
        listView = (ListView) findViewById(R.id.relation_list);
    }

    private void initAdapter(){
        dataList = new ArrayList<>();
        adapter = new RelationAdapter(this,dataList,R.layout.relationship_list_item,
                new String[] {"imgHead","relationDetail","selected"},
                new int[] {R.id.relaiton_avatar,R.id.relaiton_name,R.id.iv_selected});
        listView.setAdapter(adapter);
        // Icons and labels are indexed together by row, and rows 0–7 also index
        // primaryRelationNames when a name is returned, so the label order here has to match that
        // array.
        int [] resids = {R.drawable.relation_0,R.drawable.relation_1,R.drawable.relation_2,R.drawable.relation_3,
                R.drawable.relation_4,R.drawable.relation_5,R.drawable.relation_4,R.drawable.relation_5,
                R.drawable.relation_other,R.drawable.relation_custom
        };

        String [] vals = {getText(R.string.relation_0).toString(),
                getText(R.string.relation_1).toString(),
                getText(R.string.relation_2).toString(),
                getText(R.string.relation_3).toString(),
                getText(R.string.relation_4).toString(),
                getText(R.string.relation_5).toString(),
                getText(R.string.relation_6).toString(),
                getText(R.string.relation_7).toString(),
                getText(R.string.relation_other).toString(),
                getText(R.string.relation_custom).toString()};
        HashMap<String,Object> item;
        // i runs 0 to 9 inclusive, so both arrays need at least ten entries; every row starts
        // unselected and getView sets the real radio state.
        for(int i=0;i<=9;++i){
            item = new HashMap<>();
            item.put("imgHead",resids[i]);
            item.put("relationDetail",vals[i]);
            item.put("selected",R.drawable.radio_bt_0);
            dataList.add(item);
            adapter.notifyDataSetChanged();
        }

        // Loaded before any row is drawn because getView and the click handler read usedRelations.
        loadUsedRelations();
    }

    /**
     * Finds the home group, the one whose owner equals the primary member's watch id (if several
     * match, the last one wins), then reads each contact's relation entry keyed by the primary
     * member's eid.
     */
    private void loadUsedRelations(){
        usedRelations  = new ArrayList<>();
        currentMember = app.getFamily().getPrimaryMember();

        ArrayList<ContactGroup> groups = app.getFamily().getGroups();
        // Fallback when no group matches, so the contact loop runs on a fresh group instead of
        // null.
        ContactGroup homeGroup = new ContactGroup();
        for(ContactGroup group:groups){
            if(group.getOwner().equals(app.getFamily().getPrimaryMember().getWatchId())){
                homeGroup = group;
            }
        }
        for (FamilyMember friend:homeGroup.getContacts()){
            String attri = (String) friend.getCustomInfo().getRelation().get(currentMember.getEid());
            usedRelations.add(attri);
        }
    }



    private void bindListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0–7 whose name another contact already uses ignore taps, but the current
                // name stays tappable so it can be reselected; this matches the cover shown in
                // getView.
                if(position<=7 &&
                    usedRelations.contains(AppConstants.primaryRelationNames[position])
                        && !AppConstants.primaryRelationNames[position].equals(currentAttri)){
                    return;
                }
                // Row 8 hands off to RelationSetOtherActivity with request code 1, and its answer
                // comes back through onActivityResult.
                if(position==8){
                    Intent intent = new Intent(RelationSetActivity.this, RelationSetOtherActivity.class);
                    intent.putExtra("EID",currentMember.getEid());
                    intent.putExtra("attri",currentAttri);
                    startActivityForResult(intent,1);
                }else{
                    if(position==9){
                        String msg = getText(R.string.relation_custom_alert).toString();
                        // The dialog is prefilled only when the current name is itself custom
                        // (mode 2); a preset name leaves the hint empty.
                        String contentHintText = currentAttri;
                        if(mode == 0 || mode == 1){
                            contentHintText = "";
                        }

                        // The callback paired with the cancel label has an empty body, so
                        // cancelling leaves this screen open without a result.
                        DialogUtil.createEditDialog(RelationSetActivity.this, 6, 0, getText(R.string.group_nickname).toString(), contentHintText, msg, new DialogUtil.DialogCallback() {
                                    @Override
                                    public void onClick(View v, String s) {

                                    }
                                },
                                getText(R.string.cancel).toString(),
                                new DialogUtil.DialogCallback() {
                                    @Override
                                    public void onClick(View v, String editContent) {
                                        // An empty entry shows wrong_nickname, a name that fails
                                        // CommonUtil.isChineseOnly shows the check alert, and only
                                        // a name passing both checks is returned.
                                        if (editContent.length() < 1) {
                                            ToastUtils.showShortToast(RelationSetActivity.this, getText(R.string.wrong_nickname).toString());
                                        } else if (!CommonUtil.isChineseOnly(editContent)) {
                                            ToastUtils.showShortToast(RelationSetActivity.this, getText(R.string.relation_custom_check_alert).toString());
                                        } else {
                                            currentAttri = editContent;
                                            Intent data = new Intent();
                                            data.putExtra("attri",currentAttri);
                                            // timeStampId is the formatted current time followed
                                            // by a fixed "-00000000" suffix; all three return
                                            // paths in this class build it the same way.
                                            data.putExtra("timeStampId", DateUtils.formatNow()+"-"+"00000000");
                                            setResult(Activity.RESULT_OK,data);
                                            finish();
                                        }
                                    }
                                },
                                getText(R.string.confirm).toString()).show();
                    }else{
                        Intent data = new Intent();
                        // Only rows 0–7 reach here, so position indexes primaryRelationNames
                        // directly.
                        data.putExtra("attri",AppConstants.primaryRelationNames[position]);
                        data.putExtra("timeStampId", DateUtils.formatNow()+"-"+"00000000");
                        setResult(Activity.RESULT_OK,data);
                        finish();
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data means the sub-screen closed without a result (its back button), so this
        // screen stays open. A result lacking "attri" falls back to relation_default and is passed
        // on with a fresh timeStampId.
        if(requestCode==1 && data!=null){
            String attri = data.getStringExtra("attri");
            if(attri==null){
                attri = getString(R.string.relation_default);
            }
            Intent intent = new Intent();
            intent.putExtra("attri",attri );
            intent.putExtra("timeStampId", DateUtils.formatNow()+"-"+"00000000");
            setResult(Activity.RESULT_OK,intent);
            finish();
        }
    }

    /**
     * Overrides getView only to restyle each row by position: the radio, the next arrow and the
     * cover.
     */
    private class RelationAdapter extends SimpleAdapter{

        public RelationAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The custom row always shows a radio, checked only in mode 2, and is never covered.
            if(position == 9){
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                view.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
                if(mode==2){
                    view.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_1);
                }else{
                    view.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_0);
                }
                view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }else if(position  == 8){
                view.findViewById(R.id.iv_selected).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.iv_member_next).setVisibility(View.VISIBLE);
                view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }else{
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                view.findViewById(R.id.iv_member_next).setVisibility(View.INVISIBLE);
                // Every branch sets the radio, the arrow and the cover each time, because
                // convertView may be a recycled row still carrying another position's state.
                if(AppConstants.primaryRelationNames[position].equals(currentAttri)){
                    view.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_1);
                }else{
                    view.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_0);
                }
                // Covered when another contact already holds this name and it is not the caller's
                // current one.
                if(usedRelations.contains(AppConstants.primaryRelationNames[position]) &&
                        !AppConstants.primaryRelationNames[position].equals(currentAttri)){
                    view.findViewById(R.id.cover).setVisibility(View.VISIBLE);
                }else{
                    view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }
    }
}
