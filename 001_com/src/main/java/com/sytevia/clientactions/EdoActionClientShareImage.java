package com.sytevia.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.utils.EdoIOUtilities;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;

import java.io.File;

public class EdoActionClientShareImage extends EdoBaseAction {
	static final String TAG = "EdoActionClientShareImage";
	private EdoDialogFragment progressDialog;

	@Override
	protected int executeInternal() {
		
		if ( ctx == null )
		{
			return 3;
		}
		else
		{
			// Created before the URL check, so a null URL returns without the dialog ever being
			// shown.
			progressDialog = EdoDialogFragment.loading(null, null);
			
			String imageUrl = (String) params.get("shareImageUrl");
			EdoLog.v(TAG, "Sharing image:" + imageUrl);
			
			if (imageUrl == null) {
				EdoLog.w(TAG, "invalid imageUrl");
				EdoDialogHelper.toast("Invalid image URL!");
				return 1; 
			} else {
				
				AjaxCallback<File> cb =  new AjaxCallback<File>(){
					
					@Override
					public void callback(String url, File object, AjaxStatus status)
					{
						if ( progressDialog != null )
							progressDialog.dismiss();
						if ( object != null)
						{
							// The copy is named after the downloaded file, so a file "abc" becomes
							// "Sytevia_abc.png", whatever the image format.
							File newFile = new File( AQUtility.getTempDir(), String.format("Sytevia_%s.png", object.getName()));
							EdoIOUtilities.copyFile(ctx, object, newFile);
							// Readable by all apps, since the receiving app opens the file
							// directly through its path.
							newFile.setReadable(true, false);
							
							Intent data = new Intent(Intent.ACTION_SEND);
							data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							data.setType("image/png");
							data.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" +  newFile.getAbsolutePath()));
							data.putExtra(Intent.EXTRA_SUBJECT, "Sharing image");
							try {
								ctx.startActivityForResult(Intent.createChooser (data, "Share image via"), 5713);

							} catch (ActivityNotFoundException e) {
								EdoReporting.logError(TAG, e.getMessage());
								EdoDialogHelper.toast("Unable to share image!");
							}
							
						}
						else
						{
							EdoDialogHelper.toast("Share image failed, please try again later.");
						}
					}

				};
				
				// Shown before the request is started, so the dialog is up by the time the
				// callback dismisses it.
				progressDialog.show(ctx.getSupportFragmentManager(), "Loading...");
				// fileCache(true) lets a repeat share reuse the downloaded file instead of
				// fetching it again.
				cb.url(imageUrl).type(File.class).fileCache(true);
				cb.async(AQUtility.getContext());
				
				return 4;
				
			}
		}
	}
}
