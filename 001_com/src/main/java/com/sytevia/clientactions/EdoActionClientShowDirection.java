/*
 * Opens directions using the "EDOLocation" map in the task payload. It takes the destination text
 * and an optional start coordinate from that map. When no start is given, it falls back to the
 * device location from EdoLocationManager. It first tries a geo: URI and, if no app handles it, a
 * Google Maps web URL. Returns 3 without an activity, 0 when an intent starts, and 1 when either
 * end is missing or anything throws.
 */
package com.sytevia.clientactions;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.sytevia.common.EdoLocationManager;
import com.sytevia.task.Task;

import java.net.URLEncoder;
import java.util.HashMap;

public class EdoActionClientShowDirection extends EdoBaseAction {

	public EdoActionClientShowDirection ()
	{
		
	}
	/**
	 * Takes its arguments in the order ctx, task, handler, and reads params from task, so task
	 * must not be null.
	 */
	public EdoActionClientShowDirection(FragmentActivity ctx, Task task, Handler h) {
		this.task = task;
		this.ctx = ctx;
		params = task.payload;
		handler = h;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected int executeInternal() {
		if ( ctx == null )
		{
			return 3;
		}
		else
		{
			
			try {
				// Reads task.payload rather than params, so a null task throws here and returns 1.
				Object o = task.payload.get("EDOLocation");
				if ( o != null && o instanceof HashMap )
				{
					
					HashMap<String,Object> loc = (HashMap<String,Object>)o; 
					String geoStart = null;
					String geoEnd = null;

					if ( loc.containsKey("taskLocationKeyString"))
						geoEnd = URLEncoder.encode(loc.get("taskLocationKeyString").toString(), "UTF-8");
					if ( loc.containsKey("taskStartLocationKeyLat") && loc.containsKey("taskStartLocationKeyLong") )
						geoStart = loc.get("taskStartLocationKeyLat") + "," + loc.get("taskStartLocationKeyLong");
					if ( geoStart == null)
					{
						Location lc = EdoLocationManager.getInstance().getLocation();
						if ( lc != null )
						{
							geoStart = lc.getLatitude()+"," + lc.getLongitude();
						}
					}

					if ( geoEnd != null && geoStart != null )
					{
						//geo:37.422219,-122.08364?q=1600 Amphitheatre Parkway, Mountain View, CA 94043, USA
						String uriString = "geo:" + geoStart + "?q=" + geoEnd;
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
							ctx.startActivity(intent);
							return 0;
						}
						catch (ActivityNotFoundException e)
						{
							StringBuilder daddr = new StringBuilder();
							//saddr=AddrA&daddr=AddrB&z=12&view=map
							daddr.append("http://maps.google.com/maps?saddr=").append(geoStart);
							daddr.append("&daddr=").append(geoEnd);
							daddr.append("&z=12&view=map");		// map view at zoom level 12
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(daddr.toString()));
							// If this fallback also finds no app, the exception leaves the catch
							// and reaches the outer handler, returning 1.
							ctx.startActivity(intent);
							return 0;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 1;
		}
	}
}
