/*
 * Lists added contacts, with each row showing a title and its last-update time. Entries build up
 * in one JSONArray through the addData overloads. getView reads them by position and reuses row
 * views through ViewHolder.
 */
package com.sytevia.ui30.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytevia.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactAddAdapter extends BaseAdapter {

    final static String TAG = ContactAddAdapter.class.getSimpleName();
    FragmentActivity context;
    JSONArray objects;
    SimpleDateFormat format;

    public ContactAddAdapter(FragmentActivity activity) {
        context = activity;
        // The pattern gives the month abbreviation, a two-digit day and the year, a middle dot,
        // then 12-hour time with AM or PM, in US English.
        format = new SimpleDateFormat("MMM dd, yyyy \u00b7 hh:mm a", Locale.US);
        objects = new JSONArray();
    }

    /**
     * Appends rather than replaces. Neither overload calls notifyDataSetChanged, so the caller
     * must refresh the list after adding. A null array or object adds nothing.
     */
    public void addData(JSONArray jsonArray) {
       if (jsonArray != null) {
           for (int i = 0; i<jsonArray.length(); i++) {
               objects.put(jsonArray.optJSONObject(i));
           }
       }
    }

    public void addData(JSONObject jsonObject) {
        if (jsonObject != null) {
            objects.put(jsonObject);
        }
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the JSON entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        JSONObject obj = objects.optJSONObject(position);

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.item_contact_added, null);
            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.item_contact_added_title);
            holder.txtSubTitle = (TextView) convertView.findViewById(R.id.item_contact_added_subtitle);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.txtTitle.setText(obj.optString("title") + "");
        // lastUpdateDate is in seconds and Date takes milliseconds, hence the factor 1000. A
        // missing value reads as 0, the start of the epoch.
        String strDate = format.format(new Date(obj.optLong("lastUpdateDate") * 1000));
        holder.txtSubTitle.setText(strDate+"");
        // Stores the position under a separate key because the plain tag already holds the
        // ViewHolder.
        convertView.setTag(R.id.position, position);

        return convertView;
    }

    public static class ViewHolder {
        public TextView txtTitle;
        public TextView txtSubTitle;
    }
}
