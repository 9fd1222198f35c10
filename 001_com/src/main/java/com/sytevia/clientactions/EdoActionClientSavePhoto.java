/*
 * Downloads the image at the payload's "photo_url" to a file through AQuery's AjaxCallback. When
 * the download completes, the file is inserted into the device's image gallery under the payload's
 * "title". Returns 4 once the download has been started, before the file exists. Returns 1 when
 * the URL is missing or when setting up the request throws.
 */
package com.sytevia.clientactions;

import android.provider.MediaStore;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.io.FileNotFoundException;

public class EdoActionClientSavePhoto extends EdoBaseAction {

	@Override
	protected int executeInternal() {
		Object photo_url = params.get("photo_url");
		final Object phoptName = params.get("title");
		if (photo_url == null) {
			return 1;
		} else {
			try
			{
				// Runs after the download; a null or missing file is ignored without any message.
				AjaxCallback<File> cb =  new AjaxCallback<File>(){
					@Override
					public void callback(String url, File object, AjaxStatus status)
					{
						if (object != null && object.exists())
						{
							try
							{
								// The title defaults to "Sytevia-" plus the short date of now.
								// insertImage returns null when storing fails, and that null is
								// logged as-is.
								String imgResult = MediaStore.Images.Media.insertImage(ctx.getContentResolver(), object.getAbsolutePath(), (phoptName==null?"Sytevia-" + EdoUtilities.dateShortString(System.currentTimeMillis()):phoptName.toString()), "Sytevia top photos: " + url);
								EdoLog.i( "EdoClientAction", imgResult);
							} catch (FileNotFoundException e)
							{
								e.printStackTrace();
							}
						}
					}

				};
				cb.url(photo_url.toString()).type(File.class);
				// Uses the application context held by AQUtility, so ctx is read only later,
				// inside the callback.
				cb.async(AQUtility.getContext());
				
				return 4;
			}
			catch (Exception e)
			{
				EdoReporting.logError("EdoClientAction", e.getMessage());
				return 1;
			}
		}
	}
}
