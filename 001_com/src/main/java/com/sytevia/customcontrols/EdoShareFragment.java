/*
 * Shows a dialog grid of apps that can receive an ACTION_SEND share, limited to a whitelist of app
 * kinds and ordered by app kind, then by label. onCreate reads the title, MIME type and exclusions
 * from saved state or arguments, queries the package manager and builds the sorted appList.
 * AppsAdapter renders appList, and onItemClick indexes into it by grid position. On a tap, the
 * chosen component is handed to the IEdoDataCallback as an Intent, and the callback can mark it
 * handled or attach an image URL. Otherwise the fragment launches the share itself, downloading
 * the image first when a URL was supplied.
 */
package com.sytevia.customcontrols;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EdoShareFragment extends DialogFragment implements AdapterView.OnItemClickListener{

	static final String TAG = EdoShareFragment.class.getSimpleName();
	String title = "Share via";

	String minetype;
	/**
	 * Filtered and sorted share targets, built once in onCreate and indexed by grid position in
	 * both the adapter and onItemClick.
	 */
	List<ResolveInfo> appList;
	AppsAdapter adapter;
	PackageManager packageManager;
	/**
	 * Substrings that hide a target when found in its lowercased activity class name.
	 */
	String[] excluded;
	IEdoDataCallback callback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state wins over arguments, so after recreation the values come from
		// onSaveInstanceState.
		Bundle args = savedInstanceState != null?savedInstanceState:getArguments();
		if(args != null){
			if(args.containsKey("title"))
				title = args.getString("title",title);
			if(args.containsKey("minetype"))
				minetype = args.getString("minetype");
			if(args.containsKey("excluded"))
				excluded = args.getStringArray("excluded");
		}
		
		Context context = getActivity();

		packageManager = context.getPackageManager();
		
		// Keyed by activity class name, so a target returned by both queries appears only once.
		HashMap<String, ResolveInfo> apps = new HashMap<String, ResolveInfo>();
		Intent i1 = new Intent(Intent.ACTION_SEND);
		if(TextUtils.isEmpty(minetype)){
			i1.setType("text/plain");
			List<ResolveInfo> appListTmp = packageManager.queryIntentActivities(i1, PackageManager.MATCH_DEFAULT_ONLY);
			for(ResolveInfo info : appListTmp){
				boolean show = showInList(info);
				if(show){
					apps.put(info.activityInfo.name, info);
				}
			}
			i1.setType("image/*");
			List<ResolveInfo> appListTmp2 = packageManager.queryIntentActivities(i1, PackageManager.MATCH_DEFAULT_ONLY);
			for(ResolveInfo info : appListTmp2){
				// Targets already added by the text/plain query are only logged and then skipped.
				if(apps.containsKey(info.activityInfo.name)){
					EdoLog.i(TAG, "duplicate "+info.activityInfo.name);
					continue;
				}
				boolean show = showInList(info);
				if(show){
					apps.put(info.activityInfo.name, info);
				}
			}
		}else {
			i1.setType(minetype);
			List<ResolveInfo> appListTmp = packageManager.queryIntentActivities(i1, PackageManager.MATCH_DEFAULT_ONLY);
			for(ResolveInfo info : appListTmp){
				boolean show = showInList(info);
				if(show){
					apps.put(info.activityInfo.name, info);
				}
			}
		}
		
		// HashMap order is arbitrary, so the list must be sorted before the adapter reads it.
		appList = new ArrayList<ResolveInfo>(apps.values());
		Collections.sort(appList, new ResolverComparor());
	}
	
	/**
	 * Returns true only when the lowercased activity class name contains a whitelist word and no
	 * exclusion entry. Exclusion is checked first, so with excluded {"mail"} an activity named
	 * ComposeMailActivity is hidden even though "mail" is whitelisted. Exclusion entries are
	 * matched as given against the lowercased name.
	 */
	private boolean showInList(ResolveInfo info){
		boolean show = false;
		String name = info.activityInfo.name.toLowerCase(Locale.US);

		if(excluded != null){
			for(String str:excluded){
				if(name.contains(str)){
					show = false;
					return show;
				}
			}
		}
		
		String[] whiteList = {"facebook","twitter","sms","mms","mail","evernote"};

		for(String l:whiteList){
			if(name.contains(l)){
				show = true;
				break;
			}
		}

		return show;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		outBundle.putString("title", title);
		outBundle.putString("minetype", minetype);
		outBundle.putStringArray("excluded", excluded);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(title);
		
		Context context = getActivity();
		GridView gridview = new GridView(context);
		gridview.setNumColumns(2);
		adapter = new AppsAdapter();
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(this);
		return gridview;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int pos,
			long id) {
		
		// Without a callback, taps do nothing and the dialog stays open.
		if(callback != null){
			final FragmentActivity activity = getActivity();
			ResolveInfo info = appList.get(pos);
			ActivityInfo activityInfo = info.activityInfo;
			// Only the target component is set here; the callback adds the share content to this
			// same Intent.
			final Intent data = new Intent(Intent.ACTION_SEND);
			ComponentName name=new ComponentName(
					activityInfo.applicationInfo.packageName, activityInfo.name);
			data.setComponent(name);
			try {
				callback.callback(0, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// The callback signals through extras on the Intent: "handled" true means it already
			// shared, and "image_url" asks this fragment to download and attach an image.
			boolean handled = data.getBooleanExtra("handled", false);
			if(handled)
				dismiss();
			else{

				String url = data.getStringExtra("image_url");
				if(TextUtils.isEmpty(url)){
					try {
						activity.startActivity(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					// The activity is captured in final locals because dismiss() below runs before
					// the download ends, and the share is then started from the activity.
					final EdoDialogFragment progressDialog = EdoDialogFragment.loading(null, null);
					progressDialog.setCancelable(true);
					AjaxCallback<File> ajax = new AjaxCallback<File>(){
						@Override
						public void callback(String url, File object, AjaxStatus status) {
							progressDialog.dismiss();
							if(object != null){
								File temp = new File(AQUtility.getTempDir(),String.format("Sytevia_%s.png", object.getName()));
								
								EdoIOUtilities.copyFile(AQUtility.getContext(), object, temp);
								temp.setReadable(true, false);
								data.setType("image/jpeg");
								data.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+temp.getAbsolutePath()));
								activity.startActivity(data);
							}else{
								EdoDialogHelper.toast("Image donwload failed.");
							}
						}
					};
					progressDialog.show(getFragmentManager(), "loading");
					// Runs asynchronously through the file cache and delivers the result on the UI
					// thread, where the progress dialog is dismissed.
					ajax.type(File.class).fileCache(true).uiCallback(true).url(url).async(activity);
				}
				dismiss();
			}
		}
	}
	
	public void setCallback(IEdoDataCallback callback){
		this.callback = callback;
	}
	
	class AppsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return appList == null?0:appList.size();
		}

		@Override
		public Object getItem(int pos) {
			return appList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			ResolveInfo info = appList.get(pos);
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.item_share, null);
			}
			convertView.setTag(pos);
			
			ImageView imgIcon = (ImageView)convertView.findViewById(R.id.item_share_icon);
			TextView txtDisplayName = (TextView)convertView.findViewById(R.id.item_share_name);
			
			imgIcon.setImageDrawable(info.activityInfo.loadIcon(packageManager));
			txtDisplayName.setText(info.activityInfo.loadLabel(packageManager));
			
			return convertView;
		}
	}
	
	/**
	 * Weights each target by its lowercased activity class name: facebook -500, twitter -400, sms
	 * or mms -300, mail -200, anything else 0. Lower weights come first, and ties fall back to the
	 * label. For example, facebook against mail gives -500 < -200 and returns -1. The first
	 * matching word decides, so a name with both twitter and mail weighs -400.
	 */
	class ResolverComparor implements Comparator<ResolveInfo>{

		@Override
		public int compare(ResolveInfo lhs, ResolveInfo rhs) {
			String packageL = lhs.activityInfo.name.toLowerCase(Locale.US);
			String packageR = rhs.activityInfo.name.toLowerCase(Locale.US);
			
			int wL = 0;
			int wR = 0;
			
			if(packageL.contains("facebook")){
				wL = -500;
			}else if (packageL.contains("twitter")) {
				wL = -400;
			}else if(packageL.contains("sms") || packageL.contains("mms")){
				wL = -300;
			}else if(packageL.contains("mail")){
				wL = -200;
			}
			
			if(packageR.contains("facebook")){
				wR = -500;
			}else if (packageR.contains("twitter")) {
				wR = -400;
			}else if(packageR.contains("sms") || packageR.contains("mms")){
				wR = -300;
			}else if(packageR.contains("mail")){
				wR = -200;
			}
			
			if(wL < wR){
				return -1;
			}else if(wL > wR){
				return 1;
			}else {
				// Labels are loaded on every comparison; appending "" turns the CharSequence into
				// a String.
				String txtL = lhs.activityInfo.loadLabel(packageManager)+"";
				String txtR = rhs.activityInfo.loadLabel(packageManager)+"";
				
				return txtL.compareTo(txtR);
			}
		}
		
	}
}
