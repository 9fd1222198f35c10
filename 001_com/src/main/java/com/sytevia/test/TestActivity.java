package com.sytevia.test;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.User;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.BaseActivity;
import com.sytevia.common.EdoConstants;

import java.util.Date;
import java.util.List;

/**
 * Developer screen listing what the data service reports about the signed-in user and the task
 * feed. The button asks again.
 */
public class TestActivity extends BaseActivity implements IEdoDataCallback, View.OnClickListener {

    public static final String TAG = "TestActivity";

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_list);
        ((CommonTitle) findViewById(R.id.activity_test_list_title)).setTitle("Debug UI");
        findViewById(R.id.activity_test_list_btn).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, R.layout.item_test_line);
        ((ListView) findViewById(R.id.activity_test_list_list)).setAdapter(adapter);
        EdoApplication.getDataService(this);
    }

    @Override
    public void onClick(View v) {
        EdoApplication.getDataService(this);
    }

    @Override
    public void callback(int result, Object data) {
        IEdoDataService dataService = (IEdoDataService) data;
        adapter.clear();
        adapter.add("Logged in: " + dataService.isLogin());
        adapter.add("Access type: " + dataService.getAccessType());
        adapter.add("Name: " + dataService.getUserInfo(EdoConstants.USERINFO_FIRSTNAME) + " " + dataService.getUserInfo(EdoConstants.USERINFO_LASTNAME));
        adapter.add("Email: " + dataService.getUserInfo(EdoConstants.USERINFO_EMAIL));
        adapter.add("Created: " + new Date(dataService.getUserCreateTime() * 1000L));
        adapter.add("Unread cards: " + dataService.getUnreadSmartTaskCount());
        adapter.add("Read cards: " + dataService.getReadSmartTaskCount());
        List<User.AccountKeyInfo> expired = dataService.getInvalidAccount();
        adapter.add("Expired accounts: " + (expired == null ? 0 : expired.size()));
    }
}
