/*
 * Lists the permission names passed in the permissions extra and asks PermissionManager to connect
 * whichever one the user taps. A connect that returns code 0 drops that name from the list. When
 * the TASK_TYPE extra is positive, it then fetches the data service, looks up the recipe with that
 * id and closes the screen once that recipe reports its discovery permissions as connected.
 * onDestroy tells PermissionManager that this screen is gone.
 */
package com.sytevia.ui30;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.EdoPermissionCallback;
import com.sytevia.account.PermissionManager;
import com.sytevia.recipe.Recipe;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the requested permissions and connects each one the user taps.
 */
@SuppressWarnings("unused")
public class RequestPermissionsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
	public final String TAG = RequestPermissionsActivity.class.getSimpleName();
	public ArrayList<String> mPermissions;
	private MyAdapter mAdapter;

    private int taskType; 
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_permissions);
		final Bundle extra = getIntent().getExtras();
		// The intent has to carry extras, and if it carries no permissions list, the adapter shows
		// no rows.
		mPermissions = extra.getStringArrayList("permissions");
        // A missing TASK_TYPE reads as 0, which skips the recipe check after a connect.
        taskType = getIntent().getExtras().getInt("TASK_TYPE");
		EdoLog.d(TAG, "requesting permissions:" + mPermissions);
		mAdapter = new MyAdapter();
		final ListView listView = (ListView)findViewById(R.id.activity_request_permission_list);
		listView.setAdapter(mAdapter);
		listView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.list_animation));
		listView.setOnItemClickListener(this);	
	}
	
	@Override
	protected void onDestroy()
	{
		EdoLog.i(TAG, "onDestroy");
		
		super.onDestroy();
		PermissionManager.getInstance().onMultiPermissionDestroyed();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// The position indexes mPermissions directly, because the adapter rows mirror that list.
		final String permission = mPermissions.get(position);		
		EdoLog.v(TAG, "request permission for " + permission);			
		PermissionManager.getInstance().connect(permission,this,new EdoPermissionCallback(){

			@Override
			public void callback(int code, HashMap<String, Object> extra)
			{
				if(code == 0)
				{
					if(mPermissions.size() > 0)
					{
						// Removes the first entry equal to the connected name, and the size check
						// skips this once the list is empty.
						mPermissions.remove(permission);
						mAdapter.notifyDataSetChanged();
					}
                    if(taskType > 0)
                    {
                        EdoApplication.getDataService(new IEdoDataCallback()
                        {
                            @Override
                            public void callback(int result, Object data)
                            {
                                IEdoDataService dataService = (IEdoDataService) data;
                                // taskType is used as the recipe id. If no recipe is found, or its
                                // permissions are still incomplete, the screen stays open for the
                                // remaining rows.
                                Recipe recipe = dataService.getRecipeById(taskType);
                                if(recipe != null)
                                {
                                    if(recipe.arePermissionsConnectedForDiscovery())
                                        finish();
                                }
                            }
                        });
                    }
				}				
			}

		});

	}
	

	
	/**
	 * Reads mPermissions from the activity; getItem and getItemId return null and 0, so rows are
	 * matched by position alone.
	 */
	class MyAdapter extends BaseAdapter
	{

		@Override
		public int getCount() 
		{
			return (mPermissions!=null) ? mPermissions.size():0;
		}

		@Override
		public Object getItem(final int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses convertView when one is given and otherwise inflates item_simple_text1, and
			// each row shows one permission name.
			if(convertView == null)
			{
				convertView =  getLayoutInflater().inflate(R.layout.item_simple_text1, null);
			}

			
			final TextView txtView = (TextView)convertView.findViewById(R.id.item_simple_text_txt);
			txtView.setText(mPermissions.get(position));

			return convertView;
		}	
	
		
	}

}
