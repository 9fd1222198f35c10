/*
 * Lists recipes on the notification settings screen, one row per map holding isActive, taskType,
 * color and title, with a check box and a tinted task-type icon. Icons are downloaded through
 * AQuery from a URL built from the task type, wrapped in IconDrawable and kept in a 30-entry LRU
 * cache keyed by URL. A tinted default icon shows until the download finishes. Clicking a row
 * flips isActive in the shared map, redraws the list and notifies the activity.
 */
package com.sytevia.ui30.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.sytevia.R;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.common.MyLruCache;
import com.sytevia.customcontrols.IconDrawable;
import com.sytevia.ui30.NotificationSettingsActivity;
import com.sytevia.utils.EdoLog;

import java.util.List;
import java.util.Map;

public class RecipeNoticicationAdapter extends BaseAdapter implements View.OnClickListener {
	static final String TAG = RecipeNoticicationAdapter.class.getSimpleName();
	static class ViewHolder{
		ImageView imgTaskType;
		TextView txtTitle;
		CheckBox chkSelected;
	}
	
	List<Map<String, Object>> data;
	NotificationSettingsActivity activity;
	int colorGray;
	int colorBlack;
	/**
	 * Downloaded icons keyed by their URL; on a hit the cached drawable is re-tinted instead of
	 * downloaded again.
	 */
	MyLruCache<IconDrawable> lruCache;
	AQuery aquery;
	public RecipeNoticicationAdapter(NotificationSettingsActivity activity) {
		this.activity = activity;
		colorGray = activity.getResources().getColor(R.color.edo_gray_light_text);
		colorBlack = activity.getResources().getColor(R.color.edo_gray_dark_text);
		lruCache = new MyLruCache<IconDrawable>(30);
		aquery = new AQuery(activity);
	}
	public void setData(List<Map<String, Object>> data) {
		this.data = data;
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView==null){
			convertView=(LinearLayout)activity.getLayoutInflater().inflate(R.layout.item_recipe_notification, null);
			holder=new ViewHolder();
			holder.imgTaskType=(ImageView)convertView.findViewById(R.id.item_recipe_task_type_img);
			holder.txtTitle=(TextView)convertView.findViewById(R.id.item_recipe_title);
			holder.chkSelected=(CheckBox)convertView.findViewById(R.id.item_recipe_status_checkbox);
			convertView.setOnClickListener(this);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		Map<String, Object> item = data.get(position);
		// Every item map must hold isActive as a Boolean and color as an Integer; inactive rows
		// use gray text and a gray icon.
		final boolean isActive = (Boolean) item.get("isActive");
		String taskType = "" + item.get("taskType");
		final int color = (Integer) item.get("color");
		holder.txtTitle.setText("" + item.get("title"));
		holder.txtTitle.setTextColor(isActive ? colorBlack: colorGray);
		holder.chkSelected.setChecked(isActive);
		// The icon URL is the task-type icon base plus doit_, the task type and .png; type 7 gives
		// the base followed by doit_7.png.
		StringBuilder sb = new StringBuilder(EdoEnvironment.getTaskTypeIconUrl());
		sb.append("doit_").append(taskType).append(".png");
		IconDrawable drawable = lruCache.get(sb.toString());
		// A cached drawable is shared by all rows of the same task type and re-tinted on each
		// bind.
		if (drawable != null) {
			drawable.setColor(isActive ? color : colorGray);
			holder.imgTaskType.setImageDrawable(drawable);
		} else {
			final IconDrawable defaultDrawable = new IconDrawable(activity.getResources(), R.drawable.doit_default, isActive? color : colorGray);  
			holder.imgTaskType.setImageDrawable(defaultDrawable);
			
			final int iconColor = color;
			BitmapAjaxCallback callback = new BitmapAjaxCallback() {
				@Override
				protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					// A failed download leaves the default icon and caches nothing, so the next
					// bind tries again.
					if (bm != null) {
						IconDrawable iconDrawable = new IconDrawable(activity.getResources(), bm);
						iconDrawable.setColor(isActive ? iconColor : colorGray);
						iv.setImageDrawable(iconDrawable);
						lruCache.put(url, iconDrawable);
					} else {
						EdoLog.e(TAG, "Download failed:" + url);
					}
				}
			};
			callback.url(sb.toString()).fileCache(true).memCache(true);
			aquery.id(holder.imgTaskType).image(callback);
		}
		// Rewritten on every bind so a recycled row reports its current position to onClick.
		convertView.setTag(R.id.position, position);
		return convertView;
	}
	public void clearCache(int size) {
		lruCache.trimToSize(size);
	}
	@Override
	public int getCount() {
		return (data == null) ? 0 : data.size();
	}
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	/**
	 * Flips isActive in the item map itself, so the list's owner sees the change; the redraw
	 * updates the text colour, check box and icon tint.
	 */
	@Override
	public void onClick(View view) {
		int position = (Integer) view.getTag(R.id.position);
		Boolean isActive = (Boolean) data.get(position).get("isActive");
		data.get(position).put("isActive", !isActive);
		notifyDataSetChanged();
		activity.dataChanged();
	}
}
