/*
 * Lets the user set the gauge notification threshold, the alert threshold and the HF tier alerts,
 * all stored in the PREFS_NAME preferences. onCreate reads the stored values, pushes them into the
 * views, and only then attaches the listeners, so this initial setup writes nothing. A gauge or
 * alert change is committed and then followed by startService on a new thread, which sends a
 * REFRESH_DATA intent to SuiviForfaitService. HF changes clear the stored dernierPalierHF, and
 * some also clear dernierHF, without that refresh. The two HF checkboxes are kept mutually
 * exclusive, since each listener unchecks the other.
 */
package com.dratelio.suividata;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings screen for the gauge notification, its alert threshold and the out-of-plan (HF) alerts.
 * Each change is written to PREFS_NAME as soon as it is made.
 */
public class config_notifications extends Activity {
	
	private boolean showJaugeVoix;
	private Boolean showAlerteSms1;
	private Boolean showAlerteSms2;
	private Boolean showAlerteSmsRapide;
	private Boolean showAlerteData1;
	private Boolean showAlerteData2;
	private Boolean showAlerteDataRapide;
	
	/**
	 * Thresholds hold seek bar progress values; the two gauge thresholds are displayed with a
	 * percent sign.
	 */
	private int seuilNotifVoix;
	private int seuilAlerteVoix;
	private int seuilAlerteSms1;
	private int seuilAlerteSms2;
	private int seuilAlerteSmsRapide;
	private int seuilAlerteData1;
	private int seuilAlerteData2;
	private int seuilAlerteDataRapide;
	
	private SeekBar skbNotifsVoix;
	private TextView txtNotifVoix;
	private CheckBox chkAffichageJauge;
	private SeekBar skbAlerteVoix;
	private CheckBox chkAffichageAlertesSms1;
	private CheckBox chkAffichageAlertesSms2;
	private CheckBox chkAffichageAlertesSmsRapide;
	private CheckBox chkAffichageAlertesData1;
	private CheckBox chkAffichageAlertesData2;
	private CheckBox chkAffichageAlertesDataRapide;
	private TextView txtAlerteVoix;
	private SeekBar skbNotifsSms1;
	private SeekBar skbNotifsSms2;
	private SeekBar skbNotifsSmsRapide;
	private SeekBar skbNotifsData1;
	private SeekBar skbNotifsData2;
	private SeekBar skbNotifsDataRapide;
	private CheckBox chkAffichageAlertesHF;
	private SeekBar skbNotifsHF;
	private CheckBox chkAffichageAlertesHFonce;
	private SharedPreferences settings;
	
	/**
	 * Every read and write in this screen goes through the preferences file with this name.
	 */
	public static final String PREFS_NAME = "PreferencesSuiviForfait";
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.config_notifications);

        // Mode 0 is MODE_PRIVATE; the instance is kept in a field so every listener edits the same
        // file.
        settings = getSharedPreferences(PREFS_NAME, 0);

        // When nothing is stored, the gauge is shown and both thresholds start at 0.
        showJaugeVoix = settings.getBoolean("showJaugeVoix", true);
        seuilNotifVoix = settings.getInt("seuilNotifVoix", 0);
        seuilAlerteVoix = settings.getInt("seuilAlerteVoix", 0);

        showAlerteSms1 = settings.getBoolean("showAlerteSms1", true);
        seuilAlerteSms1 = settings.getInt("seuilAlerteSms1", 75);
        showAlerteSmsRapide = settings.getBoolean("showAlerteSmsRapide", true);
        seuilAlerteSmsRapide = settings.getInt("seuilAlerteSmsRapide", 50);

        showAlerteData1 = settings.getBoolean("showAlerteData1", true);
        seuilAlerteData1 = settings.getInt("seuilAlerteData1", 75);
        showAlerteDataRapide = settings.getBoolean("showAlerteDataRapide", true);
        seuilAlerteDataRapide = settings.getInt("seuilAlerteDataRapide", 50);

        // These lookups only work after setContentView, because findViewById searches the inflated
        // layout.
        skbNotifsVoix = (SeekBar)findViewById(R.id.skbNotifsVoix);
        txtNotifVoix = (TextView)findViewById(R.id.txtNotifVoix);
        chkAffichageJauge = (CheckBox)findViewById(R.id.chkAffichageJauge);
        skbAlerteVoix = (SeekBar)findViewById(R.id.skbAlerteVoix);
        txtAlerteVoix = (TextView)findViewById(R.id.txtAlerteVoix);
        chkAffichageAlertesHF = (CheckBox)findViewById(R.id.chkAffichageAlertesHF);
        skbNotifsHF = (SeekBar)findViewById(R.id.skbNotifsHF);
        chkAffichageAlertesHFonce = (CheckBox)findViewById(R.id.chkAffichageAlertesHFonce);

        // State is applied before any listener is attached, so these setChecked and setProgress
        // calls neither write preferences nor start the service.
        chkAffichageJauge.setChecked(showJaugeVoix);
        skbNotifsVoix.setEnabled(showJaugeVoix);
        txtNotifVoix.setEnabled(showJaugeVoix);
        skbNotifsVoix.setProgress(seuilNotifVoix);
        // The percent sign is passed as a format argument, so the resource string does not need to
        // escape it.
        txtNotifVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtNotifVoix), skbNotifsVoix.getProgress(), "%"));

        skbAlerteVoix.setProgress(seuilAlerteVoix);
        txtAlerteVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtAlerteVoix), skbAlerteVoix.getProgress(), "%"));

        // When nothing is stored, HF alerts are on, the once option is off and the tier is 0.
        chkAffichageAlertesHF.setChecked(settings.getBoolean("afficheAlertePalierHF", true));
        chkAffichageAlertesHFonce.setChecked(settings.getBoolean("alerteHFOnce", false));
        skbNotifsHF.setProgress(settings.getInt("palierAlerteHF", 0));
        // A tier of 0 uses the _1 text with no arguments; a tier of, say, 20 uses the _2 text
        // formatted with 20 and the devise string.
        if (skbNotifsHF.getProgress()==0)
            chkAffichageAlertesHF.setText(String.format(getResources().getString(R.string.configNotifications_chkAffichageAlertesHF_1)));
        else 
            chkAffichageAlertesHF.setText(String.format(getResources().getString(R.string.configNotifications_chkAffichageAlertesHF_2),skbNotifsHF.getProgress(),getApplicationContext().getResources().getString(R.string.devise)));
        
        // The label follows every progress change, including programmatic ones, but the value is
        // only saved and the service only refreshed when the user releases the bar.
        skbNotifsVoix.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {
	        	txtNotifVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtNotifVoix), seekBar.getProgress(), "%"));
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        	txtNotifVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtNotifVoix), seekBar.getProgress(), "%"));
	        }

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        	txtNotifVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtNotifVoix), seekBar.getProgress(), "%"));
	        	// commit writes synchronously, so the new threshold is stored before the service
	        	// is asked to refresh.
	        	SharedPreferences.Editor editor = settings.edit();
	        	editor.putInt("seuilNotifVoix", seekBar.getProgress());
	        	editor.commit();
	        	// startService runs on a throwaway thread; it only builds an intent and hands it
	        	// to the system.
	        	new Thread(){ 
		            public void run() 
		            { 
		            	startService();
		            }
	        	}.start(); 
	        }
        });
        
        // Same pattern as the notification bar: live label updates, with saving and refresh only
        // on release.
        skbAlerteVoix.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {
	        	txtAlerteVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtAlerteVoix), seekBar.getProgress(), "%"));
	        }

	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        	txtAlerteVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtAlerteVoix), seekBar.getProgress(), "%"));
	        }

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        	txtAlerteVoix.setText(String.format(getResources().getString(R.string.configNotifications_txtAlerteVoix), seekBar.getProgress(), "%"));
	        	SharedPreferences.Editor editor = settings.edit();
	        	editor.putInt("seuilAlerteVoix", seekBar.getProgress());
	        	editor.commit();
	        	new Thread(){ 
		            public void run() 
		            { 
		            	startService();
		            }
	        	}.start();
	        }
        });

        // The gauge checkbox enables or disables the notification bar and its label together, then
        // saves and refreshes.
        chkAffichageJauge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		// Reading the checkbox gives the same value as the isChecked argument.
        		if (chkAffichageJauge.isChecked())
        		{
        			skbNotifsVoix.setEnabled(true);
        			txtNotifVoix.setEnabled(true);
        		}
        		else
        		{
        			skbNotifsVoix.setEnabled(false);
        			txtNotifVoix.setEnabled(false);
        		}
        		SharedPreferences.Editor editor = settings.edit();
            	editor.putBoolean("showJaugeVoix", chkAffichageJauge.isChecked());
            	editor.commit();
        		new Thread(){ 
		            public void run() 
		            { 
		            	startService();
		            }
	        	}.start();
        	}
        });
        
        // Toggling HF alerts resets dernierPalierHF to 0 so tier tracking starts over; dernierHF
        // is left as stored.
        chkAffichageAlertesHF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putBoolean("afficheAlertePalierHF", chkAffichageAlertesHF.isChecked());
        		editor.putInt("dernierPalierHF", 0);
        		editor.commit();

        		// Turning HF alerts on while the once option is checked unchecks it, which runs
        		// that checkbox's listener and saves alerteHFOnce as false.
        		if(chkAffichageAlertesHFonce.isChecked() && chkAffichageAlertesHF.isChecked())
        			chkAffichageAlertesHFonce.setChecked(false);
        	}
        });
        
        // The tier is saved only on release, while the checkbox label follows every change.
        skbNotifsHF.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	        @Override
	        public void onProgressChanged(SeekBar seekBar, int progress,
	                boolean fromUser) {
	        	
	        	if (seekBar.getProgress()==0)
	        		chkAffichageAlertesHF.setText(String.format(getResources().getString(R.string.configNotifications_chkAffichageAlertesHF_1)));
	        	else 
	        		chkAffichageAlertesHF.setText(String.format(getResources().getString(R.string.configNotifications_chkAffichageAlertesHF_2),seekBar.getProgress(),getApplicationContext().getResources().getString(R.string.devise)));
	        }

	        // Nothing is needed at touch start, because onProgressChanged already keeps the label
	        // current.
	        @Override
	        public void onStartTrackingTouch(SeekBar seekBar) {
	        }

	        @Override
	        public void onStopTrackingTouch(SeekBar seekBar) 
	        {
	        	// The label is recomputed here as well, so the text on release matches the value
	        	// that gets saved.
	        	if (seekBar.getProgress()==0)
	        		chkAffichageAlertesHF.setText(String.format(getResources().getString(R.string.configNotifications_chkAffichageAlertesHF_1)));
	        	else
	        		chkAffichageAlertesHF.setText(String.format(getResources().getString(R.string.configNotifications_chkAffichageAlertesHF_2),seekBar.getProgress(),getApplicationContext().getResources().getString(R.string.devise)));
	        	SharedPreferences.Editor editor = settings.edit();
	        	editor.putInt("palierAlerteHF", seekBar.getProgress());
	        	// Changing the tier clears both dernierPalierHF and dernierHF. Unlike the gauge
	        	// settings, this change is saved without restarting the service.
	        	editor.putInt("dernierPalierHF", 0);
	        	editor.putFloat("dernierHF", 0);
	        	editor.commit();
	        }
        });
        
        // The once option saves itself and clears both dernierPalierHF and dernierHF, so stored
        // tier progress starts from zero.
        chkAffichageAlertesHFonce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
        	public void onCheckedChanged(CompoundButton buttonView,
        			boolean isChecked) {
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putBoolean("alerteHFOnce", chkAffichageAlertesHFonce.isChecked());
        		editor.putInt("dernierPalierHF", 0);
        		editor.putFloat("dernierHF", 0);
        		editor.commit();

        		// Checking once while HF alerts are on unchecks HF alerts, whose listener then
        		// saves false and resets dernierPalierHF; that listener's own check then sees HF
        		// unchecked, so it does not toggle once back.
        		if(chkAffichageAlertesHFonce.isChecked() && chkAffichageAlertesHF.isChecked())
        			chkAffichageAlertesHF.setChecked(false);
        	}
        });
	}
	
	// Démarrage du service
	public void startService()
	{
		// The intent targets SuiviForfaitService explicitly through the base context.
		Intent serviceIntent = new Intent(getBaseContext(), SuiviForfaitService.class);
		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The intent carries only the REFRESH_DATA action and a flag, with no extras.
		serviceIntent.setAction("REFRESH_DATA");
		getBaseContext().startService(serviceIntent);
	}
}
