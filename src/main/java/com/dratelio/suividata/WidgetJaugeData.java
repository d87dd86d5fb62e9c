/*
 * A home-screen gauge widget showing how much of the data allowance is left. onReceive copies the
 * percentage, the warning flag, the remaining megabytes and the unlimited flag from
 * PreferencesSuiviForfait into static fields, then starts UpdateService. That service reads the
 * same statics in buildUpdate to draw the gauge, pushes the views to every instance of this
 * provider, and stops itself. The statics are the only channel between the two, so both must run
 * in the same process.
 */
package com.dratelio.suividata;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class WidgetJaugeData extends AppWidgetProvider
{	
	/**
	 * Selects the gauge image. Only multiples of 10 from 0 to 100 match an image; any other value
	 * keeps the image set in the layout.
	 */
	public static int pourcentageData = 100;
	public static Boolean warnData = false;
	/**
	 * Remaining data in Mo. A negative value means the allowance is used up, and it takes
	 * precedence over the percentage gauge.
	 */
	public static int restant = 0;
	public static Boolean illimite = false;
	
	 @Override
	 public void onReceive(Context context, Intent intent)
	 { 		
	    // The base dispatch calls onUpdate for update broadcasts, which also starts UpdateService.
	    // The service's onStart runs on the main thread only after this method returns, so by then
	    // the fields below are loaded.
	    super.onReceive(context, intent);
	    
	    try
	    {
	    	// On lit les preferences que l'on stocke dans la SharedPreferences
	    	SharedPreferences settings = context.getSharedPreferences("PreferencesSuiviForfait", 0);
		    pourcentageData = settings.getInt("pourcentageData", 100);
		    warnData = settings.getBoolean("warnData", false);
		    restant = settings.getInt("restantData", 0);
		    // Stored as an int, where 1 means unlimited; any other value, including the default 0,
		    // reads as limited.
		    illimite = settings.getInt("data_illimite", 0) == 1;

		    Log.d("SUIVI FORFAIT", "Pourcentage data"+pourcentageData+" / Warn : "+warnData);
			context.startService(new Intent(context, UpdateService.class));
			
	    }
	    catch(NumberFormatException nfe)
	    {
	    	Log.e("SUIVI FORFAIT", "Erreur maj widget : "+nfe.toString());
	    	// Falls back to a full gauge, no warning and 0 Mo. illimite keeps whatever value it
	    	// had before.
	    	pourcentageData = 100;
	    	warnData = false;
	    	restant = 0;
	    }

	 }
	 
	 @Override
	 public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	   int[] appWidgetIds)
	 {
		 Log.d("WordWidget.UpdateService", "onUpdate()");
		 // Starts the service without reloading the statics, so it draws whatever onReceive loaded
		 // last.
		 context.startService(new Intent(context, UpdateService.class));
	 }
	 
	 /**
	  * A short-lived service that builds the widget views once for each start and then stops.
	  */
	 public static class UpdateService extends Service
	 {

		 @Override
		 public void onStart(Intent intent, int startId)
		 {
		    RemoteViews updateViews = buildUpdate(this);

		    // Push update for this widget to the home screen
		    ComponentName thisWidget = new ComponentName(this, WidgetJaugeData.class);
		    AppWidgetManager manager = AppWidgetManager.getInstance(this);
		    // Passing the provider's ComponentName replaces the views of every placed instance of
		    // this widget at once.
		    manager.updateAppWidget(thisWidget, updateViews);
		    stopSelf();
		 }

		 @Override
		 public IBinder onBind(Intent intent)
		 {
		    // Binding is not supported; the service is only ever started.
		    return null;
		 }

		 public RemoteViews buildUpdate(Context context)
		 {
			 RemoteViews updateViews;
			 
			 updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_data_1x1_layout);			 
							
				// Example: restant -20 with illimite false gives the red gauge and shows the
				// smiley. The warning icon is left at its layout visibility in this branch, and
				// the text reads " -20Mo ".
				if(restant < 0)
				{
					// Forfait depasse : jauge orange si illimite, sinon rouge avec le smiley
					if(illimite)
					{
						updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_orange);
						updateViews.setViewVisibility(R.id.smiley, View.GONE);
					}
					else
					{
						updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_red);
						updateViews.setViewVisibility(R.id.smiley, View.VISIBLE);
					}
			 			
				}
				else
				{
					// On cache le smiley
					updateViews.setViewVisibility(R.id.smiley, View.GONE);	
					
					if(warnData == true)
					{
						//On affiche le triangle warning
						updateViews.setViewVisibility(R.id.warning, View.VISIBLE);
					}
					else
					{
						//on cache le triangle warning
						updateViews.setViewVisibility(R.id.warning, View.GONE);
					}
					
					// On test le pourcentage ecoule
					switch(pourcentageData)
					{
						// Zero percent uses the same colours as an exhausted allowance: orange if
						// unlimited, red otherwise.
						case 0 :
							if(illimite)
							{
								updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_orange);
							}
							else
							{
								updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_red);
							}
							break;
						case 10 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_10);
							break;
						case 20 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_20);
							break;
						case 30 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_30);
							break;
						case 40 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_40);
							break;
						case 50 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_50);
							break;
						case 60 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_60);
							break;
						case 70 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_70);
							break;
						case 80 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_80);
							break;
						case 90 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_90);
							break;
						case 100 :
							updateViews.setImageViewResource(R.id.Jauge, R.drawable.bg_widget_100);
							break;
						// A value such as 45 sets no gauge image.
						default :
							break;
					}
				}

				// Affichage du restant en Mo
				updateViews.setTextViewText(R.id.widgetVoixText, " "+restant+"Mo ");
				
				// Click sur la jauge => passe sur l'activité Main
				Intent it = new Intent(getApplicationContext(), Main.class);
				// SINGLE_TOP reuses Main if it is already on top of its task instead of stacking
				// another copy.
				it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// With request code 0 and no flags, later calls get back the matching
				// PendingIntent that already exists.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 
						0, it,
						0);	
				updateViews.setOnClickPendingIntent(R.id.Jauge, pendingIntent);		 			
			 
		    return updateViews;
		 }
	 }
}
