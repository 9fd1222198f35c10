/*
 * Lists the contacts excluded from duplicate detection and lets the user delete checked entries.
 * onCreate sets up the title and DAL and requests the data service. callback loads every stored
 * row into list and hands it to DuplicateContactIgnoreAdapter. When rows exist, it also adds a
 * select/unselect header and a Delete footer that starts hidden. Leaving the screen goes through
 * finishMySelf, which asks the service to rediscover only after a delete.
 */
package com.sytevia.ui30;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.dal.EdoContactDuplicateExcludedDAL;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.adapter.DuplicateContactIgnoreAdapter;
import com.sytevia.utils.EdoReporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class DuplicateContactExcludedActivity extends BaseActivity implements
		IEdoDataCallback, View.OnClickListener {
	ListView listView;
	DuplicateContactIgnoreAdapter adapter;
	Button btnRemove;
	IEdoDataService dataService;
	/**
	 * Set by any Delete click, even one with nothing checked; read by finishMySelf.
	 */
	boolean isChanged;
	View btnSelectAll;
	View btnUnSelectAll;
	EdoContactDuplicateExcludedDAL contactDuplicateExcludedDAL;

	ArrayList<ContentValues> list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		EdoReporting.logEvent("S_DuplicateContactExcluded");

		setContentView(R.layout.activity_duplicate_contact_excluded);

		listView = (ListView) findViewById(R.id.activity_duplicate_contact_ignore_list);
		CommonTitle commonTitle = (CommonTitle) findViewById(R.id.activity_duplicate_contact_ignore_title);
		commonTitle.setLeftImgCallback(this);
		
		contactDuplicateExcludedDAL = new EdoContactDuplicateExcludedDAL();
		EdoApplication.getDataService(this);
	}

	@Override
	public void callback(int callbackId, Object param) {
		dataService = (IEdoDataService) param;

		adapter = new DuplicateContactIgnoreAdapter(this, dataService);
		Map<String, ContentValues> cvs = contactDuplicateExcludedDAL.query();
		// The map's values are copied into a list, so row order follows the map's iteration order.
		list = new ArrayList<ContentValues>(cvs.values());
		adapter.setData(list);

		// With no stored rows there is no header or footer, btnRemove stays null, and the empty
		// view is shown instead.
		if (list.size() > 0) {

			View header = getLayoutInflater().inflate(
					R.layout.item_duplicate_contact_select_unselect_header,
					null);
			btnSelectAll = header
					.findViewById(R.id.item_duplicate_contact_header_select_btn);
			btnUnSelectAll = header
					.findViewById(R.id.item_duplicate_contact_header_unselect_btn);

			btnSelectAll.setOnClickListener(this);
			btnUnSelectAll.setOnClickListener(this);

			View footer = getLayoutInflater().inflate(
					R.layout.item_footer_button, null);
			btnRemove = ((Button) footer.findViewById(R.id.item_footer_button));
			btnRemove.setText("Delete");
			btnRemove.setOnClickListener(this);

			listView.addHeaderView(header);
			listView.addFooterView(footer);
			btnRemove.setVisibility(View.GONE);
		}

		listView.setEmptyView(findViewById(R.id.activity_duplicate_contact_ignore_empty_list));
		listView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		finishMySelf();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.common_title_left_img: {
			finishMySelf();
			break;
		}
		case R.id.common_title_right_img: {

			break;
		}
		case R.id.item_footer_button: {
			// Each checked row is deleted by its _id from the DAL and removed from the adapter's
			// own collection.
			Collection<ContentValues> selectedItems = adapter
					.getCheckedItems();
			Collection<ContentValues> contacts = adapter.getData();

			isChanged = true;
			for (ContentValues selectedItem : selectedItems) {
				contactDuplicateExcludedDAL.delete(selectedItem
						.getAsString("_id"));
				contacts.remove(selectedItem);
			}

			btnRemove.setVisibility(View.GONE);
			// Checks are cleared after removal, so the next delete starts from an empty selection.
			adapter.selectAll(false);
			adapter.notifyDataSetChanged();
			break;
		}
		case R.id.item_duplicate_contact_header_select_btn: {
			adapter.selectAll(true);
			break;
		}
		case R.id.item_duplicate_contact_header_unselect_btn: {
			adapter.selectAll(false);
			break;
		}
		}
	}

	/**
	 * Toggles the Delete button; it relies on btnRemove, which exists only when callback found
	 * stored rows.
	 */
	public void showFooter(boolean show) {
		if (show) {
			btnRemove.setVisibility(View.VISIBLE);
		} else {
			btnRemove.setVisibility(View.GONE);
		}

	}

	private void finishMySelf() {
		// Rediscovery runs only when the service is bound and a delete happened.
		if (dataService != null && isChanged) {
			dataService.discoverLocal(1);
		}
		finish();
	}
}
