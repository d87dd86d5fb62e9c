/*
 * Holds one time slice of a forfait: its forfait id, start and end hours as text, a unit count
 * with its unit, and report and principal flags. The constructor sets all of these except
 * idTranche, which is left to setIdTranche.
 */
package com.dratelio.suividata.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class tranche {
	
	private int idForfait;
	/**
	 * The constructor does not set this, so it reads 0 until setIdTranche runs.
	 */
	private int idTranche;
	private String heureDebut; //db
	private String heureFin; //db
	private int nbUnites;
	private String unite;
	
	/**
	 * These boxed flags are returned as given, null included, so unboxing a getter result into
	 * boolean throws NullPointerException when null was passed in.
	 */
	private Boolean reportPossible;
	private Boolean tranchePrincipale;
	
	public int getIdForfait() {
		return idForfait;
	}
	public void setIdForfait(int idForfait) {
		this.idForfait = idForfait;
	}
	public String getHeureDebut() {
		return heureDebut;
	}
	public void setHeureDebut(String heureDebut) {
		this.heureDebut = heureDebut;
	}
	public String getHeureFin() {
		return heureFin;
	}
	public void setHeureFin(String heureFin) {
		this.heureFin = heureFin;
	}
	public int getNbUnites() {
		return nbUnites;
	}
	public void setNbUnites(int nbUnites) {
		this.nbUnites = nbUnites;
	}
	public String getUnite() {
		return unite;
	}
	public void setUnite(String unite) {
		this.unite = unite;
	}
	public Boolean getReportPossible() {
		return reportPossible;
	}
	public void setReportPossible(Boolean reportPossible) {
		this.reportPossible = reportPossible;
	}
	public Boolean getTranchePrincipale() {
		return tranchePrincipale;
	}
	public int getIdTranche() {
		return idTranche;
	}
	public void setIdTranche(int idTranche) {
		this.idTranche = idTranche;
	}
	public void setTranchePrincipale(Boolean tranchePrincipale) {
		this.tranchePrincipale = tranchePrincipale;
	}
	
	// constructeurs
	public tranche(int idForfait, String heureDebut, String heureFin,
			int nbUnites, String unite, Boolean reportPossible,
			Boolean tranchePrincipale) {
		this.idForfait= idForfait;
		this.heureDebut = heureDebut;
		this.heureFin = heureFin;
		this.nbUnites = nbUnites;
		this.unite = unite;
		this.reportPossible = reportPossible;
		this.tranchePrincipale = tranchePrincipale;
	}
	
	
	public void syncWithDatabase(SQLiteDatabase myDB){
		ContentValues values = new ContentValues();
		values.put("id_forfait",idForfait);
		values.put("heureDebut",heureDebut);
		values.put("heureFin",heureFin);
		

	}
	
	
	
}
