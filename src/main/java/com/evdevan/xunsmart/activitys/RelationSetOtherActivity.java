/*
 * Shows the sixteen names in AppConstants.extendedRelationNames and returns the tapped one as an
 * "attri" result to RelationSetActivity, which adds the timestamp. onCreate resolves the member
 * from the "EID" extra, falling back to the primary member. It then loads the relations the home
 * group's contacts already use, then builds the adapter and listeners, both of which read that
 * list. Names taken by another contact are covered and ignore taps, while the caller's current
 * name stays selectable.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelationSetOtherActivity extends NormalActivity {
    private View backButton;                     //返回按钮


    private ListView listView;
    private OtherRelationAdapter adapter;
    private ArrayList<HashMap<String, Object>> dataList;
    private ArrayList<String> usedRelations;

    private DeviceInfo member;
    private String currentAttri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relation_set);
        String eid = getIntent().getStringExtra("EID");
        member = app.getFamily().findMember(eid);
        // An eid that findMember cannot resolve falls back to the primary member, so the eid
        // lookup in loadUsedRelations has a member to use.
        if(member==null){
            member = app.getFamily().getPrimaryMember();
        }
        currentAttri = getIntent().getStringExtra("attri");
        initViews();
        // Runs before the adapter and the listeners are set up, since both read usedRelations.
        loadUsedRelations();
        initAdapter();
        bindListeners();
    }

    private void initViews(){
        backButton = findViewById(R.id.iv_title_back);

        TextView titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(R.string.first_set_title);
    }

    private void initAdapter(){
        dataList = new ArrayList<>();
        adapter = new OtherRelationAdapter(this,dataList,R.layout.relationship_list_item,
                new String[] {"imgHead","relationDetail","selected"},
                new int[] {R.id.relaiton_avatar,R.id.relaiton_name,R.id.iv_selected});
        listView = (ListView) findViewById(R.id.relation_list);
        listView.setAdapter(adapter);
        // Sixteen icons, indexed by row alongside extendedRelationNames; the loop below needs at
        // least sixteen entries in each.
        int [] resids = {R.drawable.relation_6,R.drawable.relation_7,R.drawable.relation_6,R.drawable.relation_7,
                R.drawable.relation_6,R.drawable.relation_7,R.drawable.relation_6,R.drawable.relation_7,
                R.drawable.relation_6,R.drawable.relation_7,R.drawable.relation_6,R.drawable.relation_7,
                R.drawable.relation_8,R.drawable.relation_9,R.drawable.relation_8,R.drawable.relation_9
        };
        HashMap<String,Object> item;
        for(int i=0;i<=15;++i){
            item = new HashMap<>();
            item.put("imgHead",resids[i]);
            item.put("relationDetail", AppConstants.extendedRelationNames[i]);
            item.put("selected",R.drawable.radio_bt_0);
            dataList.add(item);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadUsedRelations(){
        usedRelations  = new ArrayList<>();
        ArrayList<ContactGroup> groups = app.getFamily().getGroups();
        // Fallback when no group's owner matches the primary member's watch id; otherwise the last
        // matching group is used.
        ContactGroup homeGroup = new ContactGroup();
        for(ContactGroup group:groups){
            if(group.getOwner().equals(app.getFamily().getPrimaryMember().getWatchId())){
                homeGroup = group;
            }
        }
        for (FamilyMember friend:homeGroup.getContacts()){
            // Entries are keyed by the eid of the member resolved in onCreate, that is, the one
            // passed in the "EID" extra when it resolves; a contact with no entry adds null.
            String attri = (String) friend.getCustomInfo().getRelation().get(member.getEid());
            usedRelations.add(attri);
        }
    }

    private void bindListeners(){

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the caller's data null, and
                // RelationSetActivity ignores that and stays open.
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A name held by another contact ignores the tap, but the current name is allowed
                // so it can be reselected.
                if(usedRelations.contains(AppConstants.extendedRelationNames[position]) &&
                        !AppConstants.extendedRelationNames[position].equals(currentAttri)){
                    return;
                }
                // Only "attri" is returned; RelationSetActivity.onActivityResult adds timeStampId
                // and finishes too, so the choice goes straight back to its own caller.
                Intent intent = new Intent();
                intent.putExtra("attri",AppConstants.extendedRelationNames[position]);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
    }

    private class OtherRelationAdapter extends SimpleAdapter{
        OtherRelationAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The radio and the cover are both set on every call, because convertView may be
            // recycled from another row.
            if(AppConstants.extendedRelationNames[position].equals(currentAttri)){
                view.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_1);
            }else{
                view.findViewById(R.id.iv_selected).setBackgroundResource(R.drawable.radio_bt_0);
            }
            if(usedRelations.contains(AppConstants.extendedRelationNames[position]) && !AppConstants.extendedRelationNames[position].equals(currentAttri)) {
                view.findViewById(R.id.cover).setVisibility(View.VISIBLE);
            }else{
                view.findViewById(R.id.cover).setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }
}
