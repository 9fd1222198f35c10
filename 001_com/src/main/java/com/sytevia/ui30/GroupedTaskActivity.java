/*
 * Lists every smart task of one type, taken from the "task_type" intent extra, and opens or runs a
 * task when its row is tapped. Without extras the activity finishes at once. The activity is its
 * own data-service callback: once the service arrives, it subscribes to data changes and loads the
 * tasks. After that, every change notification except type 16 reloads the list, and onDestroy
 * unsubscribes. A title-bar button rejects all listed tasks after a confirmation. Row taps are
 * throttled to one per second, then sent by taskType to a dedicated screen, to the detail screen,
 * or to a background EdoDoHelper run.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.op.EdoDoHelper;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataChanged;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.ui30.adapter.GroupTaskHTMLAdapter;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedTaskActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener,PullToRefreshBase.OnRefreshListener<ListView>,IEdoDataCallback,Runnable{
	   public static final String TAG = GroupedTaskActivity.class.getSimpleName();
	    int type;
		CommonTitle commonTitle;
		PullToRefreshListView mPullRefreshListView;

		ListView actualListView;
		View emptyView;

		GroupTaskHTMLAdapter adapter;
		IEdoDataService dataService;
		static final int DEL_ID = 6;
		static final int CANCEL_ID = 7;
	
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        Bundle bundle = getIntent().getExtras();
	        if(bundle != null){
	            type = bundle.getInt("task_type");
				init();
				// init runs first so the list and empty view exist by the time callback calls
				// bindData.
				EdoApplication.getDataService(this);
	        } else {
	            finish();
	        }
	    }
	    
	    @Override
		public void callback(int result, Object data) {
	    	dataService = (IEdoDataService)data;
	    	// Subscribes with the same arguments that onDestroy passes to disconnect.
	    	dataService.listen(dataChangedCallback, 0);
	    	bindData();
		}
	    @Override
	    protected void onDestroy() {
	    	EdoLog.i(TAG, "onDestroy");
	    	super.onDestroy();
	    	// The service may never have arrived, for example if the activity is destroyed before
	    	// the callback fires.
	    	if(dataService != null){
	    		dataService.disconnect(dataChangedCallback, 0);
	    	}
	    }
		
		void init(){
			setContentView(R.layout.activity_grouped_task);
			
	        commonTitle = (CommonTitle)findViewById(R.id.activity_grouped_task_common_title);
	        commonTitle.setRightImgCallback(this);
	        
	        int [] groupTaskTypes = this.getResources().getIntArray(R.array.grouped_task_types);
			String [] groupTaskTitle = this.getResources().getStringArray(R.array.grouped_task_titles);
			// The two resource arrays are parallel by index. The first matching type sets the
			// title; with no match the title is left as laid out.
			for(int i = 0; i < groupTaskTypes.length; i++){
				if(type == groupTaskTypes[i]){
					commonTitle.setTitle(groupTaskTitle[i]);
					break;
				}
			}
			
	        mPullRefreshListView = (PullToRefreshListView)findViewById(R.id.activity_grouped_task_pull_refresh_list);
	        mPullRefreshListView.setOnRefreshListener(this);

	        actualListView = mPullRefreshListView.getRefreshableView();

	        View footer = new View(this);
	        // A blank footer 10dp high is added below the last row.
	        footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AQUtility.dip2pixel(this,10)));
	        actualListView.addFooterView(footer);
	        
	        emptyView = this.findViewById(R.id.activity_grouped_task_empty_view);
			mPullRefreshListView.setEmptyView(emptyView);
			
			adapter = new GroupTaskHTMLAdapter(this);
	        mPullRefreshListView.setAdapter(adapter);
	        emptyView.setVisibility(View.GONE);
	        // Pull-to-refresh is switched off, so the list only reloads through
	        // dataChangedCallback.
	        mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {				
			case R.id.common_title_right_img: {
				
				    EdoDialogFragment dialog = EdoDialogFragment.confirm("Warning", "Are you sure you want to delete all tasks?", getString(R.string.delete),
				      getString(R.string.cancel), android.R.drawable.ic_dialog_info, new DialogInterface.OnClickListener() {
				          @Override
				          public void onClick(DialogInterface dialog, int which) {
				          	// Uses the list from the last bindData. Only the final taskReject
				          	// passes true: with 3 tasks, i=0 and i=1 pass false and i=2 passes
				          	// true. With an empty list nothing is rejected and the activity stays
				          	// open.
				          	if(tasks != null && !tasks.isEmpty()) {
    	                            int  lastIndex = tasks.size()-1;
    	                            for(int i = 0; i <= lastIndex; i++) {
    	                                Task task = tasks.get(i);
    	                                dataService.taskReject(task,(i == lastIndex));
    	                            }
    	                            EdoDialogHelper.toast(R.string.done);
    	                            finish();
    	                        }
				          }
				              
				    }, null);
				    dialog.show(getSupportFragmentManager(), "alert");
				}
				break;
			}
		}
	    
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			onItemClick(position);
		}
		
		public IEdoDataService getDataService() {
			return dataService;
		}
	    
	    
	    // Set while item clicks are ignored; cleared by run() one second later
	    boolean cold;

		@Override
		public void run() {
			cold = false;
		}
		
		public void onItemClick(int position){

				
			if( cold ){
				EdoLog.i(TAG, "cold time.");
				return;
			}
			// The flag is set before any work, and run() clears it one second later on the posted
			// callback.
			cold = true;
			AQUtility.postDelayed(this, 1000);
			
			List<Task> tasks = adapter.getData();
			// The row index is position-1. With 3 tasks, position 4 gives index 3, and 3 <= 3 logs
			// the error instead of reading past the end.
			if(tasks.size() <= position-1){
				EdoLog.e(TAG, "task size is less than position");
			}else{
				final Task task = tasks.get(position-1);
				if(task == null){
					EdoLog.e(TAG, "task is null");
					EdoReporting.logError("DATA_ERROR", "task is null");
				}else{
					// A state-1 task is accepted on open, and its "new" indicator is hidden
					// straight away instead of waiting for the next rebind.
					if(task.state == 1){
						EdoReporting.logEventForTask("2_Opn", task);
						dataService.taskAccept(task,false);
						GroupTaskHTMLAdapter.ViewHolder viewHolder = adapter.getViewHolder(task.taskId);
					
						if (viewHolder!=null && viewHolder.imgNewIndicator!=null)
						{
						    viewHolder.imgNewIndicator.setVisibility(View.GONE);
						}
					}
					
					// Each special task type opens its own screen with the task id; any other type
					// falls through to the generic handling below.
					if(task.taskType==100){
						Intent intent = new Intent(this,FacebookBirthdayActivity.class);
						intent.putExtra("TASK_ID", task.taskId);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					} else if( task.taskType == 2071
							|| task.taskType == 5452
							|| task.taskType == 5454
							|| task.taskType == 5453
							|| task.taskType == 2121
							|| task.taskType == 2073){
						Intent intent = new Intent( this, PhotoListActivity.class);
						intent.putExtra("TASK_ID", task.taskId);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}else if(task.taskType == 7){
						Intent intent = new Intent(this,DuplicateContactActivity.class);
						intent.putExtra("TASK_ID", task.taskId);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}else if (task.taskType == 5455) {	
						Intent intent = new Intent(this, ContactBatchAddActivity.class);
						intent.putExtra("TASK_ID", task.taskId);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}else if(task.taskType ==  2077){
						Intent intent = new Intent(this,DuplicateContactPremiumActivity.class);
						intent.putExtra("TASK_ID", task.taskId);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(intent);
					}
					else{
						// Tasks without a detail screen are executed in place with no UI, and the
						// outcome is shown only as a toast.
						if(task.hasDetailScreen())
						{
							Intent showTaskDetailIntent = new Intent(this,TaskDetailActivity.class);
							showTaskDetailIntent.putExtra("TASK_ID", task.getTaskId());
							showTaskDetailIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(showTaskDetailIntent);
						}
						else
						{
							EdoDoHelper edoDoHelper = new EdoDoHelper(this, task,new EdoOpHelperCallback() {
								@Override
								public void callback(int request, int result,
										String resultOjbject,
										HashMap<String, Object> extras) {
									// 0 is success and -4 is a network failure. A toast appears
									// only when the task's toastOnSuccess or toastOnFailed allows
									// it.
									if(result == 0){
				    					boolean toastOnSuccess =task.toastOnSuccess();
				    					if(toastOnSuccess)
				    						  EdoDialogHelper.toast(R.string.success);
				    				}else{
				    					boolean toastOnFailed =task.toastOnFailed();
				    					if(toastOnFailed)
				    						if(result == -4){
				    							EdoDialogHelper.toast(R.string.failed_since_network_issue);
				    						}else{
				    							EdoDialogHelper.toast(R.string.fail);
				    						}
				    				} 
									
								}
							});
							edoDoHelper.doItWithoutUI();
						}
					}
				}
			}
		}
		
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			if(dataService != null){
			}
		}
		List<Task> tasks;
		private void bindData(){
			// Integer.MAX_VALUE as the limit fetches all tasks of this type. onRefreshComplete
			// resets the pull header, and the empty view shows only when zero tasks come back.
			tasks = dataService.getSmartTaskByType(type, Integer.MAX_VALUE, null, null);
			mPullRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(
					EdoUtilities.dateShortString(System.currentTimeMillis()));
			mPullRefreshListView.onRefreshComplete();
			adapter.setData(tasks);
			if(tasks.size() > 0){
				emptyView.setVisibility(View.GONE);
			}else {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
		
		IEdoDataChanged dataChangedCallback = new IEdoDataChanged() {
			@Override
			public void callback(int type, int subType, String msgStr,
					Map<String, Object> extras) {
				try {
					EdoLog.i(TAG, "!!!!!data changed:"+type);
					// Type-16 notifications do not reload. Any exception from a reload is caught
					// and printed, so it never reaches the data service.
					if (type != 16) {
						bindData();
					}
                       
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
	
}
