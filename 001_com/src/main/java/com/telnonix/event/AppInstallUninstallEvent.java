package com.telnonix.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

/**
 * An app was installed or removed. Sends MSG_APP_INSTALL_UNINSTALL with arg1 = 1 for installed and
 * 0 for removed, and the package name as obj.
 */
public class AppInstallUninstallEvent extends BaseEvent
{
	final static String TAG = AppInstallUninstallEvent.class.getSimpleName();
	PackageReceiver reciver = new PackageReceiver();

	public AppInstallUninstallEvent(Context context, Handler h)
	{
		super(context, EventManager.MSG_APP_INSTALL_UNINSTALL, h);
	}

	@Override
	public void start() {
		if(!isEnabled)
		{
			isEnabled = true;
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			filter.addDataScheme("package");
			ctx.registerReceiver(reciver, filter);
		}
	}

	@Override
	public void stop()
	{
		if(isEnabled)
		{
			isEnabled = false;
			ctx.unregisterReceiver(reciver);
		}
	}

	class PackageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			int installed = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) ? 1 : 0;
			String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
			handler.sendMessage(Message.obtain(null, EventManager.MSG_APP_INSTALL_UNINSTALL, installed, 0, packageName));
		}
	}
}
