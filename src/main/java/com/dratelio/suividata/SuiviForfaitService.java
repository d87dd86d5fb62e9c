/*
 * Runs a background Android service that tracks mobile data use against a plan held in a forfait
 * object and shows the result in a status-bar gauge, an out-of-plan alert, widget values in
 * SharedPreferences and a widget broadcast. onCreate registers two repeating alarms that restart
 * the service with the actions REFRESH_DATA and REFRESH_DATA_APP, and onStart turns each action
 * into a short-delay task on a shared static timer. REFRESH_DATA feeds device-wide mobile byte
 * counters to the plan, and update() then builds the notifications and widget values.
 * REFRESH_DATA_APP walks every uid in the applications table of the SQLite database
 * suiviForfaitDb, records its byte counters, and may then upload yesterday's per-app totals to a
 * sync server. The settings object and the monForfait plan are shared by the main thread, the
 * timer thread and the worker threads started here.
 */
package com.dratelio.suividata;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dratelio.suividata.utils.Crypto;
import com.dratelio.suividata.utils.Encryption;
import com.dratelio.suividata.utils.NetStat;
import com.dratelio.suividata.utils.forfait;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SuiviForfaitService extends Service {
	/**
	 * Set to the service itself in onCreate and used as the context for the encryption helper
	 * during sync.
	 */
	private Context me;
	private NotificationManager mNM;
	private SharedPreferences settings;
	/**
	 * Plan state built from the preferences in onCreate; every refresh path reads and updates it,
	 * so it must exist before any alarm or timer task runs.
	 */
	public forfait monForfait;
	/**
	 * Ongoing gauge notification, reused and refilled by update() on each refresh under NOTIF_ID.
	 */
	private Notification notification;
	
	/**
	 * Text and title of the gauge notification, recomputed by updateData() and update() before
	 * each display.
	 */
	private String message = "";
	private String title = "";
	private int icon = 0;
	private int iconData = 0;
	private int iconSMS = 0;
	private int iconMMS = 0;
	
	private int consoSMS = 0;
	private int consoMMS = 0;
	private float horsForfait = 0;
	private Boolean alertePourcentageSMS = false;
	private Boolean alerteFullSMS = false;
	private Boolean alerteDepassementSMS = false;
	private Boolean alerteFullMMS = false;
	private Boolean alerteDepassementMMS = false;
	private Boolean alerteFullData = false;
	private Boolean alerteDepassementData = false;
	
	private int consoData = 0;
	private Boolean currentlyIdle = true;
	/**
	 * Static, so every instance of the service shares the same two timer threads; tasks scheduled
	 * on timerUpdate start one after another on its single thread.
	 */
	private static Timer timer = new Timer();
	private static Timer timerUpdate = new Timer();
	private static final int PERIOD = 1000*60;
	private static final int NOTIF_ID = 1;

	
	/**
	 * Parameter types used in onCreate to look up startForeground(int, Notification) and
	 * stopForeground(boolean) by reflection.
	 */
	private static final Class[] mStartForegroundSignature = new Class[] {
	    int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[] {
	    boolean.class};

	private static String flurryApiKey = "YOUR_FLURRY_API_KEY";
	private Method mStartForeground;
	private Method mStopForeground;
	/**
	 * Argument arrays reused on each reflective call instead of being allocated per call.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	/**
	 * Distinct ids keep the notifications apart; this class posts NOTIF_ID for the gauge and
	 * NOTIF_ID_HF for the out-of-plan alert, so cancelling one leaves the other.
	 */
	private static final int NOTIF_ID_DATA = 3;
	private static final int NOTIF_ID_MMS = 4;
	private static final int NOTIF_ID_HF = 5;
	/**
	 * Dismissed when tapped and vibrates by default; update() sets its icon, vibration pattern and
	 * red light each time it posts it.
	 */
	private Notification notificationHF;
	private int iconHF = 0;
	private int previousConso = -1;
	/**
	 * Path of the first mobile interface directory found by getInterface(), or an empty string
	 * when none has a carrier file.
	 */
	private String interf = null;
	/**
	 * Opens the Main activity in single-top mode when either notification is tapped.
	 */
	private PendingIntent contentIntent = null;
	public static String onlineSyncUrl = "https://sync.example:8080/MyTyp/";
	
	/**
	 * Snapshot of one installed package: display label, package name, version, icon and the Linux
	 * uid whose traffic counters are read per application.
	 */
	class PInfo {
	    public Drawable icon;
	    public String appname = "";
	    public String pname = "";
	    public String versionName = "";
	    public int versionCode = 0;
	    public int uid = 0;
	    public void prettyPrint() {
	        Log.d("SUICONFO",appname + " (" + versionName + "): uid = " + uid);
	    }
	}
	
	/**
	 * Sets up shared state before any refresh runs: preferences, plan, both notifications, the
	 * reflective foreground methods and the tap intent. The package table is rebuilt on its own
	 * thread, and a second thread registers the alarms and runs a first per-app and total refresh,
	 * so onCreate returns without waiting on the database.
	 */
	@Override
	public void onCreate() {
		  
		  me = this;
		  settings = getSharedPreferences("PreferencesSuiviForfait", 0);
		  // Loading every label and icon from the package manager takes place on this thread
		  // rather than the main one.
		  Thread t=new Thread() {
		        public void run() {
					listPackages();
		      }	
	       };
	       t.start();
		  interf=getInterface();
			monForfait = new forfait(settings,this);
			
		    // Created with icon 0; the full-gauge icon is set just below, and update() later
		    // replaces it with the drawable that matches the consumption level.
		    notification = new Notification(iconData, getString(R.string.app_name), System.currentTimeMillis());
		    notification.flags |= Notification.FLAG_ONGOING_EVENT;
		    
		    notificationHF = new Notification(iconHF, getString(R.string.app_name), System.currentTimeMillis());
		    notificationHF.flags |= Notification.FLAG_AUTO_CANCEL; 
		    notificationHF.defaults |= Notification.DEFAULT_VIBRATE; 
		    
		    final Intent it = new Intent(getApplicationContext(),  Main.class);
		    
		    it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, it, 0);
			mNM = (NotificationManager)getSystemService(SuiviForfaitService.NOTIFICATION_SERVICE);
			
			// When either method is missing, both stay null and the compat wrappers fall back to
			// plain notify and cancel.
			try {
				mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
				mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
			} catch (NoSuchMethodException e) {
				// Running on an older platform.
				mStartForeground = mStopForeground = null;
			}
			
		    notification.icon=R.drawable.ics_data_100;
		    
		    notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name), getString(R.string.app_name),contentIntent);
			Thread td=new Thread() {
		        public void run() {
					final Calendar dtDebAlarm = new GregorianCalendar();
				    dtDebAlarm.add(Calendar.HOUR_OF_DAY, 1);
				    dtDebAlarm.set(Calendar.MINUTE, 0);
				    dtDebAlarm.set(Calendar.SECOND, 0);
				    
				    Intent svcData = new Intent( getBaseContext(), SuiviForfaitService.class );
		    	    svcData.setAction("REFRESH_DATA");
		    	    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		    	    PendingIntent intent = PendingIntent.getService( getBaseContext(), 0, svcData, svcData.getFlags());
		    	    // The first REFRESH_DATA fires one full interval from now and then repeats at
		    	    // that interval, read from INTERVALLE_RAFRAICHISSEMENT_DATA with Main's
		    	    // default; RTC_WAKEUP wakes the device for it.
		    	    alarmManager.setRepeating( AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA", Main.INTERVALLE_RAFRAICHISSEMENT_DATA), settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA", Main.INTERVALLE_RAFRAICHISSEMENT_DATA), intent );

		    	    
		    	    // A different action makes this PendingIntent distinct from the first even
		    	    // though both use request code 0; with the same action the second would
		    	    // replace the first.
		    	    svcData = new Intent( getBaseContext(), SuiviForfaitService.class );
		    	    svcData.setAction("REFRESH_DATA_APP");
					 intent = PendingIntent.getService( getBaseContext(), 0, svcData, svcData.getFlags());
					 
						// Per-app collection starts half a second from now and repeats every
						// INTERVALLE_RAFRAICHISSEMENT_DATA_APP milliseconds, 150000 (two and a
						// half minutes) by default.
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+500, settings.getInt("INTERVALLE_RAFRAICHISSEMENT_DATA_APP", 150000), intent );
		    	    
		    	    // Runs one refresh of each kind at once instead of waiting for the first
		    	    // alarms; updateDataApp starts yet another thread for its work.
		    	    updateDataApp();
				    updateData();
		      }
			};
			td.start();

		  
	}
	
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	}
	
	/**
	 * Dispatches on the intent action, and every branch hands the work to timerUpdate so the
	 * calling thread returns at once. An intent without an action falls back to updateData, a null
	 * intent does nothing, and any exception is only logged through trackException.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try {
			if ((intent!=null)) {
				if ((intent.getAction()!=null)) {
					if ((intent.getAction().equals("REFRESH_DATA"))) {
						//appelé par l'alarme de rafraichissement des data
			  			Log.d("SUIVI DATA","REFRESH_DATA : "+SuiviForfaitService.printNow()); 
			  			// The half-second delay moves the refresh off the caller's thread onto the
			  			// timer thread.
			  			int delay = 500;
					    timerUpdate.schedule(new TimerTask() {
	      			 		public void run() {
	      			 			updateData();
	      			 		} 
	      			 	}, delay);
					} else {
						if ((intent.getAction().equals("LIST_PACKAGES"))) {
				  			  // listPackages catches its own errors, so the 30-second retry below
				  			  // runs only if something escapes it.
				  			  try {
				  				  
					  				  Log.d("SUICONFO", "mise a jour des packages..."); 
				  					listPackages();
				  				  Log.d("SUICONFO", "mise a jour des packages ok"); 
				  			  } catch (Exception e) {
							    timerUpdate.schedule(new TimerTask() {
										          public void run() {
										        	  listPackages();
										          } 
								}, 1000 * 30);
							  }
						}
						if ((intent.getAction().equals("REFRESH_DATA_APP"))) {
							//appelé pour traiter un intervalle de collecte de donnees d'une application
			  			Log.d("SUIVI DATA","REFRESH_DATA_APP : "+SuiviForfaitService.printNow()); 
			  			int delay = 500;
					    timerUpdate.schedule(new TimerTask() {
	      			 		public void run() {
	      			 			updateDataApp();
	      			 		} 
	      			 	}, delay);
					}
				}
				} else {
						//update par defaut
						int delay = 500;
					    // Default path for a start without action: the same delayed total refresh
					    // as REFRESH_DATA.
					    timerUpdate.schedule(new TimerTask() {
		    			 		public void run() {
		    			 			updateData();
		    			 		} 
		    			 	}, delay);
				}
			}
		} catch(Exception e) {
			trackException(e);
		}
	  	
	}
	
	/**
	 * Promotes the service to the foreground through the reflected method. When that method was
	 * not found, it only posts the notification, so the service then gets no foreground status.
	 * Invocation errors are logged and swallowed.
	 */
	void startForegroundCompat(int id, Notification notification) {
	    // If we have the new startForeground API, then use it.
	    if (mStartForeground != null) {
	        mStartForegroundArgs[0] = Integer.valueOf(id);
	        mStartForegroundArgs[1] = notification;
	        try {
	            mStartForeground.invoke(this, mStartForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("MyApp", "Unable to invoke startForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("MyApp", "Unable to invoke startForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
	    mNM.notify(id, notification);
	}

	/**
	 * This is a wrapper around the new stopForeground method, using the older
	 * APIs if it is not available.
	 */
	void stopForegroundCompat(int id) {
	    // If we have the new stopForeground API, then use it.
	    if (mStopForeground != null) {
	        // TRUE asks stopForeground to also remove the notification.
	        mStopForegroundArgs[0] = Boolean.TRUE;
	        try {
	            mStopForeground.invoke(this, mStopForegroundArgs);
	        } catch (InvocationTargetException e) {
	            // Should not happen.
	            Log.w("MyApp", "Unable to invoke stopForeground", e);
	        } catch (IllegalAccessException e) {
	            // Should not happen.
	            Log.w("MyApp", "Unable to invoke stopForeground", e);
	        }
	        return;
	    }

	    // Fall back on the old API.
		mNM.cancel(id);
	}
	
	
	/**
	 * Returning null means clients cannot bind; the service is driven only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Replaces the whole applications table with the installed packages inside one transaction, so
	 * the delete and the inserts are committed together. Only the first package met for each uid
	 * gets a row. Errors are logged, and the database is closed in the finally block in every
	 * case.
	 */
	private void listPackages() {
	    Log.d("SUICONFO", "Mise a jour des packages");
	    
		// true keeps every package, including those without a version name.
		ArrayList<PInfo> apps = getInstalledApps(true);
		SQLiteDatabase myDB= null;
		try {
				
			myDB = openOrCreateDatabase("suiviForfaitDb", MODE_PRIVATE, null);
						
	        final int max = apps.size();
	        ArrayList<Integer> uidsVus = new ArrayList<Integer>(); 
	        
	        myDB.beginTransaction();
	        // Emptying the table first drops uninstalled apps on each rebuild.
	        myDB.execSQL("delete from applications");
	        for (int i=0; i<max; i++) {
	        	// Example: two packages sharing uid 1000 yield one row, named after whichever
	        	// comes first in the package manager's list.
	        	if(!uidsVus.contains(apps.get(i).uid)) {
	            	// Single quotes are doubled so names containing an apostrophe stay valid SQL
	            	// string literals.
	            	myDB.execSQL("INSERT INTO applications(nom,uid,package_name) values('"+apps.get(i).appname.replace("'", "''")+"',"+apps.get(i).uid+",'"+apps.get(i).pname.replace("'", "''")+"')");
	        	}
            	uidsVus.add(apps.get(i).uid);	            
	        }
	        // Success must be marked before endTransaction, or ending the transaction rolls the
	        // delete and inserts back.
	        myDB.setTransactionSuccessful();
	        myDB.endTransaction();
	        myDB.close();
	        Log.d("SUICONFO", "Mise a jour des packages terminee");
	    }
	    catch (Exception e)
	    {
	    	Log.e("SUICONFO", "Err listPackages : "+e.toString());
	    } finally {
			try {
				myDB.close();
			} catch (Exception exetry) {Log.e("SUICONFO", "Err listPackages : "+exetry.toString());}

		}
	}
	
	
	/**
	 * Builds one PInfo per installed package, loading each label and icon through the package
	 * manager. With getSysPackages false, packages whose versionName is null are left out.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
	    ArrayList<PInfo> res = new ArrayList<PInfo>();        
	    List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
	   
	    for(int i=0;i<packs.size();i++) {
	        PackageInfo p = packs.get(i);
	        if (!getSysPackages && (p.versionName == null)) {
	            continue ;
	        }
	        PInfo newInfo = new PInfo();
	        newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
	        newInfo.pname = p.packageName;
	        newInfo.versionName = p.versionName;
	        newInfo.versionCode = p.versionCode;
	        newInfo.uid = p.applicationInfo.uid;
	        newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
	        res.add(newInfo);
	    }
	    return res; 
	}
	
	/**
	 * Logs the package name, process name and uid of each installed application and changes no
	 * state.
	 */
	public void listApplications() {
        List<ApplicationInfo> applications = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        
        for (ApplicationInfo pi : applications) {
        		Log.d("SUICONFO", "Package Name: " + pi.packageName+ " / App Name "+pi.processName+"/ UID "+pi.uid);
        }
	}
	
	
	
	
	/**
	 * Feeds the device-wide mobile receive and transmit counters to the plan, lets it recompute
	 * data consumption, prepares title, text and icon, then calls update(). On any exception the
	 * plan's consumed data is reset to zero and the database is closed.
	 */
	public void updateData() {

		/* mise a jour des compteurs de data */
		SQLiteDatabase myDB= null;
		try {
			myDB = openOrCreateDatabase("suiviForfaitDb", MODE_PRIVATE, null);
			monForfait.updateConsoData(myDB, NetStat.getMobileRxBytes(), NetStat.getMobileTxBytes());
			monForfait.computeData(myDB, getApplicationContext());
			myDB.close();
			icon=R.drawable.ics_data_100;

			// Remaining megabytes are credit minus consumed with two decimals; credit 500 and
			// consumed 123.456 give 376.54.
			message = String.format(getString(R.string.suiviForfaitService_notifRestantVoix),String.format("%.2f",(monForfait.getCreditData()-monForfait.getConsommeCreditData()))+getString(R.string.megaoctet),monForfait.getCreditData()+getString(R.string.megaoctet));
			// A credit of zero has no percentage to show, so the title carries the consumed
			// megabytes instead.
			if (monForfait.getCreditData()==0) {
				
				title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),String.format("%.2f",monForfait.getConsommeCreditData())+getString(R.string.megaoctet));
			} else {
				title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),(int)monForfait.getPourcentageConsommeData()+"%");
			}
			// Example: 37% consumed maps to level 70 and the drawable ics_data_70; if 37 exceeds
			// the share of the month already elapsed, say 30, the ics_data_70_warn variant is
			// used.
			int pourcentage=getLevelPourcentage((int)monForfait.getPourcentageConsommeData());
			Boolean alerte = ((int)monForfait.getPourcentageConsommeData())>monForfait.getPourcentageAvancementMois();
			icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_"+pourcentage, null, null);
			if (alerte)
				icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_"+pourcentage+"_warn", null, null);
			// Strictly above 100 here, while update() already treats 100 as reached. The overrun
			// is consumed minus credit, so 1100 against 1000 gives 100 MB.
			if (monForfait.getPourcentageConsommeData()>100) {
				if (monForfait.hasDataIllimite()) {
					icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_warn", null, null);
				} else {
					icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_depass", null, null);
				}
				
				double depassement = monForfait.getConsommeCreditData()-monForfait.getCreditData();
				title = String.format(getString(R.string.suiviForfaitService_notifDepassementVoix),displayData(depassement+""));
				if (monForfait.hasDataIllimite()) {
					message = String.format(getString(R.string.suiviForfaitService_txtDepassementVoix),displayData(depassement+""));
				} else {
					message = String.format(getString(R.string.suiviForfaitService_txtDepassementVoixHF),displayData(depassement+""),monForfait.getHorsForfaitData(),monForfait.getSharedValue("devise", "EUR"));
				}
			}
			
			// update() reloads the plan and recomputes title, message and icon itself before
			// showing them.
			update();
		} catch (Exception e) {
			Log.e("SUIVI FORFAIT", "ERR updateData() :"+e.toString());
			monForfait.setConsommeCreditData(0L);
			try {myDB.close();} catch (Exception ex) {ex.printStackTrace();}
			
		}
	
	}
	
	public void updateDataApp() {

		// The whole pass runs on a new thread, so callers on the main or timer thread return at
		// once.
		Thread t = new Thread() 
	      { 
	        public void run() { 
	        	/* mise a jour des compteurs de data */
				try {
		        	// Start time, compared with the end time below to log how long the pass took.
		        	Calendar now=new GregorianCalendar();
		        	
		        	// 0 means no type has been stored yet. The active connection is then probed
		        	// once, and both keys are set to -1 for Wi-Fi, or to 1 otherwise, including
		        	// when there is no active connection.
		        	int networkType = settings.getInt("previous_network_type", 0);
		        	
		            if (networkType == 0){
		            	ConnectivityManager connM = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		                NetworkInfo activeConnection = connM.getActiveNetworkInfo();
		                if (activeConnection != null && activeConnection.getType() == ConnectivityManager.TYPE_WIFI){
		                	Log.d("SUICONFO NET",">>>>>>> CONNECTION ACTIVE : WIFI");
		                	saveSetting("current_network_type", "-1", "Int");
		                	saveSetting("previous_network_type", "-1", "Int");
		                }else{
		                	Log.d("SUICONFO NET",">>>>>>> CONNECTION ACTIVE : 3G");
		                	saveSetting("current_network_type", "1", "Int");
		                	saveSetting("previous_network_type", "1", "Int");
		                }
		            }
		            // networkType still holds the value read before the probe, so on the very
		            // first pass 0 is logged as Wi-Fi and passed on to the per-app update.
		            if (networkType > 0) {
		            	Log.d("SUICONFO", "Maj conso data sur le type 3G");
		            } else {
		            	Log.d("SUICONFO", "Maj conso data sur le type WIFI");
		            }
		            // Copies the current type into the previous one when they differ, so the next
		            // pass tags its readings with the latest stored type.
		            if (settings.getInt("previous_network_type", -1)!=settings.getInt("current_network_type", -1)) {
			        	saveSetting("previous_network_type", settings.getInt("current_network_type", -1)+"", "Int");
		            }
		            SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("suiviForfaitDb", MODE_PRIVATE, null);
		            int uid=0;
		            // One row per uid, with the smallest package name standing for all packages
		            // that share it.
		            Cursor cur = myDB.rawQuery(
							"select uid, min(package_name) as package_name from applications group by uid", null);
				    
				    // An empty table skips the loop; moveToFirst is needed before the do-while
				    // because the cursor starts before the first row.
				    if (cur.getCount()>0) {
							cur.moveToFirst();
							do {
				            	uid=cur.getInt(cur.getColumnIndex("uid"));
								updateAppData(myDB,uid,networkType, cur.getString(cur.getColumnIndex("package_name")));
									
							} while (cur.moveToNext()); 
							
					}
				    cur.close();
				    cur=null;
				    myDB.close();
				
		        	Calendar then=new GregorianCalendar();
				    // A sync is attempted after every per-app pass; shareStatistics itself limits
				    // uploads to one accepted send per day.
				    shareStatistics();
			    	Log.d("SUICONFO", "Duree updateAppData : "+(then.getTimeInMillis()-now.getTimeInMillis())+"ms");
				} catch (Exception e) {
					Log.e("SUIVI FORFAIT", "ERR updateDataApp() :"+e.toString());
				}
				
	      }	

	   }; t.start();
	}

	/**
	 * Passes one uid's receive and transmit counters from NetStat, with the network type and
	 * package name, to the plan. A failure for one uid is logged and does not stop the loop in
	 * updateDataApp.
	 */
	public void updateAppData(SQLiteDatabase myDB,int uid,int networkId,String package_name) {
		try {
			monForfait.updateConsoAppData(myDB, NetStat.getUidRxBytes(uid), NetStat.getUidTxBytes(uid),networkId,uid,package_name);
		} catch (Exception e) {
			Log.e("SUIVI FORFAIT", "ERR updateAppData() :"+e.toString());
		}
		
	}

	/**
	 * Reloads the plan from the database, recomputes consumption, then refreshes three outputs:
	 * the gauge notification, the widget values in preferences plus a broadcast, and the
	 * out-of-plan alert. Any error is logged and the database closed.
	 */
	public void update(){
		SQLiteDatabase myDB=null;
		try {
			SharedPreferences.Editor editor = settings.edit();
			
			
			myDB = openOrCreateDatabase("suiviForfaitDb", MODE_PRIVATE, null);
			monForfait.updateFromDB(getApplicationContext());
			monForfait.computeConsumption(getApplicationContext());
			
			
			
			icon=R.drawable.ics_data_100;
			message = String.format(getString(R.string.suiviForfaitService_notifRestantVoix),String.format("%.2f",(monForfait.getCreditData()-monForfait.getConsommeCreditData()))+getString(R.string.megaoctet),monForfait.getCreditData()+getString(R.string.megaoctet));
			if (monForfait.getCreditData()==0) {
				
				title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),String.format("%.2f",monForfait.getConsommeCreditData())+getString(R.string.megaoctet));
			} else {
				title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),(int)monForfait.getPourcentageConsommeData()+"%");
			}
			int pourcentage=getLevelPourcentage((int)monForfait.getPourcentageConsommeData());
			Boolean alerte = ((int)monForfait.getPourcentageConsommeData())>monForfait.getPourcentageAvancementMois();
			icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_"+pourcentage, null, null);
			if (alerte)
				icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_"+pourcentage+"_warn", null, null);
			// Here 100 itself counts as reached. With unlimited data the message shows the amount
			// beyond the credit rather than a charge.
			if (monForfait.getPourcentageConsommeData()>=100) {
				if (monForfait.hasDataIllimite()) {
					icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_warn", null, null);
					
				} else {
					icon=getResources().getIdentifier("com.dratelio.suividata:drawable/ics_data_depass", null, null);
					
				}
				double depassement = monForfait.getConsommeCreditData()-monForfait.getCreditData();
				if (monForfait.hasDataIllimite()) {
					message = String.format(getString(R.string.suiviForfaitService_txtConsommationInternet),depassement+getString(R.string.megaoctet));
					if (monForfait.getCreditData()==0) {
						
						title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),String.format("%.2f",monForfait.getConsommeCreditData())+getString(R.string.megaoctet));
					} else {
						title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),(int)monForfait.getPourcentageConsommeData()+"%");
					}
				} else {

					message = String.format(getString(R.string.suiviForfaitService_txtDepassementVoixHF),displayData(depassement+""),monForfait.getHorsForfaitData(),monForfait.getSharedValue("devise", "&eur;"));
					if (monForfait.getCreditData()==0) {
						
						title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),String.format("%.2f",monForfait.getConsommeCreditData())+getString(R.string.megaoctet));
					} else {
						title = String.format(getString(R.string.suiviForfaitService_titreNotifVoix),(int)monForfait.getPourcentageConsommeData()+"%");
					}
				}
			}
			// Records whether the first threshold test posted the gauge, so the alert test below
			// runs only when it did not.
			Boolean notifAffichee = false;
			if (settings.getBoolean("showJaugeVoix", true)) {	
				
				// With seuilNotifVoix at its default 0, any non-negative consumption shows the
				// gauge.
				if (monForfait.getPourcentageConsommeData()>=settings.getInt("seuilNotifVoix", 0)) { 
					notification.icon = icon;
					notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
					startForegroundCompat(NOTIF_ID, notification);
					mNM.notify(NOTIF_ID, notification);
					notifAffichee = true;
				} else {
					stopForegroundCompat(NOTIF_ID);
					mNM.cancel(NOTIF_ID);
				}
			
				
				// Fallback: when the gauge threshold hid the notification but consumption is ahead
				// of the month's progress, a second threshold, seuilAlerteVoix, can still show it.
				if (alerte && !notifAffichee) {
					
					if (monForfait.getPourcentageConsommeData()>=settings.getInt("seuilAlerteVoix", 0)) {
						notification.icon = icon;
						
						notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
						startForegroundCompat(NOTIF_ID, notification);
						mNM.notify(NOTIF_ID, notification);	
					} else {
						stopForegroundCompat(NOTIF_ID);
						mNM.cancel(NOTIF_ID);
					}
				}
			} else {
				stopForegroundCompat(NOTIF_ID);
				mNM.cancel(NOTIF_ID);
			}
			Intent intentData = new Intent(getApplicationContext(), WidgetJaugeData.class);
			Boolean warnData = ((int)monForfait.getPourcentageConsommeData())>monForfait.getPourcentageAvancementMois();
			
			// Values for the widget: the level bucket, the warning flag, remaining megabytes cut
			// to an int, and the unlimited flag.
			editor.putInt("pourcentageData", getLevelPourcentage((int)monForfait.getPourcentageConsommeData()));
			editor.putBoolean("warnData", warnData);
			editor.putInt("restantData", (int) (monForfait.getCreditData()-monForfait.getConsommeCreditData()));
			editor.putInt("data_illimite", monForfait.getDataIllimite());

			editor.commit();
			
			// The action carries level and warning; level 70 with a warning gives 70_true.
			intentData.setAction(pourcentage+"_"+warnData);
			
			// Rounds the out-of-plan total to two decimals half-up, so 3.125 becomes 3.13, before
			// it is stored and compared with the last value.
			BigDecimal bd = new BigDecimal(monForfait.getHorsForfait());
		    bd = bd.setScale(2,BigDecimal.ROUND_HALF_UP);
		    Double hf = bd.doubleValue();
			editor.putFloat("horsForfaitTotal", hf.floatValue());
			editor.commit();
			Log.d("SUICONFO","Dernier HF :"+settings.getFloat("dernierHF", 0));
			Log.d("SUICONFO","HF courant :"+hf.floatValue());
			// An out-of-plan alert is considered only when the total grew since the last pass, is
			// positive, and forfaitBloque is not 1.
			if ((settings.getFloat("dernierHF", 0)<hf.floatValue() && hf.floatValue()>0 && monForfait.forfaitBloque!=1)) {
				 //nouveau total hors forfait superieur
				Log.d("SUICONFO","Affichage HF:"+hf.floatValue());
				notificationHF.icon = getHfIcon();
		  		notificationHF.vibrate = new long[] {0, 100,100,100,100,100};
		  		notificationHF.ledARGB = 0xFF0000;
		  		notificationHF.ledOnMS = 1000;
		  		notificationHF.ledOffMS = 1000;
		  		notificationHF.flags |= Notification.FLAG_SHOW_LIGHTS;

		        notificationHF.setLatestEventInfo(getApplicationContext(), getString(R.string.suiviForfaitService_horsForfait), String.format(getResources().getString(R.string.suiviForfaitService_totalHorsForfait),hf,monForfait.getSharedValue("devise", "EUR")),contentIntent);
		        int nbPaliers=0;
		        int paliersSup=0;
		        // Step mode counts how many whole steps the total covers and compares that with
		        // the count stored at the last alert. Example: step 5, total 12.30 and stored
		        // count 1 give 2 steps and 1 new, so the alert shows and 2 is stored.
		        if (settings.getInt("palierAlerteHF", 0)>0) {
			        nbPaliers = (int) (hf.floatValue()/settings.getInt("palierAlerteHF", 0));
			        paliersSup = nbPaliers-settings.getInt("dernierPalierHF", 0);
		        } else {
		        	// Without a step size, any growth of the total counts as one new step.
		        	if (hf.floatValue()>settings.getFloat("dernierHF", 0)) {
		        		paliersSup = 1;
		        	}
		        }
		        // alerteHFOnce shows the alert on the first amount after a zero total; otherwise
		        // afficheAlertePalierHF, on by default, shows it whenever at least one new step
		        // was crossed.
		        if ((settings.getBoolean("alerteHFOnce",false) && settings.getFloat("dernierHF", 0)==0) 
		        		|| (settings.getBoolean("afficheAlertePalierHF",true) && paliersSup>0)) {
		        	mNM.notify(NOTIF_ID_HF, notificationHF);
		        	// Stored only when the alert is shown, and written by the commit below
		        	// together with dernierHF.
		        	editor.putInt("dernierPalierHF",nbPaliers);
		        }
		        
			}
			// A total back at zero removes any out-of-plan alert still showing.
			if (hf.floatValue()==0) {
				mNM.cancel(NOTIF_ID_HF);
			}
			// Saved on every pass, alert or not, so the next call compares against this total.
			editor.putFloat("dernierHF", hf.floatValue()); //remplacement dernier HF
			editor.commit();
			// Sent after the preferences are committed, so receivers reading them see the new
			// values.
			sendBroadcast(intentData);
			myDB.close();

		} catch(Exception e) {
			Log.e("SUIVI FORFAIT", "Erreur update(): "+e.toString());
			try {myDB.close();} catch (Exception ex) {ex.printStackTrace();}
			
			
		}
		
	}
    
    /**
     * Returns the directory of the first of rmnet0, pdp0 and ppp0, in that order, whose carrier
     * file exists, or an empty string if none does. The interfaces array is declared further down,
     * but as an instance field it is filled before onCreate calls this.
     */
    public String getInterface() {
    	for(int i = 0; i < interfaces.length; i++) {
            if((new File("/sys/class/net/" + interfaces[i] + "/carrier")).exists()) {
                    return "/sys/class/net/" + interfaces[i];
            }
		}
    	return "";
    }

    /**
     * A readable carrier file counts as in use, and so does an exception while checking; a missing
     * or unreadable file gives false.
     */
    public boolean isInUse(String inter) {
        boolean bool = true;
        try {
                bool = new File(inter+"/carrier").canRead();
        } catch (Exception e) {
                Log.w("SUIVI FORFAIT", e.toString());
                bool = true;
        }
        return bool;
    }
    
    /**
     * Reads the interface's statistics file under the given directory; readLong turns any failure
     * into 0.
     */
    public static long getRxBytes(String inter) throws IOException {
 	   return readLong(inter,"/statistics/rx_bytes");
}

public static long getTxBytes(String inter) throws IOException {
		   return readLong(inter,"/statistics/tx_bytes");
}
    
	/**
	 * Opens the file read-only; a missing file throws here and is caught by readLong.
	 */
	private static RandomAccessFile getFile(String filename)
			throws IOException {
	    File f = new File(filename);
	    return new RandomAccessFile(f, "r");
	}

    /**
     * Reads the first line of inter+file as a long. A missing file, a missing line or non-numeric
     * text all give 0, so callers cannot tell a failure from a zero counter. The file is closed in
     * finally whether or not the read succeeded.
     */
    private static long readLong(String inter,String file) {
        RandomAccessFile raf = null;
        try {
                raf = getFile(inter+file);
                return Long.valueOf(raf.readLine());
        } catch (Exception e) {
                return 0L;
        } finally {
                if (raf != null) {
                        try {
                                raf.close();
                        } catch (IOException ex) {
                                // ignore
                        }
                }
        }
    }
	/**
	 * Maps the consumed percentage to the remaining level in tens used in drawable names: 0 to 9
	 * gives 100, 37 gives 70, 95 gives 10, and 100 or more gives 0. A negative input matches no
	 * range and keeps the starting 100.
	 */
	public static int getLevelPourcentage(int pourcentage) {
		int retour = 100;
		if (pourcentage>=0 && pourcentage<10)
			retour=100;
		if (pourcentage>=10 && pourcentage<20)
			retour=90;
		if (pourcentage>=20 && pourcentage<30)
			retour=80;
		if (pourcentage>=30 && pourcentage<40)
			retour=70;
		if (pourcentage>=40 && pourcentage<50)
			retour=60;
		if (pourcentage>=50 && pourcentage<60)
			retour=50;
		if (pourcentage>=60 && pourcentage<70)
			retour=40;
		if (pourcentage>=70 && pourcentage<80)
			retour=30;
		if (pourcentage>=80 && pourcentage<90)
			retour=20;
		if (pourcentage>=90 && pourcentage<100)
			retour=10;
		if (pourcentage>=100)
			retour=0;
		return retour;
	}
	
	/**
	 * Candidate mobile interface names, probed in this order by getInterface().
	 */
	private String[] interfaces = {
	"rmnet0",
	"pdp0",
	"ppp0",
	};
	
	/**
	 * Time of day for log lines without zero padding; 9:05:03.042 prints as 9:5:3,42.
	 */
	public static String printNow() {
		  Calendar now=new GregorianCalendar();
		  return now.get(Calendar.HOUR_OF_DAY)+":"+now.get(Calendar.MINUTE)+":"+now.get(Calendar.SECOND)+","+now.get(Calendar.MILLISECOND);
	}
	/**
	 * Picks the out-of-plan icon from the devise setting: the euro icon when it equals &eur;,
	 * which is also the value used when the setting is unset, the franc icon for CHF, and a
	 * generic icon otherwise.
	 */
	public int getHfIcon() {

		if ("&eur;".equals(monForfait.getSharedValue("devise", "&eur;"))) {
			return  R.drawable.ics_hf_depass_euros;
		} else if ("CHF".equals(monForfait.getSharedValue("devise", "&eur;"))) {
			return R.drawable.ics_hf_depass_chf;
		} else {
			return R.drawable.ics_hf_depass;
		}
	}
	
	/**
	 * Writes one preference, parsing value according to the type tag, and commits at once. A value
	 * that does not parse for Int, Long or Float throws from the parse before anything is
	 * committed.
	 */
	public void saveSetting(String key,String value,String type) {
		SharedPreferences.Editor editor = settings.edit();
		if (type=="String")
			editor.putString(key, value);
		if (type=="Int")
			editor.putInt(key, Integer.parseInt(value));
		if (type=="Long")
			editor.putLong(key, Long.parseLong(value));
		if (type=="Float")
			editor.putFloat(key, (float)Double.parseDouble(value));
		if (type=="Boolean") {
			Boolean bValue;
			if (value=="true") {
				bValue = true;
			} else {
				bValue=false;
			}
			editor.putBoolean(key, bValue);
		}
		editor.commit();
	}
	/**
	 * Converts bytes to megabytes by dividing by 1024*1024; 1572864 bytes give 1.5.
	 */
	private double getBytesToMo(long value) {
		return (double) (value/((double) (1024* 1024)));
	}
	
	/**
	 * Formats a megabyte amount given as text. Above 1024 it is divided by 1024 and shown in
	 * gigabytes, otherwise it stays in megabytes, both with two decimals. Commas become dots
	 * first, so text written with a decimal comma still parses. Example: 1536 gives 1.50 plus the
	 * gigabyte unit; text that does not parse gives an empty string.
	 */
	public String displayData(String value) {
		String ret;
		try {
    		if (Double.parseDouble(value.replace(",","."))>1024) {
    			ret = String.format("%.2f",(Double.parseDouble(value.replace(",","."))/1024));
				ret+=getApplicationContext().getResources().getString(R.string.gigaoctet);
    		} else {
    			ret = String.format("%.2f",Double.parseDouble(value.replace(",",".")));
				ret+=getApplicationContext().getResources().getString(R.string.megaoctet);
    		}
		} catch (Exception e) {
			ret="";
		}
		return ret;

	}

	public void shareStatistics() {
		try {
		int networkTypeInt = 0;
		// Starts as true, so when the active network cannot be read, for example when
		// getActiveNetworkInfo returns null with no connection, the Wi-Fi-only rule lets the
		// upload through.
		boolean wifi = true;
		try {
			ConnectivityManager connManager;
			connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
			 networkTypeInt = activeNetwork.getType();
			 wifi = (networkTypeInt==ConnectivityManager.TYPE_WIFI)?true:false;
		} catch (Exception e) {
			//nothing
		}
		  // Uploads only when synchro_active is on (default true) and either synchro_wifi is off
		  // (its default) or the active network is Wi-Fi.
		  if (settings.getBoolean("synchro_active",true)==true && ((settings.getBoolean("synchro_wifi",false)==true && wifi) || (settings.getBoolean("synchro_wifi",false)==false))){
		
			  String deviceId;
			  TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
			  // The raw device id is not sent: it is hashed with MD5 below and written as 32
			  // lowercase hex digits.
			  deviceId=telephonyManager.getDeviceId();
			  Encryption crypto = new Encryption(me);
				MessageDigest m;
				m = MessageDigest.getInstance("MD5");
		        byte[] data = deviceId.getBytes() ;
		        m.update(data,0,data.length);
		        // Signum 1 keeps the digest positive, and %032x pads it with leading zeros to the
		        // full 32 digits.
		        BigInteger i = new BigInteger(1,m.digest());
		        deviceId = String.format("%1$032x", i);
				
		        // je prepare deux dates : la date courante et la veille

			  Calendar today=new GregorianCalendar();
			  Calendar yesterday=new GregorianCalendar();
			  // Subtracting a day through the calendar rolls the first of a month back to the last
			  // day of the previous month.
			  yesterday.add(Calendar.DAY_OF_MONTH,-1);
			  String today_date=today.get(Calendar.YEAR)+"-"+forfaitTab.pad((today.get(Calendar.MONTH)+1))+"-"+forfaitTab.pad(today.get(Calendar.DAY_OF_MONTH));
			  String yesterday_date=yesterday.get(Calendar.YEAR)+"-"+forfaitTab.pad((yesterday.get(Calendar.MONTH)+1))+"-"+forfaitTab.pad(yesterday.get(Calendar.DAY_OF_MONTH));
					
			  // derniere_sync_app holds the date of the last accepted upload, so at most one
			  // upload per calendar day succeeds, and each upload carries the totals of the
			  // previous day.
			  if (settings.getString("derniere_sync_app", "").equals(today_date)==false) {
				  	
					HashMap<String, ArrayList<Long>> dataAppHashmap = getAppsConsumption(yesterday_date);
					/* param */
					HashMap<String, String> syncParams = new HashMap<String, String>();					                       
			        syncParams.put("device_id", deviceId);
			        syncParams.put("date_jour",	yesterday_date);

			        /* Transform data in JSONObject */
			        JSONObject jsonRoot = new JSONObject();
			        JSONArray json = new JSONArray();
			        // Each entry becomes package_name, tx and rx, taking tx from index 0 and rx
			        // from index 1 as getAppsConsumption fills them.
			        for (String app : dataAppHashmap.keySet()) {
			            JSONObject consoJson = new JSONObject();
			        	consoJson.put("package_name", app);
			        	consoJson.put("tx", dataAppHashmap.get(app).get(0)); 
			        	consoJson.put("rx", dataAppHashmap.get(app).get(1));
			        	
			            json.put(consoJson);
			        }
			        
			        jsonRoot.put("apps", json);
			        
		            Log.d("SUIVI DATA","Apps : " + jsonRoot.toString());
			        
			        // Only the apps JSON is encrypted; device_id and date_jour are sent as plain
			        // parameters.
			        String jsonEncrypt = crypto.encrypt(jsonRoot.toString());
			        syncParams.put("apps", jsonEncrypt);
			        
			        // The signature is computed over the parameters collected so far, so a
			        // parameter added after this line would not be covered by it.
			        syncParams.put("sig", Crypto.getSig("SetAppConsumption", syncParams, (getString(R.string.val1)+getString(R.string.test2)+getString(R.string.bogus))));
			        String syncUrl="";
			        Log.d("SUICONFO", "Signature : "+syncParams.get("sig"));
			        
					// This query-string form is only logged; the request itself posts the same
					// parameters as a form body.
					for (String key : syncParams.keySet()) {
						syncUrl+="&"+key+"="+syncParams.get(key);
			        }
					syncUrl=onlineSyncUrl+"setappconsumption?"+syncUrl.substring(1);
	            	Log.d("SUICONFO", "syncUrl = "+syncUrl);
	            	String ret = postUrl(onlineSyncUrl+"setappconsumption", syncParams);
	            	Log.d("SUICONFO", "Sync Response : "+ret);
	            	// Only a reply starting with ok records today's date. Any other reply, or an
	            	// exception, leaves the date unchanged, so the next per-app pass tries again.
	            	if (ret.startsWith("ok")) {
			        	SharedPreferences.Editor edit = settings.edit();
			        	edit.putString("derniere_sync_app",today_date);
				    	edit.commit();
	            	}
			   
			  } else {
				  Log.d("SUICONFO","Pas de Sync conso");	
			  }

		  } else {
			  Log.d("SUICONFO"," Pas de synchro (parametrage)");	
		  }
		} catch(Exception e) {
			Log.e("SUICONFO", e.toString()+" / "+Arrays.toString(e.getStackTrace()));
		}
	}

	
	/**
	 * Logs the exception with its whole stack trace on one line and does nothing else.
	 */
	public void trackException(Exception e) {
		Log.e("SUICONFO", e.toString()+" / "+Arrays.toString(e.getStackTrace()));
	}

	/**
	 * Sends the map as a form-encoded POST with a new client, reads the whole response body as a
	 * string, then shuts the client's connection manager down. Network and protocol errors
	 * propagate to the caller, and the parameters follow the map's iteration order.
	 */
	public String postUrl(String url,HashMap<String, String> data) throws ClientProtocolException, IOException  {
		Log.d("SUICONFO", "Post URL : "+url);
		HttpPost request = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		for (String key : data.keySet()) {
        	nameValuePairs.add(new BasicNameValuePair(key, data.get(key)));

        }
		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = httpClient.execute(request);
		HttpEntity entity = response.getEntity();
		String resp = EntityUtils.toString(entity);
		httpClient.getConnectionManager().shutdown();
	
		return resp;
		
	}

	

    /**
     * Returns, for each package name, a two-element list with tx first and rx second, summed over
     * data_volume_app rows of the given day with interface 1. Every package in the applications
     * table without such rows gets zeros, so the result covers all recorded packages.
     */
    public HashMap<String, ArrayList<Long>> getAppsConsumption(String date_jour) {
    	HashMap<String, ArrayList<Long>> retHash = new HashMap<String,  ArrayList<Long> >();
    	SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("suiviForfaitDb", MODE_PRIVATE, null);
		Cursor cur = myDB.rawQuery("select uid, min(package_name) as package_name from applications group by uid", null);
		Cursor c = myDB.rawQuery("select package_name, sum(tx) as tx, sum(rx) as rx from data_volume_app where interface=1 and jour=? group by package_name",new String[] {date_jour});
    	if (c.getCount()>0) {
			c.moveToFirst();
			do {
				ArrayList<Long> conso = new ArrayList<Long>();
				conso.add(c.getLong(c.getColumnIndex("tx")));
				conso.add(c.getLong(c.getColumnIndex("rx")));
				retHash.put(c.getString(c.getColumnIndex("package_name")),conso);
			} while (c.moveToNext());
    	}
    	//Compléter avec le reste des appli installees a zero
    	if (cur.getCount()>0) {
			// One zero list is built once and shared by every padded entry, so changing one of
			// them would change all.
			ArrayList<Long> conso = new ArrayList<Long>();
			conso.add(0L);
			conso.add(0L);
			cur.moveToFirst();
			do {
				// Packages already filled from usage rows are not overwritten by the zero entry.
				if (!retHash.containsKey(cur.getString(cur.getColumnIndex("package_name")))) {
					retHash.put(cur.getString(cur.getColumnIndex("package_name")),conso);
				}
				
			} while (cur.moveToNext());
		}
		cur.close();
		c.close();
		myDB.close();

		return retHash;
		
    }
	
}
