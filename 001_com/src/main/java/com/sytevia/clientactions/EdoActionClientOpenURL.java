/*
 * Opens the payload's "targetUrl" and picks a target by the link. Links ending in .mp4 or .3gp go
 * to a video viewer. Other links go to an external browser when "useBrowser" is "true", and to
 * EdoWebActivity otherwise. Returns 3 with no activity, 2 once an activity is started, and 1 for
 * an empty URL or any exception.
 */
package com.sytevia.clientactions;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sytevia.ui30.EdoWebActivity;

public class EdoActionClientOpenURL extends EdoBaseAction {

	@Override
	protected int executeInternal() {
		if ( ctx == null )
		{
			return 3;
		}
		else
		{
			try {
				String url = (String) params.get("targetUrl");
				if (!TextUtils.isEmpty(url)) {
					// The suffix check is case-sensitive and counts query strings, so "clip.MP4"
					// or "clip.mp4?x=1" takes the non-video branch.
					if (url.endsWith(".mp4")
							|| url.endsWith(".3gp")) {

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), "video/*");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						ctx.startActivity(intent);
					} else {
						Object useBrowser = params.get("useBrowser");
						// Only the exact lowercase text "true" selects the browser; a Boolean true
						// also passes because its toString is "true".
						if (useBrowser != null
								&& useBrowser.toString().equals("true")) {
							// Open url in external browser
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url.toString()));
							ctx.startActivityForResult(browserIntent, 31);
						} else {

							// Open url in SyteVia
							Intent data = new Intent(ctx, EdoWebActivity.class);
							data.putExtra("url", url.toString());
							ctx.startActivityForResult(data,
									31);
							
						}
					}

					return 2;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}
	}
}
