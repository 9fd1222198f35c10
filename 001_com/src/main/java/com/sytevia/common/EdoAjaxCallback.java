/*
 * String `AjaxCallback` whose constructor attaches app-version, user-token, device, OS, locale,
 * timezone and security-token headers. It can also read or delete the AQuery file cache entry for
 * its URL.
 */
package com.sytevia.common;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.AQUtility;
import com.sytevia.account.UserManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.io.File;
import java.io.FileInputStream;

public class EdoAjaxCallback extends AjaxCallback<String>
{
	static final String TAG =EdoAjaxCallback.class.getSimpleName();
	
	public EdoAjaxCallback() 
	{
		super();
		header("EDOAppVersion",EdoUtilities.getAppVersion());
		header("EDOUserToken",UserManager.getInstance().getEdoAccessToken());
		header("EdoUserDeviceType",EdoUtilities.getDeviceType());
		header("EdoUserOSType",EdoUtilities.getOSType());
		header("EdoUserOSVersion",EdoUtilities.getOSVersion());
		header("EDOUserLocale",EdoUtilities.getLocale());
		header("EdoUserTimeZone",EdoUtilities.getTimezone());
		header("EdoUserTimeZoneName",EdoUtilities.getTimezoneName());
		String edoKey = EdoEnvironment.getEdoKey();
		header("x-sytevia-security-token", edoKey);
	}
	
	/**
	 * Reads the cache file keyed by `getUrl()` in AQuery's cache directory, decoded with
	 * `getEncoding()`. Returns null when the file is missing or empty, or when any exception is
	 * caught.
	 */
	public final String getCache()
	{	
		String result = null;
		try
		{
			File file = AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), getUrl());
			if (file.exists() && file.length() > 0)
			{				
				byte[]data = AQUtility.toBytes(new FileInputStream(file));
				result = new String(data, getEncoding());
				if (!EdoUtilities.isEmpty(result))
				{
					EdoLog.i(TAG,"from cache:"+ getUrl() );
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Uses this callback's URL, so the URL must be set before calling it.
	 */
	public final void deleteCache()
	{
		EdoAjaxCallback.deleteCache(getUrl());
	}
	
	/**
	 * Logs "delete failed" when the path is missing or is not a regular file; the result of
	 * `delete()` itself is not checked.
	 */
	public final static void deleteCache(String url)
	{
	    try
	    {
            File file = AQUtility.getCacheFile(AQUtility.getCacheDir(AQUtility.getContext()), url);
            if (file.exists() && file.isFile())
                file.delete();                       
            else
                EdoLog.i(TAG,"delete failed");
	    }
	    catch(Exception e)
	    {
	        e.printStackTrace();
	    }
	}
}
