/*
 * Shows a task's photos as a scrolling grid. onCreate reads the task id from the intent extras,
 * shows a loading dialog and requests the data service; callback receives the service, looks up
 * the task and calls bindTask, which reads the photo list and attaches TopPhotoAdapter. Each
 * adapter row holds up to five photos, two above three, and tapping one opens PhotoViewerActivity
 * at that photo's index. Title-bar clicks and photo clicks share the cold flag, so any handled
 * click blocks further clicks until run clears it one second later.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.customcontrols.CommonTaskDetailTitle;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.task.Task;
import com.sytevia.utils.EdoAppHelper;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.sytevia.utils.QuickActionsHelper;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Photo list view
 * 
 */
public class PhotoListActivity extends BaseActivity implements
		View.OnClickListener, Runnable, IEdoDataCallback {
	/**
	 * Photo detail information
	 */
	ArrayList<? extends Parcelable> photoInfos;

	AQuery aquery;

	Task task;

	/**
	 * Pixel size of R.dimen.margin_m, used as the header height and as the gap that sets every
	 * photo size.
	 */
	int margin;

	/**
	 * Set true by a handled click and cleared by run 1000 ms later; both onClick methods check it.
	 */
	boolean cold;
	boolean backToSmartList;

	String taskId;

	/**
	 * Assigned only in callback; the archive and delete handlers depend on it.
	 */
	IEdoDataService dataService;

	EdoDialogFragment progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not logged in or application not started: go back to login.
		if (!EdoUtilities.isLogined() || !EdoApplication.STARTED) {
			EdoAppHelper.reLogin(this);
			return;
		}
		setContentView(R.layout.activity_photo_list);
		Bundle bundle = getIntent().getExtras();
		// With no extras, no dialog is shown, no service is requested and the screen stays empty.
		if (bundle != null) {
			taskId = bundle.getString("TASK_ID");
			backToSmartList = getIntent().getExtras().getBoolean(
					"backToSmartList");
			EdoApplication.setTaskIdOnView(taskId);
			aquery = new AQuery(this);
			margin = (int) getResources().getDimension(R.dimen.margin_m);
			progressDialog = EdoDialogFragment.loading(null, null);
			progressDialog.show(getSupportFragmentManager(), "loading");
			// callback expects the service as its data argument and dismisses the dialog shown
			// above.
			EdoApplication.getDataService(this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EdoApplication.resetTaskIdOnView();
	}

	@Override
	public void callback(int result, Object data) {
		this.dataService = (IEdoDataService) data;
		task = dataService.getTaskById(taskId);
		if (task != null) {
			bindTask();
		} else {
			EdoDialogHelper.toast("Task not found!");
			finishMySelf();
		}
		progressDialog.dismiss();
	}

	@Override
	public void run() {
		// Posted with a one-second delay by both onClick methods to end the click cooldown.
		cold = false;
	}

	@Override
	public void onClick(View v) {
		// Ignores taps during the cooldown, which stops double taps from opening screens or
		// dialogs twice.
		if (!cold) {
			cold = true;
			AQUtility.postDelayed(this, 1000L);
			int id = v.getId();
			if (id == R.id.common_task_detail_back_btn) {
				finishMySelf();
			} else if (id == R.id.common_task_detail_share_btn) {
				QuickActionsHelper.share(this, task, null);
			} else if (id == R.id.common_task_detail_info_btn) {
				Intent intent = new Intent(this, TaskInfoActivity.class);
				intent.putExtra("TASK_ID", taskId);
				intent.putExtra("TASK_TYPE", task.taskType);
				startActivity(intent);
			} else if (id == R.id.common_task_detail_archieve_btn) {
				EdoDialogFragment dialog = EdoDialogFragment.confirm(
						"Move this card to the History view?", null,
						android.R.drawable.ic_dialog_info,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dataService.taskComplete(task);
								EdoDialogHelper.toast(R.string.done);
								finishMySelf();
							}
						}, null);

				dialog.show(getSupportFragmentManager(), "alert");
			} else if (id == R.id.common_task_detail_delete_btn) {
				// Stays disabled while the confirm dialog is open; both the confirm and the cancel
				// paths enable it again.
				v.setEnabled(false);
				EdoDialogHelper.confirm(this,
						R.string.are_you_sure_to_delete_this_task,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// On failure, a second dialog is shown and the screen closes only
								// when that dialog is confirmed.
								boolean result = dataService.taskReject(task,
										true);
								if (result) {
									EdoDialogHelper.toast(R.string.done);
									finishMySelf();
								} else {
									EdoDialogHelper.confirm(
											PhotoListActivity.this, R.string.fail,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finishMySelf();
												}
											}, null);
								}
								v.setEnabled(true);
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								v.setEnabled(true);
							}

						});
			}
		}
	}

	void bindTask() {
		try {
			// photoIds may be a JSON string, which is parsed into a list of maps, or a list
			// already. Any exception is only printed; photoInfos then stays null and getCount
			// returns 0.
			Object json = task.payload.get("photoIds");
			if (json instanceof String) {
				EdoLog.d(TAG, "JSON:" + json.toString());
				// Covert photoinfos from json string.
				photoInfos = (ArrayList) EdoUtilities.jsonMapper().readValue(
						json.toString(),
						new TypeReference<ArrayList<HashMap<String, Object>>>() {
						});
			} else {
				photoInfos = (ArrayList<? extends Parcelable>) json;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Common task detail title
		CommonTaskDetailTitle taskDetailTitle = (CommonTaskDetailTitle) findViewById(R.id.activity_top_photo_title);
		taskDetailTitle.setOnClickListener(this);
		taskDetailTitle.processTopbar(task);

		ListView listView = (ListView) findViewById(R.id.activity_top_photo_list);

		/**
		 * Margin view
		 */
		View topView = new View(this);
		// An empty header row of margin height adds spacing above the first photo row.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				margin);
		topView.setLayoutParams(params);

		listView.addHeaderView(topView);

		listView.setAdapter(new TopPhotoAdapter());
	}

	class TopPhotoAdapter extends BaseAdapter implements View.OnClickListener {

		LinearLayout.LayoutParams params1, params2, params3, params4, params5;

		/**
		 * Photo list layout:
		 * t1------t2
		 * t3--t4--t5
		 */

		public TopPhotoAdapter() {
			// Each photo has a left margin only, so two photos need three gaps and three photos
			// need four. For example, a 720 px screen with a 16 px margin gives tWidth (720-48)/2
			// = 336 and fWidth (720-64)/3 = 218.
			int tWidth = (EdoUtilities.getScreenWidth(PhotoListActivity.this) - 3 * margin) / 2;
			int fWidth = (EdoUtilities.getScreenWidth(PhotoListActivity.this) - 4 * margin) / 3;

			params1 = new LinearLayout.LayoutParams(tWidth, tWidth);
			params1.setMargins(margin, 0, 0, margin);

			// The same params object is shared by the first two slots, and the last three share
			// another, in every row.
			params2 = params1;

			params3 = new LinearLayout.LayoutParams(fWidth, fWidth);
			params3.setMargins(margin, 0, 0, margin);

			params4 = params5 = params3;
		}

		@Override
		public int getCount() {
			if (photoInfos == null) {
				return 0;
			}
			int count = photoInfos.size();

			// Row count is the photo count divided by five, rounded up: 7 photos give 1 full row
			// plus 1 partial row, so 2 rows.
			int vCount = count / 5;

			if (count % 5 > 0) {
				vCount++;
			}
			return vCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder h;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_top_photo_c2, null);
				h = new ViewHolder();
				h.rowTwo = convertView.findViewById(R.id.item_top_photo_row_two);
				h.t1 = (ImageView) convertView.findViewById(R.id.item_top_photo_pic1);
				h.t1.setLayoutParams(params1);
				h.t2 = (ImageView) convertView.findViewById(R.id.item_top_photo_pic2);
				h.t2.setLayoutParams(params2);
				h.t3 = (ImageView) convertView.findViewById(R.id.item_top_photo_pic3);
				h.t3.setLayoutParams(params3);
				h.t4 = (ImageView) convertView.findViewById(R.id.item_top_photo_pic4);
				h.t4.setLayoutParams(params4);
				h.t5 = (ImageView) convertView.findViewById(R.id.item_top_photo_pic5);
				h.t5.setLayoutParams(params5);
				h.t1.setOnClickListener(this);
				h.t2.setOnClickListener(this);
				h.t3.setOnClickListener(this);
				h.t4.setOnClickListener(this);
				h.t5.setOnClickListener(this);

				// The holder is kept on the recycled view, so lookups and listener setup happen
				// once per inflated row.
				convertView.setTag(h);
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			// Row n covers indexes 5n to 5n+4; for example, row 1 shows photos 5 to 9.
			int base = position * 5;
			/**
			 * Each row can display 5 cells of photos.
			 */
			setImageFor(h.t1, base);
			setImageFor(h.t2, base + 1);
			// The lower row is shown only when its first slot has a photo; otherwise t4 and t5 are
			// left as they were and the whole row is hidden.
			if (setImageFor(h.t3, base + 2)) {
				setImageFor(h.t4, base + 3);
				setImageFor(h.t5, base + 4);
				h.rowTwo.setVisibility(View.VISIBLE);
			} else {
				h.rowTwo.setVisibility(View.GONE);
			}
			return convertView;
		}

		private boolean setImageFor(ImageView imageView, int index) {
			boolean shown = true;
			// An index past the end hides the slot and returns false, which tells getView to hide
			// the lower row.
			if (index < photoInfos.size()) {
				HashMap<String, String> info = (HashMap<String, String>) photoInfos
						.get(index);
				// onClick passes this tag to the viewer as the starting index.
				imageView.setTag(index);
				// Clears any old bitmap on a recycled view before the new image loads.
				imageView.setImageBitmap(null);
				imageView.setVisibility(View.VISIBLE);
				String url = info.get("thumb");
				// 如果没有thumb则拿src而且要压缩尺寸
				if (TextUtils.isEmpty(url)) {
					url = info.get("src");
					// AQuery is asked for memory and file caching, a target width equal to the
					// slot width so the full image is scaled down, and no_photo as the fallback.
					aquery.id(imageView).image(url, true, true,
							imageView.getLayoutParams().width, R.drawable.no_photo);
				} else {
					// A target width of 0 asks AQuery for no downsampling of the thumbnail.
					aquery.id(imageView).image(url, true, true, 0,
							R.drawable.no_photo);
				}

			} else {
				imageView.setVisibility(View.GONE);
				shown = false;
			}
			return shown;
		}

		@Override
		public void onClick(View v) {
			if (!cold) {
				cold = true;
				AQUtility.postDelayed(PhotoListActivity.this, 1000L);
				Intent intent = new Intent(PhotoListActivity.this,
						PhotoViewerActivity.class);
				intent.putExtra("TASK_ID", taskId);
				// Without a tag, the viewer is started with no index extra.
				if (v.getTag() != null) {
					intent.putExtra("index", (Integer) v.getTag());
				}
				startActivity(intent);
			}
		}

	}

	static class ViewHolder {
		public View rowTwo;
		public ImageView t1;
		public ImageView t2;
		public ImageView t3;
		public ImageView t4;
		public ImageView t5;
	}

	/**
	 * Back to task list
	 */
	private void finishMySelf() {
		// CLEAR_TOP returns to an existing SmartTaskActivity and removes the activities above it,
		// instead of stacking a new copy.
		if (backToSmartList) {
			Intent intent = new Intent(this, SmartTaskActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
