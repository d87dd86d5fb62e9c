/*
 * For every broadcast it receives, starts SuiviForfaitService with no action set, ignoring what
 * the incoming intent carries.
 */
package com.dratelio.suividata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SuiviForfaitReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Relance le service de suivi
		Intent svc = new Intent(context, SuiviForfaitService.class);
		svc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		context.startService(svc);
	}
}
