/*
 * Lists groups of duplicate contacts, each a map with a name, a duplicate count and its member
 * contacts, and tracks which groups are ticked for merging. The constructor takes the groups under
 * "duplicates" and excluded group ids under "excluded", and pre-ticks every group whose
 * EDOUniqueID is not excluded; setData instead ticks every group it is given. Checkbox clicks
 * change the selection and report the new count through an optional IEdoDataCallback, while a
 * click elsewhere on a row opens DuplicateContactPremiumListActivity with that group's contact ids
 * and names. Rows respond to clicks only if setItemClickable(true) was called before they were
 * first inflated.
 */
package com.sytevia.ui30.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.DuplicateContactPremiumActivity;
import com.sytevia.ui30.DuplicateContactPremiumListActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DuplicateContactsAdapter extends BaseAdapter implements View.OnClickListener {
    DuplicateContactPremiumActivity context;
    List<Map<String, Object>> contacts;
    Set<Integer> selectedItems;
    boolean enableClickable;
    IEdoDataCallback callback;

    public DuplicateContactsAdapter(DuplicateContactPremiumActivity context, Map<String, Object> duplicateContacts){
        this.context = context;
        // The map must hold a list under "duplicates", since the loop below calls size on it;
        // "excluded" may be absent, in which case every group starts ticked.
        this.contacts = (List<Map<String, Object>>) duplicateContacts.get("duplicates");
        List<String> ignored = (List<String>) duplicateContacts.get("excluded");
        selectedItems = new HashSet<>();
        // preselect every group that is not in the excluded list
        for(int i = 0; i < contacts.size(); i++){
            // Example: groups with ids a, b and c and an excluded list of [b] start with positions
            // 0 and 2 ticked.
            if(ignored == null || !ignored.contains(contacts.get(i).get("EDOUniqueID"))){
                selectedItems.add(i);
            }
        }
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; BaseAdapter's default of no stable ids leaves this unused for
        // matching rows.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txtTitle;
        CheckBox chkSelected;

        if(convertView == null){
            convertView = context.getLayoutInflater().inflate(R.layout.item_duplicate_contact_duplicates, null);
            chkSelected = (CheckBox) convertView.findViewById(R.id.item_duplicate_contact_duplicates_checked);
            txtTitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_duplicates_title);

            // Listeners and clickability are fixed when a row is inflated, and recycled rows keep
            // them, so changing enableClickable later affects only rows inflated afterwards.
            if(enableClickable) {
                chkSelected.setOnClickListener(this);
                convertView.setOnClickListener(this);
            }
            chkSelected.setClickable(enableClickable);
        } else {
            // With no ViewHolder, a recycled row looks up both child views again on every bind.
            txtTitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_duplicates_title);
            chkSelected = (CheckBox) convertView.findViewById(R.id.item_duplicate_contact_duplicates_checked);
        }

        Map<String, Object> map = contacts.get(position);
        // A group named "X" with a duplicateCount of 4 is titled "X(4)".
        String title = String.format(Locale.US, "%s(%s)", map.get("name"), map.get("duplicateCount"));
        txtTitle.setText(title);
        chkSelected.setChecked(selectedItems.contains(position));
        // The position is stored as the plain tag on both checkbox and row and rewritten on each
        // bind; onClick reads it back to find the group.
        chkSelected.setTag(position);
        convertView.setTag(position);

        return convertView;
    }

    public void setData(List<Map<String, Object>> data){
        this.contacts = data;
        selectedItems.clear();
        if(data != null) {
            for(int i = 0; i < data.size(); i++) {
                selectedItems.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Groups come back in the set's iteration order, which need not match list order.
     */
    public List<Map<String, Object>> getSelectedItems(){
        ArrayList<Map<String, Object>> selected = new ArrayList<>();
        for(int i : selectedItems){
            selected.add(contacts.get(i));
        }
        return selected;
    }

    /**
     * Walks the list by index, so unticked groups come back in list order.
     */
    public List<Map<String, Object>> getUnselectedItems(){
        ArrayList<Map<String, Object>> unselected = new ArrayList<>();
        for(int i = 0; i < contacts.size(); i++){
            if(!selectedItems.contains(i)){
                unselected.add(contacts.get(i));
            }
        }
        return unselected;
    }

    public void selectAll(boolean select){
        selectedItems.clear();
        if(select && contacts != null) {
            for (int i = 0; i < contacts.size(); i++) {
                selectedItems.add(i);
            }
        }
        if(callback != null) {
            // The first argument is always 0 here; the second is the new selected count.
            callback.callback(0, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    private void select(int position, boolean selected){
        //todo: check if position is negative?
        if(selected) {
            selectedItems.add(position);
        } else {
            selectedItems.remove(position);
        }

        if(callback != null) {
            callback.callback(0, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    /**
     * Takes effect only for rows inflated after the call, so it must come before the list first
     * builds its rows.
     */
    public void setItemClickable(boolean enable){
        enableClickable = enable;
    }

    public void setOnItemSelectChanged(IEdoDataCallback callback){
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        Object tag = view.getTag();
        // A CheckBox toggles before its click listener runs, so isChecked already holds the new
        // state to store in the selection.
        if(view.getId() == R.id.item_duplicate_contact_duplicates_checked){
            CheckBox chkBox = (CheckBox) view;
            if(tag != null) {
                int position = (int) view.getTag();
                select(position, chkBox.isChecked());
            }
        } else if(tag != null) {
            // row click opens the list of contacts in this duplicate group
            int position = (int) view.getTag();
            // Each member map supplies "contact_id" and the "vnd.android.cursor.item/name" value,
            // copied into two parallel arrays so ids[i] and names[i] describe the same contact.
            List<Map<String, Object>> items = (List<Map<String,Object>>) contacts.get(position).get("contacts");
            Intent intent = new Intent(context, DuplicateContactPremiumListActivity.class);

            int size = items.size();
            String[] ids = new String[size];
            String[] names = new String[size];

            for(int i = 0; i < size; i++) {
                ids[i] = (String) items.get(i).get("contact_id");
                names[i] = (String) items.get(i).get("vnd.android.cursor.item/name");
            }

            // The list activity receives the group through these two extras, "ids" and "names", of
            // equal length.
            intent.putExtra("ids", ids);
            intent.putExtra("names", names);
            context.startActivity(intent);
        }
    }
}
