/*
 * A settings menu screen: three tappable rows of the parametres layout each open one configuration
 * activity, which are forfaitTab, config_notifications and config_interface. Each click builds an
 * explicit intent flagged FLAG_ACTIVITY_NEW_TASK and starts it from the base context. The flag is
 * needed because that context is not an Activity, and starting an activity from a non-Activity
 * context without it throws.
 */
package com.dratelio.suividata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class Parametres extends  Activity
{		
	private LinearLayout monForfaitLayout = null;
	private LinearLayout NotificationLayout = null;
	private LinearLayout OptionsLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.parametres);
      

      // findViewById returns null when the layout has no view with this id, and the
      // setOnClickListener call that follows would then throw.
      monForfaitLayout = (LinearLayout)findViewById(R.id.monForfaitLayout);
      monForfaitLayout.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
        	  Intent conf = new Intent(getApplicationContext(), forfaitTab.class);
        	  conf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	  getBaseContext().startActivity(conf);
          }
      });
	          
      NotificationLayout = (LinearLayout)findViewById(R.id.NotificationLayout);
      NotificationLayout.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
        	  Intent conf = new Intent(getApplicationContext(), config_notifications.class);
        	  conf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	  getBaseContext().startActivity(conf);  
          }
      });
      
      OptionsLayout = (LinearLayout)findViewById(R.id.OptionsLayout);
      OptionsLayout.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
        	  Intent conf = new Intent(getApplicationContext(), config_interface.class);
        	  conf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	  getBaseContext().startActivity(conf);
          }
      });
	 
    }
}
