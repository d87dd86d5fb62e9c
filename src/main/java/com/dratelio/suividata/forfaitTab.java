/*
 * Edits the data-plan settings held by a forfait object: country and currency, billing day,
 * monthly data credit, cost per data tier, tier size, data unit, unlimited data and 30-day
 * billing. onCreate builds that object from the "PreferencesSuiviForfait" preferences, shows its
 * values through initGUI, and only then attaches the listeners, so filling the widgets does not
 * trigger saves. Each dialog or checkbox writes the new value into monForfait and then calls
 * syncAndUpdate, which schedules a database sync on a shared static timer half a second later.
 * onPause syncs at once and asks SuiviForfaitService to refresh. Contact picks returned through
 * onActivityResult fill the unlimited-number fields.
 */
package com.dratelio.suividata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratelio.suividata.utils.NumberPicker;
import com.dratelio.suividata.utils.appel;
import com.dratelio.suividata.utils.forfait;
import com.dratelio.suividata.utils.offre.Forfait;
import com.dratelio.suividata.utils.offre.Offre;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class forfaitTab extends Activity {

	private LinearLayout forfaitLayout, monForfaitLayout, operateurLayout, reportLayout,
			jourFacturationLayout, SWELayout,
			NumerosIllimitesLayout, paysLayout,fbloqueLayout;
	private FrameLayout creditSmsLayout, coutSmsLayout, creditMmsLayout,
		coutMmsLayout, minutesGratuitesLayout, creditDataLayout,
		coutDataLayout, coutMnDepassLayout, chkDataIllimite, chkchkMMSNumIllimites,
		chkchkSMSIllimitesSoir, chkchkSMSIllimitesSWE, chkchkSMSNumIllimites,
		chkchkMinuteIndivisible, chkchkSMSIllimites, chkchkReportDeMinutes,
		chkchkFacturation30jours, chkMMSIllimites, chkMMSIllimitesSWE, creditSweLayout;
	private ProgressDialog dialog = null;
	private ArrayList<appel> m_calls = null;
	private String textViewContent = "";
	private SQLiteDatabase myDB = null;
	private Button jourFacturation, heureDebutSoir, heureFinSoir, coutSms,
			coutComm, btTempsAppelMax, uniteData, palierData;
	private TextView txtOperateur, txtForfait, creditForfait, TxtPays,
			creditReport, jourFactu, creditMmsTxt, coutMmsTxt, creditDataTxt,
			coutDataTxt, creditSweTxt, minutesGratuitesTxt, coutSmsTxt,
			creditSmsTxt, coutMnDepassTxt, TextMinuteIndivisible, txtFbloque;
	/**
	 * Holds one display name; nothing in this class reads it.
	 */
	private static final CharSequence[] lang = { "Français" };
	/**
	 * Same codes in the same order as codePays.
	 */
	private static final CharSequence[] codeLang = {"ar","au","at","be","br","bg","ca","hr","cz","dk","ee","fi","fr","de","gr","hk","hu","in","ie","il","it","jp","kz","kr","lv","lt","lu","mx","nl","nz","no","ph","pl","pt","ro","ru","rs","sg","sk","si","za","es","se","ch","tw","th","gb","us"};
	/**
	 * pays, codePays and currency are parallel arrays: one index gives a country's display name,
	 * its lower-case two-letter code and its currency code. Adding or moving a country means
	 * changing all three at the same position, or the saved code and currency will not match the
	 * name shown.
	 */
	private static final CharSequence[] pays = { "ARGENTINA", "AUSTRALIA", "AUSTRIA", "BELGIUM", "BRAZIL", "BULGARIA",
        "CANADA", "CROATIA", "CZECH REPUBLIC", "DENMARK","ESTONIA","FINLAND", "FRANCE", "GERMANY", "GREECE","HONG KONG",
        "HUNGARY","INDIA","IRELAND","ISRAEL","ITALY","JAPAN","KAZAKHSTAN","SOUTH KOREA","LATVIA",
        "LITHUANIA","LUXEMBOURG","MEXICO","NETHERLANDS","NEW ZEALAND","NORWAY","PHILIPPINES","POLAND","PORTUGAL","ROMANIA",
        "RUSSIAN FEDERATION","SERBIA","SINGAPORE","SLOVAKIA","SLOVENIA","SOUTH AFRICA",
        "SPAIN","SWEDEN","SWITZERLAND","TAIWAN","THAILAND","UNITED KINGDOM","UNITED STATES"};

	/**
	 * Compared against the stored "country" preference and against the network country ISO, both
	 * as lower-case codes.
	 */
	private static final CharSequence[] codePays = { "ar","au","at","be","br","bg","ca","hr","cz","dk","ee","fi","fr","de","gr","hk","hu","in","ie","il","it","jp","kz","kr","lv","lt","lu","mx","nl","nz","no","ph","pl","pt","ro","ru","rs","sg","sk","si","za","es","se","ch","tw","th","gb","us" };

	/**
	 * Indexed like pays; the chosen entry is saved as the "devise" preference and shown after
	 * every cost.
	 */
	private static final CharSequence[] currency = { "ARP", "AUD", "EUR", "EUR", "BRR", "BGL",
        "CAD", "HRK", "CSK", "DKK", "EEK", "EUR", "EUR", "EUR", "EUR", "HKD", "HUF", "INR", "EUR", "ILS", "EUR", "JPY", "KZT", "KRW",
        "LVL", "LTL", "EUR",  "MXP", "EUR", "NZD", "NOK", "PHP", "PLZ", "EUR", "ROL", "RUR", "DIN", "SGD", "SKK", "EUR", "ZAR",
        "EUR", "SEK", "CHF", "TWD", "THB", "GBP", "USD" };
	static final int TIME_DIALOG_ID_DEB = 0;
	static final int TIME_DIALOG_ID_FIN = 1;
	static final int TIME_DIALOG_ID_CREDIT = 2;
	static final int TIME_DIALOG_ID_CREDIT_SWE = 3;
	static final int TIME_DIALOG_ID_REPORT = 4;
	static final int TIME_DIALOG_ID_LIMITE_ILLIM = 5;
	/**
	 * These six values match the request codes 0 to 5 that onActivityResult maps to the six number
	 * fields.
	 */
	static final int NUM_ILLIMITE_1 = 0;
	static final int NUM_ILLIMITE_2 = 1;
	static final int NUM_ILLIMITE_3 = 2;
	static final int NUM_ILLIMITE_4 = 3;
	static final int NUM_ILLIMITE_5 = 4;
	static final int NUM_ILLIMITE_6 = 5;
	private int mHour;
	private int mMinute;
	private int mSecond;
	/**
	 * Set by both the data-credit and the data-tier dialogs, so it holds whatever either dialog
	 * set last.
	 */
	private int mCreditData;
	private int mCreditMms;
	private int mPalierData;
	private forfait monForfait;
	private CheckBox HeuresSoirWeek, IllimiteHeuresSoirWeek,
			IllimiteHeuresSoir, DeuxFoisSoirWE, SMSIllimites, SMSNumIllimites,
			MMSNumIllimites, SMSIllimitesSWE, SMSIllimitesSoir,
			PremiereMinuteIndivisible, chkFacturation30jours, DataIllimite,
			chkLimiteIllimiteVoix,chkForfaitBloque,chkLimiteIllimiteVoixGlob,chkReportDeMinutes;
	private CheckBox chkchkMMSIllimites,chkchkMMSIllimitesSWE;
	
	/**
	 * Starts at 1; initGUI replaces it with the saved billing day. The day picker updates it only
	 * when its value changes, so pressing OK without moving the picker saves the value already
	 * held here.
	 */
	private int mJourFacturation = 1;
	/**
	 * Static, so every instance of this activity shares the single background thread of this
	 * timer, and sync tasks run one after another in the order they were scheduled.
	 */
	private static Timer timer = new Timer();
	public NumberPicker euros, centimes, creditD,palierD;
	/**
	 * mCentimes holds the fractional part of the data cost in thousandths: its picker runs from 0
	 * to 999 and the total divides it by 1000.
	 */
	private int mEuros, mCentimes;
	final CharSequence[] joursFacturation = { "1", "2", "3", "4", "5", "6",
			"7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17",
			"18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28",
			"29", "30", "31" };
	private CharSequence[] nomForfaits = new CharSequence[0];
	private CharSequence[] operateurs;
	private CharSequence[] unitesData;
	private AlertDialog operateurPicker;
	private AlertDialog paysPicker;
	private AlertDialog forfaitPicker;
	private AlertDialog reportPicker;
	private AlertDialog jourFacturationPicker;
	private AlertDialog uniteDataPicker;
	AlertDialog.Builder builder = null;
	AlertDialog.Builder builderCout = null;
	AlertDialog.Builder builderOperateur = null;
	AlertDialog.Builder builderPays = null;
	AlertDialog.Builder builderForfait = null;
	AlertDialog.Builder builderReport = null;
	AlertDialog.Builder builderJour = null;
	AlertDialog.Builder builderUniteData = null;
	private AlertDialog timePicker;
	private AlertDialog euroPicker = null;
	private SharedPreferences settings;
	private CheckBox NumerosIllimites;
	private EditText NumeroIllimite1, NumeroIllimite2, NumeroIllimite3,
			NumeroIllimite4, NumeroIllimite5, NumeroIllimite6, CreditData;
	private Offre offre = null;
	private ArrayList<Forfait> forfaitsOperateur;
	/**
	 * CreditDataInit keeps the data credit as text, as it was when the screen was filled.
	 */
	private String CreditDataInit = "", CreditSmsInit = "",
			numeroIllimite1Init = "", numeroIllimite2Init = "",
			numeroIllimite3Init = "", numeroIllimite4Init = "",
			numeroIllimite5Init = "", numeroIllimite6Init = "";
	/**
	 * Set to true after each database sync, from the UI thread in onPause and from the timer
	 * thread in syncAndUpdate.
	 */
	private Boolean changed = false;
	private ProgressDialog progressDialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView installs the layout, so this
		// call comes first.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setProgressBarIndeterminateVisibility(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forfait2);

		// Private preferences file that every setting on this screen is read from and written to.
		settings = getSharedPreferences("PreferencesSuiviForfait",
				Context.MODE_PRIVATE);

		// Assignation des layouts
		forfaitLayout = (LinearLayout) findViewById(R.id.MonForfaitLayout);
		monForfaitLayout = (LinearLayout) findViewById(R.id.forfaitLayout);
		paysLayout = (LinearLayout) findViewById(R.id.paysLayout);
		TxtPays = (TextView) findViewById(R.id.TxtPays);
		operateurLayout = (LinearLayout) findViewById(R.id.operateurLayout);
		reportLayout = (LinearLayout) findViewById(R.id.MonReportLayout);
		jourFacturationLayout = (LinearLayout) findViewById(R.id.JourFacturationLayout);
		jourFacturation = (Button) findViewById(R.id.JourFacturation);
		jourFactu = (TextView) findViewById(R.id.TxtJourFacturation);
		txtOperateur = (TextView) findViewById(R.id.TxtOperateur);
		txtForfait = (TextView) findViewById(R.id.TxtForfait);
		creditForfait = (TextView) findViewById(R.id.TxtCreditForfait);
		creditReport = (TextView) findViewById(R.id.TxtReportMinutes);
		creditMmsTxt = (TextView) findViewById(R.id.creditMmsTxt);
		coutMmsTxt = (TextView) findViewById(R.id.coutMmsTxt);
		creditDataTxt = (TextView) findViewById(R.id.creditDataTxt);
		coutDataTxt = (TextView) findViewById(R.id.coutDataTxt);
		SWELayout = (LinearLayout) findViewById(R.id.SWELayout);
		NumerosIllimitesLayout = (LinearLayout) findViewById(R.id.NumerosIllimitesLayout);
		heureDebutSoir = (Button) findViewById(R.id.HeureDebutSoir);
		heureFinSoir = (Button) findViewById(R.id.HeureFinSoir);
		btTempsAppelMax = (Button) findViewById(R.id.btTempsAppelMax);
		IllimiteHeuresSoirWeek = (CheckBox) findViewById(R.id.IllimiteHeuresSoirWeek);
		IllimiteHeuresSoir = (CheckBox) findViewById(R.id.IllimiteHeuresSoir);
		DeuxFoisSoirWE = (CheckBox) findViewById(R.id.DeuxFoisSoirWE);
		HeuresSoirWeek = (CheckBox) findViewById(R.id.HeuresSoirWeek);
		creditSweLayout = (FrameLayout) findViewById(R.id.creditSweLayout);
		creditSweTxt = (TextView) findViewById(R.id.creditSweTxt);
		SMSIllimites = (CheckBox) findViewById(R.id.chkSMSIllimites);
		SMSNumIllimites = (CheckBox) findViewById(R.id.chkSMSNumIllimites);
		MMSNumIllimites = (CheckBox) findViewById(R.id.chkMMSNumIllimites);
		chkMMSIllimites = (FrameLayout)findViewById(R.id.chkMMSIllimites);
		chkMMSIllimitesSWE = (FrameLayout)findViewById(R.id.chkMMSIllimitesSWE);
		chkchkSMSIllimites = (FrameLayout)findViewById(R.id.chkchkSMSIllimites);
		chkchkSMSNumIllimites = (FrameLayout)findViewById(R.id.chkchkSMSNumIllimites);
		chkchkMMSNumIllimites = (FrameLayout)findViewById(R.id.chkchkMMSNumIllimites);
		chkchkSMSIllimitesSWE = (FrameLayout)findViewById(R.id.chkchkSMSIllimitesSWE);
		chkchkSMSIllimitesSoir = (FrameLayout)findViewById(R.id.chkchkSMSIllimitesSoir);
		creditSmsTxt = (TextView) findViewById(R.id.creditSmsTxt);
		coutSmsTxt = (TextView) findViewById(R.id.coutSmsTxt);
		creditSmsLayout = (FrameLayout) findViewById(R.id.creditSmsLayout);
		coutSmsLayout = (FrameLayout) findViewById(R.id.coutSmsLayout);
		minutesGratuitesLayout = (FrameLayout) findViewById(R.id.minutesGratuitesLayout);
		minutesGratuitesTxt = (TextView) findViewById(R.id.minutesGratuitesTxt);
		creditMmsLayout = (FrameLayout) findViewById(R.id.creditMmsLayout);
		coutMmsLayout = (FrameLayout) findViewById(R.id.coutMmsLayout);
		chkchkMMSIllimites = (CheckBox) findViewById(R.id.chkchkMMSIllimites);
		chkchkMMSIllimitesSWE = (CheckBox) findViewById(R.id.chkchkMMSIllimitesSWE);
		chkDataIllimite = (FrameLayout) findViewById(R.id.chkDataIllimite);
		DataIllimite = (CheckBox) findViewById(R.id.chkchkDataIllimite);
		creditDataLayout = (FrameLayout) findViewById(R.id.creditDataLayout);
		coutDataLayout = (FrameLayout) findViewById(R.id.coutDataLayout);
		coutMnDepassLayout = (FrameLayout) findViewById(R.id.coutMnDepassLayout);
		coutMnDepassTxt = (TextView) findViewById(R.id.coutMnDepassTxt);		
		
		palierData = (Button) findViewById(R.id.palierData);
		uniteData = (Button) findViewById(R.id.uniteData);
		SMSIllimitesSWE = (CheckBox) findViewById(R.id.chkSMSIllimitesSWE);
		SMSNumIllimites = (CheckBox) findViewById(R.id.chkSMSNumIllimites);
		MMSNumIllimites = (CheckBox) findViewById(R.id.chkMMSNumIllimites);
		SMSIllimitesSoir = (CheckBox) findViewById(R.id.chkSMSIllimitesSoir);
		PremiereMinuteIndivisible = (CheckBox) findViewById(R.id.chkMinuteIndivisible);
		chkchkMinuteIndivisible = (FrameLayout)findViewById(R.id.chkchkMinuteIndivisible);
		chkFacturation30jours = (CheckBox) findViewById(R.id.chkFacturation30jours);
		chkchkFacturation30jours =  (FrameLayout)findViewById(R.id.chkchkFacturation30jours);
		chkLimiteIllimiteVoix = (CheckBox) findViewById(R.id.chkLimiteIllimiteVoix);
		chkLimiteIllimiteVoixGlob = (CheckBox) findViewById(R.id.chkLimiteIllimiteVoixGlob);
		chkForfaitBloque = (CheckBox) findViewById(R.id.chkForfaitBloque);
		fbloqueLayout = (LinearLayout) findViewById(R.id.fbloqueLayout);
		
		coutComm = (Button) findViewById(R.id.coutComm);
		coutSms = (Button) findViewById(R.id.coutSms);
		chkReportDeMinutes = (CheckBox) findViewById(R.id.chkReportDeMinutes);
		chkchkReportDeMinutes = (FrameLayout)findViewById(R.id.chkchkReportDeMinutes);
		TextMinuteIndivisible = (TextView) findViewById(R.id.TextMinuteIndivisible);
		creditDataTxt = (TextView) findViewById(R.id.creditDataTxt);
		txtFbloque = (TextView)findViewById(R.id.txtFbloque);
		// The forfait is built from the preferences before initGUI, because initGUI reads every
		// value it shows from that object.
		try {
			Log.d("SUIVI CONSO", "err debut 0");
			monForfait = new forfait(settings, this);
			SharedPreferences.Editor editor = settings.edit();
			// Clears the first-setup flag that showNotes checks.
			editor.putBoolean("premiereConfig", false);
			editor.commit();
			Log.d("SUIVI CONSO", "err debut 1");
			// initGUI runs before any listener below is attached, so its setChecked calls do not
			// fire the checkbox listeners; moving it after them would start syncs while the screen
			// is still loading.
			initGUI();
		} catch (Exception e) {
			Log.e("SUIVI CONSO", "err debut " + e.toString());
		}
		setProgressBarIndeterminateVisibility(false);
		// These builders are reused on every click: each click resets the title, view and buttons
		// before calling create. builder itself is shared by the billing-day, data-credit and
		// data-tier dialogs.
		builder = new AlertDialog.Builder(this);
		builderOperateur = new AlertDialog.Builder(this);
		builderPays = new AlertDialog.Builder(this);
		builderReport = new AlertDialog.Builder(this);
		builderCout = new AlertDialog.Builder(this);
		builderForfait = new AlertDialog.Builder(this);
		builderUniteData = new AlertDialog.Builder(this);
		
		// Puts the saved currency, or EUR when none is stored, into the localized text.
		txtFbloque.setText(String.format(getResources().getString(R.string.txtFbloque), monForfait.getSharedValue("devise", "EUR") ));
		// Installation du listener du changement de jour de facturation
		jourFacturationLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh picker layout is inflated on each click, because a view can only be
				// placed in one dialog.
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.jour_facturation_picker,
						(ViewGroup) findViewById(R.id.rootJourPicker));
				builder.setView(layout);
				builder.setTitle(
							String.format(getResources().getString(R.string.forfaitTab_chooseDay)))
						.setCancelable(true)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										setJourFactu();
										dialog.dismiss();
									}
								})
						.setNegativeButton(
							String.format(getResources().getString(R.string.forfaitTab_cancel)),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				jourFacturationPicker = builder.create();
				jourFacturationPicker.show();
				// The picker is looked up through the dialog after show(), once the dialog has
				// installed the inflated view as its content.
				NumberPicker jour = (NumberPicker) jourFacturationPicker.findViewById(R.id.jourFacturationPicker);
				// Days 1 to 31; the saved day is preselected.
				jour.setRange(1, 31);
				jour.setCurrent(monForfait.getJourFacturation());
				jour.setOnChangeListener(new NumberPicker.OnChangedListener() {
					@Override
					public void onChanged(NumberPicker picker, int oldVal, int newVal) {
						Log.d("SUIVI CONSO", "Nouv jour: "+newVal);
						mJourFacturation = newVal;						
					}});
				jourFacturationPicker.setOnDismissListener(new OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface arg0) {
						Log.d("SUIVI CONSO", "dismiss jour");
						
					}
				});
			}
		});

		// Installation du listener du changement de pays
		paysLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preselects the stored country, or the locale's country when none is saved. When
				// no code matches, index stays 0 and the first country is preselected.
				int index = 0;
				for(int n=0;n<pays.length;n++){
					if(codePays[n].equals(settings.getString("country", Locale.getDefault().getCountry()))){
						index=n;
						break;
					}
				}

				builderPays.setSingleChoiceItems(pays, index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								TxtPays.setText(pays[item].toString());
								try {
									SharedPreferences.Editor editor = settings.edit();
									// All three values come from the same index, which keeps the
									// code, name and currency of the chosen country together.
									editor.putString("country", codePays[item].toString());								
									editor.putString("countryName", pays[item].toString());
									editor.putString("devise", currency[item].toString());
									editor.commit();
									// The cost label is rebuilt at once so it shows the new
									// currency.
									coutDataTxt.setText(monForfait.getCoutData() + " "+settings.getString("devise", "EUR"));
									
									// The thread only schedules the timer task; the actual
									// database write runs about half a second later on the timer
									// thread.
									Thread syncService = new Thread() {
										@Override
										public void run() {
											syncAndUpdate();
										}
									};
									syncService.start();
								} catch (NumberFormatException e) {
									e.printStackTrace();
								} catch (Exception e) {
									Log.e("Suivi Forfait",
											"Erreur chgt operateur"
													+ e.toString());
								}
								paysPicker.dismiss();
							}
						});
				builderPays.setTitle(
						String.format(getResources().getString(R.string.forfaitTab_chooseCountry)));
				paysPicker = builderPays.create();
				paysPicker.show();
			}
		});

		creditDataLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.jour_facturation_picker,
						(ViewGroup) findViewById(R.id.rootJourPicker));
				builder.setView(layout);
				builder.setTitle(
							String.format(getResources().getString(R.string.forfaitTab_creditInternet)))
						.setCancelable(true)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										Log.d("SUIVI DATA", " credit data : "+creditD.mText.getText().toString());
										// The value is read from the picker's text field, not from
										// mCreditData, so OK saves exactly what the picker shows.
										mCreditData = Integer.parseInt(creditD.mText.getText().toString());
										monForfait.setCreditData(mCreditData);
										// The credit is shown with the megabyte label from
										// resources.
										creditDataTxt.setText(String.format(getString(R.string.forfaitTab_creditDataTxt), mCreditData, getString(R.string.megaoctet)));
										Thread syncService = new Thread() {
											@Override
											public void run() {
												syncAndUpdate();
											}
										};
										syncService.start();
										dialog.dismiss();
									}
								})
						.setNegativeButton(
							String.format(getResources().getString(R.string.forfaitTab_cancel)),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				jourFacturationPicker = builder.create();
				jourFacturationPicker.show();
			
				creditD = (NumberPicker) jourFacturationPicker.findViewById(R.id.jourFacturationPicker);
				Log.d("SUIVI CONSO", "Nouv jour :2 >> "+R.id.jourFacturationPicker);
				// Credit range 0 to 10000; the saved credit is preselected.
				creditD.setRange(0, 10000);
				creditD.setCurrent(monForfait.getCreditData());
				creditD.setOnChangeListener(new NumberPicker.OnChangedListener() {
					@Override
					public void onChanged(NumberPicker picker, int oldVal, int newVal) {
						Log.d("SUIVI CONSO", "Nouv credit Data: "+newVal);
						mCreditData = newVal;						
					}});
				jourFacturationPicker.setOnDismissListener(new OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface arg0) {
						Log.d("SUIVI CONSO", "dismiss jour");
						
					}
				});
			}
		});
		// A tap anywhere on the frame flips the checkbox, which then runs its own change listener
		// below.
		chkDataIllimite.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DataIllimite.setChecked(!DataIllimite.isChecked());
			}
		});
		DataIllimite.setOnCheckedChangeListener(new OnCheckedChangeListener() {	
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// The forfait stores unlimited data as 1 for checked and 0 for unchecked.
				if(DataIllimite.isChecked()){
					monForfait.setDataIllimite(1);
				}
				else{
					monForfait.setDataIllimite(0);
				}
				Thread syncService = new Thread() {
					@Override
					public void run() {
						syncAndUpdate();
					}
				};
				syncService.start();
			}
		});
		coutDataLayout.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		        View layout = inflater.inflate(R.layout.euro_picker, (ViewGroup) findViewById(R.id.rootEuroPicker));    	
		        builderCout.setView(layout);
		        builderCout.setTitle(String.format(getResources().getString(R.string.forfaitTab_coutPalierData)))
		               .setCancelable(true)
		               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        	   public void onClick(DialogInterface dialog, int id) {
		        		   
		                   // The total is euros plus thousandths divided by 1000; for example 1
		                   // euro and 250 on the second picker give 1.25.
		                   mEuros = Integer.parseInt(euros.mText.getText().toString());
		                   mCentimes = Integer.parseInt(centimes.mText.getText().toString());
		                   Double dataValue = mEuros+(mCentimes/(1000.0));
		                   Log.d("SUIVI CONSO", "Cout mn :"+dataValue.floatValue());
		                   monForfait.setCoutData(dataValue.floatValue());
		        	       // Unlike the other dialogs, this one writes to the database right away
		        	       // on the UI thread instead of going through syncAndUpdate.
		        	       monForfait.syncWithDatabase();
		        	       coutDataTxt.setText(dataValue.floatValue()+" "+monForfait.getSharedValue("devise", "EUR"));
		                   dialog.dismiss();
		               }
		           })
		       .setNegativeButton(String.format(getResources().getString(R.string.forfaitTab_cancel)), new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.dismiss();
		                   }
		               });
		        euroPicker = builderCout.create();
				euroPicker.show();
				
				euros = (NumberPicker)euroPicker.findViewById(R.id.euroPicker);
				centimes = (NumberPicker)euroPicker.findViewById(R.id.centimePicker);
				// Whole units run from 0 to 10 and the fraction from 0 to 999, shown on three
				// digits.
				euros.setRange(0, 10);
				centimes.setRange(0, 999);
				centimes.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);
				// The cast drops the fraction, so a cost of 2.75 selects 2 on the first picker.
				euros.setCurrent((int)monForfait.getCoutData());
				mEuros = (int)monForfait.getCoutData();
				try{
					// The cost is rounded to 3 decimals before the fraction is extracted, and the
					// fraction is rounded too, so float noise does not truncate one thousandth
					// away. For example, 1.25 gives d = 1.250 and (1.250 - 1) * 1000 = 250.
					Double d =new BigDecimal(monForfait.getCoutData()).setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue();
					Log.d("SUIVI CONSO","centimes : "+d);
					centimes.setCurrent((int)Math.round((d-mEuros)*1000));
					mCentimes = (int)Math.round((d-mEuros)*1000);
				}
				catch(Exception e){
					// If the fraction cannot be computed, for example when BigDecimal rejects a
					// NaN or infinite cost, the fraction falls back to 0.
					centimes.setCurrent(0);
					mCentimes = 0;
				}
				euros.setOnChangeListener(new NumberPicker.OnChangedListener() {
					@Override
					public void onChanged(NumberPicker picker, int oldVal, int newVal) {
						mEuros = newVal;						
					}});
				centimes.setOnChangeListener(new NumberPicker.OnChangedListener() {
					@Override
					public void onChanged(NumberPicker picker, int oldVal, int newVal) {
						mCentimes = newVal;						
					}});
			}
		});
		palierData.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.jour_facturation_picker,
						(ViewGroup) findViewById(R.id.rootJourPicker));
				builder.setView(layout);
				builder.setTitle(
							String.format(getResources().getString(R.string.forfaitTab_palierData)))
						.setCancelable(true)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// The tier value also goes through mCreditData, the field
										// the data-credit dialog uses, before it is saved as the
										// tier size.
										mCreditData = Integer.parseInt(palierD.mText.getText().toString());
										monForfait.setPalierData(mCreditData);
										palierData.setText(mCreditData+"");
										Thread syncService = new Thread() {
											@Override
											public void run() {
												syncAndUpdate();
											}
										};
										syncService.start();
										dialog.dismiss();
									}
								})
						.setNegativeButton(
							String.format(getResources().getString(R.string.forfaitTab_cancel)),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				jourFacturationPicker = builder.create();
				jourFacturationPicker.show();
			
				palierD = (NumberPicker) jourFacturationPicker.findViewById(R.id.jourFacturationPicker);			
				Log.d("SUIVI CONSO", "Nouv jour :2 >> "+R.id.jourFacturationPicker);
				// Tier range 0 to 999; the saved tier is cast to int for display, which drops any
				// fraction.
				palierD.setRange(0, 999);
				palierD.setCurrent((int)monForfait.getPalierData());
				palierD.setOnChangeListener(new NumberPicker.OnChangedListener() {
					@Override
					public void onChanged(NumberPicker picker, int oldVal, int newVal) {
						Log.d("SUIVI CONSO", "Nouv credit Data: "+newVal);
						mCreditData = newVal;						
					}});
				jourFacturationPicker.setOnDismissListener(new OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface arg0) {
						Log.d("SUIVI CONSO", "dismiss jour");
						
					}
				});
			
			}

		});
		uniteData.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 0 selects kilobytes; only a saved unit equal to the megabyte string
				// selects index 1. This relies on the order of the list built below.
				int index =0;
				
				if(getString(R.string.megaoctet).equals(monForfait.getUniteData())){
					index = 1;
				}
				ArrayList<String> unites = new ArrayList<String>();
				unites.add(getString(R.string.kilooctet));
				unites.add(getString(R.string.megaoctet));
				// The list is rebuilt from resources on every click, so the labels follow the
				// current locale, and the click handler reads the label it saves from this same
				// array.
				unitesData = unites.toArray(new String[unites.size()]);
				
				builderUniteData.setSingleChoiceItems(unitesData, index,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int item) {
								uniteData.setText(unitesData[item]);
								try {
									// The unit is stored as the localized label, which is why the
									// comparison above uses the megabyte resource string.
									monForfait.setUniteData((String)unitesData[item]);
									Thread syncService = new Thread() {
										@Override
										public void run() {
											syncAndUpdate();
										}
									};
									syncService.start();
									uniteDataPicker.dismiss();
								} catch (Exception e) {
									Log.e("Suivi Forfait",
											"Erreur chgt operateur"
													+ e.toString());
								}
							}
						});
				builderUniteData.setTitle(
						String.format(getResources().getString(R.string.forfaitTab_choixUnite)));
				uniteDataPicker = builderUniteData.create();
				uniteDataPicker.show();
			}
		});
		// The frame forwards taps to the checkbox, as with unlimited data.
		chkchkFacturation30jours.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				chkFacturation30jours.setChecked(!chkFacturation30jours.isChecked());
			}
		});
		chkFacturation30jours.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Both branches call setJourFactu, which saves the billing day again and schedules
				// its own sync, so one toggle leads to two timer syncs.
				if(chkFacturation30jours.isChecked()){
					monForfait.setFacturation30jours(1);
					setJourFactu();
				}
				else{
					monForfait.setFacturation30jours(0);
					setJourFactu();
				}
				Thread syncService = new Thread() {
					@Override
					public void run() {
						syncAndUpdate();
					}
				};
				syncService.start();
			}
		});
		// Premier lancement : pays deduit du reseau mobile
		try{
			if( settings.getString("country", "")=="" ){
				// The country comes from the ISO code of the mobile network the phone is on.
				TelephonyManager telM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				String country = telM.getNetworkCountryIso();
				if(country!=null){
					Log.d("SUIVIDATA","pays : "+ country);
					int i = 0;
					// Looks for the code equal to the network ISO; on a match, i is the shared
					// index into pays, codePays and currency.
					for(i=0;i<pays.length;i++){
						Log.d("SUIVIDATA", pays[i]+"");
						if(codePays[i].equals(country)){
							break;
						}						
					}
					TxtPays.setText(pays[i].toString());	
						try {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("country", codePays[i].toString());								
							editor.putString("countryName", pays[i].toString());
							editor.putString("devise", currency[i].toString());
							editor.commit();
							coutDataTxt.setText(monForfait.getCoutData() + " "+settings.getString("devise", "EUR"));
							
							Thread syncService = new Thread() {
								@Override
								public void run() {
									syncAndUpdate();
								}
							};
							syncService.start();
					
					} catch (Exception e) {
						Log.e("SUIVIDATA",e.toString()+" / "+Arrays.toString(e.getStackTrace()));
					}
				}
			}
		}catch(Exception e){
			Log.e("SUIVIDATA",e.toString()+" / "+Arrays.toString(e.getStackTrace()));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves synchronously before the service is asked to refresh, so the service works from
		// the values just edited.
		monForfait.syncWithDatabase();
		changed = true;
		startService();
	}
	
	

	/**
	 * Each call schedules its own task with no merging, so three quick changes give three syncs,
	 * each about 500 ms after its own call. Because the timer is static and the call returns at
	 * once, callers must not expect the database to be updated when it returns.
	 */
	public void syncAndUpdate() {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				monForfait.syncWithDatabase();
				changed = true;
			}
		}, 500);
	}
	/**
	 * Starts SuiviForfaitService with the REFRESH_DATA action; the service decides what to do with
	 * it.
	 */
	public void startService()
	{
		Intent svc = new Intent(getApplicationContext(), SuiviForfaitService.class);
		svc.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		svc.setAction("REFRESH_DATA");
		getApplicationContext().startService(svc);

	}

	/**
	 * Adds a leading zero to values below 10, for example 7 gives "07" and 12 gives "12".
	 */
	public static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}
	
	/**
	 * Appends car to the decimal text of c until it reaches nb characters, for example
	 * pad_after(5, 3, "0") gives "500". The number of appends is worked out once from the original
	 * length, so a car longer than one character makes the result longer than nb.
	 */
	public static String pad_after(int c, int nb, String car){
		if (String.valueOf(c).length()<nb){
			String s = String.valueOf(c);
			for(int i=0; i < nb - String.valueOf(c).length(); i++)
					s+=car;
			return s;
		}
		else 
			return String.valueOf(c);
			
	}
	/**
	 * Same padding for text, for example pad_after("ab", 4, "-") gives "ab--"; c must not be null,
	 * since its length is read first.
	 */
	public static String pad_after(String c, int nb, String car){
		if (c.length()<nb){
			String s=c;
			for(int i=0; i < nb - c.length(); i++)
					s+=car;
			return s;
		}
		else 
			return c;
			
	}

	/**
	 * Saves mJourFacturation, whether it came from the picker or from the 30-day checkbox, and
	 * then schedules a sync.
	 */
	public void setJourFactu() {

		jourFactu.setText(mJourFacturation + "");
		try {

			monForfait.setJourFacturation(mJourFacturation);
			Calendar endDay = new GregorianCalendar();
			// The next reset time is read back from the forfait after the new day is set; it is
			// used only for logging.
			endDay.setTimeInMillis(monForfait.getProchaineRaz());
			Log.d("Suivi Forfait", "Nouveau jour de facturation : "
					+ monForfait.getJourFacturation());
			// Calendar months start at 0, hence the +1 in the logged date.
			Log.d("Suivi Forfait", "Prochaine raz : "+endDay.get(Calendar.DAY_OF_MONTH)+"/"+(endDay.get(Calendar.MONTH)+1)+"/"+endDay.get(Calendar.YEAR));
			Thread syncService = new Thread() {
				@Override
				public void run() {
					syncAndUpdate();
				}
			};
			syncService.start();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (Exception e) {
			Log.e("Suivi Forfait", "Erreur chgt jour factu" + e.toString());
		}
	}

	/**
	 * Matches the code without regard to case and returns the localized name for fr, be or ch; any
	 * other code gives an empty string. countryCode must not be null.
	 */
	public String getCountryName(String countryCode) {

		return countryCode.toLowerCase().equals("fr") ? String.format(getResources().getString(R.string.forfaitTab_france))
				: countryCode.toLowerCase().equals("be") ? String.format(getResources().getString(R.string.forfaitTab_belgique))
						: countryCode.toLowerCase().equals("ch") ? String.format(getResources().getString(R.string.forfaitTab_suisse))
								: "" 
				;
	}

	/**
	 * Copies the saved plan values into the widgets and sets mJourFacturation, so a later OK in
	 * the day dialog starts from the saved day.
	 */
	public void initGUI() {

		// Shows the stored country name, or nothing before a country has been chosen.
		TxtPays.setText(settings.getString("countryName", ""));
		
		if(monForfait.hasDataIllimite())
			DataIllimite.setChecked(true);
		else
			DataIllimite.setChecked(false);
		if(monForfait.getFacturation30jours()==1){
			chkFacturation30jours.setChecked(true);
		}
		else{
			chkFacturation30jours.setChecked(false);
		}
		creditDataTxt.setText(monForfait.getCreditData()+ " " +getString(R.string.megaoctet));
		coutDataTxt.setText(monForfait.getCoutData()+" "+monForfait.getSharedValue("devise", "EUR"));
		// Keeps the starting data credit as text.
		CreditDataInit = monForfait.getCreditData()+"";
		uniteData.setText(monForfait.getUniteData());
		// The tier size is cast to int before display, as in its picker.
		palierData.setText((int)monForfait.getPalierData()+ "" );
		jourFactu.setText(Integer.toString(monForfait.getJourFacturation()));
		mJourFacturation = monForfait.getJourFacturation();
		
	}
	
	/**
	 * Queries the given content URI for all columns with no filter and the default order, through
	 * managedQuery, which ties the cursor to this activity's lifecycle.
	 */
	private Cursor getContact(Uri uri) {

		// Le Cursor sur lequel on va s'appuyer pour parcourir les resultats
		// retournes par le Content Provider
		Cursor c = managedQuery(uri, null, null, // Pas de clause where
				null, // Pas d'arguments pour la clause where
				null // Tri par defaut
						);
		return c;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a cancelled pick, leave the fields unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Cursor c;
			try {
				// The request code chooses which of the six number fields gets the picked
				// contact's "number" column; codes outside 0 to 5 are ignored.
				switch (requestCode) {
				case 0:
					c = getContact(data.getData());
					if (c.moveToFirst()) {
						// C'est maintenant seulement qu'on peut travailler sur
						// un contact
						NumeroIllimite1.setText(c.getString(c
								.getColumnIndexOrThrow("number")));
					}

					// Ne pas oublier de fermer le cursor
					c.close();
					break;
				case 1:
					c = getContact(data.getData());
					if (c.moveToFirst()) {
						// C'est maintenant seulement qu'on peut travailler sur
						// un contact
						NumeroIllimite2.setText(c.getString(c
								.getColumnIndexOrThrow("number")));
					}

					// Ne pas oublier de fermer le cursor
					c.close();
					break;
				case 2:
					c = getContact(data.getData());
					if (c.moveToFirst()) {
						// C'est maintenant seulement qu'on peut travailler sur
						// un contact
						NumeroIllimite3.setText(c.getString(c
								.getColumnIndexOrThrow("number")));
					}

					// Ne pas oublier de fermer le cursor
					c.close();
					break;
				case 3:
					c = getContact(data.getData());
					if (c.moveToFirst()) {
						// C'est maintenant seulement qu'on peut travailler sur
						// un contact
						NumeroIllimite4.setText(c.getString(c
								.getColumnIndexOrThrow("number")));
					}

					// Ne pas oublier de fermer le cursor
					c.close();
					break;
				case 4:
					c = getContact(data.getData());
					if (c.moveToFirst()) {
						// C'est maintenant seulement qu'on peut travailler sur
						// un contact
						NumeroIllimite5.setText(c.getString(c
								.getColumnIndexOrThrow("number")));
					}

					// Ne pas oublier de fermer le cursor
					c.close();
					break;
				case 5:
					c = getContact(data.getData());
					if (c.moveToFirst()) {
						// C'est maintenant seulement qu'on peut travailler sur
						// un contact
						NumeroIllimite6.setText(c.getString(c
								.getColumnIndexOrThrow("number")));
					}

					// Ne pas oublier de fermer le cursor
					c.close();
					break;
				}
			} catch (IllegalArgumentException e) {
				Log.e("SUIVI FORFAIT", "Erreur pick numero : " + e.toString());
			}
		}
	}
	
	/**
	 * When the "premiereConfig" flag is true, or missing, shows the notes dialog and returns
	 * false; otherwise returns true without showing anything.
	 */
	private boolean showNotes()
	{			
		if(settings.getBoolean("premiereConfig", true))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.important));
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.ok), 
				new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		dialog.dismiss();
		        	}
		        });
			// The message is the notes asset text, or an empty message when it cannot be read.
			builder.setMessage(readNotes());
			AlertDialog dialog = builder.create();
			dialog.show();
	        return false;
		}
		return true;
	}
	
	/**
	 * Reads the asset whose name comes from a string resource, decoding it as ISO-8859-1 and
	 * ending each line with a newline. The StringBuilder itself is returned as the CharSequence.
	 * Any IOException gives an empty string, and the reader is closed in every case.
	 */
	private CharSequence readNotes()
	{
		BufferedReader in = null;
		try {
	    	in = new BufferedReader(new InputStreamReader(getAssets().open(getResources().getString(R.string.notes)), "ISO-8859-1"));
	        String line;
	        StringBuilder buffer = new StringBuilder();
	        while ((line = in.readLine()) != null) {
	        buffer.append(line).append('\n');
	        }
	        return buffer;
			
	    } catch (IOException e) {
	        return "";
	    } finally {
	        closeStream(in);
	    }	
	}
	
	
	/*
	 * Closes the specified stream. @param stream The stream to close.
	 */
	 private static void closeStream(Closeable stream) {
	     // Accepts null, which happens when the asset failed to open, and ignores errors from
	     // close so they cannot hide the result being returned.
	     if (stream != null) {
	       try {
	            stream.close();
	        } catch (IOException e) {
	          // Ignore
	        }
	    }
	}



}
