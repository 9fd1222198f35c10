/*
 * Shows a grid of twelve fixed account providers, each drawn as an icon whose image and colour
 * reflect its connection state. onCreate builds the grid and asks the application for the data
 * service. Until the service arrives through callback, every tile is drawn greyed as not
 * connected. callback and later resumes call notifyDataSetChanged, so getView reads each
 * provider's state from the service again. Tapping a tile opens AccountInfoActivity with the
 * provider name as the "account_type" extra.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.PermissionManager;
import com.sytevia.customcontrols.EdoImageButton;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;
import java.util.Locale;

public class LinkedAccountsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IEdoDataCallback {
	GridView gridView;
	AccountsAdapter adapter;
	IEdoDataService dataService;
	/**
	 * Order fixes grid position, since onItemClick and getView both index this array by position.
	 * Lowercased names prefix the drawable names, e.g. "LinkedIn" gives "linkedin_connection".
	 */
	static final String[] PROVIDERS = {"Facebook","Instagram","Twitter","LinkedIn",
									   "Google","Yahoo","Exchange","IMAP",
									   "Dropbox","Evernote","Box","Salesforce"};
	/**
	 * False until the first onResume, which follows onCreate, so only later returns to this screen
	 * trigger a refresh.
	 */
	boolean refreshStateOnResume;
	/**
	 * Caches drawable resource ids by name, so EdoUtilities.getResId runs once per name for the
	 * life of the activity.
	 */
	HashMap<String, Integer> resMap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_linked_accounts);
		
		gridView = (GridView) findViewById(R.id.activity_linked_accounts_grid);
		gridView.setOnItemClickListener(this);
		
		adapter = new AccountsAdapter();
		gridView.setAdapter(adapter);
		
		resMap = new HashMap<String, Integer>();
		// The service is handed to callback, which stores it and redraws the tiles.
		EdoApplication.getDataService(this);
	}

	@Override
	public void callback(int result, Object data) {
		dataService = (IEdoDataService) data;
		adapter.notifyDataSetChanged();
	}

	class AccountsAdapter extends BaseAdapter {
		int itemSize, padding;
		
		public AccountsAdapter() {
			int screenWidth = EdoUtilities.getScreenWidth(LinkedAccountsActivity.this);
			
			float margin = LinkedAccountsActivity.this.getResources().getDimension(R.dimen.margin_s);
			
			// The cast applies before dividing, so this is integer division of the truncated
			// width. For 1080 px and a 12 px margin, (1080 - 48) / 3 = 344 px square tiles,
			// leaving four margins across three tiles.
			itemSize = (int) (screenWidth - margin*4.0f)/3;
			
			padding = (int) LinkedAccountsActivity.this.getResources().getDimension(R.dimen.margin_s_x);
		}
		
		@Override
		public int getCount() {
			return PROVIDERS.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EdoImageButton btnIcon;
			// New tiles get square itemSize layout params; recycled ones keep the params they
			// already have.
			if (convertView == null) {
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemSize, itemSize);
				btnIcon = new EdoImageButton(LinkedAccountsActivity.this);
				btnIcon.setLayoutParams(params);
			} else {
				btnIcon = (EdoImageButton) convertView;
			}
			
			String name = PROVIDERS[position];
			
			// 1 = connected, 3 = connection expired, anything else = not connected
			int conn = 2;
			// Without a service, conn stays 2, which falls to the greyed not-connected branch.
			if (dataService != null) {
				int providerType = PermissionManager.getProviderType(PROVIDERS[position]);
				conn = dataService.getConnectionState(providerType);
			}
			
			String drawableName;
			// Expired uses its own drawable; connected and not connected share one and differ only
			// in the black-and-white flag.
			if (conn == 3) {
				drawableName = name.toLowerCase(Locale.US) + "_connection_expired";
				btnIcon.setBlackWhite(false);
			} else if (conn == 1) {
				drawableName = name.toLowerCase(Locale.US) + "_connection";
				btnIcon.setBlackWhite(false);
			} else {
				drawableName = name.toLowerCase(Locale.US) + "_connection";
				btnIcon.setBlackWhite(true);
			}
			
			int async_file_id;
			if (resMap.containsKey(drawableName)) {
				async_file_id = resMap.get(drawableName);
			} else {
				async_file_id = EdoUtilities.getResId(drawableName, LinkedAccountsActivity.this, R.drawable.class);
				resMap.put(drawableName, async_file_id);
			}
			
			Object tag = btnIcon.getTag();
			// The tag records which drawable the button shows, so a recycled button already
			// showing this name skips decoding the bitmap again.
			if (tag == null || !drawableName.equals(tag.toString())) {
				Bitmap b = BitmapFactory.decodeResource(getResources(), async_file_id);
				btnIcon.setImage(b);
				btnIcon.setTag(drawableName);
			}
			
			return btnIcon;
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, AccountInfoActivity.class);
		intent.putExtra("account_type", PROVIDERS[position]);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (refreshStateOnResume) {
			if (dataService != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			refreshStateOnResume = true;
		}
	}
}
