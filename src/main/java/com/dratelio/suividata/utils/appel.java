/*
 * Models one call-log entry and stores it in SQLite without duplicates. The constructor derives
 * the end time from the start and duration. It also opens the PreferencesSuiviForfait preferences,
 * which stripInternational reads to rewrite local prefixes; Offre.initValues fills that same
 * preferences file from the country's values asset. syncWithDatabase looks the call up by number
 * and start time and inserts it only when absent. It stores the stripped, formatted number, so
 * later lookups match on that form.
 */
package com.dratelio.suividata.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

public class appel {
	//declaration des variables / member vars
	private String type_appel;
	private long heure_debut;
	private long heure_fin;
	private int duree;
	private String numero;
	private String cacheName;
	private String cacheNumberLabel;
	private String cacheNumberType;
	private Context appCtx;
	private SharedPreferences settings = null;


	//constructeur
	public appel (String type_appel, long heure_debut, int duree, String numero, String cacheName, String cacheNumberLabel, String cacheNumberType, Context ctx){
		this.type_appel = type_appel;
		this.heure_debut = heure_debut;
		// duree is multiplied by 1000 and added to heure_debut, so a duree of 90 with heure_debut
		// 5000 gives heure_fin 95000; heure_fin is not recomputed when setHeure_debut or setDuree
		// run later.
		this.heure_fin = heure_debut+duree*1000;
		this.duree = duree;
		this.numero = numero;
		this.cacheName = cacheName;
		this.cacheNumberLabel = cacheNumberLabel;
		this.cacheNumberType = cacheNumberType;
		this.appCtx = ctx;
		settings = ctx.getSharedPreferences("PreferencesSuiviForfait", 0);
	}
	
	

    //get set bete bete
	public String getType_appel() {
		return type_appel;
	}
	public void setType_appel(String type_appel) {
		this.type_appel = type_appel;
	}
	public long getHeure_debut() {
		return heure_debut;
	}
	public void setHeure_debut(long heure_debut) {
		this.heure_debut = heure_debut;
	}
	public long getHeure_fin() {
		return heure_fin;
	}
	public void setHeure_fin(long heure_fin) {
		this.heure_fin = heure_fin;
	}
	public int getDuree() {
		return duree;
	}
	public void setDuree(int duree) {
		this.duree = duree;
	}
	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public String getCacheName() {
		return cacheName;
	}
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
	public String getCacheNumberLabel() {
		return cacheNumberLabel;
	}
	public void setCacheNumberLabel(String cacheNumberLabel) {
		this.cacheNumberLabel = cacheNumberLabel;
	}
	public String getCacheNumberType() {
		return cacheNumberType;
	}
	public void setCacheNumberType(String cacheNumberType) {
		this.cacheNumberType = cacheNumberType;
	}
	//methode pour synchroniser avec la base de donnees
	public Boolean syncWithDatabase(SQLiteDatabase myDB, String table_appels, String table_appels_decoupage){
		
		//requete pour la verif
		Cursor c = myDB.query(table_appels, null, 
				" (numero=? " +
				"or numero=?) "
					+ "and heure_debut="+ heure_debut,
				new String[] {stripInternational(PhoneNumberUtils.formatNumber(numero)), PhoneNumberUtils.formatNumber(numero)},
				null, null, null);

		// The lookup accepts either the stripped or the plain formatted number, because rows
		// inserted below hold the stripped form, and it compares heure_debut exactly. Only the
		// zero-row case inserts and returns true; any existing match returns false.
		try{
			if (c.getCount()==0){
				//si aucun resultat trouve
				
				ContentValues values = new ContentValues();
				values.put("numero",stripInternational(PhoneNumberUtils.formatNumber(numero)));
				values.put("heure_debut",heure_debut);
				values.put("heure_fin",heure_fin);
				values.put("duree",duree);
				values.put("type_appel",type_appel);
				values.put("cache_number_name",cacheName);
				values.put("cache_number_label",cacheNumberLabel);
				values.put("cache_number_type",cacheNumberType);
				
				myDB.insert(table_appels, null, values);
				
				c.close();
				
				return true;
			}else
			{
				c.close();
				return false;
				
			}
		}catch (Exception e){
			// Any exception while counting or inserting closes the cursor and reports false, the
			// same result a duplicate gives.
			try{c.close();}catch(Exception e1){e1.printStackTrace();}
			return false;
		}
	}

    //methode pour savoir si l'appel est deja en base
	public boolean isInDatabase(SQLiteDatabase myDB){
		//requete pour la verif
		Cursor c = myDB.query("appel", null, "numero=? and heure_debut="+ heure_debut, new String[] {String.valueOf(numero)}, null, null, null);
		// Compares numero exactly as held in this object against the appel table, with no
		// formatting or prefix stripping.
		Boolean ret = c.getCount()>0;
		c.close();
		return ret;
	}
    //pour enlever le code international d'un numero
	public String stripInternational(String monNumero)
	{
		// Both configured local prefixes are replaced by remplace_prefixe wherever they occur,
		// then all spaces are removed; with prefixe_local1 "+99" and remplace_prefixe "0", "+99 12
		// 34" becomes "0 12 34" and then "01234".
		return monNumero.replace(settings.getString("prefixe_local1", ""),settings.getString("remplace_prefixe", ""))
				.replace(settings.getString("prefixe_local2", ""),settings.getString("remplace_prefixe", ""))
				.trim()
				.replaceAll(" ", "");
	}
}
