package com.sytevia.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.R;
import com.sytevia.contact.EdoContactDuplicateHelper;
import com.sytevia.contact.EdoContactMergeEntity;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.ui30.BaseActivity;

import java.util.List;

/**
 * Developer screen listing the duplicate contacts the duplicate finder reports, one line per
 * group with its account and number of rows. The button scans again.
 */
public class TestContactActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "TestContactActivity";

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_list);
        ((CommonTitle) findViewById(R.id.activity_test_list_title)).setTitle("Contact Test UI");
        findViewById(R.id.activity_test_list_btn).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, R.layout.item_test_line);
        ((ListView) findViewById(R.id.activity_test_list_list)).setAdapter(adapter);
        new ScanTask().execute();
    }

    @Override
    public void onClick(View v) {
        new ScanTask().execute();
    }

    class ScanTask extends AsyncTask<Void, Void, List<EdoContactMergeEntity>> {

        @Override
        protected List<EdoContactMergeEntity> doInBackground(Void... params) {
            return EdoContactDuplicateHelper.findDuplicateContact();
        }

        @Override
        protected void onPostExecute(List<EdoContactMergeEntity> duplicates) {
            adapter.clear();
            adapter.add("Duplicate groups: " + duplicates.size());
            for (EdoContactMergeEntity entity : duplicates) {
                adapter.add(entity.name + " (" + entity.account + "): " + entity.items.size() + " rows");
            }
        }
    }
}
