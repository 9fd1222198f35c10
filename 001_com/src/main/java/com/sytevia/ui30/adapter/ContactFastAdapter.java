/*
 * Lists contacts with a name line and a second line whose content depends on the mode given at
 * construction. The list starts empty, and setDatasource swaps in the caller's list. getView reads
 * EdoContact entries from it by position.
 */
package com.sytevia.ui30.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytevia.R;

import java.util.ArrayList;
import java.util.List;

public class ContactFastAdapter extends BaseAdapter {

    Context ctx;
    List<EdoContact> contactList;
    //  0 - show phone, 1 - show email, 2 - show both
    int mode;

    public ContactFastAdapter(Context ctx, int mode) {
        this.ctx = ctx;
        this.contactList = new ArrayList<EdoContact>();
        this.mode = mode;
    }

    @Override
    public Object getItem(int position) {

        // Always returns null, so callers can't use getItem to fetch a contact.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when there is no view to reuse, but both text views are looked up
        // again on every call.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = (LinearLayout) inflater.inflate(R.layout.item_contact, null);
        }

        TextView nameView = (TextView) convertView.findViewById(R.id.item_contact_name);
        TextView telEmailView = (TextView) convertView.findViewById(R.id.item_contact_tel_email);

        nameView.setText(contactList.get(position).name);
        if( mode == 0 ){
            telEmailView.setText(contactList.get(position).phoneNo);
        }
        else if( mode == 1 ){
            telEmailView.setText(contactList.get(position).email);
        }
        else if( mode == 2 ){
            // In mode 2, a contact with both values shows the phone above the email on two lines.
            // With only one value, that one is shown alone; with neither, the line is empty.
            StringBuilder sb = new StringBuilder();
            String phoneNo = contactList.get(position).phoneNo;
            String email = contactList.get(position).email;
            if( !TextUtils.isEmpty(phoneNo) && !TextUtils.isEmpty(email) ){
                sb.append(phoneNo).append("\n").append(email);
            }
            else if(!TextUtils.isEmpty(phoneNo)){
                sb.append(phoneNo);
            }
            else if(!TextUtils.isEmpty(email)){
                sb.append(email);
            }
            telEmailView.setText(sb.toString());
        }

        return convertView;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the caller must
     * refresh. A null list would make getCount throw.
     */
    public void setDatasource(List<EdoContact> contacts) {
        this.contactList = contacts;
    }

    // helper class
    public static class EdoContact {
        /**
         * Plain holder filled by callers; this adapter never reads id.
         */
        public String id;
        public String name;
        public String phoneNo;
        public String email;
    }

}
