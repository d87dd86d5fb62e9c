/*
 * Shows how much of a mobile-data plan has been used and how much traffic each installed app has
 * sent and received, reading both from a local SQLite database named suiviForfaitDb. onCreate
 * creates or migrates the schema through initDb, fills the applications table on a worker thread
 * when it is empty, and then calls init. init either opens the first-use setup screen or redraws
 * through onRestart, which is also called directly after every user change. onRestart fills the
 * plan header on the main thread, then starts a worker that sums data_volume_app rows from a
 * chosen start date into Appli rows and posts a Runnable back to sort and bind them. The fields
 * triCourant, depuis, m_applis and nodata, and the keys "tri" and "depuis" in the settings store,
 * are shared between these threads and the menu handlers.
 */
package com.dratelio.suividata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dratelio.suividata.utils.ChangeLog;
import com.dratelio.suividata.utils.NetStat;
import com.dratelio.suividata.utils.NumberPicker;
import com.dratelio.suividata.utils.Typefaces;
import com.dratelio.suividata.utils.forfait;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The single screen of this file; onRestart serves both as the lifecycle callback and as the
 * redraw routine called by clicks, dialogs and menu items.
 */
public class Main extends Activity {

	/**
	 * Filled with the consumed percentage of the plan; its maximum is set to 100 in onCreate.
	 */
	private ProgressBar ConsoDataProgress;
	/**
	 * Shows the data left, or the overage, as text built by displayData.
	 */
	private TextView ConsoData;
	private TextView ConsoDataText2;

	private LinearLayout DataProgressLayout;
	private LinearLayout MainPercentLayout2;
	private ScrollView tabConso;

	private TextView TxtFacturation;
	private TextView TxtConsoData;
	private TextView TxtPercentMain;
	private TextView txtDepuis;
	private TextView txtTri;
	private TextView TxtDepassement;
	private TextView TxtNoData;
	private LinearLayout tabConsoInner;

	/**
	 * Rebuilt on every redraw; the row click handlers read rows through whichever adapter was
	 * built last.
	 */
	private AppliAdapter m_adapter = null;
	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on them, so a new entry needs
	 * a value that none of the others uses.
	 */
	private final int MENU_REFRESH = 0;
	private final int MENU_CONFIG = 1;
	private final int MENU_TRI_UP = 2;
	private final int MENU_TRI_DOWN = 13;
	private final int MENU_TRI_WIFI = 3;
	private final int MENU_TRI_GLOBAL = 4;
	private final int MENU_TRI_ALPHA = 5;
	private final int MENU_TRIER = 6;
	private final int MENU_REINIT_APP = 7;
	private final int MENU_DEPUIS = 8;
	private final int MENU_DEPUIS_AUJOURDHUI = 9;
	private final int MENU_DEPUIS_24H = 10;
	private final int MENU_DEPUIS_7J = 11;
	private final int MENU_DEPUIS_RAZ = 12;

	/**
	 * The "PreferencesSuiviForfait" store, also handed to the forfait object; it holds the sort,
	 * the period, the network type keys, the currency and the rating-prompt flags.
	 */
	private SharedPreferences settings;
	private SharedPreferences settings_devise;
	/**
	 * Holds the plan figures; onCreate creates it before init, and every redraw reads it.
	 */
	private forfait monForfait = null;
	private String version = "";

	/**
	 * Both pickers are looked up only after the adjustment dialog is shown, so they stay null
	 * until ajusterConsoData has run once.
	 */
	public NumberPicker data;
	public NumberPicker dataDecimal;
	private AlertDialog dataPicker;
	/**
	 * Whole megabytes and hundredths of a megabyte chosen in the adjustment dialog.
	 */
	private int mData = 0;
	private int mDataDecimal = 0;

	/**
	 * One hour and five minutes, in milliseconds.
	 */
	public static final int INTERVALLE_RAFRAICHISSEMENT_CONSO = 1000 * 60 * 60;
	public static final int INTERVALLE_RAFRAICHISSEMENT_DATA = 1000 * 60 * 5;

	/**
	 * The asset file name, the preference key and the preference file name that showEula and
	 * readEula use.
	 */
	public static final String ASSET_EULA = "EULA";
	public static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";
	public static final String PREFERENCES_EULA = "eula";

	private Boolean longClick = false;
	/**
	 * Reused for every row tap; setTitle and setItems replace the previous row's content before
	 * each create().
	 */
	AlertDialog.Builder builder = null;

	private int selectedUid = -1;
	/**
	 * Set when a row is tapped and read later by the dialog callbacks, which run after the tap
	 * handler has returned.
	 */
	private String selectedPackage = "";
	private int selectedPosition = -1;

	private AlertDialog alert = null;
	/**
	 * Replaced by a new list on each worker pass; the adapter keeps the list it was built with.
	 */
	private ArrayList<Appli> m_applis = null;

	/**
	 * One of UP, DOWN, WIFI, GLOBAL or ALPHA; any other value leaves the list in query order with
	 * only the label prefix shown.
	 */
	private String triCourant = "GLOBAL";
	private AlertDialog.Builder build = null;
	/**
	 * aujourdhui, 24h or 7j; any other value means "since the last plan reset" (derniereRaz).
	 */
	private String depuis = "derniereRaz";
	/**
	 * Starts true; the worker clears it as soon as one app passes the traffic threshold and sets
	 * it again when the list ends up empty.
	 */
	private boolean nodata = true;
	/**
	 * The activity itself, for anonymous Runnables and listeners where this would name the inner
	 * object.
	 */
	private Activity me = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Must run before setContentView; the platform rejects window features once content has
		// been added.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		me = this;

		ConsoDataProgress = (ProgressBar) findViewById(R.id.ProgressBarConsoData);
		ConsoData = (TextView) findViewById(R.id.ConsoDataText);
		ConsoDataText2 = (TextView) findViewById(R.id.ConsoDataText2);

		DataProgressLayout = (LinearLayout) findViewById(R.id.DataProgressLayout);

		tabConso = (ScrollView) findViewById(R.id.tabConso);
		TxtFacturation = (TextView) findViewById(R.id.TxtFacturation);
		TxtConsoData = (TextView) findViewById(R.id.TxtConsoData);
		TxtPercentMain = (TextView) findViewById(R.id.TxtPercentMain);
		txtDepuis = (TextView) findViewById(R.id.TxtDepuis);
		txtTri = (TextView) findViewById(R.id.TxtTri);
		TxtDepassement = (TextView) findViewById(R.id.TxtDepassement);
		tabConsoInner = (LinearLayout) findViewById(R.id.tabConsoInner);
		MainPercentLayout2 = (LinearLayout) findViewById(R.id.MainPercentLayout2);
		TxtNoData = (TextView) findViewById(R.id.TxtNoData);

		// Walks the layout under tabConsoInner and sets the custom font on each text view it
		// finds.
		changeFonts(tabConsoInner);

		builder = new AlertDialog.Builder(this);
		build = new AlertDialog.Builder(this);

		try {

			// On failure version stays empty, so the title only gains a trailing space.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.setTitle(this.getTitle() + " " + version);

		settings = getSharedPreferences("PreferencesSuiviForfait", MODE_PRIVATE);

		monForfait = new forfait(settings, this);
		// params pour le suiviApplication
        depuis = settings.getString("depuis", "derniereRaz");
    	triCourant = settings.getString("tri", "GLOBAL");

		ConsoDataProgress.setMax(100);
		TxtDepassement.setVisibility(View.GONE);
		int nbApps = 0;
		SQLiteDatabase myDB;
		// Opening the database and running initDb on every launch makes sure all tables and
		// columns exist before the first query.
		myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);
		 initDb(myDB);
		// Counts distinct packages; the count is zero on a fresh database and also after initDb
		// wipes applications while adding the package_name column.
		String sql1 = "select package_name, min(nom) as nom, max(uid) as uid, exclu_3g from applications group by package_name order by nom";
		Cursor c = myDB.rawQuery(sql1, null);
		nbApps = c.getCount();
		c.close();
		myDB.close();

		if (nbApps <= 0) {
			// The thread is not waited for, so init below may draw before the table is filled and
			// show an empty list.
			Thread thread = new Thread() {
				@Override
				public void run() {
					listPackages();
				}
			};
			thread.start();
		}

		getSharedPreferences(PREFERENCES_EULA, MODE_PRIVATE);

		Log.d("SUICONFO", "EULA acceptees");
		// Runs straight after onCreate.
		init();

		// Tapping the progress area opens the manual consumption adjustment; tapping the billing
		// text opens the off-plan adjustment screen.
		DataProgressLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				ajusterConsoData();
			}
		});
		TxtFacturation.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				startActivity(new Intent(getApplicationContext(), ajustementHorsForfait.class));
			}
		});
	}

	/**
	 * On first use, opens the setup screen, clears the first-use flag and saves it through
	 * syncWithDatabase; this branch draws nothing itself.
	 */
	public void init() {

		if (monForfait.getPremiereUtilisation() == 1) {

			Log.d("SUIVI CONSO", "Premiere utilisation");

			Intent conf = new Intent(getApplicationContext(), forfaitTab.class);
			conf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(conf);
			monForfait.setPremiereUtilisation(0);
			monForfait.syncWithDatabase();

		} else {

			// Any later launch draws the screen at once.
			onRestart();
		}
	}

	/**
	 * Flow: spinner on, build the UI Runnable, recompute plan figures on the calling thread, fill
	 * the header, then start the worker that fills and posts the app list.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// Hidden again at the end of updateTextView, which runs after the worker has posted it.
		setProgressBarIndeterminateVisibility(true);

		// Bound to the thread that calls onRestart; every caller in this file runs on the main
		// thread, so posted Runnables run there and may touch views.
		final Handler uiThreadCallback = new Handler();
		final Runnable updateTextView = new Runnable() {
			public void run() {
				try {
					// Shows the change log dialog when ChangeLog reports a first run.
					ChangeLog cl = new ChangeLog(me);
					if (cl.firstRun())
						cl.getLogDialog().show();

					// May open the rating prompt, subject to the rules in checkMark.
					checkMark();

					// The label is reset before appending the period name, so repeated calls do
					// not stack suffixes. The sort label below works the same way.
					txtDepuis.setText(getString(R.string.main_depuis));

					// Only the period label uses this value here; the worker recomputes the same
					// start for its queries, so both blocks must stay in step.
					Calendar startDay = new GregorianCalendar();

					// Seconds are cleared but not milliseconds, so the start keeps the current
					// millisecond fraction.
					startDay.set(Calendar.HOUR_OF_DAY, 0);
					startDay.set(Calendar.MINUTE, 0);
					startDay.set(Calendar.SECOND, 0);

					if (depuis.equals("aujourdhui")) {
						startDay.set(Calendar.HOUR_OF_DAY, 0);
						startDay.set(Calendar.MINUTE, 0);
						startDay.set(Calendar.SECOND, 0);
						txtDepuis.setText(txtDepuis.getText() + " : " + getString(R.string.main_minuit));
					} else if (depuis.equals("24h")) {
						// Counts back from today's midnight, not from now: at 15:00 on day D,
						// "24h" starts at 00:00 on day D-1.
						startDay.setTimeInMillis(startDay.getTimeInMillis() - (1000 * 60 * 60 * 24));
						txtDepuis.setText(txtDepuis.getText() + " : " + getString(R.string.main_24h));
					} else if (depuis.equals("7j")) {
						// Midnight seven days before today's midnight.
						startDay.setTimeInMillis(startDay.getTimeInMillis() - (1000 * 60 * 60 * 24 * 7));
						txtDepuis.setText(txtDepuis.getText() + " : " + getString(R.string.main_7j));
					} else {
						// The plan's last reset time, truncated to midnight of that day.
						startDay.setTimeInMillis(monForfait.derniereRaz);
						txtDepuis.setText(txtDepuis.getText() + " : " + getString(R.string.main_derniereRaz));
						startDay.set(Calendar.HOUR_OF_DAY, 0);
						startDay.set(Calendar.MINUTE, 0);
						startDay.set(Calendar.SECOND, 0);
					}

					// The standard list id from the platform, which the layout must declare.
					ListView mNumeroList = (ListView) findViewById(android.R.id.list);
					mNumeroList.setScrollContainer(true);
					// The adapter wraps m_applis itself, and ArrayAdapter.sort reorders that same
					// list in place. A click position below indexes the adapter, so it gets the row
					// drawn on screen even while a refresh thread fills a new m_applis.
					m_adapter = new AppliAdapter(me, R.layout.affiche_numeros, m_applis);

					Log.d("SUIVIDATA", "tri courant >> " + triCourant);

					// Builds the label as prefix plus the chosen sort name.
					txtTri.setText((getString(R.string.main_tri) + " : "));
					if (triCourant.equals("UP")) {
						txtTri.setText(txtTri.getText() + getString(R.string.main_mnuTriUpload));
						// Compares arg1 against arg0, so the largest upload comes first; the affix
						// strings are stripped and the decimal comma turned into a dot before
						// parsing, for example "12,50" gives 12.5.
						m_adapter.sort(new Comparator<Appli>() {

							public int compare(Appli arg0, Appli arg1) {
								return (Double.valueOf(Double.parseDouble(arg1.upload3G
										.replace(getApplicationContext().getResources().getString(R.string.afficheApplication_conso3G), "")
										.replace(",", ".").replace(getApplicationContext().getResources().getString(R.string.megaoctet), "")))).compareTo(Double.valueOf(Double
										.parseDouble(arg0.upload3G.replace(getApplicationContext().getResources().getString(R.string.afficheApplication_conso3G), "").replace(",",
												".").replace(getApplicationContext().getResources().getString(R.string.megaoctet), ""))));
							}

						});
					}

					if (triCourant.equals("DOWN")) {
						txtTri.setText(txtTri.getText() + getString(R.string.main_mnuTriDownload));
						// Same descending order as the upload sort, applied to downloads.
						m_adapter.sort(new Comparator<Appli>() {

							public int compare(Appli arg0, Appli arg1) {
								return (Double.valueOf(Double.parseDouble(arg1.download3G
										.replace(getApplicationContext().getResources().getString(R.string.afficheApplication_conso3G), "")
										.replace(",", ".").replace(getApplicationContext().getResources().getString(R.string.megaoctet), "")))).compareTo(Double.valueOf(Double
										.parseDouble(arg0.download3G.replace(getApplicationContext().getResources().getString(R.string.afficheApplication_conso3G), "")
												.replace(",", ".").replace(getApplicationContext().getResources().getString(R.string.megaoctet), ""))));
							}

						});
					}

					if (triCourant.equals("WIFI")) {
						txtTri.setText(txtTri.getText() + getString(R.string.main_mnuTriWifi));
						// Wifi values were stored without affixes, so only the comma needs
						// changing before parsing.
						m_adapter.sort(new Comparator<Appli>() {

							public int compare(Appli arg0, Appli arg1) {
								return (Double.valueOf(Double.parseDouble(arg1.consoWifi.replace(",", ".")))).compareTo(Double
										.valueOf(Double.parseDouble(arg0.consoWifi.replace(",", "."))));
							}

						});
					}

					if (triCourant.equals("GLOBAL")) {
						txtTri.setText(txtTri.getText() + getString(R.string.main_mnuTriGlobal));
						// Descending by mobile total, the default sort; consoTotale leaves out
						// wifi traffic.
						m_adapter.sort(new Comparator<Appli>() {

							public int compare(Appli arg0, Appli arg1) {
								return (Double.valueOf(Double.parseDouble(arg1.consoTotale.replace(",", "."))))
										.compareTo(Double.valueOf(Double.parseDouble(arg0.consoTotale.replace(",", "."))));
							}

						});
					}

					if (triCourant.equals("ALPHA")) {
						txtTri.setText(txtTri.getText() + getString(R.string.main_mnuTriAlpha));
						// Ascending by name, using String.compareTo, which orders by character
						// code and so puts upper case before lower case.
						m_adapter.sort(new Comparator<Appli>() {

							public int compare(Appli arg0, Appli arg1) {
								return arg0.appName.compareTo(arg1.appName);
							}

						});
					}

					// Shows the empty-list message when no app passed the traffic threshold.
					if (nodata) {
						TxtNoData.setVisibility(View.VISIBLE);
					} else {
						TxtNoData.setVisibility(View.GONE);
					}

					// Each redraw binds a fresh adapter and registers the click listener again.
					mNumeroList.setAdapter(m_adapter);
					mNumeroList.setFastScrollEnabled(true);
					mNumeroList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							// Package and position are kept in fields because the dialog callbacks
							// fire after this method returns.
							selectedPackage = m_adapter.getItem(position).packageName;
							Log.d("SUIVI DATA", "selectedPackage press : " + m_adapter.getItem(position).packageName);
							selectedPosition = position;

							// The first entry reads "include" instead of "exclude" when the app is
							// already excluded.
							CharSequence[] items = { getString(R.string.main_exclureDuSuivi), getString(R.string.main_razAppli) };
							if (m_adapter.getItem(position).excluDuSuivi == 1) {
								items[0] = getString(R.string.main_inclureDansSuivi);
							}

							builder.setTitle(m_adapter.getItem(position).appName);
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {

									// Flips the flag in memory, then writes the new value: an app
									// with excluDuSuivi 1 is written as 0, any other as 1.
									if (item == 0) {
										int exclu3g = 1;
										if (m_adapter.getItem(selectedPosition).excluDuSuivi == 1) {
											exclu3g = 0;
											m_adapter.getItem(selectedPosition).excluDuSuivi = 0;
										} else {
											m_adapter.getItem(selectedPosition).excluDuSuivi = 1;
										}
										inclureExclureSuivi(selectedPackage, exclu3g);
										// Redraws so the exclusion badge follows the change.
										onRestart();

									} else {

										// Asks before deleting the package's traffic rows; raz
										// performs the delete and redraws itself.
										build.setMessage(getString(R.string.main_confirmRaz)).setCancelable(false)
												.setPositiveButton(getString(R.string.main_oui), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														raz(m_adapter.getItem(selectedPosition).packageName);
														dialog.cancel();
													}
												}).setNegativeButton(getString(R.string.main_non), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
										AlertDialog alert = build.create();

										alert.show();
									}
								}
							});
							alert = builder.create();
							alert.show();

						}
					});

				} catch (Exception e) {
				}

				// Outside the try, so the spinner is hidden even when binding failed.
				setProgressBarIndeterminateVisibility(false);

			}

		};

		// These plan computations run on the main thread, before the worker starts.
		SQLiteDatabase myDB;
		myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);
		try {
			monForfait.updateFromDB(getApplicationContext());
			monForfait.computeData(myDB, getApplicationContext());
		} catch (Exception e1) {
			// A failure here is only logged; the header below is still filled with whatever the
			// plan object holds.
			Log.e("SUICONFO", e1.toString());
		}

		try {
			myDB.close();
		} catch (Exception e) {

		}

		// Remplissage des valeurs

		// Conso données

		double restantData = 0;
		// Credit minus consumption, in the unit displayData expects.
		restantData = monForfait.getCreditData() - monForfait.getConsommeCreditData();

		// A negative balance is shown as a positive overage: credit 1000 with 1200 used gives
		// -200, shown as 200.00 with the overage label.
		if (restantData < 0) {
			ConsoDataText2.setText(" " + getString(R.string.depassement));
			ConsoData.setText(displayData(String.format("%.2f", -restantData)));
		} else {
			ConsoDataText2.setText(" " + getString(R.string.restant));
			ConsoData.setText(displayData(String.format("%.2f", restantData)));
		}

		// The bar gets the raw percentage and clamps it to its 0..100 range; the text is capped at
		// 100 separately.
		ConsoDataProgress.setProgress((int) monForfait.getPourcentageConsommeData());
		if (monForfait.getPourcentageConsommeData() <= 100) {
			TxtPercentMain.setText(new StringBuilder().append((int) monForfait.getPourcentageConsommeData()).toString());
		} else {
			TxtPercentMain.setText("100");
		}

		Calendar razDay = new GregorianCalendar();
		razDay.setTimeInMillis(monForfait.prochaineRaz);
		// Plural form chosen by the count of days left in the period.
		TxtFacturation.setText(getResources().getQuantityString(R.plurals.main_txtJoursRestants, monForfait.getJoursRestantsPeriode(), monForfait.getJoursRestantsPeriode()));

		// Daily allowance, remaining amount divided by days left and cut to an integer: 300 left
		// over 10 days shows 30; anything under 1 shows "<1".
		if (monForfait.getPourcentageConsommeData() < 100) {
			float aConsommer = (float) (monForfait.getCreditData() - monForfait.getConsommeCreditData());
			if ((int) (aConsommer / monForfait.getJoursRestantsPeriode()) >= 1) {
				TxtFacturation.setText(TxtFacturation.getText() + System.getProperty("line.separator")
						+ String.format(getString(R.string.main_txtAconsommer), "" + (int) (aConsommer / monForfait.getJoursRestantsPeriode()), getString(R.string.megaoctet)));
			} else {
				TxtFacturation.setText(TxtFacturation.getText() + System.getProperty("line.separator")
						+ String.format(getString(R.string.main_txtAconsommer), "<1", getString(R.string.megaoctet)));
			}
		}

		// The overage risk warning needs consumption ahead of elapsed time, more than 10% of the
		// period gone, and less than 100% used: 60% used at 40% of the period warns, at 8% of the
		// period it does not.
		if (monForfait.getPourcentageConsommeData() > monForfait.getPourcentageAvancementMois() && monForfait.getPourcentageAvancementMois() > 10
				&& monForfait.getPourcentageConsommeData() < 100) {

			int joursDepassement = monForfait.getNbJoursDepassement();

			TxtDepassement.setText(getResources().getQuantityString(R.plurals.risqueDepassement, joursDepassement, joursDepassement));
			TxtDepassement.setVisibility(View.VISIBLE);
		} else {
			TxtDepassement.setVisibility(View.GONE);
		}

		// Later calls override earlier ones: up to 75% stays green, above 75% up to 90% is orange,
		// above 90% is red; 80 gives orange.
		MainPercentLayout2.setBackgroundResource(R.color.ics_light_green);
		if (monForfait.getPourcentageConsommeData() > 75) {
			MainPercentLayout2.setBackgroundResource(R.color.ics_dark_orange);
		}
		if (monForfait.getPourcentageConsommeData() > 90) {
			MainPercentLayout2.setBackgroundResource(R.color.ics_dark_red);
		}

		/* TEXTE HORS FORFAIT */

		if (!monForfait.hasDataIllimite()) {
			// Rounds half up to two places; new BigDecimal(double) keeps the exact binary value,
			// so a stored 2.675 becomes 2.67.
			Double hf = new BigDecimal(monForfait.getHorsForfait()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			TxtFacturation.setText(TxtFacturation.getText() + System.getProperty("line.separator") + String.format(getString(R.string.main_txtHorsForfait), hf, getDevise()));
		}

		TxtConsoData.setText(String.format(getString(R.string.main_txtConso), displayData(String.format("%.2f", monForfait.getConsommeCreditData()))));

		// The worker builds the list off the main thread and posts updateTextView when done.
		Thread thread = new Thread() {
			@Override
			public void run() {

				// Re-reads both choices from the store, which is why the menu handlers commit
				// before calling onRestart.
				depuis = settings.getString("depuis", "derniereRaz");
		    	triCourant = settings.getString("tri", "GLOBAL");
				Log.d("SUIVIDATA", "tri courant : "+triCourant);

				// Must produce the same start as the label block in updateTextView.
				Calendar startDay = new GregorianCalendar();
				startDay.set(Calendar.HOUR_OF_DAY, 0);
				startDay.set(Calendar.MINUTE, 0);
				startDay.set(Calendar.SECOND, 0);

				if (depuis.equals("aujourdhui")) {
					startDay.set(Calendar.HOUR_OF_DAY, 0);
					startDay.set(Calendar.MINUTE, 0);
					startDay.set(Calendar.SECOND, 0);
				} else if (depuis.equals("24h")) {
					startDay.setTimeInMillis(startDay.getTimeInMillis() - (1000 * 60 * 60 * 24));
				} else if (depuis.equals("7j")) {
					startDay.setTimeInMillis(startDay.getTimeInMillis() - (1000 * 60 * 60 * 24 * 7));
				} else {
					startDay.setTimeInMillis(monForfait.derniereRaz);
					startDay.set(Calendar.HOUR_OF_DAY, 0);
					startDay.set(Calendar.MINUTE, 0);
					startDay.set(Calendar.SECOND, 0);
				}

				SQLiteDatabase myDB;
				myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);

				long upload3G;
				long download3G;
				long consoWifi;
				HashMap<String, Long> hUpload3G = new HashMap<String, Long>();
				HashMap<String, Long> hDownload3G = new HashMap<String, Long>();
				HashMap<String, Long> hConsoWifi = new HashMap<String, Long>();

				// Interface 1 holds mobile traffic: tx sums as upload and rx as download, each per
				// package from the start date on.
				String sql = "select package_name, sum(tx) as upload , sum(rx) as download  from data_volume_app where interface=1 and date_releve>=" + startDay.getTimeInMillis()
						+ " group by package_name";
				Cursor c2 = myDB.rawQuery(sql, null);

				// Guarded because the do-while would read a row from an empty cursor.
				if (c2.getCount() > 0) {
					c2.moveToFirst();
					do {
						hUpload3G.put(c2.getString(c2.getColumnIndex("package_name")), c2.getLong(c2.getColumnIndex("upload")));
						hDownload3G.put(c2.getString(c2.getColumnIndex("package_name")), c2.getLong(c2.getColumnIndex("download")));
					} while (c2.moveToNext());
				}
				c2.close();

				// Interface -1 holds wifi traffic; sending and receiving are summed into one
				// volume.
				sql = "select package_name, sum(tx+rx) as volume from data_volume_app where interface=-1 and date_releve>=" + startDay.getTimeInMillis() + " group by package_name";
				c2 = myDB.rawQuery(sql, null);

				if (c2.getCount() > 0) {
					c2.moveToFirst();
					do {
						hConsoWifi.put(c2.getString(c2.getColumnIndex("package_name")), c2.getLong(c2.getColumnIndex("volume")));
					} while (c2.moveToNext());
				}
				c2.close();

				// One row per package, with the smallest name and largest uid of the group;
				// exclu_3g is a bare column, so SQLite takes it from one row of the group.
				sql = "select package_name, min(nom) as nom, max(uid) as uid, exclu_3g from applications group by package_name order by nom";
				Cursor c = myDB.rawQuery(sql, null);
				Log.d("SUICONFO", "Nb apps: " + c.getCount());

				// -- Liste des applis --

				m_applis = new ArrayList<Appli>();

				// noinspection deprecation
				startManagingCursor(c);
				try {
					if (c.getCount() > 0) {
						c.moveToFirst();
						do {
							// Reset for each row, so a package missing from a map counts as 0
							// bytes.
							upload3G = 0;
							download3G = 0;
							consoWifi = 0;
							try {
								if (hUpload3G.containsKey(c.getString(c.getColumnIndex("package_name")))) {
									upload3G = hUpload3G.get(c.getString(c.getColumnIndex("package_name")));
								}

								if (hDownload3G.containsKey(c.getString(c.getColumnIndex("package_name")))) {
									download3G = hDownload3G.get(c.getString(c.getColumnIndex("package_name")));
								}

								if (hConsoWifi.containsKey(c.getString(c.getColumnIndex("package_name")))) {
									consoWifi = hConsoWifi.get(c.getString(c.getColumnIndex("package_name")));
								}

								// Only apps with more than 10240 bytes of mobile traffic, or more
								// than 10240 bytes of wifi, are listed: 8000 up plus 3000 down
								// shows, 5000 plus 5000 with no wifi does not.
								if ((upload3G + download3G > 10240 || consoWifi > 10240)) {

									// Throws for a package no longer installed; the catch below
									// skips that app and the loop goes on.
									Drawable icon = getPackageManager().getApplicationIcon(c.getString(c.getColumnIndex("package_name")));

									Appli app = new Appli();
									app.appName = c.getString(c.getColumnIndex("nom"));
									// Sizes become strings with two decimals in the default locale
									// (1572864 bytes gives 1.50, or 1,50 with a comma locale),
									// which is why the comparators and displayData swap commas for
									// dots.
									app.upload3G = String.format("%.2f", getBytesToMo(upload3G));
									app.download3G = String.format("%.2f", getBytesToMo(download3G));
									app.consoWifi = String.format("%.2f", getBytesToMo(consoWifi));
									app.consoTotale = String.format("%.2f", getBytesToMo(download3G + upload3G));
									app.packageName = c.getString(c.getColumnIndex("package_name"));
									app.icon = icon;
									app.excluDuSuivi = c.getInt(c.getColumnIndex("exclu_3g"));
									app.uid = c.getInt(c.getColumnIndex("uid"));
									m_applis.add(app);
									// One listed app is enough to hide the empty message.
									nodata = false;
								}

							} catch (Exception e) {
								Log.e("SUIVI DATA", "Err display app : " + e.toString());
							}

						} while (c.moveToNext());
					}
					if (m_applis.isEmpty()) {
						nodata = true;
					}

					// Cursor and database are closed before the UI Runnable is posted.
					stopManagingCursor(c);
					c.close();
					myDB.close();

					uiThreadCallback.post(updateTextView);

				} catch (Exception e) {
					Log.e("SUIVI FORFAIT", "err list : " + e.toString());

					try {
						myDB.close();
					} catch (Exception e2) {
						Log.e("SUIVI FORFAIT", "err list 2: " + e.toString());
					}
				}

				// Starts the refresh service after the list work, whether or not that work
				// succeeded.
				Thread svc = new Thread() {
					@Override
					public void run() {
						startService();
					}
				};
				svc.start();
			}
		};

		thread.start();

	}

	/**
	 * Sets exclu_3g (1 excluded, 0 included) on every applications row with this package name;
	 * both values are bound as parameters.
	 */
	public void inclureExclureSuivi(String packageName, int exclu_3g) {

		SQLiteDatabase myDB;
		myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);

		try {

			myDB.execSQL("update applications set exclu_3g=? where package_name=?", new Object[] { exclu_3g, packageName });
			Log.d("SUIVI CONSO DATA", "packageName : " + packageName + " / exclu : " + exclu_3g);
			myDB.close();
		} catch (Exception e) {
			Log.e("SUIVI FORFAIT", "err inclureExclureSuivi: " + e.toString());
			myDB.close();
		}
	}

	/**
	 * Deletes every traffic row of the package, across all dates and both interfaces, then
	 * redraws; on failure it only logs and closes.
	 */
	public void raz(String packageName) {

		SQLiteDatabase myDB;
		myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);

		try {

			myDB.execSQL("delete from data_volume_app where package_name=?", new Object[] { packageName });
			myDB.close();
			onRestart();
		} catch (Exception e) {
			Log.e("SUIVI FORFAIT", "err inclureExclureSuivi: " + e.toString());
			myDB.close();
		}
	}

	@Override
	// Création du menu
	public boolean onCreateOptionsMenu(Menu menu) {
		// Two plain items plus two submenus, for sort order and counting period.
		menu.add(0, MENU_CONFIG, 0, getString(R.string.main_menuConfiguration)).setIcon(R.drawable.config);
		menu.add(0, MENU_REFRESH, 0, getString(R.string.main_menuRafraichir)).setIcon(R.drawable.ic_menu_refresh_48);

		SubMenu AjusterMenu = menu.addSubMenu(0, MENU_TRIER, 0, getString(R.string.main_mnuTri)).setIcon(R.drawable.ic_menu_sort_by_size);
		AjusterMenu.add(0, MENU_TRI_GLOBAL, 0, getString(R.string.main_mnuTriGlobal));
		AjusterMenu.add(0, MENU_TRI_ALPHA, 0, getString(R.string.main_mnuTriAlpha));
		AjusterMenu.add(0, MENU_TRI_WIFI, 0, getString(R.string.main_mnuTriWifi));
		AjusterMenu.add(0, MENU_TRI_UP, 0, getString(R.string.main_mnuTriUpload));
		AjusterMenu.add(0, MENU_TRI_DOWN, 0, getString(R.string.main_mnuTriDownload));

		SubMenu DepuisMenu = menu.addSubMenu(0, MENU_DEPUIS, 0, getString(R.string.listApplications_mnuDepuis)).setIcon(R.drawable.ic_menu_month);
		DepuisMenu.add(0, MENU_DEPUIS_AUJOURDHUI, 0, getString(R.string.listApplications_mnuDepuisAujourdhui));
		DepuisMenu.add(0, MENU_DEPUIS_24H, 0, getString(R.string.listApplications_mnuDepuis24h));
		DepuisMenu.add(0, MENU_DEPUIS_7J, 0, getString(R.string.listApplications_mnuDepuis7j));
		DepuisMenu.add(0, MENU_DEPUIS_RAZ, 0, getString(R.string.listApplications_mnuDepuisRaz));

		return true;
	}

	@Override
	// Gestion des évenements touches menu
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each sort and period case sets the field, commits to the store, then redraws; the worker
		// reads the store, so without the commit it would bring back the old choice.
		SharedPreferences.Editor editor = settings.edit();
		switch (item.getItemId()) {

		case MENU_REFRESH:
			// Rebuilds the package table and refreshes traffic counters before redrawing.
			refreshDataApp();
			return true;
		case MENU_CONFIG:
			Intent conf = new Intent(getApplicationContext(), Parametres.class);
			conf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(conf);
			return true;
		case MENU_TRI_UP:
			triCourant = "UP";
			editor.putString("tri", triCourant);
			editor.commit();
			onRestart();
			return true;
		case MENU_TRI_DOWN:
			triCourant = "DOWN";
			editor.putString("tri", triCourant);
			editor.commit();
			onRestart();
			return true;
		case MENU_TRI_WIFI:
			triCourant = "WIFI";
			editor.putString("tri", triCourant);
			editor.commit();
			onRestart();
			return true;
		case MENU_TRI_GLOBAL:
			triCourant = "GLOBAL";
			editor.putString("tri", triCourant);
			editor.commit();
			onRestart();
			return true;
		case MENU_TRI_ALPHA:
			triCourant = "ALPHA";
			editor.putString("tri", triCourant);
			editor.commit();
			onRestart();
			return true;
		case MENU_DEPUIS_AUJOURDHUI:
			depuis = "aujourdhui";
			editor.putString("depuis", depuis);
			editor.commit();
			onRestart();
			return true;
		case MENU_DEPUIS_24H:
			depuis = "24h";
			editor.putString("depuis", depuis);
			editor.commit();
			onRestart();
			return true;
		case MENU_DEPUIS_7J:
			depuis = "7j";
			editor.putString("depuis", depuis);
			editor.commit();
			onRestart();
			return true;
		case MENU_DEPUIS_RAZ:
			depuis = "derniereRaz";
			editor.putString("depuis", depuis);
			editor.commit();
			onRestart();
			return true;

		default:
			// Ids not handled here are left to the platform.
			return false;
		}
	}

	/**
	 * Bytes to megabytes of 1048576 bytes: 5242880 gives 5.0.
	 */
	private double getBytesToMo(long value) {
		return (double) value / 1048576;
	}

	// -- TRAITEMENTS BDD --

	private void listPackages() {
		Log.d("SUICONFO", "Mise a jour des packages");
		// true keeps packages without a version name, so system packages are included.
		ArrayList<PInfo> apps = getInstalledApps(true); /* false = no system packages */
		final int max = apps.size();
		SQLiteDatabase myDB = null;
		try {
			myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);

			ArrayList<Integer> uidsVus = new ArrayList<Integer>();
			// -- Initialisation de la table des applications
			myDB.beginTransaction();
			// Inserted rows leave exclu_3g at its default of 0, so a rebuild puts every package
			// back under tracking.
			myDB.execSQL("delete from applications");

			for (int i = 0; i < max; i++) {
				// The first package seen for a uid wins; later packages sharing that uid are
				// skipped.
				if (!uidsVus.contains(apps.get(i).uid)) {
					// Single quotes are doubled for the SQL literal, so It's App is stored from
					// 'It''s App'.
					myDB.execSQL("INSERT INTO applications(nom,uid,package_name) values('" + apps.get(i).appname.replace("'", "''") + "'," + apps.get(i).uid + ",'"
							+ apps.get(i).pname.replace("'", "''") + "')");
				}
				uidsVus.add(apps.get(i).uid);
			}
			myDB.setTransactionSuccessful();
			myDB.endTransaction();
			myDB.close();
			Log.d("SUICONFO", "Mise a jour des packages terminee");

		} catch (Exception e) {
			Log.e("SUICONFO", "Err listPackages : " + e.toString());
		} finally {
			try {
				myDB.close();
			} catch (Exception e) {
				Log.e("SUICONFO", "Err listPackages : " + e.toString());
			}
		}

	}

	/**
	 * Loads a label and an icon for each installed package; every caller in this file runs it off
	 * the main thread.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		ArrayList<PInfo> res = new ArrayList<PInfo>();
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			// With the flag false, packages without a version name are skipped.
			if ((!getSysPackages) && (p.versionName == null)) {
				continue;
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
	 * Logs package name, process name and uid of each installed application.
	 */
	public void listApplications() {

		List<ApplicationInfo> applications = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo pi : applications) {
			Log.d("SUICONFO", "Package Name: " + pi.packageName + " / App Name " + pi.processName + "/ UID " + pi.uid);

		}

	}

	// -- RAFRAICHISSEMENT DE L'AFFICHAGE DES DONNEES APPLICATIONS --
	public void refreshDataApp() {
		setProgressBarIndeterminateVisibility(true);
		final Handler uiThreadCallback = new Handler();
		final Runnable updateTextView = new Runnable() {
			public void run() {
				updateDataApp();
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {
				listPackages();
				uiThreadCallback.post(updateTextView);
			}
		};
		thread.start();
	}

	// -- RAFRAICHISSEMENT DES DONNEES APPLICATION --

	public void updateDataApp() {
		// Created on the main thread because refreshDataApp posts the call here.
		final Handler uiThreadCallback = new Handler();
		final Runnable updateTextView = new Runnable() {
			public void run() {
				try {

					setProgressBarIndeterminateVisibility(false);
					Main.this.onRestart();
				} catch (Exception e) {
					Log.e("SUIVIFORFAIT", "Err maj ListApplications:" + e.toString());
					setProgressBarIndeterminateVisibility(false);
				}
			}
		};

		setProgressBarIndeterminateVisibility(true);

		Thread thread = new Thread() {
			@Override
			public void run() {

				try {
					// 0 means no network type was stored yet; the active connection is then
					// recorded as -1 for wifi or 1 for anything else, while networkId itself stays
					// 0 for this run.
					int networkId = settings.getInt("previous_network_type", 0);
					if (networkId == 0) {
						ConnectivityManager connM = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
						// Returns null with no active network, so the next line throws; the catch
						// skips the rest of the update, but the redraw is still posted.
						NetworkInfo activeConnection = connM.getActiveNetworkInfo();
						if (activeConnection.getType() == ConnectivityManager.TYPE_WIFI) {
							Log.d("SUICONFO NET", ">>>>>>> CONNECTION ACTIVE : WIFI");
							saveSetting("current_network_type", "-1", "Int");
							saveSetting("previous_network_type", "-1", "Int");
						} else {
							Log.d("SUICONFO NET", ">>>>>>> CONNECTION ACTIVE : 3G");
							saveSetting("current_network_type", "1", "Int");
							saveSetting("previous_network_type", "1", "Int");

						}
					}

					if (networkId > 0) {
						Log.d("SUICONFO", "Maj conso data sur le type 3G");
					} else {
						Log.d("SUICONFO", "Maj conso data sur le type WIFI");
					}
					// Copies the current type into previous_network_type when they differ, so the
					// next run uses it.
					if (settings.getInt("previous_network_type", -1) != settings.getInt("current_network_type", -1)) {
						saveSetting("previous_network_type", settings.getInt("current_network_type", -1) + "", "Int");
					}
					listPackages();

					SQLiteDatabase myDB = getApplicationContext().openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);
					// One row per uid, with the smallest package name as its representative.
					String sql = "select uid, min(package_name) as package_name from applications group by uid";
					Cursor cur = myDB.rawQuery(sql, null);

					if (cur.getCount() > 0) {

						cur.moveToFirst();

						do {

							// Each uid is updated with the network type read at the start of this
							// run.
							updateAppData(cur.getInt(cur.getColumnIndex("uid")), networkId, cur.getString(cur.getColumnIndex("package_name")));
						} while (cur.moveToNext());

					}

					cur.close();
					myDB.close();

					monForfait.computeConsumption(getApplicationContext());

				} catch (Exception e) {
					Log.e("SUIVI FORFAIT", "ERR updateDataApp() :" + e.toString());
				}

				// Posted whatever the outcome above, so the spinner always stops and the screen
				// redraws.
				uiThreadCallback.post(updateTextView);
			}

		};

		thread.start();
	}

	/**
	 * Reads the cumulative receive and transmit counters of the uid through NetStat and passes
	 * them to the plan object with the network type and package.
	 */
	public void updateAppData(int uid, int networkId, String package_name) {

		SQLiteDatabase myDB = null;
		try {
			myDB = openOrCreateDatabase("suiviForfaitDb", Context.MODE_PRIVATE, null);
			monForfait.updateConsoAppData(myDB, NetStat.getUidRxBytes(uid), NetStat.getUidTxBytes(uid), networkId, uid, package_name);
			myDB.close();
		} catch (Exception e) {
			Log.e("SUIVI FORFAIT", "ERR updateAppData() :" + e.toString());

			try {
				myDB.close();
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	/**
	 * The type string picks the editor method; an unknown type writes nothing but still commits.
	 * saveSetting("previous_network_type", "-1", "Int") stores the int -1, and a value that does
	 * not parse throws NumberFormatException.
	 */
	public void saveSetting(String key, String value, String type) {
		SharedPreferences.Editor editor = settings.edit();
		if (type.equals("String"))
			editor.putString(key, value);
		if (type.equals("Int"))
			editor.putInt(key, Integer.parseInt(value));
		if (type.equals("Long"))
			editor.putLong(key, Long.parseLong(value));
		if (type.equals("Float"))
			editor.putFloat(key, (float) Double.parseDouble(value));
		if (type.equals("Boolean"))
			editor.putBoolean(key, value.equals("true") ? true : false);
		editor.commit();
	}

	/**
	 * Returns true at once if the licence was accepted before; otherwise shows the dialog and
	 * returns false, and acceptance stores the flag and runs init while refusing or cancelling
	 * closes the activity.
	 */
	private boolean showEula() {
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_EULA, MODE_PRIVATE);
		boolean accepted = false;
		if (!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					accept(preferences);
					init();
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuse();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse();
				}
			});
			builder.setMessage(readEula());
			builder.create().show();
		} else {
			accepted = true;
		}
		return accepted;
	}

	private void accept(SharedPreferences preferences) {
		preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
	}

	private void refuse() {
		finish();
	}

	/**
	 * Reads the EULA asset as ISO-8859-1 and adds a newline after every line, the last one
	 * included; a read error gives an empty text.
	 */
	private CharSequence readEula() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(getAssets().open(ASSET_EULA), "ISO-8859-1"));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			return "";
		} finally {
			// Runs on both the normal and the error path.
			closeStream(in);
		}
	}

	/**
	 * Accepts null and ignores errors while closing.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * Reads "devise" from the store; the "&eur;" marker, a missing key and any error all give the
	 * euro sign.
	 */
	public String getDevise() {

		String ret = "€";
		try {
			settings_devise = getSharedPreferences("PreferencesSuiviForfait", MODE_PRIVATE);

			ret = settings.getString("devise", "&eur;");
			if (ret.equals("&eur;")) {
				ret = "€";
			}
		} catch (Exception e) {
			Log.e("SUICONFO", "Err getDevise : " + e.toString());
			ret = "€";
		}
		return ret;
	}

	public void ajusterConsoData() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Opens the manual adjustment dialog: two pickers for whole and hundredth megabytes,
		// preset to current consumption.
		View layout = inflater.inflate(R.layout.data_traffic_picker, (ViewGroup) findViewById(R.id.rootDataPicker));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setTitle(getString(R.string.main_ajusterConsoData)).setCancelable(true).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// OK reads the picker text fields, not the listener values: 12 and 34 give 12.34 ×
				// 1048576 = 12939427.84, passed as 12939427 bytes.
				mData = Integer.parseInt(data.mText.getText().toString());
				mDataDecimal = Integer.parseInt(dataDecimal.mText.getText().toString());

				Double dataValue = (mData + (mDataDecimal / (double) 100)) * 1048576;
				monForfait.ajustementData(getApplicationContext(), dataValue.longValue());
				// Saves the adjustment, then redraws so the header shows it.
				monForfait.syncWithDatabase();
				onRestart();
				dialog.dismiss();
			}
		}).setNeutralButton(getString(R.string.main_suppr), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The neutral button removes the adjustment and redraws.
				monForfait.delAjustementData(getApplicationContext());
				monForfait.syncWithDatabase();
				onRestart();
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.main_annuler), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		dataPicker = builder.create();

		dataPicker.show();

		// Looked up after show(), once the dialog's content view is in place.
		data = (NumberPicker) dataPicker.findViewById(R.id.dataPicker);
		dataDecimal = (NumberPicker) dataPicker.findViewById(R.id.dataDecimalPicker);

		// Whole part 0 to 9999, hundredths 0 to 99, shown as two digits.
		data.setRange(0, 9999);
		dataDecimal.setRange(0, 99);

		dataDecimal.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

		// The whole part is truncated, so 12.99 presets 12.
		data.setCurrent((int) monForfait.getConsommeCreditData());
		mData = (int) monForfait.getConsommeCreditData();

		try {
			Double consoData = new BigDecimal(monForfait.getConsommeCreditData()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
			Log.d("SUIVI CONSO", "dataDecimal : " + consoData);

			// The hundredths of the rounded value, so 12.34 gives 34 and 12.5 gives 50.
			dataDecimal.setCurrent(forfait.decPart(consoData));
			mDataDecimal = forfait.decPart(consoData);
		} catch (Exception e) {
			dataDecimal.setCurrent(0);
			mDataDecimal = 0;
		}

		// Keep mData and mDataDecimal in step with the pickers; the OK button still reads the text
		// fields itself.
		data.setOnChangeListener(new NumberPicker.OnChangedListener() {
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				mData = newVal;
			}
		});
		dataDecimal.setOnChangeListener(new NumberPicker.OnChangedListener() {
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				mDataDecimal = newVal;
			}
		});
	}

	/**
	 * Safe to repeat: tables and indexes use IF NOT EXISTS, and each newer column is probed with a
	 * SELECT that throws when it is missing, which triggers the ALTER.
	 */
	private Boolean initDb(SQLiteDatabase myDB) {

		Boolean success;
		try {
			// -- Table pour contenir les exemples de consommation
			myDB.execSQL("CREATE TABLE IF NOT EXISTS data_volume(id_data INTEGER PRIMARY KEY,date_releve INTEGER,tx INTEGER,rx INTEGER,interface VARCHAR)");
			try {
				// The id -1 matches no row; the query only checks that the column exists.
				myDB.rawQuery("SELECT prevTx from data_volume where id_data=-1", null).close();
			} catch (Exception e) {
				try {
					myDB.execSQL("ALTER TABLE data_volume ADD prevTx INTEGER");
					myDB.execSQL("ALTER TABLE data_volume ADD prevRx INTEGER");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			myDB.execSQL("CREATE INDEX IF NOT EXISTS idx_releve_data on data_volume (date_releve)");

			// -- table des statuts pour conserver les valeurs
			myDB.execSQL("CREATE TABLE IF NOT EXISTS status(current_status varchar default '')");

			myDB.execSQL("CREATE TABLE IF NOT EXISTS applications(id_application INTEGER PRIMARY KEY,nom VARCHAR,uid INTEGER default 0,package_name VARCHAR)");

			try {
				myDB.rawQuery("SELECT exclu_3g from applications where id_application=-1", null).close();
			} catch (Exception e) {
				try {
					myDB.execSQL("ALTER TABLE applications ADD exclu_3g integer default 0");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			myDB.execSQL("CREATE TABLE IF NOT EXISTS data_volume_app(id_data INTEGER PRIMARY KEY,uid INTEGER,date_releve INTEGER,tx INTEGER,rx INTEGER,prevTx INTEGER,prevRx INTEGER,interface VARCHAR)");

			try {

				myDB.rawQuery("SELECT package_name from data_volume_app where id_data=-1", null).close();

			} catch (Exception e) {
				// Adding package_name first clears data_volume_app and applications, so older rows
				// without a package are dropped and onCreate sees zero apps and rebuilds the
				// table.
				try {
					myDB.execSQL("delete from data_volume_app");
					myDB.execSQL("ALTER TABLE data_volume_app ADD package_name VARCHAR default ''");
					myDB.execSQL("delete from applications");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			try {

				myDB.rawQuery("SELECT jour from data_volume_app where id_data=-1", null).close();

			} catch (Exception e) {
				try {
					myDB.execSQL("ALTER TABLE data_volume_app ADD jour VARCHAR default ''");
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

			myDB.execSQL("CREATE INDEX IF NOT EXISTS idx_package_name on data_volume_app (package_name)");
			myDB.execSQL("CREATE INDEX IF NOT EXISTS idx_releve_data_app on data_volume_app (date_releve)");
			myDB.execSQL("CREATE INDEX IF NOT EXISTS idx_releve_data on data_volume (date_releve)");

			myDB.execSQL(
					"CREATE TABLE IF NOT EXISTS historique_periode(id_periode INTEGER PRIMARY KEY,date_debut INTEGER default 0,date_facturation INTEGER default 0," +
							"consomme_voix INTEGER default 0,consomme_swe INTEGER default 0,consomme_sms INTEGER default 0,consomme_sms_swe INTEGER default 0," +
							"consomme_mms INTEGER default 0,consomme_mms_swe INTEGER default 0,consomme_data INTEGER default 0,hors_forfait DECIMAL default 0,report INTEGER default 0)");

			myDB.execSQL("CREATE TABLE IF NOT EXISTS ajustement(id_ajustement INTEGER PRIMARY KEY,type VARCHAR,date_ajustement INTEGER default 0,valeur INTEGER default 0)");

			// -- purge des releves de plus de trois mois environ
			long ThreeMonthAgo = new Date().getTime() - 8041200000L;
			myDB.execSQL("delete from data_volume where date_releve<" + ThreeMonthAgo);
			myDB.execSQL("delete from data_volume_app where date_releve<" + ThreeMonthAgo);

			success = true;
		} catch (SQLException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Asks SuiviForfaitService to refresh through the REFRESH_DATA action.
	 */
	public void startService() {
		Log.d("SUICONFO", "LANCEMENT SERVICE DEPUIS MAIN");
		Intent svc = new Intent(getBaseContext(), SuiviForfaitService.class);
		svc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		svc.setAction("REFRESH_DATA");
		getBaseContext().startService(svc);
	}

	/**
	 * Holds one installed package; listPackages uses the name, package and uid.
	 */
	class PInfo {
		public String appname = "";
		public String pname = "";
		public String versionName = "";
		public int versionCode = 0;
		public Drawable icon;
		public int uid = 0;

		public void prettyPrint() {
			Log.d("SUICONFO", appname + " (" + versionName + "): uid = " + uid);
		}
	}

	/**
	 * Keeps its own reference to the list given to super, the same list ArrayAdapter sorts, so
	 * getView reads rows in sorted order.
	 */
	private class AppliAdapter extends ArrayAdapter<Appli> {

		private ArrayList<Appli> applis;

		public AppliAdapter(Context context, int textViewResourceId, ArrayList<Appli> applis) {
			super(context, textViewResourceId, applis);
			this.applis = applis;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycles a row view when the list supplies one and inflates a new one otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.affiche_applications, null);
			}
			Appli appli = applis.get(position);
			if (appli != null) {
				TextView appNameTxt = (TextView) v.findViewById(R.id.appName);
				TextView consoWifiTxt = (TextView) v.findViewById(R.id.consoWifi);
				TextView upload3G = (TextView) v.findViewById(R.id.upload3G);
				TextView download3G = (TextView) v.findViewById(R.id.download3G);
				ImageView appIcon = (ImageView) v.findViewById(R.id.appIcon);
				TextView consoTotaleTxt = (TextView) v.findViewById(R.id.consoTotale);
				TextView excluConso3G = (TextView) v.findViewById(R.id.excluConso3G);

				Typeface tf = Typefaces.get(getApplicationContext(), "daxcompactregular.ttf");
				appNameTxt.setTypeface(tf);
				upload3G.setTypeface(tf);
				download3G.setTypeface(tf);
				consoTotaleTxt.setTypeface(tf);
				excluConso3G.setTypeface(tf);
				consoWifiTxt.setTypeface(tf);

				if (appNameTxt != null)
					appNameTxt.setText(appli.appName);
				// Upload, download and wifi go through displayData, which switches to gigabytes
				// above 1024; the total is shown with the megabyte suffix.
				if (upload3G != null)
					upload3G.setText(displayData(appli.upload3G));
				if (download3G != null)
					download3G.setText(displayData(appli.download3G));
				if (consoWifiTxt != null)
					consoWifiTxt.setText(displayData(appli.consoWifi));
				if (consoTotaleTxt != null)
					consoTotaleTxt.setText(appli.consoTotale + getApplicationContext().getResources().getString(R.string.megaoctet));

				if (appIcon != null && appli.icon != null) {
					appIcon.setImageDrawable(appli.icon);
				}

				// The exclusion badge shows only when the flag is 1.
				if (appli.excluDuSuivi == 1) {
					excluConso3G.setVisibility(View.VISIBLE);
				} else {
					excluConso3G.setVisibility(View.GONE);
				}

			}
			return v;
		}
	}

	/**
	 * One list row; the traffic values are held as formatted strings, which the comparators parse
	 * back to numbers.
	 */
	public class Appli {
		public String appName;
		public String upload3G;
		public String download3G;
		public String consoWifi;
		public String consoTotale;
		public String packageName;
		public Drawable icon;
		public int excluDuSuivi;
		public int uid;

	}

	/**
	 * Descends into nested containers and gives each text view the custom font; other views are
	 * left unchanged.
	 */
	protected void changeFonts(ViewGroup root) {
		Typeface tf = Typefaces.get(getApplicationContext(), "daxcompactregular.ttf");
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView) {
				((TextView) v).setTypeface(tf);
			} else if (v instanceof Button) {
				((Button) v).setTypeface(tf);
			} else if (v instanceof EditText) {
				((EditText) v).setTypeface(tf);
			} else if (v instanceof ViewGroup) {
				changeFonts((ViewGroup) v);
			}
		}
	}

	/**
	 * Takes a megabyte amount as a decimal string, comma allowed: "2048,00" gives 2.00 plus the
	 * gigabyte suffix, exactly 1024 stays in megabytes, and null or unparseable input gives an
	 * empty string.
	 */
	public String displayData(String value) {
		String ret = "";
		try {
			if (Double.parseDouble(value.replace(",", ".")) > 1024) {
				ret = String.format("%.2f", (Double.parseDouble(value.replace(",", ".")) / 1024));
				ret += getApplicationContext().getResources().getString(R.string.gigaoctet);
			} else {
				ret = String.format("%.2f", Double.parseDouble(value.replace(",", ".")));
				ret += getApplicationContext().getResources().getString(R.string.megaoctet);
			}
		} catch (Exception e) {
			ret = "";
		}

		return ret;
	}

	/**
	 * Back and home finish the activity and pass the key on; other keys return false without
	 * calling super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isAceepted = false;
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			isAceepted = super.onKeyDown(keyCode, event);
		}

		return isAceepted;
	}

	/**
	 * Prompts when at least five days (432000000 ms) have passed since the last prompt, flag_mark
	 * is not "ok", and at least one plan period is stored; with no stored time the first check
	 * passes.
	 */
	public void checkMark() {
		Log.d("SUICONFO", "monForfait.countPeriodes() : " + monForfait.countPeriodes());

		long lastAsked = settings.getLong("last_flag_mark", 0);
		Calendar now = new GregorianCalendar();
		if ((now.getTimeInMillis() - lastAsked) >= (1000 * 60 * 60 * 24 * 5)) {
			Log.d("SUICONFO", "now.getTimeInMillis() - lastAsked : " + (now.getTimeInMillis() - lastAsked));
			if (!settings.getString("flag_mark", "").equals("ok") && monForfait.countPeriodes() >= 1) {

				showMarkDialog();
			}

		}

	}

	public void showMarkDialog() {
		// The time is saved before showing, so "later" or any dismissal waits another five days.
		SharedPreferences.Editor edit = settings.edit();
		edit.putLong("last_flag_mark", new GregorianCalendar().getTimeInMillis());
		edit.commit();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		// OK and "never" both set flag_mark to "ok", which stops the prompt; OK also opens the
		// store page.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("flag_mark", "ok");
				edit.commit();
				goToMarket();
				dialog.dismiss();

			}
		});
		builder.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = settings.edit();
				edit.putString("flag_mark", "ok");
				edit.commit();
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.setTitle(getString(R.string.main_markDialogTitle));

		builder.setMessage(getString(R.string.main_markDialogText));

		builder.create().show();
	}

	public void goToMarket() {
		// Opens this package's page through a market: URI in a new task.
		Intent conf = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dratelio.suividata"));
		conf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(conf);
	}

}
