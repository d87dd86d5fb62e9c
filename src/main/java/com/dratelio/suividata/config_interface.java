/*
 * Provides a settings screen that reads and writes display, widget-refresh and sync flags plus two
 * refresh intervals in the private SharedPreferences file named by PREFS_NAME. onCreate inflates
 * the layout, sets each checkbox and seek bar from the stored values, and only then attaches
 * listeners, so restoring the screen writes nothing back. Tapping a FrameLayout row flips its
 * CheckBox, and that checkbox's change listener commits the new boolean under its own key.
 * Releasing a seek bar stores the chosen minutes as milliseconds and, on a new thread, reschedules
 * a repeating wake-up alarm that sends SuiviForfaitService the matching refresh action.
 */
package com.dratelio.suividata;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Activity whose only persistent state is the preferences file; it keeps no model of its own
 * beyond view references.
 */
public class config_interface  extends Activity {
	/**
	 * Name of the preferences file shared with other classes that read the same keys; it is opened
	 * with MODE_PRIVATE, so only this app can read it.
	 */
	public static final String PREFS_NAME = "PreferencesSuiviForfait";

   
	
	/**
	 * Assigned in onCreate before any view is set up; every listener below reads or edits through
	 * it, so none of them may run before onCreate has assigned it.
	 */
	private SharedPreferences settings;
	private Boolean hideJaugeSMS;
	private Boolean hideJaugeMMS;
	private Boolean hideJaugeData;
	private Boolean hideJaugeFiligrane;
	/**
	 * The two bars store a number of minutes minus one: progress p means (p+1) minutes, so
	 * progress 0 is one minute and progress 29 is 30 minutes.
	 */
	private SeekBar skbIntervalleData;
	private SeekBar skbIntervalleDataApp;
	/**
	 * Labels beside the bars, rewritten with the current minute count whenever the matching bar
	 * moves.
	 */
	private TextView txtIntervalleData;
	private TextView txtIntervalleDataApp;
	/**
	 * Display checkboxes bound to the hideJauge* keys; checked means the stored flag is true.
	 */
	private CheckBox chkAffichageFiligrane;
	private CheckBox chkAffichageJaugeMMS;
	private CheckBox chkAffichageJaugeSMS;
	private CheckBox chkAffichageJaugeData;
	/**
	 * Clickable rows wrapping each CheckBox so a tap anywhere on the row toggles it.
	 */
	private  FrameLayout lchkAffichageFiligrane;
	private  FrameLayout lchkAffichageJaugeMMS;
	private  FrameLayout lchkAffichageJaugeSMS;
	private  FrameLayout lchkAffichageJaugeData;
	private  FrameLayout lchkRefreshW4x1;
	private  FrameLayout lchkRefreshW1x4;
	private  FrameLayout lchkRefreshWVoix;
	private  FrameLayout lchkRefreshWSWE;
	private  FrameLayout lchkRefreshWSMS;
	private  FrameLayout lchkRefreshWMMS;
	private  FrameLayout lchkRefreshWHF;
	private  FrameLayout lchkRefreshWData;
	/**
	 * Per-widget refresh switches bound to the activeW* keys, which default to true when absent.
	 */
	private  CheckBox chkRefreshW4x1;
	private  CheckBox chkRefreshW1x4;
	private  CheckBox chkRefreshWVoix;
	private  CheckBox chkRefreshWSWE;
	private  CheckBox chkRefreshWSMS;
	private  CheckBox chkRefreshWMMS;
	private  CheckBox chkRefreshWHF;
	private  CheckBox chkRefreshWData;
	/**
	 * Row and checkbox bound to the synchro_active key.
	 */
	private FrameLayout lchkStats;
	private CheckBox chkStats;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Must precede every findViewById below; before the layout is set, those lookups find no
        // views and the casts and calls on them would fail.
        setContentView(R.layout.config_interface);
     // Restore preferences
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        //Interface
        skbIntervalleData=(SeekBar)findViewById(R.id.skbIntervalleData);
        skbIntervalleDataApp=(SeekBar)findViewById(R.id.skbIntervalleDataApp);
        txtIntervalleData=(TextView)findViewById(R.id.txtIntervalleData);
        txtIntervalleDataApp=(TextView)findViewById(R.id.txtIntervalleDataApp);
        // Converts stored milliseconds back to progress: 1800000 / 60000 = 30, minus 1 gives
        // progress 29. Integer division drops any part of a minute, so a stored 90000 shows as
        // progress 0, i.e. one minute.
        skbIntervalleData.setProgress(settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA", Main.INTERVALLE_RAFRAICHISSEMENT_DATA)/60000-1);
        // The app-data interval falls back to 1800000 ms, which is 30 minutes, when the key has
        // never been written.
        skbIntervalleDataApp.setProgress(settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP",1800000)/60000-1);
        // The label shows the stored minutes directly, e.g. "30mn", inserted into the format
        // string from resources.
        txtIntervalleData.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshData),(settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA", Main.INTERVALLE_RAFRAICHISSEMENT_DATA)/60000)+"mn"));
		txtIntervalleDataApp.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshDataApp),(settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP",1800000)/60000)+"mn"));
        
        // Initialisation des Checkbox
        chkAffichageJaugeSMS=(CheckBox)findViewById(R.id.chkAffichageJaugeSMS);
        chkAffichageJaugeMMS=(CheckBox)findViewById(R.id.chkAffichageJaugeMMS);
        chkAffichageJaugeData=(CheckBox)findViewById(R.id.chkAffichageJaugeData);               
        chkAffichageFiligrane=(CheckBox)findViewById(R.id.chkAffichageFiligrane);
        lchkStats=(FrameLayout)findViewById(R.id.lchkStats);
        chkStats=(CheckBox)findViewById(R.id.chkStats);
        lchkAffichageFiligrane=(FrameLayout)findViewById(R.id.lchkAffichageFiligrane);
        lchkAffichageJaugeData=(FrameLayout)findViewById(R.id.lchkAffichageJaugeData);
        lchkAffichageJaugeSMS=(FrameLayout)findViewById(R.id.lchkAffichageJaugeSMS);
        lchkAffichageJaugeMMS=(FrameLayout)findViewById(R.id.lchkAffichageJaugeMMS);
        
        // Each refresh row below is paired with its checkbox by the same suffix; the pairing
        // matters because the row listener toggles exactly that checkbox.
        lchkRefreshW4x1=(FrameLayout)findViewById(R.id.lchkRefreshW4x1);
        chkRefreshW4x1=(CheckBox)findViewById(R.id.chkRefreshW4x1);
        
        lchkRefreshW1x4=(FrameLayout)findViewById(R.id.lchkRefreshW1x4);
        chkRefreshW1x4=(CheckBox)findViewById(R.id.chkRefreshW1x4);
        
        lchkRefreshWVoix=(FrameLayout)findViewById(R.id.lchkRefreshWVoix);
        chkRefreshWVoix=(CheckBox)findViewById(R.id.chkRefreshWVoix);
        
        lchkRefreshWSWE=(FrameLayout)findViewById(R.id.lchkRefreshWSWE);
        chkRefreshWSWE=(CheckBox)findViewById(R.id.chkRefreshWSWE);
            
        lchkRefreshWSMS=(FrameLayout)findViewById(R.id.lchkRefreshWSMS);
        chkRefreshWSMS=(CheckBox)findViewById(R.id.chkRefreshWSMS);
            
        lchkRefreshWMMS=(FrameLayout)findViewById(R.id.lchkRefreshWMMS);
        chkRefreshWMMS=(CheckBox)findViewById(R.id.chkRefreshWMMS);
            
        lchkRefreshWHF=(FrameLayout)findViewById(R.id.lchkRefreshWHF);
        chkRefreshWHF=(CheckBox)findViewById(R.id.chkRefreshWHF);
        
        lchkRefreshWData=(FrameLayout)findViewById(R.id.lchkRefreshWData);
        chkRefreshWData=(CheckBox)findViewById(R.id.chkRefreshWData);
        
            
          
        
      //Recherche des valeurs enregistrées
        chkAffichageJaugeSMS.setChecked(settings.getBoolean("hideJaugeSMS",false));
        // Hide flags default to false, so on a fresh install every gauge box starts unchecked.
        chkAffichageJaugeData.setChecked(settings.getBoolean("hideJaugeData",false));
        chkAffichageFiligrane.setChecked(settings.getBoolean("hideJaugeFiligrane",false));
        chkAffichageJaugeMMS.setChecked(settings.getBoolean("hideJaugeMMS",false));
        // Refresh flags default to true, so every widget box starts checked until the user turns
        // it off.
        chkRefreshW4x1.setChecked(settings.getBoolean("activeW4x1",true));
        chkRefreshW1x4.setChecked(settings.getBoolean("activeW1x4",true));
        chkRefreshWVoix.setChecked(settings.getBoolean("activeWVoix",true));
        chkRefreshWSWE.setChecked(settings.getBoolean("activeWSWE",true));
        chkRefreshWSMS.setChecked(settings.getBoolean("activeWSMS",true));
        chkRefreshWMMS.setChecked(settings.getBoolean("activeWMMS",true));
        chkRefreshWHF.setChecked(settings.getBoolean("activeWHF",true));
        chkRefreshWData.setChecked(settings.getBoolean("activeWData",true));
        
        // Sync defaults to true, matching the refresh flags rather than the hide flags.
        chkStats.setChecked(settings.getBoolean("synchro_active",true));
       
        
        
        // A row tap only flips the checkbox; the write happens in that checkbox's change listener,
        // so a row tap and a direct tap on the box share one write path.
        lchkAffichageJaugeSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
   			 chkAffichageJaugeSMS.setChecked(!chkAffichageJaugeSMS.isChecked());	    		
    			
    		}
        });
        
        lchkAffichageJaugeMMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
   			 chkAffichageJaugeMMS.setChecked(!chkAffichageJaugeMMS.isChecked());	    		
    			
    		}
        });
        
        lchkAffichageJaugeData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkAffichageJaugeData.setChecked(!chkAffichageJaugeData.isChecked());	    		
        	
        	}
        });
        
        lchkAffichageFiligrane.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkAffichageFiligrane.setChecked(!chkAffichageFiligrane.isChecked());	    		
        	
        	}
        });
        
        lchkStats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkStats.setChecked(!chkStats.isChecked());	    		
        	
        	}
        });

        // Commits the box's state under its key on every change, whether the change came from a
        // direct tap or from the row toggle above.
        chkAffichageJaugeSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                // commit writes to storage synchronously on the UI thread before returning, so
                // other code reading the file afterwards sees the new value.
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hideJaugeSMS", chkAffichageJaugeSMS.isChecked());
                editor.commit();  
                
                
            	
            }
        });
        
        chkAffichageJaugeMMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hideJaugeMMS", chkAffichageJaugeMMS.isChecked());
                editor.commit();  
                
                
            	
            }
        });
        
        chkAffichageJaugeData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hideJaugeData", chkAffichageJaugeData.isChecked());
                editor.commit();  
                
                
            	
            }
        });
        
        chkAffichageFiligrane.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("hideJaugeFiligrane", chkAffichageFiligrane.isChecked());
                editor.commit();  
                
                
            	
            }
        });
        
        // Persists the sync switch under synchro_active, the same key loaded above with a default
        // of true.
        chkStats.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("synchro_active", chkStats.isChecked());
                editor.commit();  
                
                
            	
            }
        });
        

        // Same row-toggle pattern as the display rows, applied to each widget refresh switch in
        // turn.
        lchkRefreshW4x1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshW4x1.setChecked(!chkRefreshW4x1.isChecked());	    		
        	
        	}
        });
        
        // Stores the 4x1 refresh switch; the remaining activeW* listeners below follow the same
        // shape with their own keys.
        chkRefreshW4x1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeW4x1", chkRefreshW4x1.isChecked());
                editor.commit();  
                
            	
            }
        });
        
        lchkRefreshW1x4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshW1x4.setChecked(!chkRefreshW1x4.isChecked());	    		
        	
        	}
        });
        
        chkRefreshW1x4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeW1x4", chkRefreshW1x4.isChecked());
                editor.commit();  
                
            	
            }
        });
        
        lchkRefreshWVoix.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshWVoix.setChecked(!chkRefreshWVoix.isChecked());	    		
        	
        	}
        });
        
        chkRefreshWVoix.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeWVoix", chkRefreshWVoix.isChecked());
                editor.commit();  
                
            	
            }
        });
         lchkRefreshWSWE.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshWSWE.setChecked(!chkRefreshWSWE.isChecked());	    		
        	
        	}
        });
        
        chkRefreshWSWE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeWSWE", chkRefreshWSWE.isChecked());
                editor.commit();  
                
            	
            }
        });
        lchkRefreshWSMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshWSMS.setChecked(!chkRefreshWSMS.isChecked());	    		
        	
        	}
        });
        
        chkRefreshWSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeWSMS", chkRefreshWSMS.isChecked());
                editor.commit();  
                
            	
            }
        });
        lchkRefreshWMMS.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshWMMS.setChecked(!chkRefreshWMMS.isChecked());	    		
        	
        	}
        });
        
        chkRefreshWMMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeWMMS", chkRefreshWMMS.isChecked());
                editor.commit();  
                
            	
            }
        });
        lchkRefreshWHF.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshWHF.setChecked(!chkRefreshWHF.isChecked());	    		
        	
        	}
        });
        
        chkRefreshWHF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeWHF", chkRefreshWHF.isChecked());
                editor.commit();  
                
            	
            }
        });
        lchkRefreshWData.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
       			 chkRefreshWData.setChecked(!chkRefreshWData.isChecked());	    		
        	
        	}
        });
        
        chkRefreshWData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("activeWData", chkRefreshWData.isChecked());
                editor.commit();  
                
            	 
            }
        });
        

        
        
        //Action sekkbar
        skbIntervalleData.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
    			// Converts progress back to minutes with +1, the inverse of the -1 used when
    			// restoring in onCreate.
    			txtIntervalleData.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshData),(seekBar.getProgress()+1)+"mn"));
                
                SharedPreferences.Editor editor = settings.edit();
                // Saves minutes as milliseconds: progress 14 becomes 15 minutes, which is 900000
                // ms.
                editor.putInt("INTERVALLE_RAFRAICHISSEMENT_DATA", (seekBar.getProgress()+1)*60000);
                editor.commit();
                
                // The alarm is scheduled off the UI thread; it runs after the commit above, so the
                // reads below return the value just saved rather than the defaults.
                new Thread() {
                	public void run() {
                		// Configuration du réveil
                		
                		Intent svcData=new Intent(getBaseContext(), SuiviForfaitService.class);
                		// The action distinguishes this alarm's intent from the app-data alarm,
                		// since both PendingIntents use request code 0 and the same service class.
                		svcData.setAction("REFRESH_DATA");
                		AlarmManager mgrAlarmData=(AlarmManager)getSystemService(ALARM_SERVICE);
                		// A PendingIntent equal by action, component and request code to an
                		// earlier one is the same PendingIntent, so setting an alarm with it
                		// replaces the previously scheduled refresh instead of adding a second
                		// one.
                		PendingIntent intent=PendingIntent.getService(getBaseContext(), 0,
                		svcData, svcData.getFlags());
                		// RTC_WAKEUP fires on wall-clock time and wakes the device; the first run
                		// is one interval from now, e.g. 900000 ms later for 15 minutes, then it
                		// repeats every 900000 ms.
                		mgrAlarmData.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA", Main.INTERVALLE_RAFRAICHISSEMENT_DATA) , settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA", Main.INTERVALLE_RAFRAICHISSEMENT_DATA), intent);
                    }
                }.start();
                
                
                
            }
            // Touch start and every progress step only refresh the label; nothing is saved until
            // the finger is released in onStopTrackingTouch.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
				txtIntervalleData.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshData),(seekBar.getProgress()+1)+"mn"));
				
            }            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// Reads seekBar.getProgress() rather than the progress argument; inside this
    			// callback both hold the same value.
    			txtIntervalleData.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshData),(seekBar.getProgress()+1)+"mn"));
            }
        });
        //Action 2eme sekkbar
        skbIntervalleDataApp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
    			// Mirrors the first bar for the app-data interval, using the refreshDataApp format
    			// string.
    			txtIntervalleDataApp.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshDataApp),(seekBar.getProgress()+1)+"mn"));
                
                SharedPreferences.Editor editor = settings.edit();
                // Same minutes-to-milliseconds rule as the first bar, stored under the _APP key.
                editor.putInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP", (seekBar.getProgress()+1)*60000);
                editor.commit();
                
                new Thread() {
                	public void run() {
                		// Configuration du réveil
                		
                		Intent svcDataApp=new Intent(getBaseContext(), SuiviForfaitService.class);
                		// REFRESH_DATA_APP keeps this PendingIntent distinct from the REFRESH_DATA
                		// one, so rescheduling one alarm leaves the other in place.
                		svcDataApp.setAction("REFRESH_DATA_APP");
                		AlarmManager mgrAlarmDataApp=(AlarmManager)getSystemService(ALARM_SERVICE);
                		PendingIntent intentDataApp=PendingIntent.getService(getBaseContext(), 0,
                		svcDataApp, svcDataApp.getFlags());
                		// The start delay and the period are both read from the value committed
                		// just before this thread started, so their fallbacks only apply if that
                		// key is missing.
                		mgrAlarmDataApp.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP", 30000) , settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP",1800000), intentDataApp);
                    }
                }.start();
                
                
                
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
				// Label-only update when the touch begins, using the current progress plus one.
				txtIntervalleDataApp.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshDataApp),(seekBar.getProgress()+1)+"mn"));
				
            }            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    			// Keeps the label in step with the bar during a drag, including changes not made
    			// by the user.
    			txtIntervalleDataApp.setText(String.format(getResources().getString(R.string.configInterfaceXml_refreshDataApp),(seekBar.getProgress()+1)+"mn"));
            }
        });
    }
	/**
	 * Asks SuiviForfaitService for an immediate consumption refresh through the
	 * REFRESH_CONSUMPTION action, with no alarm involved.
	 */
	public void startService() {
		Intent svc=new Intent(getBaseContext(), SuiviForfaitService.class);
		// The flag is set on an intent that starts a service rather than an activity.
		svc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		svc.setAction("REFRESH_CONSUMPTION");
		// Starting through the base context means the request is tied to the application's context
		// and not to this Activity's window.
		getBaseContext().startService(svc);
    	
    	

	}
	

	
	
	
}
