/*
 * For any broadcast it receives, starts SuiviForfaitService with the LIST_PACKAGES action; it
 * reads nothing from the incoming intent.
 */
package com.dratelio.suividata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SuiviForfaitAppWatcher extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent svc = new Intent(context, SuiviForfaitService.class);
		svc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		svc.setAction("LIST_PACKAGES");
		
		context.startService(svc);
	}
}
