/*
 * Lists restorable merge records, held either as ContentValues rows or as JSONObject groups, with
 * a checkbox per row and a set of ticked positions. Items enter one at a time through addData,
 * which drops any whose EDOUniqueID appears in the restored-id set read from EdoContactRestoredDAL
 * when the adapter is built. Every selection change, from a row click or selectAll, reports the
 * new count to the activity through onItemSelectedChanged before redrawing. Rows are recycled with
 * a ViewHolder in the plain tag and the row position in a keyed tag read back by the click
 * handler.
 */
package com.sytevia.ui30.adapter;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.dal.EdoContactRestoredDAL;
import com.sytevia.ui30.DuplicateContactRestoreActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class DuplicateContactRestore2Adapter<T> extends BaseAdapter implements View.OnClickListener {
    final String TAG = DuplicateContactRestore2Adapter.class.getSimpleName();
    DuplicateContactRestoreActivity context;
    SimpleDateFormat format;
    Set<Integer> selectedItems;
    ArrayList<T> objects;
    /**
     * Snapshot taken once at construction; ids restored afterwards are not filtered out until a
     * new adapter is built.
     */
    Set<String> restoredSet;

    public DuplicateContactRestore2Adapter(DuplicateContactRestoreActivity context){

        this.context = context;
        selectedItems = new HashSet<>();
        objects = new ArrayList<>();
        // US month abbreviations and a 12-hour clock with AM/PM, split by a middle dot; Locale.US
        // keeps the text English whatever the device locale.
        format = new SimpleDateFormat("MMM dd, yyyy \u00b7 hh:mm a", Locale.US);
        restoredSet = EdoContactRestoredDAL.query();
    }

    /**
     * Does not call notifyDataSetChanged, so a caller adding a batch must trigger the redraw
     * itself once it is done.
     */
    public void addData(T data){
        String EDOUniqueID = "";
        if(data instanceof ContentValues) {
            EDOUniqueID = ((ContentValues) data).getAsString("EDOUniqueID");
        } else if(data instanceof JSONObject) {
            EDOUniqueID = ((JSONObject) data).optString("EDOUniqueID");
        }

        // skip entries that have already been restored
        if(restoredSet.contains(EDOUniqueID)) {
            return;
        }
        objects.add(data);
    }

    public Collection<T> getData(){
        return objects;
    }

    /**
     * Rows come back in the set's iteration order, which need not match their order in the list.
     */
    public Collection<T> getCheckedItems(){
        ArrayList<T> selected = new ArrayList<>();
        for(int i : selectedItems) {
            selected.add(objects.get(i));
        }
        return selected;
    }

    public void selectAll(boolean select){

        selectedItems.clear();
        if(select) {
            for (int i = 0; i < objects.size(); i++) {
                selectedItems.add(i);
            }
        }
        context.onItemSelectedChanged(selectedItems.size());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return objects == null ? 0 : objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        T cv = objects.get(position);

        if(convertView == null){
            convertView = context.getLayoutInflater().inflate(R.layout.item_duplicate_contact_restore, null);
            convertView.setOnClickListener(this);

            holder = new ViewHolder();
            holder.chkSelected = (CheckBox) convertView.findViewById(R.id.item_duplicate_contact_restore_checked);
            holder.txtTitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_restore_title);
            holder.txtSubTitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_restore_subtitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // ContentValues rows set only the title; the JSON branch also sets or hides the subtitle.
        if(cv instanceof ContentValues) {
            String contactName = ((ContentValues) cv).getAsString("contact_name");
            holder.txtTitle.setText(contactName);
        } else if(cv instanceof JSONObject) {
            JSONObject json = (JSONObject) cv;
            String contactName = json.optString("name");
            // The title combines group name and member count, so a group named "X" with three
            // entries under "contacts" reads "X(3)".
            int contactSize = json.optJSONArray("contacts").length();
            holder.txtTitle.setText(String.format(Locale.US, "%s(%d)", contactName, contactSize));

            // optLong gives 0 both for a missing key and for a stored 0, and either case hides the
            // subtitle; any other value is treated as epoch milliseconds.
            long completedDate = json.optLong("completedDate");
            if(completedDate == 0) {
                holder.txtSubTitle.setVisibility(View.GONE);
            } else {
                holder.txtSubTitle.setVisibility(View.VISIBLE);
                holder.txtSubTitle.setText("Merged at " + format.format(new Date(completedDate)));
            }
        }

        holder.chkSelected.setChecked(selectedItems.contains(position));

        // Keyed tag keeps the ViewHolder in the plain tag intact; it is rewritten on each bind
        // since recycled rows change position.
        convertView.setTag(R.id.position, position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        //todo: check if obj is null?
        int position = (int) v.getTag(R.id.position);
        if (selectedItems.contains(position)) {
            selectedItems.remove(position);
        } else {
            selectedItems.add(position);
        }

        // The count is sent on every toggle, not only when crossing zero: ticking rows 0 and 2
        // sends 1 then 2, and unticking row 0 then sends 1.
        context.onItemSelectedChanged(selectedItems.size());
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView txtTitle;
        public TextView txtSubTitle;
        public CheckBox chkSelected;
    }
}
