/*
 * Lists merged contacts as ContentValues rows, showing each name with the time it was merged, and
 * lets the user tick rows to act on. setData copies the given collection and resets the selection,
 * so positions in the selection set index the current copy. Row clicks and selectAll both report
 * the selected count to the owning activity and then redraw. Each recycled row keeps a ViewHolder
 * in its plain tag and its current position in a keyed tag read back by the click handler.
 */
package com.sytevia.ui30.adapter;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.ui30.DuplicateContactRestoreActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class DuplicateContactRestoreAdapter extends BaseAdapter implements View.OnClickListener {
    static final String TAG = DuplicateContactRestoreAdapter.class.getSimpleName();
    DuplicateContactRestoreActivity context;
    /**
     * Null until setData runs; getCount treats that as empty, while selectAll, getCheckedItems and
     * getView need setData to have run first.
     */
    ArrayList<ContentValues> objects;
    SimpleDateFormat format;
    Set<Integer> selectedItems;

    public DuplicateContactRestoreAdapter(DuplicateContactRestoreActivity context){

        this.context = context;
        selectedItems = new HashSet<>();
        format = new SimpleDateFormat("MMM dd, yyyy \u00b7 hh:mm a", Locale.US);
    }

    public void setData(Collection<ContentValues> data){

        // The copy keeps later changes to the caller's collection from shifting rows under
        // selected positions, and clearing the selection stops old positions pointing into the new
        // list.
        objects = new ArrayList<>(data);
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public Collection<ContentValues> getData(){
        return objects;
    }

    /**
     * Rows come back in the set's iteration order, which need not match list order.
     */
    public Collection<ContentValues> getCheckedItems(){
        ArrayList<ContentValues> selected = new ArrayList<>();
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
    public ContentValues getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ContentValues cv = objects.get(position);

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

        holder.txtTitle.setText(cv.getAsString("contact_name"));
        // getAsLong returns null for an absent or unconvertible value, which selects the fallback
        // text; otherwise the value is treated as epoch milliseconds and formatted with the
        // constructor's pattern.
        Long time = cv.getAsLong("insert_time");
        if(time != null) {
            holder.txtSubTitle.setText("Merged at " + format.format(new Date(time)));
        } else {
            holder.txtSubTitle.setText("Unknow time");
        }
        holder.chkSelected.setChecked(selectedItems.contains(position));
        // Keyed tag so the ViewHolder in the plain tag survives; rewritten on each bind because
        // recycled rows change position.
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

        // Reports the count on every toggle: ticking rows 0 and 2 sends 1 then 2, and unticking
        // row 0 then sends 1.
        context.onItemSelectedChanged(selectedItems.size());
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView txtTitle;
        public TextView txtSubTitle;
        public CheckBox chkSelected;
    }
}
