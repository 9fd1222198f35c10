/*
 * Shows a list of contacts, each a ContentValues row, with a checkbox per row, and tracks which
 * row positions the user has ticked. Rows are recycled with a ViewHolder kept in the view's plain
 * tag, while the row's current position goes in a separate keyed tag that the shared click handler
 * reads back. The selection is only a set of positions into the list given to setData, and
 * getCheckedItems maps those positions back to rows. The owning activity's footer is shown or
 * hidden as the selection becomes non-empty or empty.
 */
package com.sytevia.ui30.adapter;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sytevia.R;
import com.sytevia.services.IEdoDataService;
import com.sytevia.ui30.DuplicateContactExcludedActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class DuplicateContactIgnoreAdapter extends BaseAdapter implements View.OnClickListener {
    static final String TAG = DuplicateContactIgnoreAdapter.class.getSimpleName();
    DuplicateContactExcludedActivity context;
    /**
     * Holds positions in objects, not the rows themselves, so each entry means something only for
     * the list currently shown.
     */
    HashSet<Integer> selectedItems;
    ArrayList<ContentValues> objects;
    boolean dataChanged;
    IEdoDataService dataService;


    public DuplicateContactIgnoreAdapter(DuplicateContactExcludedActivity context,
                                         IEdoDataService dataService){

        this.context = context;
        this.selectedItems = new HashSet<>();
        this.dataService = dataService;
    }

    public void setData(ArrayList<ContentValues> data){
        this.objects = data;

        notifyDataSetChanged();
    }

    public Collection<ContentValues> getData(){
        return objects;
    }

    /**
     * Returns rows in the set's iteration order, which need not match list order, and needs
     * setData to have supplied a list first.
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
        // selectAll(true) on an empty list leaves the set empty, so the footer is hidden rather
        // than shown with nothing to act on.
        context.showFooter(select && !selectedItems.isEmpty());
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
            convertView = context.getLayoutInflater().inflate(R.layout.item_duplicate_contact_excluded, null);
            convertView.setOnClickListener(this);

            holder = new ViewHolder();
            holder.txtTitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_excluded_title);
            holder.txtSubTitle = (TextView) convertView.findViewById(R.id.item_duplicate_contact_excluded_subtitle);
            holder.chkSelected = (CheckBox) convertView.findViewById(R.id.item_duplicate_contact_excluded_checked);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtTitle.setText(cv.getAsString("contact_name"));
        // The subtitle reads "name(type)"; getAsString yields null for an absent key, and
        // String.format then prints "null" in that slot.
        String subTitle = String.format("%s(%s)", cv.getAsString("account_name"), cv.getAsString("account_type"));
        holder.txtSubTitle.setText(subTitle);
        holder.chkSelected.setChecked(selectedItems.contains(position));

        // Uses a keyed tag so the ViewHolder in the plain tag is not overwritten, and sets it on
        // every bind because a recycled row moves to new positions.
        convertView.setTag(R.id.position, position);

        return convertView;
    }

    @Override
    public void onClick(View v) {
        //todo: check if obj is null?
        int position = (int) v.getTag(R.id.position);
        if (selectedItems.contains(position)) {
            selectedItems.remove(position);
            // The footer is touched only when the selection crosses between empty and one item:
            // ticking two rows calls showFooter(true) once at size 1, and unticking both calls
            // showFooter(false) once at size 0.
            if(selectedItems.size() == 0){
                context.showFooter(false);
            }
        } else {
            selectedItems.add(position);
            if(selectedItems.size() == 1){
                context.showFooter(true);
            }
        }

        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView txtTitle;
        public TextView txtSubTitle;
        public CheckBox chkSelected;
    }
}
