/*
 * Shows a checkable list of contacts for batch adding; entries that carry an added key can't be
 * selected. The selection is a set of list positions. It starts as every selectable row and is
 * changed by selectAll, select and setData, each of which reports the new count to the callback
 * from setOnItemSelectChanged and refreshes the list. Tapping a row opens ContactEditActivity for
 * that contact. The result is expected back through updateItem, which marks the entry added and
 * deselects it.
 */
package com.sytevia.ui30.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.ui30.ContactEditActivity;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContactBatchAddAdapter extends BaseAdapter implements View.OnClickListener {

    FragmentActivity context;
    List<Map<String, Object>> contacts;
    Set<Integer> selectedItems;
    boolean enableClickable;
    IEdoDataCallback callback;
    int detailPosition = -1;

    public ContactBatchAddAdapter(FragmentActivity activity, Map<String, Object> data) {
        context = activity;
        // The map must hold its list under the contacts key; the cast is unchecked.
        contacts = (List<Map<String, Object>>) data.get("contacts");
        selectedItems = new HashSet<>();
        // No callback is set yet, so this first selection reports no count.
        selectAll(true);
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox chkSelect;
        TextView txtTitle;

        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.item_contact_batch_add, null);
            chkSelect = (CheckBox) convertView.findViewById(R.id.item_contact_batch_add_checked);
            txtTitle = (TextView) convertView.findViewById(R.id.item_contact_batch_add_title);
            // Listeners are attached only when a row is first inflated. setItemClickable must
            // therefore be called before the list builds its rows, and recycled rows keep whatever
            // was set then.
            if (enableClickable) {
                chkSelect.setOnClickListener(this);
                convertView.setOnClickListener(this);
            }
            chkSelect.setClickable(enableClickable);
        }
        else {
            txtTitle = (TextView) convertView.findViewById(R.id.item_contact_batch_add_title);
            chkSelect = (CheckBox) convertView.findViewById(R.id.item_contact_batch_add_checked);
        }

        Map<String, Object> obj = contacts.get(position);
        String strTitle;
        // An added contact shows an (added) suffix and stays unchecked and disabled, whatever the
        // selection set holds.
        if (obj.containsKey("added")) {
            strTitle = String.format(Locale.US,"%s %s(added)", obj.get("firstName"), obj.get("lastName"));
            chkSelect.setEnabled(false);
            chkSelect.setChecked(false);
            convertView.setClickable(false);
        }
        else {
            strTitle =  String.format(Locale.US,"%s %s", obj.get("firstName"), obj.get("lastName"));
            chkSelect.setEnabled(true);
            chkSelect.setChecked(selectedItems.contains(position));
            convertView.setClickable(true);
        }

        txtTitle.setText(strTitle);
        // Both tags carry the position so onClick can map a tap on the checkbox or the row back to
        // its contact.
        chkSelect.setTag(position);
        convertView.setTag(position);
        return convertView;
    }

    public void setData(List<Map<String, Object>> data) {
        contacts = data;
        // Selects every index not yet marked added, as selectAll does.
        selectedItems.clear();
        if (data != null) {
            for (int i = 0; i < data.size(); ++i) {
                if (!data.get(i).containsKey("added")) {
                    selectedItems.add(i);
                }
            }
        }
        if (callback != null) {
            callback.callback(0, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getSelectedItems() {
        List<Map<String, Object>> selectedList = new ArrayList<>();
        // Order follows the set's iteration, which need not match list order.
        for (int pos : selectedItems) {
            selectedList.add(contacts.get(pos));
        }
        return selectedList;
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public List<Map<String, Object>> getUnselectedItems() {
        List<Map<String, Object>> unselectedList = new ArrayList<>();

        for (int i = 0; i<contacts.size(); i++) {
            if (!selectedItems.contains(i)) {
                unselectedList.add(contacts.get(i));
            }
        }
        return unselectedList;
    }

    public void selectAll(boolean select) {
        selectedItems.clear();
        if (select && contacts != null) {
            for (int i = 0; i < contacts.size(); ++i) {
                if (!contacts.get(i).containsKey("added")) {
                    selectedItems.add(i);
                }
            }
        }
        if (callback != null) {
            callback.callback(0, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    private void select(int position, boolean select) {
        if (select) {
            if (!contacts.get(position).containsKey("added")) {
                selectedItems.add(position);
            }
        }
        else {
            // Removing a position that was never selected leaves the set unchanged.
            selectedItems.remove(position);
        }

        if (callback != null) {
            callback.callback(0, selectedItems.size());
        }
        notifyDataSetChanged();
    }

    public void setItemClickable(boolean flag) {
        enableClickable = flag;
    }

    public void setOnItemSelectChanged(IEdoDataCallback onItemSelectChanged){
        callback = onItemSelectChanged;
    }

    @Override
    public void onClick(View v) {

        Object tag = v.getTag();
        // A checkbox tap has already toggled the box, so its new checked state is applied to the
        // selection.
        if (v.getId() == R.id.item_contact_batch_add_checked) {
            CheckBox chk = (CheckBox)v;
            if (tag != null) {
                int position = (Integer) v.getTag();
                select(position, chk.isChecked());
            }
        }
        else {
            if (tag != null){
                // The position is kept for updateItem, which runs after the edit screen returns;
                // the request code is 100.
                detailPosition = (Integer) v.getTag();
                Map<String, Object> contact = contacts.get(detailPosition);
                String json =  EdoUtilities.objToJsonString(contact);
                Intent intent = new Intent(context, ContactEditActivity.class);
                intent.putExtra("contact", json);
                context.startActivityForResult(intent, 100);
            }
        }
    }

    /**
     * Must follow a row tap, since detailPosition starts at -1. A null map marks the existing
     * contact added. Otherwise the edited map replaces the contact at the same index, also marked
     * added. Either way the entry leaves the selection, so the count drops by one if it was
     * selected.
     */
    public void updateItem(HashMap<String, Object> params) {
        if (params == null) {
            contacts.get(detailPosition).put("added" ,true);
        }
        else {
            params.put("added", true);
            contacts.remove(detailPosition);
            contacts.add(detailPosition, params);
        }
        select(detailPosition, false);
    }
}
