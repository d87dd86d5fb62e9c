/*
 * A broadcast receiver that records whether the active network is Wi-Fi, and starts a refresh in
 * SuiviForfaitService when that type differs from the stored previous type. onReceive assigns the
 * shared settings field before anything else, and saveSetting writes current_network_type through
 * that field, so saveSetting depends on onReceive having run first. Wi-Fi is stored as -1; any
 * other connection, or no connection at all, is stored as 1.
 */
package com.dratelio.suividata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkStateWatcher extends BroadcastReceiver
{
    private SharedPreferences settings = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
            Log.d("SUICONFO", "Waked : " + intent.getAction());

            settings = context.getSharedPreferences("PreferencesSuiviForfait", 0);
            ConnectivityManager connM = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeConnection = connM.getActiveNetworkInfo();

            // A null active network means there is no connection, which falls into the else branch
            // and is recorded as 1, the same as mobile data.
            if(activeConnection != null && activeConnection.getType() == ConnectivityManager.TYPE_WIFI)
            {
                Log.d("SUICONFO NET", ">>>>>>> CONNECTION ACTIVE : WIFI");
            	saveSetting("current_network_type", "-1", "Int");
            }
            else
            {
            	Log.d("SUICONFO NET", ">>>>>>> CONNECTION ACTIVE : 3G");
            	saveSetting("current_network_type", "1", "Int");
            }
            
            // Both reads default to -1. With no previous type stored, a Wi-Fi connection (-1)
            // matches it and starts no refresh, while a mobile one (1) starts a refresh.
            if(settings.getInt("current_network_type", -1) != settings.getInt("previous_network_type", -1))
            {
            	Log.d("SUICONFO NET", ">>>>>>> Changement de type de reseau detecte");
            	
                Intent svc = new Intent(context, SuiviForfaitService.class);
                svc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                svc.setAction("REFRESH_DATA_APP");

                context.startService(svc);
            }
		}
		catch (Exception e)
		{
			// Any failure, such as a missing connectivity service causing a null dereference, is
			// only logged, and the receiver returns normally.
			Log.e("SUICONFO NET" , "NetworkStateWatcher ERROR : "+e.toString());
		}
    }
	
    /**
     * Writes one value under key, converting it by type. Int and Long parse the text and throw
     * NumberFormatException if it is not a number; Float parses it as a double and then narrows
     * it. If no type matches, nothing is put, but commit still runs and saves synchronously.
     */
    public void saveSetting(String key, String value, String type)
    {
        SharedPreferences.Editor editor = settings.edit();
        if (type == "String")
        {
            editor.putString(key, value);
        }
        if (type == "Int")
        {
            editor.putInt(key, Integer.parseInt(value));
        }
        if (type == "Long")
        {
            editor.putLong(key, Long.parseLong(value));
        }
        if (type == "Float")
        {
            editor.putFloat(key, (float)Double.parseDouble(value));
        }
        if (type == "Boolean")
        {
            editor.putBoolean(key, (value == "true"));
        }
        editor.commit();
    }
}
