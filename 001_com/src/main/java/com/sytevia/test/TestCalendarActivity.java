package com.sytevia.test;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sytevia.R;
import com.sytevia.calendar.EdoCalendarHelper;
import com.sytevia.calendar.EdoEvent;
import com.sytevia.customcontrols.CommonTitle;
import com.sytevia.ui30.BaseActivity;

import java.util.Date;
import java.util.List;

/**
 * Developer screen listing the device calendars and the events of the next seven days as the
 * calendar helper reads them. While it is in front, app pop-ups are allowed (see
 * AppEventReciver.isAllowShowNotification). The button reads again.
 */
public class TestCalendarActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "TestCalendarActivity";
    static final long WEEK_MILLIS = 7 * 24 * 3600 * 1000L;

    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_list);
        ((CommonTitle) findViewById(R.id.activity_test_list_title)).setTitle("Calendar Test");
        findViewById(R.id.activity_test_list_btn).setOnClickListener(this);
        adapter = new ArrayAdapter<String>(this, R.layout.item_test_line);
        ((ListView) findViewById(R.id.activity_test_list_list)).setAdapter(adapter);
        report();
    }

    @Override
    public void onClick(View v) {
        report();
    }

    private void report() {
        adapter.clear();
        for (ContentValues cv : EdoCalendarHelper.listCalendars(false)) {
            adapter.add("Calendar: " + cv.getAsString(EdoCalendarHelper.KEY_DISPLAY_NAME) + " ("
                    + cv.getAsString(EdoCalendarHelper.KEY_ACCOUNT_NAME) + ")");
        }
        long start = System.currentTimeMillis();
        long end = start + WEEK_MILLIS;
        List<EdoEvent> events = EdoCalendarHelper.fillCalendarEvents(
                EdoCalendarHelper.loadCalendarEvent(null, null, null, start, end), start, end);
        for (EdoEvent event : events) {
            adapter.add("Event: " + event.title + " at " + new Date(event.dueDate * 1000L));
        }
    }
}
