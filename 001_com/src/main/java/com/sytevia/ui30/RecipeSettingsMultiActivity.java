/*
 * Lists a user's saved settings entries for one task type passed as TASK_TYPE, lets the user open
 * an entry or add a new one in RecipeSettingsActivity, and deletes an entry when its row is swiped
 * away. The data service arrives through callback, which calls bindData. bindData reads the stored
 * preference, folds an older flat settings map into the "_multipleSettings" map when needed, and
 * builds the sorted objects list that MyAdapter shows. multiDoSettings and objects must stay in
 * step, because rows hold a list position while deletion also removes the entry's id key from the
 * map. On leaving, finishMySelf writes the preference back through the service when entries were
 * deleted or when the task's active state no longer matches whether entries exist.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.account.UserPreference;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.SwipeFrameLayout;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

/**
 * Serves as its own click listener, data callback, swipe callback and Runnable; run clears the
 * cold flag one second after a click, so repeated taps within that second are ignored.
 */
public class RecipeSettingsMultiActivity extends BaseActivity implements View.OnClickListener, IEdoDataCallback,Runnable,SwipeFrameLayout.OnSwipeCallback{
    ListView listView;
    IEdoDataService dataService;
    View footer;
    TextView txtFooter,txtTips;
    UserPreference preference;
    /**
     * Task type read from the TASK_TYPE extra; as a string it is also the key for the user's
     * stored preference.
     */
    int doId;
    /**
     * cold blocks clicks during the one-second pause; refreshStateOnResume skips the first
     * onResume; hasChanged is set by any swipe deletion and forces a save on exit.
     */
    boolean cold,refreshStateOnResume,hasChanged;
    /**
     * Entries keyed by their "id" value; this same map object is stored under "_multipleSettings"
     * in preference.doSettings, so removals here change what gets saved.
     */
    HashMap<String,Object> multiDoSettings;
    int marginTop1,marginTop2;
    MyAdapter adapter;
    int originalCount;
    ArrayList<HashMap<String,Object>> objects;
    int backColor1,backColorRed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_settings_multi);

        Bundle args = getIntent().getExtras();
        // Without TASK_TYPE nothing is set up and the views stay unbound.
        if(args!=null&&args.containsKey("TASK_TYPE")){
            CommonTitle title=(CommonTitle)findViewById(R.id.activity_recipe_settings_multi_title);
            title.setLeftImgCallback(this);
            doId = args.getInt("TASK_TYPE");
            listView = (ListView)findViewById(R.id.activity_recipe_settings_multi_list);
            listView.setDividerHeight(AQUtility.dip2pixel(this, 1));
            listView.setFooterDividersEnabled(false);
            footer = getLayoutInflater().inflate(R.layout.item_recipe_multi_footer, null);
            txtFooter = (TextView)footer.findViewById(R.id.item_preference_multi_footer_title);
            txtTips = (TextView)footer.findViewById(R.id.item_preference_multi_footer_tip);
            txtFooter.setOnClickListener(this);
            listView.addFooterView(footer);
            adapter = new MyAdapter();
            listView.setAdapter(adapter);

            backColor1 = getResources().getColor(R.color.edo_bg_gray_title);
            backColorRed = getResources().getColor(R.color.edo_red1);

            // Only task types 2045 and 2062 get their own footer texts; other types keep the
            // layout's text.
            if(doId==2045){
                txtTips.setText("Set up to 5 email alerts with SyteVia Premium.");
                txtFooter.setText("Add alert criteria");
            }else if(doId==2062){
                txtTips.setText("Set up to 5 commute preferences.");
                txtFooter.setText("Add commute");
            }

            marginTop1 = AQUtility.dip2pixel(this, 50);
            marginTop2 = AQUtility.dip2pixel(this, 10);
            // Passes this activity as the callback; the service arrives in callback, which stores
            // it and binds the list.
            EdoApplication.getDataService(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume follows onCreate before the service exists, so it only arms the flag.
        // Later resumes, such as returning from the edit screen, reload the list so that edits and
        // additions show.
        if(refreshStateOnResume&&dataService!=null){
            bindData();
        }else{
            refreshStateOnResume = true;
        }
    }

    @Override
    public void callback(int eventType, Object result) {
        dataService = (IEdoDataService)result;
        bindData();
    }

    @Override
    public void onBackPressed() {
        finishMySelf();
    }

    @Override
    public void run() {
        cold = false;
    }

    @Override
    public void onClick(View v) {
        if(!cold){
            cold = true;
            AQUtility.postDelayed(this, 1000);
            if(v.getId()==R.id.common_title_left_img){
                finishMySelf();
            }else if(v==txtFooter){
                if(doId == 2045){
                    if(dataService.getAccessType()== 0){
                        // with access type 0, adding beyond an existing setting opens the premium page
                        UserPreference pref = UserManager.getInstance().getPreference(doId+"");
                        if(pref!=null&&pref.doSettings!=null){
                            HashMap<String,Object> mData = (HashMap<String,Object>) pref.doSettings.get("_multipleSettings");
                            if(mData!=null&&mData.size()>0){
                                Intent intent = new Intent(this,PremiumWebActivity.class);
                                intent.putExtra("featureId",3);
                                startActivity(intent);
                                return;
                            }
                        }
                    }
                }
                Intent intent = new Intent(this,RecipeSettingsActivity.class);
                intent.putExtra("TASK_TYPE", doId);
                // A fresh random id marks a new entry for the settings screen; editing an existing
                // row passes that entry's own "id" instead.
                intent.putExtra("prefId",UUID.randomUUID().toString());
                startActivity(intent);
            }
        }
    }

    @Override
    public void onClick(SwipeFrameLayout frameLayout) {
        if(!cold){
            cold = true;
            AQUtility.postDelayed(this, 1000);
            // The row's list position was stored as a tag by getView.
            int position = (Integer)frameLayout.getTag(R.id.position);
            Intent intent = new Intent(this,RecipeSettingsActivity.class);
            intent.putExtra("TASK_TYPE", doId);
            intent.putExtra("prefId",""+objects.get(position).get("id"));
            startActivity(intent);
        }
    }

    @Override
    public void onSwipe(SwipeFrameLayout frameLayout, boolean toLeft) {
        hasChanged = true;
        int position = (Integer)frameLayout.getTag(R.id.position);
        // The map key and the entry's "id" are the same string, so this removes the same entry
        // from the saved data as from the list.
        multiDoSettings.remove(""+objects.get(position).get("id"));
        objects.remove(position);
        // Counts after removal: with five or more entries the footer is hidden, matching the limit
        // of five. Deleting one of six leaves five and the footer stays hidden; deleting one of
        // five leaves four and it reappears with the 50dp top margin; an empty list uses the 10dp
        // margin.
        int count = adapter.getCount();
        if(count>4){
            footer.setVisibility(View.GONE);
        }else{
            footer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)txtFooter.getLayoutParams();
            if(count==0){
                params.setMargins(0,marginTop2,0,0);
            }else{
                params.setMargins(0,marginTop1,0,0);
            }
            // a changed margin alone does not lay the footer out again
            txtFooter.setLayoutParams(params);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMove(SwipeFrameLayout frameLayout, boolean toLeft, float percentage) {
        // At a full swipe (percentage 1 or more) the row turns fully red; before that it goes only
        // halfway, so a percentage of 0.5 gives a blend of 0.25.
        float percentFixed = 1;
        if(percentage<1){
            percentFixed = percentage/2;
        }

        // Each channel moves linearly from the gray toward the red; for example, a channel of 200
        // moving toward 40 at 0.25 gives 200 + (-160 × 0.25) = 160.
        int red = (int)(Color.red(backColor1)+(Color.red(backColorRed)-Color.red(backColor1))*percentFixed);
        int green = (int)(Color.green(backColor1)+(Color.green(backColorRed)-Color.green(backColor1))*percentFixed);
        int blue = (int)(Color.blue(backColor1)+(Color.blue(backColorRed)-Color.blue(backColor1))*percentFixed);

        frameLayout.getChildAt(0).setBackgroundColor(Color.rgb(red,green,blue));
    }

    @Override
    public void onClickBack(SwipeFrameLayout frameLayout) {
    }

    class MyAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // Zero until bindData has built the list.
            return objects!=null?objects.size():0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            SwipeFrameLayout frameLayout;
            if(view==null){
                frameLayout = (SwipeFrameLayout)getLayoutInflater().inflate(R.layout.item_recipe_multi,null);
                frameLayout.setCallback(RecipeSettingsMultiActivity.this);
            }else{
                frameLayout = (SwipeFrameLayout)view;
            }
            TextView txtTitle = (TextView)frameLayout.findViewById(R.id.item_recipe_multi_title);
            Object oo = objects.get(position);
            if(oo instanceof HashMap){
                Object oProp = ((HashMap<String,Object>)oo).get("_prefName");
                // A missing or blank "_prefName" shows as "Preference".
                String s = oProp==null||"".equals(oProp.toString())?"Preference":oProp.toString();
                txtTitle.setText(s);
            }else{
                txtTitle.setText("Item:"+position+"1");
            }
            // Recycled views are reused, so the position tag is reset on every bind; the swipe and
            // click callbacks read it back.
            frameLayout.setTag(R.id.position,position);
            return frameLayout;
        }
    }

    private void bindData(){
        preference = UserManager.getInstance().getPreference(doId+"");
        if(preference == null) {
            preference = new UserPreference(doId, true);
            preference.doSettings = new HashMap<String, Object>();
        }else if(preference.doSettings==null){
            preference.doSettings = new HashMap<String, Object>();
        }else{
            multiDoSettings = (HashMap<String,Object>)preference.doSettings.get("_multipleSettings");
        }

        // When no "_multipleSettings" map exists, any existing flat settings become a single entry
        // with a new random id, copying every key. The new map is stored back into doSettings so
        // that later saves include it.
        if(multiDoSettings==null){
            multiDoSettings = new HashMap<String,Object>();
            if(preference.doSettings.size()>0){
                HashMap<String,Object> sub = new HashMap<String,Object>();
                String key = UUID.randomUUID().toString();
                sub.put("id",key);
                for(String str:preference.doSettings.keySet()){
                    sub.put(str,preference.doSettings.get(str));
                }
                multiDoSettings.put(key,sub);
            }
            preference.doSettings.put("_multipleSettings",multiDoSettings);
        }

        originalCount = multiDoSettings.size();

        objects = new ArrayList<HashMap<String,Object>>();
        for(Object oo:multiDoSettings.values()){
            if(oo instanceof HashMap){
                objects.add((HashMap<String,Object>)oo);
            }
        }
        Collections.sort(objects,new SettingsComparator());


        // Same footer rule as onSwipe: hidden above four entries, otherwise shown with a top
        // margin that depends on whether the list is empty.
        int count = adapter.getCount();
        if(count>4){
            footer.setVisibility(View.GONE);
        }else{
            footer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)txtFooter.getLayoutParams();
            if(count==0){
                params.setMargins(0,marginTop2,0,0);
            }else{
                params.setMargins(0,marginTop1,0,0);
            }
            // a changed margin alone does not lay the footer out again
            txtFooter.setLayoutParams(params);
        }
        adapter.notifyDataSetChanged();
    }

    private void finishMySelf(){
        // Before the service or the data has arrived there is nothing to save.
        if(dataService==null||multiDoSettings==null){
            finish();
            return;
        }
        // After deletions the whole doSettings is saved, with the flag set only when entries
        // remain.
        if(hasChanged){
            //save
            if(multiDoSettings.size()==0){
                dataService.saveUserSettings(doId,false,preference.doSettings);
            }else {
                dataService.saveUserSettings(doId,true,preference.doSettings);
            }
        }else{
            // Without deletions, a save happens only when the task's active state disagrees with
            // whether entries exist. An active task with zero entries is saved with false; an
            // inactive task with entries is saved with true.
            Recipe recipe = dataService.getRecipeById(doId);
            if(recipe.isActive()&&multiDoSettings.size()==0){
                dataService.saveUserSettings(doId,false,preference.doSettings);
            }else if(!recipe.isActive()&&multiDoSettings.size()>0){
                dataService.saveUserSettings(doId,true,preference.doSettings);
            }
        }
        finish();
    }

    class SettingsComparator implements Comparator<HashMap<String,Object>>{

        @Override
        public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
            // String concatenation turns a missing name into "null", so unnamed entries sort as
            // that word; the comparison ignores case.
            String s1 = ""+lhs.get("_prefName");
            String s2 = ""+rhs.get("_prefName");
            return s1.compareToIgnoreCase(s2);
        }

    }
}
