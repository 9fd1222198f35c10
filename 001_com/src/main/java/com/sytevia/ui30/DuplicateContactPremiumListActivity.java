/*
 * Lists contact names passed in the starting intent and opens the tapped contact in the system
 * contacts viewer. The extras "ids" and "names" are parallel arrays: the adapter shows names[i],
 * and a click on row i looks up ids[i] in the contacts provider, so both arrays need the same
 * order and length.
 */
package com.sytevia.ui30;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.utils.EdoReporting;

public class DuplicateContactPremiumListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener {

    String names[], ids[];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdoReporting.logEvent("S_DuplicateContactPremiumList");
        setContentView(R.layout.activity_list);
        Bundle bundle = getIntent().getExtras();
        CommonTitle title = (CommonTitle)findViewById(R.id.activity_list_title);
        title.setTitle("Duplicate Contacts");
        // Without extras no adapter is set, so the list stays empty and the progress bar is left
        // visible.
        if(null != bundle){
            ids = bundle.getStringArray("ids");
            names = bundle.getStringArray("names");
            DuplicateContactAdapter adapter = new DuplicateContactAdapter();
            ListView listView = (ListView)findViewById(R.id.activity_list_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            findViewById(R.id.activity_list_progress_bar1).setVisibility(View.GONE);
        }
    }


    class DuplicateContactAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A missing names array yields an empty list rather than an exception.
            return null==names?0:names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(null == convertView){
                convertView = getLayoutInflater().inflate(R.layout.item_simple_text_with_right_arrow, null);
            }
            // The inflated layout's root is cast directly to TextView, so the row layout must be a
            // bare TextView.
            TextView txtTitle = (TextView)convertView;
            txtTitle.setText(names[position]);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Cursor c = null;
        try{
            // The query checks that the contact still exists before opening it, because the ids
            // were taken when the duplicates were found.
            c = getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts._ID + "=?",
                    new String[]{
                            ids[i]
                    },
                    null
            );
            if(c.getCount()>0){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ids[i]));
                // With this flag the contact viewer is cleared from the task when the task is
                // reset, so relaunching returns to this app's screen rather than the viewer.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            }
            else {
                EdoDialogFragment dialogFragment = EdoDialogFragment.alert2("Contact does not found", "Looks like your address book has changed since these duplicates were found.", android.R.drawable.ic_dialog_info, null);
                dialogFragment.show(getSupportFragmentManager(), "alert");
            }
        }
        catch(Exception ex){
            // Query failures, including a null cursor, are only printed, and the cursor is still
            // closed in finally.
            ex.printStackTrace();
        }
        finally{
            if(c!=null){
                c.close();
            }
        }
    }
}
