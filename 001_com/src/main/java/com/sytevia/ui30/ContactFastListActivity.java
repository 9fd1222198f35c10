/*
 * Lets the user pick a phone number or e-mail address from the device contacts, or type one by
 * hand, and hands it back to the caller as a result Intent holding "name", the mode and either
 * "phone" or "email". onCreate reads the mode from the launch extras, builds the adapter and
 * starts ContactAsyncTask, which loads the full list off the main thread through readContacts.
 * Each edit of the search box goes to the adapter's ArrayFilter, which queries the provider again
 * through the same readContacts and swaps the adapter's list. The mode is fixed at creation and
 * shared by the activity, the adapter and every query.
 */
package com.sytevia.ui30;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;

public class ContactFastListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	static final String TAG = ContactFastListActivity.class.getSimpleName();
	
	public static final int MODE_PHONE = 0;
	public static final int MODE_EMAIL = 1;
	public static final String MODE = "mode";
	
	/**
	 * Stays e-mail when there are no extras or no "mode" key.
	 */
	int mode = MODE_EMAIL;
	
	ListView listView;
	ProgressBar progressBar;
	EditText filterText;
	ContactAdapter adapter;
	CommonTitle commonTitle;
	static final int ID_ADD = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact2);
		Bundle bundle=getIntent().getExtras();
		if(bundle!=null){
			mode=bundle.getInt(MODE, MODE_EMAIL);
		}
		progressBar = (ProgressBar)findViewById(R.id.activity_contact_progressbar);
		listView = (ListView)findViewById(R.id.activity_contact_list);
		listView.setOnItemClickListener(this);
		
		adapter = new ContactAdapter(this, mode);
		listView.setAdapter(adapter);
		
		filterText = (EditText)findViewById(R.id.edit_search);
		filterText.addTextChangedListener(filterTextWatcher);

		commonTitle = (CommonTitle) findViewById(R.id.activity_contact_title);
		commonTitle.setRightImgCallback(this);
		
		// Started last because onPreExecute and onPostExecute use progressBar and adapter, which
		// must already be assigned.
		new ContactAsyncTask().execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher so later text events no longer reach the adapter's filter.
		filterText.removeTextChangedListener(filterTextWatcher);
	}

	@Override
	public void onClick(View v) {
		// Lets the user type a phone number or e-mail address by hand
		EdoDialogFragment fragment=EdoDialogFragment.input("Contact", "", R.string.empty_string, InputType.TYPE_CLASS_TEXT, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText editInput=(EditText)((AlertDialog)dialog).findViewById(R.id.dialog_settings_input_edit);
				String editInputString=editInput.getEditableText().toString().trim();
				if(mode==MODE_PHONE){
					// Only plain digits pass, so "0612345678" is accepted but "+33 612" or "06-12"
					// shows the alert. The typed value is also used as the name, since there is no
					// contact behind it.
					if(!TextUtils.isEmpty(editInputString) && TextUtils.isDigitsOnly(editInputString)){
						Intent data = new Intent();
						data.putExtra("name", editInputString);
						data.putExtra(MODE, mode);
						data.putExtra("phone", editInputString);
						setResult(RESULT_OK, data);
						finish();
					}
					else{
						EdoDialogHelper.alert(ContactFastListActivity.this, R.string.invalid_phone_no);
					}
				}
				else{
					// Only input accepted by EdoUtilities.checkEmail closes the activity; anything
					// else shows the invalid-address alert.
					if(EdoUtilities.checkEmail(editInputString)){
						Intent data = new Intent();
						data.putExtra("name", editInputString);
						data.putExtra(MODE, mode);
						data.putExtra("email", editInputString);
						setResult(RESULT_OK, data);
						finish();
					}
					else{
						EdoDialogHelper.alert(ContactFastListActivity.this, R.string.invalid_email);
					}
				}
			}
		});
		fragment.show(getSupportFragmentManager(), "input");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Values are read back from the row's views because the adapter's getItem returns null.
		// getText yields CharSequence extras here, while the typed path stores Strings.
		TextView txtName = (TextView)view.findViewById(R.id.item_contact_name);
		TextView txtValue = (TextView)view.findViewById(R.id.item_contact_tel_email);
		Intent data = new Intent();
		data.putExtra("name", txtName.getText());
		data.putExtra(MODE, mode);
		if(mode==MODE_PHONE){
			data.putExtra("phone", txtValue.getText());
		}
		else{
			data.putExtra("email", txtValue.getText());
		}
		setResult(RESULT_OK, data);
		finish();
	}
	
	/**
	 * Returns one ContentValues per provider row, with every column stored as a string under its
	 * column name. A query that fails, returns null or runs out of memory part-way is caught, and
	 * whatever rows were gathered so far are returned. The list is therefore empty but never null.
	 */
	static final List<ContentValues> readContacts(Context ctx, String filterName, int mode){
		List<ContentValues> list=new ArrayList<ContentValues>();
		Cursor cursor=null;
		try{
			if(mode==MODE_PHONE){
				// An empty or null filter lists every phone row; otherwise the encoded name is
				// appended to the filter URI and the provider does the matching.
				Uri uri =TextUtils.isEmpty(filterName) ? Phone.CONTENT_URI : Uri.withAppendedPath(Phone.CONTENT_FILTER_URI, Uri.encode(filterName));
				// Phone rows carry only id, name and number, ordered case-insensitively by name so
				// that "alice" sorts next to "Alice".
				cursor=ctx.getContentResolver().query(uri,new String[]{
						Contacts._ID,
						Contacts.DISPLAY_NAME,
						Phone.NUMBER
				}, null, null, "LOWER("+Contacts.DISPLAY_NAME+") ASC");
			}
			else{
				Uri uri =TextUtils.isEmpty(filterName) ? Email.CONTENT_URI : Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(filterName));
				// E-mail rows fetch all columns in the provider's order, so the name column
				// present can vary; getView falls back through several keys.
				cursor=ctx.getContentResolver().query(uri, null, null, null, null);
			}
			while(cursor.moveToNext()){
				ContentValues cv=new ContentValues();
				int count = cursor.getColumnCount();
				for(int i=0;i<count;i++){
					cv.put(cursor.getColumnName(i), cursor.getString(i));
				}
				list.add(cv);
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		catch(OutOfMemoryError ex){
			ex.printStackTrace();
		}
		finally{
			if(cursor!=null){
				cursor.close();
			}
		}
		return list;
	}
	
	class ContactAsyncTask extends AsyncTask<Void, Void, List<ContentValues>>{

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected List<ContentValues> doInBackground(Void... params) {
			// A null filter selects the unfiltered content URI, so the first load shows every
			// contact.
			return readContacts(ContactFastListActivity.this, null,mode);
		}

		@Override
		protected void onPostExecute(List<ContentValues> list) {
			progressBar.setVisibility(View.GONE);
			adapter.list = list;
			adapter.notifyDataSetChanged();
			// Shows the empty view when the load found no rows, including when the query failed.
			if(list==null || list.size()==0){
				findViewById(R.id.activity_contact_empty_view).setVisibility(View.VISIBLE);
			}
			else{
				findViewById(R.id.activity_contact_empty_view).setVisibility(View.GONE);
			}
		}
		
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Guards against text events arriving before onCreate has built the adapter.
            if (adapter != null) {
            	adapter.getFilter().filter(s);
            }
        }
    };
	
	/**
	 * Lists the ContentValues rows from readContacts. The list stays null until the first load or
	 * filter result arrives, and getCount reports 0 meanwhile.
	 */
	static class ContactAdapter extends BaseAdapter implements Filterable{
		List<ContentValues> list;
		int mode;
		Activity ctx;
		private ArrayFilter filter;
		
		public ContactAdapter(Activity ctx,int mode) {
			this.mode=mode;
			this.ctx=ctx;
		}

		@Override
		public int getCount() {
			return list==null?0:list.size();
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
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused and only their two text views are refilled.
			if(convertView==null){
				convertView=ctx.getLayoutInflater().inflate(R.layout.item_contact, null);
			}
			TextView txtName=(TextView)convertView.findViewById(R.id.item_contact_name);
			TextView txtValue=(TextView)convertView.findViewById(R.id.item_contact_tel_email);
			ContentValues cv=list.get(position);
			// In e-mail mode the first name key present wins, ending with the address itself.
			// containsKey is true even for a null value, so a row whose DISPLAY_NAME column exists
			// but is empty shows a blank name.
			if(mode==MODE_PHONE){
				txtName.setText(cv.getAsString(Contacts.DISPLAY_NAME));
				txtValue.setText(cv.getAsString(Phone.NUMBER));
			}
			else{
				String fName=null;
				if(cv.containsKey(Contacts.DISPLAY_NAME)){
					fName=Contacts.DISPLAY_NAME;
				}
				else if(cv.containsKey(Contacts.DISPLAY_NAME_ALTERNATIVE)){
					fName=Contacts.DISPLAY_NAME_ALTERNATIVE;
				}
				else if(cv.containsKey(Email.DISPLAY_NAME)){
					fName=Email.DISPLAY_NAME;
				}
				else{
					fName=Email.ADDRESS;
				}
				txtName.setText(cv.getAsString(fName));
				txtValue.setText(cv.getAsString(Email.ADDRESS));
			}
			return convertView;
		}

		@Override
		public Filter getFilter() {
			if(filter==null){
				filter=new ArrayFilter();
			}
			return filter;
		}
		
		/**
		 * Filter runs performFiltering on its own worker thread, so the provider query there does
		 * not block typing; publishResults then runs on the UI thread.
		 */
		private class ArrayFilter extends Filter {

	        @Override
	        protected FilterResults performFiltering(CharSequence prefix) {
	        	FilterResults results = new FilterResults();
	        	// Lowercased before querying; an empty prefix after deleting all text reloads the
	        	// full list.
	        	String queryStr = prefix.toString().toLowerCase();
	        	
	        	List<ContentValues> result = readContacts(ctx, queryStr, mode);
	        	results.values = result;
	        	results.count = result.size();
	        	return results;
	        }
	        
	        @Override
	        public CharSequence convertResultToString(Object resultValue) {
	        	return super.convertResultToString(resultValue);
	        }

	        @SuppressWarnings("unchecked")
			@Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	            // The list is replaced even when it is empty, so typing "zz" with no match leaves
	            // zero rows.
	            if (results.values != null) {
	            	list = (List<ContentValues>) results.values;
	            }

	            // No matches invalidates the data set rather than just notifying a change.
	            if (results.count > 0) {
	                notifyDataSetChanged();
	            } else {
	                notifyDataSetInvalidated();
	            }
	        }
	    }
		
	}
}
