/*
 * Tracks one mobile plan: its settings live in SharedPreferences, mirrored into fields here and in
 * AbstractForfait, and its data use lives in SQLite tables of suiviForfaitDb. The constructor
 * loads the settings through updateFromDB, which ends in setRaz. setRaz fixes the billing period
 * bounds derniereRaz and prochaineRaz; once the period has passed, it archives that period, moves
 * the bounds and writes everything back through syncWithDatabase. updateConsoData and
 * updateConsoAppData append per-reading deltas from cumulative byte counters. computeData and
 * computeConsumption total those deltas for the period, apply the user's data adjustment, subtract
 * excluded apps and price the excess.
 */
package com.dratelio.suividata.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dratelio.suividata.R;
import com.dratelio.suividata.forfaitTab;
import com.dratelio.suividata.utils.offre.AbstractForfait;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class forfait extends AbstractForfait{
	
	private HashMap<String,ArrayList<Long>> appDataCache; 
	
	// Conso 3G
	public Long derniereRaz = Long.valueOf(0);
	/**
	 * With derniereRaz above, these are the bounds of the current billing period in epoch
	 * milliseconds. A 0 in either means not yet computed, and setRaz then derives it from
	 * jourFacturation.
	 */
	public Long prochaineRaz = Long.valueOf(0);
	/**
	 * Set to true by setRaz once a period rollover has run.
	 */
	private Boolean raz = false;
	
    /**
     * Backs every plan field: updateFromDB reads it, and syncWithDatabase and saveSetting write
     * it. It must be assigned before updateFromDB runs.
     */
    private SharedPreferences settings;

	
	// Conso 3G
	private Long consommeCreditData;
	
	private Long finValiditeReport;
	

    /**
     * Kept for methods that get no Context argument: countPeriodes, getAjustementHf and
     * updateConsoData, plus the unit check in computeData and computeConsumption.
     */
    private Context appCtx;

	// Forfait
	private int jourFacturation;
	/**
	 * jourFacturation above is the billing day of the month (default 1), which the period methods
	 * clamp to each month's length. premiereUtilisation defaults to 1 when its preference is
	 * absent.
	 */
	private int premiereUtilisation;
	

	
	public forfait(SharedPreferences sett,Context ctx) {
		// settings and appCtx must be assigned before updateFromDB. It reads settings at once, and
		// its setRaz call can reach savePeriode and computeData, which use the context.
		settings=sett;
		appCtx = ctx;
		updateFromDB(ctx);
		// The map is only created after the initial load, so nothing reached from updateFromDB or
		// setRaz can rely on it.
		appDataCache = new HashMap<String, ArrayList<Long>>();
	}

	// Premiere utilisation ?
	public int getPremiereUtilisation() {
		return premiereUtilisation;
	}

	public void setPremiereUtilisation(int premiereUtilisation) {
		this.premiereUtilisation = premiereUtilisation;
	}

	// Conso 3G

	public double getConsommeCreditData() {
		// Returns the magnitude in MiB of the last computed byte total. Null (never computed or
		// set) gives 0. A negative total, possible once excluded apps or a negative adjustment are
		// subtracted, is made positive: -2097152 bytes gives 2.0.
		if(consommeCreditData==null)
			return 0;
		else{
			if(consommeCreditData <0){
				return getBytesToMo(-consommeCreditData);
			}else{
				return getBytesToMo(consommeCreditData);
			}
		}
	}

	public void setConsommeCreditData(Long consommeCreditData) {
		this.consommeCreditData = consommeCreditData;
	}
	
	public double getPourcentageConsommeData(){
		// Consumption in MiB divided by creditData, times 100, so creditData is read as MiB: 50
		// MiB used of 200 gives 25.0. A zero credit gives an infinite or NaN double rather than an
		// exception.
		return (getConsommeCreditData()/getCreditData()*100);
	}

	// Update
	public void updateFromDB(Context ctx) {
		// Copies every plan setting from preferences into fields, using the defaults shown when a
		// key is absent, then runs setRaz so the period bounds are current. Keys must match those
		// written by syncWithDatabase. Any exception is logged and stops the load, and later
		// fields keep their previous values.
		try {
	        
			// Forfait
			nomForfait = settings.getString("nom_forfait", "");
			operateur = settings.getString("operateur", "");
			jourFacturation = settings.getInt("jour_facturation", 1);
			creditMinutes = settings.getInt("credit_minutes", 0);
			creditSMS = settings.getInt("credit_sms", 0);
			creditSoirWeekend = settings.getInt("credit_soir_weekend", 0);
			heureDebutSoir = settings.getString("heure_debut_soir", "20:00");
			heureFinSoir = settings.getString("heure_fin_soir", "08:00");
			reportPossible = settings.getInt("report_possible", 0);
			heuresSoirWeekend = settings.getInt("heures_soir_weekend", 0);
			illimiteHeuresSoirWeek = settings.getInt("illimite_soir_weekend", 0);
			illimiteHeuresSoir = settings.getInt("illimite_soir", 0);
			deuxFoisSoirWE = settings.getInt("deux_fois_soir_weekend", 0);
			flagNumerosIllimites = settings.getInt("numeros_illimites", 0);
			listeNumerosIllimites = settings.getString("liste_numeros_illimites",
					"");
			premiereUtilisation = settings.getInt("premiere_utilisation", 1);
			creditData = settings.getInt("credit_data", 0);
			SMSIllimites = settings.getInt("sms_illimites", 0);
			SMSIllimitesSWE = settings.getInt("sms_illimites_swe", 0);
			DataIllimite = settings.getInt("data_illimite", 0);
			finValiditeReport = settings.getLong("fin_validite_report", 0);
			premiereMinuteIndivisible = settings.getInt(
					"premiere_minute_indivisible", 0);
			limiteIllimite = settings.getInt("limite_illimite", 0);
			limiteIllimiteGlob = settings.getInt("limite_illimite_glob", 0);
			creditNumeroIllimite = settings.getInt("credit_numero_illimite", 0);
			facturation30jours = settings.getInt("facturation_30jours", 0);

			// Conso 3G
			derniereRaz = settings.getLong("derniere_raz", Long.valueOf(0));
			// A stored 0 for either bound makes setRaz below recompute it.
			prochaineRaz = settings.getLong("prochaine_raz", Long.valueOf(0));
			
			forfaitBloque = settings.getInt("forfait_bloque", 0);
			 creditBloque = settings.getFloat("credit_bloque",0f);
			 reportBloque = settings.getFloat("report_bloque",0f);
			 coutMinute = settings.getFloat("cout_minute",0f);
			 coutSms = settings.getFloat("cout_sms",0f);
			 horsForfait = settings.getFloat("hors_forfait",0f);
			 horsForfaitSms = settings.getFloat("hors_forfait_sms",0f);
			 horsForfaitMms = settings.getFloat("hors_forfait_mms",0f);
			 horsForfaitData = settings.getFloat("hors_forfait_data",0f);
			 coutMms = settings.getFloat("cout_mms",0f);
			 coutMinuteRecharge = settings.getFloat("cout_minute_recharge",0.38f);
		 	 creditMms = settings.getInt("credit_mms",0);
			 mmsIllimitesSWE = settings.getInt("mms_illimites_swe",0);
			 mmsIllimites = settings.getInt("mms_illimites",0);
			 minutesGratuites = settings.getInt("minutes_gratuites",0);
			 coutData = settings.getFloat("cout_data",0f);
			 palierData = settings.getFloat("palier_data",0f);
			 // The default unit is the app's megaoctet string. computeData and computeConsumption
			 // compare against that value to choose between MiB and KiB steps.
			 uniteData = settings.getString("unite_data",ctx.getResources().getString(R.string.megaoctet));
			 SMSIllimitesSoir = settings.getInt("sms_illimites_soir",0);
			 SMSNumIllimites = settings.getInt("sms_num_illimites",0);
			 MMSNumIllimites = settings.getInt("mms_num_illimites",0);
			// Runs last so the period bounds use the jourFacturation and facturation30jours just
			// loaded.
			setRaz(ctx);
		} catch (Exception e) {
			Log.e("SUIVI FORFAIT","Erreur updateFromDb : "+e.toString());
		}
	}

	// Calculate raz date
	public void setRaz(Context ctx) {
		// today first holds the current time for the rollover test, then is reused to hold the old
		// end plus one second.
		Calendar today = new GregorianCalendar();
		// Premier appel : initialisation des dates
		if (derniereRaz==0) {
			derniereRaz = getDebutPeriodeFacturation().getTimeInMillis();
			syncWithDatabase();
		}
		if (prochaineRaz==0) {
			prochaineRaz = getProchaineFacturation().getTimeInMillis();
			syncWithDatabase();
		}
		// changement de période
		if (prochaineRaz < today.getTimeInMillis()) {
			// On sauvegarde la période écoulée
	    	savePeriode(ctx);
			// savePeriode above must run before the bounds move, since it records the period from
			// the old derniereRaz and prochaineRaz. The instant one second past the old end gives
			// the day on which the new period starts.
			today.setTimeInMillis(prochaineRaz);
			today.add(Calendar.SECOND,1);
			// On maj les dates de la période
			derniereRaz = getDebutPeriodeFacturation().getTimeInMillis();
			// The new bounds come from the current date, not from the old end. A device idle for
			// several periods jumps straight to the one containing today, and only the single
			// stored period is archived.
			prochaineRaz = getProchaineFacturation().getTimeInMillis();
			// With 30-day billing, the billing day becomes the day after the old end, so an old
			// end at midnight on the 14th sets day 14. setJourFacturation then calls updateRaz,
			// which recomputes both bounds with that day and saves them.
			if (this.facturation30jours == 1) {
				setJourFacturation(today.get(Calendar.DAY_OF_MONTH));
			}
			// raz ok
			raz = true;
			// On reset les alertes
			saveSetting("alerte3Gfull","false","Boolean");
			// With the line above, these clear the alert flags and the last out-of-plan amount and
			// step, so the new period's warnings can fire again.
			saveSetting("alerte3Gover","false","Boolean");
			saveSetting("alerteSmsFull","false","Boolean");
			saveSetting("alerteSmsOver","false","Boolean");
			saveSetting("dernierHF","0.0","Float");
			saveSetting("dernierPalierHF","0","Int");
			// Persists the new bounds and every other field in one commit.
			syncWithDatabase();
		}
	}

	public int getCreditSMS() {
		return creditSMS;
	}

	public int getCreditMMS() {
		return creditMms;
	}
	public void setCreditSMS(int creditSMS) {
		this.creditSMS = creditSMS;
	}

	public String getNomForfait() {
		return nomForfait;
	}

	public void setNomForfait(String nomForfait) {
		this.nomForfait = nomForfait;
	}

	public String getOperateur() {
		return operateur;
	}

	public void setOperateur(String operateur) {
		this.operateur = operateur;
	}

	public int getJourFacturation() {
		return jourFacturation;
	}

	public void setJourFacturation(int jourFacturation) {
		this.jourFacturation = jourFacturation;
		// Changing the billing day immediately recomputes and saves both period bounds.
		updateRaz();
	}

	public int getCreditMinutes() {
		return creditMinutes;
	}

	public String getCreditMinutesEnHeures() {
		// Splits the stored minutes into hours and remaining minutes: 135 gives 2 hours and 15,
		// shown as "2h" followed by forfaitTab.pad(15).
		int heures = creditMinutes / 60;
		int minutes = creditMinutes % 60;
		return heures + "h" + forfaitTab.pad(minutes);
	}

	public String getCreditSweEnHeures() {
		// Same split for the evening/weekend credit, reading the stored value as minutes.
		int heures = creditSoirWeekend / 60;
		int minutes = creditSoirWeekend % 60;
		return heures + "h" + forfaitTab.pad(minutes);
	}

	public void setCreditMinutes(int creditMinutes) {
		this.creditMinutes = creditMinutes;
	}

	public int getCreditSoirWeekend() {
		// Returns the stored value multiplied by 60, while setCreditSoirWeekend and
		// syncWithDatabase use the stored value unchanged.
		return creditSoirWeekend * 60;
	}

	public void setCreditSoirWeekend(int creditSoirWeekend) {
		this.creditSoirWeekend = creditSoirWeekend;
	}

	public String getHeureDebutSoir() {
		return heureDebutSoir;
	}

	public void setHeureDebutSoir(String heureDebutSoir) {
		this.heureDebutSoir = heureDebutSoir;
	}

	public String getHeureFinSoir() {
		return heureFinSoir;
	}

	public void setHeureFinSoir(String heureFinSoir) {
		this.heureFinSoir = heureFinSoir;
	}

	public int getReportPossible() {
		return reportPossible;
	}

	public void setReportPossible(int reportPossible) {
		this.reportPossible = reportPossible;
	}

	/**
	 * Writes every field back under the same keys that updateFromDB reads, so a field added to one
	 * must be added to the other. commit() stores the edit synchronously before returning.
	 */
	public void syncWithDatabase() {
		// Sauvegarde dans les préférences
		try {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("nom_forfait",nomForfait);
			editor.putString("operateur",operateur);
			editor.putInt("jour_facturation",jourFacturation);
			editor.putInt("credit_minutes",creditMinutes);
			editor.putInt("credit_sms",creditSMS);
			editor.putInt("credit_soir_weekend",creditSoirWeekend);
			editor.putString("heure_debut_soir",heureDebutSoir);
			editor.putString("heure_fin_soir",heureFinSoir);
			editor.putInt("report_possible",reportPossible);
			editor.putInt("heures_soir_weekend",heuresSoirWeekend);
			editor.putInt("illimite_soir_weekend",illimiteHeuresSoirWeek);
			editor.putInt("illimite_soir",illimiteHeuresSoir);
			editor.putInt("deux_fois_soir_weekend",deuxFoisSoirWE);
			editor.putInt("numeros_illimites",flagNumerosIllimites);
			editor.putString("liste_numeros_illimites",listeNumerosIllimites);
			editor.putInt("premiere_utilisation",premiereUtilisation);
			editor.putInt("credit_data",creditData);
			editor.putInt("sms_illimites",SMSIllimites);
			editor.putInt("sms_illimites_swe",SMSIllimitesSWE);
			editor.putInt("data_illimite",DataIllimite);
			editor.putLong("fin_validite_report",finValiditeReport);
			editor.putInt("premiere_minute_indivisible",premiereMinuteIndivisible);
			editor.putInt("limite_illimite",limiteIllimite);
			editor.putInt("limite_illimite_glob",limiteIllimiteGlob);
			editor.putInt("credit_numero_illimite",creditNumeroIllimite);
			editor.putInt("facturation_30jours",facturation30jours);
			editor.putLong("derniere_raz",derniereRaz);
			editor.putLong("prochaine_raz",prochaineRaz);
			editor.putInt("forfait_bloque",forfaitBloque);
			editor.putFloat("credit_bloque",creditBloque);
			editor.putFloat("report_bloque",reportBloque);
			editor.putFloat("cout_minute",coutMinute);
			editor.putFloat("cout_sms",coutSms);
			editor.putFloat("hors_forfait",horsForfait);
			editor.putFloat("hors_forfait_sms",horsForfaitSms);
			editor.putFloat("hors_forfait_mms",horsForfaitMms);
			editor.putFloat("hors_forfait_data",horsForfaitData);
			editor.putFloat("cout_mms",coutMms);
			editor.putFloat("cout_minute_recharge",coutMinuteRecharge);
			editor.putInt("credit_mms",creditMms);
			editor.putInt("mms_illimites_swe",mmsIllimitesSWE);
			editor.putInt("mms_illimites",mmsIllimites);
			editor.putFloat("cout_data",coutData);
			editor.putFloat("palier_data",palierData);
			editor.putString("unite_data",uniteData);
			editor.putInt("sms_illimites_soir",SMSIllimitesSoir);
			editor.putInt("sms_num_illimites",SMSNumIllimites);
			editor.putInt("mms_num_illimites",MMSNumIllimites);
			editor.commit();

		} catch (SQLException e) {
			Log.e("SUIVI FORFAIT","Erreur Sync forfait : "+e.toString());
		}
	}

	public int getFlagNumerosIllimites() {
		return flagNumerosIllimites;
	}

	public void setFlagNumerosIllimites(int flagNumerosIllimites) {
		this.flagNumerosIllimites = flagNumerosIllimites;
	}

	public Boolean hasHeuresSoirWeekend() {
		// Only the value 1 counts as enabled; any other stored int gives false.
		return (getHeuresSoirWeekend() == 1 ? true : false);
	}

	public Boolean hasNumerosIllimites() {
		return (getFlagNumerosIllimites() == 1 ? true : false);
	}

	public int getHeuresSoirWeekend() {
		return heuresSoirWeekend;
	}

	public void setHeuresSoirWeekend(int heuresSoirWeekend) {
		this.heuresSoirWeekend = heuresSoirWeekend;
	}

    /**
     * Archives the period bounded by the current derniereRaz and prochaineRaz into
     * historique_periode with its byte total, at most once per start date. It opens and closes its
     * own database handle; errors are printed and the insert is skipped.
     */
    public void savePeriode(Context ctx) {

		// Init database
		SQLiteDatabase myDB = ctx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);

        try {
			Calendar startDay = new GregorianCalendar();
			startDay.setTimeInMillis(derniereRaz);
			Calendar endDay = new GregorianCalendar();
			endDay.setTimeInMillis(prochaineRaz);
			// An existing row for this start date means the period was already archived, so
			// nothing is inserted.
			Cursor cur = myDB.rawQuery("select * from historique_periode where date_debut="+startDay.getTimeInMillis(), null);
			if (cur.getCount()==0) {
				cur.close();
				ContentValues detaildata = new ContentValues();
				detaildata.put("date_debut", derniereRaz);
				detaildata.put("date_facturation", prochaineRaz);
				// This is the signed byte total as last computed or set. Before either, the ended
				// period is computed here, its end lifted so that computeData does not end it again.
				if (consommeCreditData == null) {
					// With the end at Long.MAX_VALUE, the setRaz call inside computeData sees no
					// rollover, and the adjustment query spans everything from derniereRaz on. The
					// old end is restored right after.
					long fin = prochaineRaz;
					prochaineRaz = Long.MAX_VALUE;
					computeData(myDB, ctx);
					prochaineRaz = fin;
				}
				detaildata.put("consomme_data", consommeCreditData);
				myDB.insert("historique_periode", null, detaildata);
			}
			cur.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
        
        try {
	        // Close DB
	        myDB.close();
        } catch(Exception e) {
        	e.printStackTrace();
        }
    	
    }
    
    /**
     * Counts all archived periods in historique_periode, returning 0 if the query fails.
     */
    public int countPeriodes() {
		// Init database
		SQLiteDatabase myDB = appCtx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
		int nb=0;

        try {
			Calendar startDay = new GregorianCalendar();
			startDay.setTimeInMillis(derniereRaz);
			Calendar endDay = new GregorianCalendar();
			endDay.setTimeInMillis(prochaineRaz);
			Cursor cur = myDB.rawQuery("select * from historique_periode", null);
			nb=cur.getCount();
			cur.close();
		} catch(Exception e) {
			trackException(e);
		}
        
        try {
	        // Close DB
	        myDB.close();
        } catch(Exception e) {
        }
    	return nb;
    }
    
	/**
	 * Recomputes consommeCreditData and horsForfaitData for the current period on a database the
	 * caller opened; it neither closes myDB nor saves the results. The total is every data_volume
	 * delta since the period start, or since the data adjustment if one exists, plus that
	 * adjustment's value. Bytes of apps flagged exclu_3g on interface 1, joined by package name,
	 * are then subtracted. Exceptions are logged and leave the fields as far as they were
	 * computed.
	 */
	public void computeData(SQLiteDatabase myDB, Context ctx) {
		try {

			// Runs first so that a pending rollover moves derniereRaz and prochaineRaz before they
			// bound the queries.
			setRaz(ctx); 
			horsForfaitData=0f;
	        Calendar startDay = new GregorianCalendar();
			Calendar startDayData = new GregorianCalendar();
			 startDay.setTimeInMillis(getDerniereRaz());
			 startDayData.setTimeInMillis(getDerniereRaz());
			
			 Calendar reinitDay = new GregorianCalendar();
			 reinitDay.setTimeInMillis(getDerniereRaz());
			 reinitDay.set(Calendar.HOUR_OF_DAY, 0);
			 reinitDay.set(Calendar.MINUTE, 0);
			 reinitDay.set(Calendar.SECOND, 0);
			 
			 
			 // startDay bounds the excluded-app query and is truncated to midnight. startDayData
			 // bounds data_volume and keeps the exact time.
			 startDay.set(Calendar.HOUR_OF_DAY, 0);
			 startDay.set(Calendar.MINUTE, 0);
			 startDay.set(Calendar.SECOND, 0);

		 	// Ajustement de data
			long valeurAjustementData=0;
	        // Only the first matching row is read, and ajustementData deletes the period's rows
	        // before inserting, so normally there is one. Its value stands in for all use before
	        // its date, which is why both start points move to that date.
	        Cursor c2 = myDB.rawQuery("select date_ajustement, valeur from ajustement WHERE type = 'data' and date_ajustement>="+derniereRaz+" and date_ajustement<"+prochaineRaz,null);
			if (c2.getCount() > 0) {
				c2.moveToFirst();
				valeurAjustementData = c2.getLong(c2.getColumnIndex("valeur"));
				long dateAjustementData = c2.getLong(c2.getColumnIndex("date_ajustement"));
				// La consommation doit être recalculée à partir de la date d'ajustement, et les
				// applis exclues aussi
				startDayData.setTimeInMillis(dateAjustementData);
				startDay.setTimeInMillis(dateAjustementData);
			}
			c2.close();
	        
	        // selectionne les donnees de data volume de la valeur précisée par l'utilisateur
	        Cursor c = myDB.rawQuery("select * from data_volume where date_releve>="+startDayData.getTimeInMillis()+" order by id_data asc", null);
			// The first query only tests whether rows exist; the sum runs as a second query.
			if (c.getCount() > 0) {
				// valeur conso = ajustement + total
				c.close();
				c = myDB.rawQuery("select sum(tx) as tx,sum(rx) as rx from data_volume where date_releve>="+startDayData.getTimeInMillis(), null);
				c.moveToFirst();
				Long totalTx = c.getLong(c.getColumnIndex("tx"));
				Long totalRx = c.getLong(c.getColumnIndex("rx"));
				c.close();

				// Example: 3000000 bytes sent, 7000000 received and an adjustment of 1000000 give
				// 11000000.
				consommeCreditData = totalTx+totalRx+valeurAjustementData;
			} else {
				c.close();
				// With no readings, the total is the adjustment alone, or 0 without one.
				consommeCreditData = 0+valeurAjustementData;
			}
			
			// On retire les applis exclues du forfait 3G
			
			c = myDB.rawQuery("select a.nom, sum(tx+rx) as total from applications a, data_volume_app b " +
					"where interface=1 " +
							"and a.package_name = b.package_name " +
							"and exclu_3g=1 " +
							"and date_releve>="+startDay.getTimeInMillis()+" " +
							"group by a.nom",null);
			// Each group is one app name. Its tx+rx since startDay is subtracted, so the total can
			// go negative.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					consommeCreditData = consommeCreditData - c.getLong(c.getColumnIndex("total"));
					Log.d("SUIVI DATA",c.getString(c.getColumnIndex("nom"))+" retire de la conso 3G : "+c.getLong(c.getColumnIndex("total")));
				} while (c.moveToNext());
			}
			c.close();
	
			// ensuite on calcule le HF data en fonction du total...
			if (!hasDataIllimite() && ((consommeCreditData/1024.0) > (getCreditData()*1024.0))) {
		        // Bytes/1024 (KiB) are compared with creditData*1024, which treats the credit as
		        // MiB. The excess in KiB is turned into MiB only when the unit is the megaoctet
		        // string; otherwise steps are counted in KiB.
		        if(getUniteData().equals(appCtx.getResources().getString(R.string.megaoctet))) {			
	        		double depassementData = ((consommeCreditData/1024.0) - (getCreditData()*1024.0));
			        Log.d("SUICONFO","Depassement credit data : "+depassementData);
				    depassementData = depassementData/1024.0;
					// The excess is rounded up to a whole unit, divided by palierData, truncated
					// to whole steps by the int cast, then priced at coutData per step. Example:
					// 10240 KiB over gives 10 MiB; a step of 5 gives 2 steps; a cost of 0.5 gives
					// 1.0.
					BigDecimal bd = new BigDecimal(depassementData);
	                horsForfaitData = ((int) ((float)bd.setScale(0, BigDecimal.ROUND_UP).doubleValue()/getPalierData())*getCoutData());
			        Log.d("SUICONFO","HF data : "+horsForfaitData);
		        } else {
	        		double depassementData = ((consommeCreditData/1024.0) - (getCreditData()*1024.0));
			        Log.d("SUICONFO","Depassement credit data : "+depassementData);
					BigDecimal bd = new BigDecimal(depassementData);
		                // Same pricing with the excess kept in KiB: 512 KiB over at a step of 100
		                // gives 5 steps, since 5.12 truncates.
		                horsForfaitData = ((int) ((float)bd.setScale(0, BigDecimal.ROUND_UP).doubleValue()/getPalierData())*getCoutData());
				        Log.d("SUICONFO","HF data : "+horsForfaitData);
		        }
			}
		}
		catch (Exception e) {
			trackException(e);
		}
	}
	
	/**
	 * Same computation as computeData, but on its own database handle and with excluded apps
	 * matched by uid. It also clears horsForfait to 0, and saves the results to preferences and
	 * through syncWithDatabase before closing the handle. On an exception, the fields computed so
	 * far are still synced.
	 */
	public void computeConsumption(Context ctx) {
		try {
	        // Init
			setRaz(ctx); 
			// Opened after setRaz, which may open and close the same database itself through
			// savePeriode.
			SQLiteDatabase myDB = ctx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
			this.horsForfait=0f;	
			horsForfaitData=0f;
	        Calendar startDay = new GregorianCalendar();
			Calendar startDayData = new GregorianCalendar();
			 startDay.setTimeInMillis(getDerniereRaz());
			 startDayData.setTimeInMillis(getDerniereRaz());
			
			 Calendar now = new GregorianCalendar();
			 startDay.set(Calendar.HOUR_OF_DAY, 0);
			 startDay.set(Calendar.MINUTE, 0);
			 startDay.set(Calendar.SECOND, 0);
	        
		 	// Ajustement de data
			long valeurAjustementData=0;
	        // As in computeData, the period's first data adjustment replaces all use before its
	        // date.
	        Cursor c2 = myDB.rawQuery("select date_ajustement, valeur from ajustement WHERE type = 'data' and date_ajustement>="+derniereRaz+" and date_ajustement<"+prochaineRaz,null);
			if (c2.getCount() > 0) {
				c2.moveToFirst();
				valeurAjustementData = c2.getLong(c2.getColumnIndex("valeur"));
				long dateAjustementData = c2.getLong(c2.getColumnIndex("date_ajustement"));
				// La consommation doit être recalculée à partir de la date d'ajustement, et les
				// applis exclues aussi
				startDayData.setTimeInMillis(dateAjustementData);
				startDay.setTimeInMillis(dateAjustementData);
			}
			c2.close();
	        
	        // selectionne les donnees de data volume de la valeur précisée par l'utilisateur
	        Cursor c = myDB.rawQuery("select * from data_volume where date_releve>="+startDayData.getTimeInMillis()+" order by id_data asc", null);
			if (c.getCount() > 0) {
				// valeur conso = ajustement + total
				c.close();
				c = myDB.rawQuery("select sum(tx) as tx,sum(rx) as rx from data_volume where date_releve>="+startDayData.getTimeInMillis(), null);
				c.moveToFirst();
				Long totalTx = c.getLong(c.getColumnIndex("tx"));
				Long totalRx = c.getLong(c.getColumnIndex("rx"));
				c.close();

				consommeCreditData = totalTx+totalRx+valeurAjustementData;
			} else {
				c.close();
				consommeCreditData = 0+valeurAjustementData;
			}
			// On retire les applis exclues du forfait 3G
			
			c = myDB.rawQuery("select a.nom, sum(tx+rx) as total from applications a, data_volume_app b " +
					"where interface=1 " +
							"and a.uid = b.uid " +
							"and exclu_3g=1 " +
							"and date_releve>="+startDay.getTimeInMillis()+" " +
							"group by a.nom",null);
			// Excluded apps here are matched on uid rather than package name; each group's bytes
			// are subtracted.
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					consommeCreditData = consommeCreditData - c.getLong(c.getColumnIndex("total"));
					Log.d("SUIVI DATA",c.getString(c.getColumnIndex("nom"))+" retire de la conso 3G : "+c.getLong(c.getColumnIndex("total")));
				} while (c.moveToNext());
			}
			c.close();
	
			// ensuite on calcule le HF data en fonction du total...
			if (!hasDataIllimite() && ((consommeCreditData/1024.0) > (getCreditData()*1024.0))) {
		        if(getUniteData().equals(appCtx.getResources().getString(R.string.megaoctet))) {			
	        		double depassementData = ((consommeCreditData/1024.0) - (getCreditData()*1024.0));
			        Log.d("SUICONFO","Depassement credit data : "+depassementData);
				    depassementData = depassementData/1024.0;
					BigDecimal bd = new BigDecimal(depassementData);
	                horsForfaitData = ((int) ((float)bd.setScale(0, BigDecimal.ROUND_UP).doubleValue()/getPalierData())*getCoutData());
			        Log.d("SUICONFO","HF data : "+horsForfaitData);
		        } else {
	        		// The casts to double only make the KiB arithmetic explicit. The result equals
	        		// the megaoctet branch's value before its division by 1024.
	        		double depassementData = (((double)consommeCreditData/1024.0) - (((double)getCreditData())*1024.0));
			        Log.d("SUICONFO","Depassement credit data : "+depassementData);
					BigDecimal bd = new BigDecimal(depassementData);
	                horsForfaitData = ((int) ((float)bd.setScale(0, BigDecimal.ROUND_UP).doubleValue()/getPalierData())*getCoutData());
			        Log.d("SUICONFO","HF data : "+horsForfaitData);
		        }
			}
			
			// horsForfait is always saved as 0 here, and getHorsForfait reports data charges only.
			this.horsForfait=0f;
			// Sauvegarde
			saveSetting("horsForfait",""+horsForfait,"Float");
			saveSetting("hors_forfait_data",""+horsForfaitData,"Float");
			// Persists all fields, including hors_forfait and hors_forfait_data, in one commit.
			syncWithDatabase();
			c2.close();
			myDB.close();
		}
		catch (Exception e) {
			trackException(e);
			// Saving even after a failure keeps preferences in step with whatever the fields hold.
			try {
				syncWithDatabase();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}
	

	
	/**
	 * Appends one data_volume row holding the byte delta since the last stored reading, given
	 * cumulative rx and tx counters. It runs setRaz first, and the caller owns myDB.
	 */
	public void updateConsoData(SQLiteDatabase myDB, Long rx, Long tx) {
		// Maj conso data
		setRaz(appCtx);
	    // Reads the latest row by id_data; its prevTx and prevRx hold the cumulative counters last
	    // stored.
	    Cursor c = myDB.query("data_volume", null, "", null, null, null," id_data desc LIMIT 1");
	    try {
	    if (c.getCount()==0) {					    	
	    	// On the first reading ever, the full counters are stored both as the delta and as the
	    	// new baseline.
	    	myDB.execSQL("insert into data_volume(date_releve, tx, rx, prevTx, prevRx) values("+(new Date()).getTime()+","+tx+","+rx+","+tx+","+rx+")");				    
	    } else {
	    	Long newTx = Long.valueOf(0);
	    	Long newRx = Long.valueOf(0);
	    	c.moveToFirst();
		    Long lastTx = c.getLong(c.getColumnIndex("prevTx"));
		    Long lastRx = c.getLong(c.getColumnIndex("prevRx"));
		    // A counter below the last baseline is taken as restarted from zero, so the whole new
		    // value is the delta. A baseline of 5000 then a reading of 7000 gives 2000; a later
		    // reading of 300 gives 300.
		    if (lastTx!=tx) { 
		    	if (tx<lastTx) {
		    		newTx=tx;
		    	} else {
		    		newTx = tx-lastTx;
		    	}
		    }
	    	if (lastRx!=rx) {
	    		if (rx<lastRx) {
	    			newRx=rx;
	    		} else {
	    			newRx = rx-lastRx;
	    		}
	    	}
	    	// No row is written when nothing changed, so the baseline stays at the last stored
	    	// reading.
	    	if ((newRx!=0) || (newTx!=0)) {
		    	myDB.execSQL("insert into data_volume(date_releve, tx, rx, prevTx, prevRx) values("+(new Date()).getTime()+","+newTx+","+newRx+","+tx+","+rx+")");
	    	}
	    }
	    c.close();
	    } catch (SQLException e) {
	    	trackException(e);
			try {
		    	c.close();
			} catch (Exception e1) {
				Log.e("SUIVI FORFAIT","err updateConsoData : "+e1.toString());
			}
 	    }
	}
	
	private double getBytesToMo(long value) {
		// Uses 1048576 bytes per MiB, so 5242880 bytes give 5.0.
		return (double) value / 1048576;
	}
	
	/**
	 * Percent of the current billing month elapsed, counted in whole days from the billing day;
	 * the result is also saved as pourcentageAvancementMois. Example: billing day 10 and today 25
	 * March give a start of 10 March and an end of 10 April, so 31 days with 15 elapsed, giving
	 * 48.
	 */
	public int getPourcentageAvancementMois() {
		Calendar startDay = new GregorianCalendar();
		Calendar endDay = new GregorianCalendar();
		Calendar today = new GregorianCalendar();
		today.setTimeInMillis(new Date().getTime());
		// Start and end keep the current seconds and milliseconds, because set(y, m, d, h, min)
		// does not clear them. Day counts are whole 86400-second days, truncated.
		if (startDay.get(Calendar.DAY_OF_MONTH)>=getJourFacturation()) {
			startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.set(endDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.add(Calendar.MONTH, 1);
		} else {
			startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.set(endDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			startDay.add(Calendar.MONTH, -1);
		}
		int nbJoursPeriode = (int)((endDay.getTimeInMillis()-startDay.getTimeInMillis())/1000)/86400;
		int nbJoursEcoules = (int)((today.getTimeInMillis()-startDay.getTimeInMillis())/1000)/86400;
		
		saveSetting("pourcentageAvancementMois",""+(int)((((double)nbJoursEcoules/nbJoursPeriode)*100)),"Int");
		return (int)((((double)nbJoursEcoules/nbJoursPeriode)*100));
	}
	
	/**
	 * Uses the same period as getPourcentageAvancementMois. Remaining days are the period's days
	 * minus the elapsed days, never below 1, and are saved as joursRestantsPeriode. In a 31-day
	 * period, 30 elapsed days give 1, and so do 31.
	 */
	public int getJoursRestantsPeriode() {
		Calendar startDay = new GregorianCalendar();
		Calendar endDay = new GregorianCalendar();
		Calendar today = new GregorianCalendar();
		today.setTimeInMillis(new Date().getTime());
		if (startDay.get(Calendar.DAY_OF_MONTH)>=getJourFacturation()) {
			startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.set(endDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.add(Calendar.MONTH, 1);
		} else {
			startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.set(endDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			startDay.add(Calendar.MONTH, -1);
		}
		int nbJoursPeriode = (int)((endDay.getTimeInMillis()-startDay.getTimeInMillis())/1000)/86400;
		int nbJoursEcoules = (int)((today.getTimeInMillis()-startDay.getTimeInMillis())/1000)/86400;
		int joursRestantsPeriode = nbJoursPeriode - nbJoursEcoules; 
		if (joursRestantsPeriode<1) {
			joursRestantsPeriode = 1;
		}
		saveSetting("joursRestantsPeriode",""+joursRestantsPeriode,"Int");
		return joursRestantsPeriode;
	}
	
	/**
	 * Whole days since the current period's billing day, found by the same rule as the two methods
	 * above.
	 */
	public int getJoursEcoulesPeriode() {
		Calendar startDay = new GregorianCalendar();
		Calendar endDay = new GregorianCalendar();
		Calendar today = new GregorianCalendar();
		today.setTimeInMillis(new Date().getTime());
		if (startDay.get(Calendar.DAY_OF_MONTH)>=getJourFacturation()) {
			startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.set(endDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.add(Calendar.MONTH, 1);
		} else {
			startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			endDay.set(endDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), getJourFacturation(), 0, 0);
			startDay.add(Calendar.MONTH, -1);
		}
		int nbJoursEcoules = (int)((today.getTimeInMillis()-startDay.getTimeInMillis())/1000)/86400;
		return nbJoursEcoules;
	}
	
	/**
	 * Days left before the data credit runs out at the average daily MiB used so far: 100 MiB used
	 * in 10 days of a 300 MiB credit gives 200/10, which is 20. With no days elapsed, the result
	 * is 0. With no use and some credit left, the int cast gives Integer.MAX_VALUE.
	 */
	public int getNbJoursDepassement() {
		double consoMoyenne = getConsommeCreditData()/getJoursEcoulesPeriode();
		double restantData = getCreditData() - getConsommeCreditData();
		return (int) (restantData/consoMoyenne);
	}

	public int getCreditData() {
		return creditData;
	}

	public void setCreditData(int creditData) {
		this.creditData = creditData;
	}


	public int getDataIllimite() {
		return DataIllimite;
	}

	public void setDataIllimite(int dataIllimite) {
		DataIllimite = dataIllimite;
	}

	public Boolean hasDataIllimite() {
		// Only 1 means unlimited, and it skips the out-of-plan data charge in computeData and
		// computeConsumption.
		return (DataIllimite == 1 ? true : false);
	}

	public int getPremiereMinuteIndivisible() {
		return premiereMinuteIndivisible;
	}

	public void setPremiereMinuteIndivisible(int premiereMinuteIndivisible) {
		this.premiereMinuteIndivisible = premiereMinuteIndivisible;
	}

	/**
	 * Writes one preference of the named type, parsing the string value; "Float" goes through
	 * Double.parseDouble, so "1.5" stores 1.5f. The type tag and a Boolean value are compared with
	 * ==, which matches the string literals passed throughout this class. A value that fails to
	 * parse throws NumberFormatException before the commit.
	 */
	public void saveSetting(String key, String value, String type) {
		SharedPreferences.Editor editor = settings.edit();
		if(type=="String") {
			editor.putString(key,value);
		}
		if(type=="Int") {
			editor.putInt(key,Integer.parseInt(value));
		}
		if(type=="Long") {
			editor.putLong(key,Long.parseLong(value));
		}
		if(type=="Float") {
			editor.putFloat(key,(float) Double.parseDouble(value));
		}
		if(type=="Boolean") {
			editor.putBoolean(key,value == "true");
		}
		editor.commit();
	}

	public int getCreditNumeroIllimite() {
		return creditNumeroIllimite;
	}

	public void setCreditNumeroIllimite(int credit) {
		creditNumeroIllimite = credit;
	}
	
	public int getLimiteIllimite() {
		return limiteIllimite;
	}

	public void setLimiteIllimite(int limite) {
		limiteIllimite = limite;
	}
	
	public int getLimiteIllimiteGlob() {
		return limiteIllimiteGlob;
	}

	public void setLimiteIllimiteGlob(int limite) {
		limiteIllimiteGlob = limite;
	}
	
	public int getFacturation30jours() {
		return facturation30jours;
	}

	public void setFacturation30jours(int factu) {
		facturation30jours = factu;
	}
	
	public Calendar getDebutPeriodeFacturation() {
		Calendar startDay = new GregorianCalendar();
        // If the billing day has been reached this month, the period started this month; otherwise
        // it started last month. For example, with billing day 15 and today the 10th, the start is
        // the 15th of the previous month.
        // A billing day past the month's length falls on its last day: 31 gives the 30th in a
        // 30-day month.
        int jour = Math.min(getJourFacturation(), startDay.getActualMaximum(Calendar.DAY_OF_MONTH));
        if (startDay.get(Calendar.DAY_OF_MONTH)>=jour) {
        	startDay.set(startDay.get(Calendar.YEAR), startDay.get(Calendar.MONTH), jour, 0, 0);
        } else {
        	startDay.add(Calendar.MONTH, -1);
        	// Goes back a month first, then clamps to that month's length: billing day 31 on 10
        	// March gives 28 February in a non-leap year.
        	startDay.set(Calendar.DAY_OF_MONTH, Math.min(getJourFacturation(), startDay.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        // Clearing the time fields makes the start a local midnight, so repeated calls on the same
        // day return the same instant.
        startDay.set(Calendar.HOUR_OF_DAY, 0);
        startDay.set(Calendar.MINUTE, 0);
        startDay.set(Calendar.SECOND, 0);
        startDay.set(Calendar.MILLISECOND, 0);
		return startDay;
	}

	/**
	 * The end is the next month's billing day, or exactly 30 days after the start with 30-day
	 * billing.
	 */
	public Calendar getProchaineFacturation() {
		// Starts from a freshly computed start date, so the end also depends on the current date.
		Calendar endDay = getDebutPeriodeFacturation();
		if(getFacturation30jours()==1) {
			// Thirty calendar days, so a start of 1 January ends on 31 January.
			endDay.add(Calendar.DAY_OF_MONTH, 30);
		} else {
			endDay.add(Calendar.MONTH, 1);
			// The day is reset after adding the month because Calendar clamps on overflow. From a
			// start of 28 February with billing day 31, the end becomes 31 March rather than 28
			// March.
			endDay.set(Calendar.DAY_OF_MONTH, Math.min(getJourFacturation(), endDay.getActualMaximum(Calendar.DAY_OF_MONTH)));
		}
		
		return endDay;
	}
	
	public Long getDerniereRaz() {
		return derniereRaz;
	}

	public void setDerniereRaz(Long derniereRaz) {
		this.derniereRaz = derniereRaz;
	}

	public Long getProchaineRaz() {
		return prochaineRaz;
	}

	public void setProchaineRaz(Long prochaineRaz) {
		this.prochaineRaz = prochaineRaz;
	}
	
	
	/**
	 * Recomputes both bounds from today and the billing settings and saves all fields. Unlike
	 * setRaz, it archives nothing and resets no alerts.
	 */
	public void updateRaz() {
		derniereRaz = getDebutPeriodeFacturation().getTimeInMillis();
		prochaineRaz = getProchaineFacturation().getTimeInMillis();
    	syncWithDatabase();
	}
	
	/**
	 * Stores value minus oldValue as the period's out-of-plan data adjustment, replacing any
	 * earlier one within bounds computed from today, then recomputes. Values are in hundredths, so
	 * 250 over an old 0 adds 2.50 through getAjustementHfData.
	 */
	public void ajustementHfData(Context ctx, int value, int oldValue) {
		Calendar now = new GregorianCalendar();
		SQLiteDatabase myDB = ctx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
		// Insertion dans la table des ajustements
		try {
			myDB.execSQL("DELETE FROM ajustement WHERE type = 'hf_data' and date_ajustement>="+
									getDebutPeriodeFacturation().getTimeInMillis()+" and date_ajustement<"+getProchaineFacturation().getTimeInMillis());
			myDB.execSQL("insert into ajustement (type,date_ajustement,valeur) values('hf_data',"+now.getTimeInMillis()+","+(value-oldValue)+")");
		} catch(SQLException e) {
			Log.e("SUIVI CONSO","Erreur ajustement data : "+e.toString());				
		}
		myDB.close();
		computeConsumption(ctx);
	}
	
	/**
	 * Removes this period's out-of-plan data adjustment and recomputes.
	 */
	public void delAjustementHfData(Context ctx) {
		SQLiteDatabase myDB = ctx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
		// Suppression des ajustements de la période
		try {
			myDB.execSQL("DELETE FROM ajustement WHERE type = 'hf_data' and date_ajustement>="+
									getDebutPeriodeFacturation().getTimeInMillis()+" and date_ajustement<"+getProchaineFacturation().getTimeInMillis());
		} catch(SQLException e) {
			Log.e("SUIVI CONSO","Erreur ajustement data : "+e.toString());				
		}
		myDB.close();
		computeConsumption(ctx);
	}
	
	/**
	 * Records value as the period's data byte total as of now, replacing earlier ones.
	 * computeConsumption then adds only readings from this instant on.
	 */
	public void ajustementData(Context ctx, long value) {
		Calendar now = new GregorianCalendar();
		SQLiteDatabase myDB = ctx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
		// Insertion dans la table des ajustements
		try {
			myDB.execSQL("DELETE FROM ajustement WHERE type = 'data' and date_ajustement>="+
									getDebutPeriodeFacturation().getTimeInMillis()+" and date_ajustement<"+getProchaineFacturation().getTimeInMillis());
			myDB.execSQL("insert into ajustement (type,date_ajustement,valeur) values('data',"+now.getTimeInMillis()+","+value+")");
		} catch(SQLException e) {
			Log.e("SUIVI CONSO","Erreur ajustement data : "+e.toString());				
		}
		myDB.close();
		computeConsumption(ctx);
	}

	/**
	 * Removes this period's data adjustment, so the next computation sums all readings since the
	 * period start.
	 */
	public void delAjustementData(Context ctx) {
		Calendar now = new GregorianCalendar();
		SQLiteDatabase myDB = ctx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
		// Suppression des ajustements de la période
		try {
			myDB.execSQL("DELETE FROM ajustement WHERE type = 'data' and date_ajustement>="+
									getDebutPeriodeFacturation().getTimeInMillis()+" and date_ajustement<"+getProchaineFacturation().getTimeInMillis());
		} catch(SQLException e) {
			Log.e("SUIVI CONSO","Erreur ajustement data : "+e.toString());				
		}
		myDB.close();
		computeConsumption(ctx);
	}
		
	/**
	 * Reports only the data charge with its adjustment; the horsForfait field is not read.
	 */
	public float getHorsForfait() {
		return getHorsForfaitData();
	}
	public float getHorsForfaitData() {
		// Rounds the stored charge half-up to cents in place, so a stored 1.236 becomes 1.24, then
		// adds the adjustment in currency units.
		this.horsForfaitData = (float) new BigDecimal(this.horsForfaitData).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		return horsForfaitData + this.getAjustementHfData();
	}
	public float getHorsForfaitDataSsAjust() {
		// Same in-place rounding, without the adjustment.
		this.horsForfaitData = (float) new BigDecimal(this.horsForfaitData).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
		return horsForfaitData;
	}

	public void setHorsForfait(float hf) {
		this.horsForfait = hf;
	}
	public float getAjustementHfData() {
		// Adjustment values are stored in hundredths, so 250 reads as 2.5.
		return getAjustementHf("hf_data")/100.0F;	
	}
	

	/**
	 * Returns the raw valeur of the first adjustment of the given type between derniereRaz and
	 * prochaineRaz, or 0 if there is none. It opens and closes its own handle, and binds the type
	 * as a query argument.
	 */
	public float getAjustementHf(String typeAjustement) {
		
		SQLiteDatabase myDB = appCtx.openOrCreateDatabase("suiviForfaitDb",SQLiteDatabase.OPEN_READWRITE, null);
		long valeurAjustement=0;
		Cursor c2 = myDB.rawQuery("select date_ajustement, valeur from ajustement WHERE type = ? and date_ajustement>="+derniereRaz+" and date_ajustement<"+prochaineRaz,new String[]{String.valueOf(typeAjustement)});
		if (c2.getCount() > 0) {
			c2.moveToFirst();
			valeurAjustement = c2.getLong(c2.getColumnIndex("valeur"));
			long dateAjustement = c2.getLong(c2.getColumnIndex("date_ajustement"));
		}
		c2.close();
		myDB.close();
		return valeurAjustement;
	}

	public static int decPart(Double value) {
		// Returns the two-digit fractional part: 3.75 gives 75. Negative values go through floor,
		// so -3.25 also gives 75.
		return (int)Math.round((value-Math.floor(value))*100);
	}

	public float getCoutData() {
		return coutData;
	}

	public void setCoutData(float cout) {
		coutData = cout;
	}
	
	public float getPalierData() {
		return palierData;
	}
	public void setPalierData(float palier) {
		palierData = palier;
	}
	
	public String getUniteData() {
		return uniteData;
	}

	public void setUniteData(String unite) {
		uniteData = unite;
	}
	/**
	 * Reads a string preference, turning the stored entity &eur; into the euro sign. If the read
	 * throws, the fallback is the euro sign for the name "devise" and an empty string otherwise.
	 */
	public String getSharedValue(String name, String defaultValue) {
		String string;
		try {
			string = settings.getString(name, defaultValue);
			if(string.equals("&eur;")) {
				string="€";
			}
		} catch (Exception e) {
			Log.e("SUICONFO","Err getSharedValue : "+e.toString());
			if(name=="devise") {
				string = "€";
			} else {
				string = "";
			}
		}
		return string;
	}
	
	/**
	 * Appends a data_volume_app row with the delta of one app's cumulative counters, keyed by
	 * package name and uid, plus the day as year-month-day. The interface is -1 when networkId is
	 * -1 and 1 otherwise; computeData and computeConsumption subtract only interface 1 rows.
	 */
	public void updateConsoAppData(SQLiteDatabase myDB, long rx, long tx, int networkId, int uid, String package_name) {
		Calendar now = new GregorianCalendar();
		String today = now.get(Calendar.YEAR)+"-"+forfaitTab.pad(now.get(Calendar.MONTH)+1)+"-"+forfaitTab.pad(now.get(Calendar.DAY_OF_MONTH));
	    // The latest row for this package and uid gives the baseline counters.
	    Cursor c = myDB.query("data_volume_app", null, "package_name=? and uid="+uid, new String[]{String.valueOf(package_name)}, null, null," id_data desc LIMIT 1");
	    try {
	    	int netId = 1;
	    	if(networkId == -1) {
	    		netId = -1;
	    	} 
	    if (c.getCount()==0) {			
	    	// Unlike updateConsoData, a first reading stores zero deltas and only sets the
	    	// baseline, so bytes used before tracking began are not counted for the app.
	    	myDB.execSQL("insert into data_volume_app(uid,date_releve, tx, rx, prevTx, prevRx,interface, package_name, jour) " +
	    					"values("+uid+","+(new Date()).getTime()+",0,0,"+tx+","+rx+","+netId+",?,'"+today+"')", new Object[]{String.valueOf(package_name)});	 
	    	Log.d("SUIVI FORFAIT","1er CONSO DATA : insert into data_volume_app(uid,date_releve, tx, rx, prevTx, prevRx,interface, package_name, jour) " +
									"values("+uid+","+(new Date()).getTime()+",0,0,"+tx+","+rx+","+netId+",'"+package_name+"','"+today+"')");			
	    } else {
	    	Long newTx = Long.valueOf(0);
	    	Long newRx = Long.valueOf(0);
	    	c.moveToFirst();
		    Long lastTx = c.getLong(c.getColumnIndex("prevTx"));
		    Long lastRx = c.getLong(c.getColumnIndex("prevRx"));
		    if (lastTx.longValue()!=tx) { 
		    	// Same restart rule as updateConsoData: a counter below the baseline counts in
		    	// full.
		    	if (tx<lastTx) {
		    		newTx=tx;
		    	} else {
		    		newTx = tx-lastTx;
		    	}
		    }
	    	if (lastRx.longValue()!=rx) {
	    		if (rx<lastRx) {
	    			newRx=rx;
	    		} else {
	    			newRx = rx-lastRx;
	    		}
	    	}
	    	// Unchanged counters add no row.
	    	if ((newRx!=0) || (newTx!=0)) {
	    		String query = "insert into data_volume_app(uid,date_releve, tx, rx, prevTx, prevRx,interface,package_name,jour) " +
												"values("+uid+","+
												(new Date()).getTime()+","+newTx+","+newRx+","+tx+","+rx+","+netId+",?,'"+today+"')";
		    	try {
		    		myDB.execSQL(query, new Object[]{String.valueOf(package_name)});
		    	} catch (Exception e) {
		    		Log.e("SUIVI FORFAIT","err updateConsoData : "+e.toString()+" / "+Arrays.toString(e.getStackTrace()));
		    	}
	    	}
	    }
	    c.close();
	    } catch (SQLException e) {
	    	Log.e("SUIVI FORFAIT","err updateConsoData : "+e.toString()+" / "+Arrays.toString(e.getStackTrace()));
			try {
		    	c.close();
			} catch (Exception e1) {
				Log.e("SUIVI FORFAIT","err updateConsoData : "+e1.toString());
			}
 	    }
	}

	/**
	 * Logs the exception and its stack trace at error level. Nothing is rethrown, so callers
	 * continue with whatever state they reached.
	 */
	public void trackException(Exception e) {
		Log.e("SUICONFO",e.toString()+" / "+Arrays.toString(e.getStackTrace()));
	}
	
	}
