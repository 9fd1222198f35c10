package com.sytevia.test;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.R;
import com.sytevia.account.UserManager;
import com.sytevia.billing.util.EdoPurchaseQuery;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.op.EdoOpHelperCallback;
import com.sytevia.ui30.BaseActivity;

import java.util.HashMap;

/**
 * Developer screen showing what the billing query reports for the app's products: its result
 * code and message. The button queries again. It only reports; it upgrades nobody.
 */
public class TestPurchaseActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "TestPurchaseActivity";

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_list);
        ((CommonTitle) findViewById(R.id.activity_test_list_title)).setTitle("In-app purchase");
        findViewById(R.id.activity_test_list_btn).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, R.layout.item_test_line);
        ((ListView) findViewById(R.id.activity_test_list_list)).setAdapter(adapter);
        query();
    }

    @Override
    public void onClick(View v) {
        query();
    }

    private void query() {
        UserManager um = UserManager.getInstance();
        adapter.clear();
        adapter.add("User: " + um.getUserName() + ", access type " + um.getAccessType());
        final EdoPurchaseQuery query = new EdoPurchaseQuery(this, um.getUserName(), um.getAccessType());
        query.query(0, new EdoOpHelperCallback() {
            @Override
            public void callback(int request, int result, String resultObject, HashMap<String, Object> extras) {
                query.dispose();
                adapter.add("Query result: " + result);
                adapter.add("Message: " + resultObject);
                adapter.add("Extras: " + extras);
            }
        });
    }
}
