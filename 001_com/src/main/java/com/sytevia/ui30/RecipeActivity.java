/*
 * Shows the user's managed recipes as sections in a pinned-header list, filled asynchronously from
 * the data service. onCreate only requests the service; when it arrives through callback, init
 * builds the adapter over an empty shared list, subscribes to data-change events and asks for the
 * recipes. dataCallback refills that shared list in place and refreshes the adapter, and the
 * change listener repeats the request for some event types. The back key and the title's left
 * image can both return to the smart task screen before finishing.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.recipe.RecipeManager;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.adapter.RecipeSectionAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.webengine.EdoWebdoEngine;
import com.pinnedheaderlistview.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecipeActivity extends BaseActivity implements IEdoDataCallback, View.OnClickListener, Runnable {

	IEdoDataService			dataService;
	PinnedHeaderListView 	pinnedListView ; 
	/**
	 * Shared by reference with the adapter, so it is cleared and refilled in place rather than
	 * replaced.
	 */
	List<RecipeManager.ManagedRecipe> 	recipeList; 
    RecipeSectionAdapter 	recipeSectionAdapter;
    /**
     * False when the activity was started without extras.
     */
    boolean					backToSmartList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		EdoReporting.logEvent("Recipe Settings");
		setContentView(R.layout.activity_recipe);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			backToSmartList = bundle.getBoolean("backToSmartList");
		}
		
		EdoWebdoEngine.getInstance().setPrefMode();
		
		// The service comes back through callback below, which is the only place init runs.
		EdoApplication.getDataService(this);
	}
	
	@Override
	public void callback(int result, Object data) {
		// Must be set before init, which calls listen and getManagedRecipe on it.
		dataService = (IEdoDataService)data;
		
		init();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers destruction before the service arrived; the listener and id 1
		// match the listen call in init.
		if (dataService != null) dataService.disconnect(edodataChangedCallback, 1);
	}
	
	@Override
	public void onBackPressed() {
		if (backToSmartList) {
			Intent intent = new Intent(RecipeActivity.this, SmartTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		
		finish();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		EdoLog.w(TAG, "onLowMemory");
		EdoReporting.logEvent("RecipeActivity.onLowMemory");
		if (recipeSectionAdapter == null || pinnedListView == null) return;
		// Keeps the visible row count plus one; with first visible 10 and last visible 14, 14 - 10
		// + 2 = 6 is passed.
		recipeSectionAdapter.clearCache(pinnedListView.getLastVisiblePosition() - pinnedListView.getFirstVisiblePosition() + 2);
	}
	
	private void init() {
        
		recipeList = new ArrayList<RecipeManager.ManagedRecipe>();
        
        recipeSectionAdapter = new RecipeSectionAdapter(this, recipeList);
        pinnedListView=(PinnedHeaderListView)findViewById(R.id.activity_recipe_pinnedListView);
        pinnedListView.setAdapter(recipeSectionAdapter);
        pinnedListView.setOnItemClickListener(null);
        // No item click listener is set, so the adapter handles selection itself.
        pinnedListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        // Subscribed with id 1, the same id that onDestroy disconnects.
        dataService.listen(edodataChangedCallback, 1);
        dataService.getManagedRecipe(dataCallback);
        
        CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_recipe_title);
        commonTitle.setLeftImgCallback(this);
        commonTitle.setRightImgCallback(this);
    }
	
	public PinnedHeaderListView getListView() {
		return pinnedListView;
	}
	
	public IEdoDataService getDataService() {
		return dataService;
	}
	
	/** Scroll to bottom if the item is the last or penultimate item of the last section */
	public void setItemSection(int section, int position, int rawPosition) {
		if (section == recipeList.size() - 1) {
			RecipeManager.ManagedRecipe recipe = recipeList.get(section);
			// Only the last two items qualify: with 5 items, size - 3 = 2, so positions 3 and 4
			// post the scroll to run after 300 ms.
			if (position > recipe.items.size() - 3) {
				AQUtility.postDelayed(this, 300L);
			}
		}
	}
	
	@Override
	public void run() {
		// Targets the item count, the end of the list, including section headers.
		pinnedListView.smoothScrollToPosition(pinnedListView.getCount());
	}
	
	IEdoDataCallback dataCallback = new IEdoDataCallback(){
		@Override
		public void callback(int result, Object data) {
			List<RecipeManager.ManagedRecipe> serverData=(List<RecipeManager.ManagedRecipe>)data;
			
			// An empty result keeps the progress bar and the previous list, but the adapter is
			// still notified.
			if (serverData.size()==0) {
				EdoLog.e(TAG, "recipelist is null");
			} else {
	    		findViewById(R.id.activity_recipe_progressBar1).setVisibility(View.GONE);
				
				recipeList.clear();
				recipeList.addAll(serverData);
			}
			
			recipeSectionAdapter.notifyDataSetChanged();
		}
	};
	
	IEdoDataChanged edodataChangedCallback = new IEdoDataChanged(){
		@Override
		public void callback(int type, int subType, String msgStr,Map<String, Object> extras) {
			// reload the recipes for recipe, new recipe item and linked account changes
			if (type == 2 || type == 8 || type == 16) {
				// Reuses dataCallback, so a reload replaces the list contents in place.
				dataService.getManagedRecipe(dataCallback);
			}
		}
	};



	@Override
	public void onClick(View v) {
		// Same exit path as onBackPressed.
		if (R.id.common_title_left_img == v.getId()) {
			if (backToSmartList) {
				Intent intent = new Intent(RecipeActivity.this, SmartTaskActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			
			finish();
		}
		else if (R.id.common_title_right_img == v.getId()){
			Intent intent = new Intent(RecipeActivity.this, LinkedAccountsActivity.class);
			startActivity(intent);
		}
	}
	
	
}
