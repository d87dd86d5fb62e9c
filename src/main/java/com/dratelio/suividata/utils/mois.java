/*
 * Describes one period: its start and end dates, a forfait, and its consommation list, all exposed
 * through plain accessors.
 */
package com.dratelio.suividata.utils;

import java.util.ArrayList;
import java.util.Date;

public class mois {
	public forfait getForf() {
		return forf;
	}
	public void setForf(forfait forf) {
		this.forf = forf;
	}
	public ArrayList<consommation> getConsos() {
		return consos;
	}
	public void setConsos(ArrayList<consommation> consos) {
		this.consos = consos;
	}
	public Date getDateDebut() {
		return dateDebut;
	}
	public void setDateDebut(Date dateDebut) {
		this.dateDebut = dateDebut;
	}
	public Date getDateFin() {
		return dateFin;
	}
	public void setDateFin(Date dateFin) {
		this.dateFin = dateFin;
	}
	private Date dateDebut;
	private Date dateFin;
	
	private forfait forf;
	private ArrayList<consommation> consos;
	
	/**
	 * consos starts null, so setConsos must run before the first addConso, or this throws
	 * NullPointerException.
	 */
	public void addConso(consommation conso){
		consos.add(conso);
	}
	
	public String toString(){
		return "";
	}
	
}
