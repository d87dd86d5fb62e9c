/*
 * Parses one semicolon-separated rate record, as split out of the tarifs zip by Offre, into fields
 * whose numero and forfait columns are regular expressions. Columns 0 to 7 must exist. Columns 3
 * to 5 fall back to zero when not numeric, and columns 9 and 11 fall back to "" and 1 when absent.
 */
package com.dratelio.suividata.utils.offre;

public class Tarif {

	private String operateur;
	private String numero;
	private Boolean decompteDuForfait;
	private Double coutCreditTemps;
	private int dureeCreditTemps;
	private Double coutParMinute;
	private String forfait;
	private int temps_decompte;
	private String pays;
	private int palier;

	public Tarif(String tarifStr){
		// split drops trailing empty fields, so a record ending "...;60;;;;" loses columns 8
		// onward and gets pays "" and palier 1; an empty column 3 fails parseDouble and gives 0.0.
		String[] tarifSplit = tarifStr.split(";");
		this.operateur = tarifSplit[0];
		this.numero = tarifSplit[1];
		
		// Only the exact text "1" counts as true.
		if (tarifSplit[2].equals("1"))
			this.decompteDuForfait= true;
		else 
			this.decompteDuForfait= false;
		
		try{this.coutCreditTemps= Double.parseDouble(tarifSplit[3]);}catch (NumberFormatException e) {this.coutCreditTemps=0.0;}
		try{this.dureeCreditTemps= Integer.parseInt(tarifSplit[4]);}catch (NumberFormatException e) {this.dureeCreditTemps=0;}
		try{this.coutParMinute= Double.parseDouble(tarifSplit[5]);}catch (NumberFormatException e) {this.coutParMinute=0.0;}
		this.forfait = tarifSplit[6];
		this.temps_decompte = Integer.parseInt(tarifSplit[7]);
		try{this.pays = tarifSplit[9];}catch (Exception e) {this.pays="";}
		try{this.palier = Integer.parseInt(tarifSplit[11]);}catch (Exception e) {this.palier=1;}
		
	}

	public String getOperateur() {
		return operateur;
	}

	public void setOperateur(String operateur) {
		this.operateur = operateur;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public Boolean getDecompteDuForfait() {
		return decompteDuForfait;
	}

	public void setDecompteDuForfait(Boolean decompteDuForfait) {
		this.decompteDuForfait = decompteDuForfait;
	}

	public float getCoutCreditTemps() {
		return coutCreditTemps.floatValue();
	}

	public void setCoutCreditTemps(Double coutCreditTemps) {
		this.coutCreditTemps = coutCreditTemps;
	}

	public int getDureeCreditTemps() {
		return dureeCreditTemps;
	}

	public void setDureeCreditTemps(int dureeCreditTemps) {
		this.dureeCreditTemps = dureeCreditTemps;
	}

	public float getCoutParMinute() {
		return coutParMinute.floatValue();
	}

	public void setCoutParMinute(Double coutParMinute) {
		this.coutParMinute = coutParMinute;
	}
	
	/**
	 * The whole argument must match the stored pattern, so numero "06.*" accepts "0612" but "6.*"
	 * does not.
	 */
	public Boolean matchNumero(String num) {
		return num.matches(this.numero);
	}
	
/**
 * The same full-match rule applies, with the stored forfait column as the pattern.
 */
public Boolean matchForfait(String forf) {
    return forf.matches(this.forfait);
}

	public int getTemps_decompte() {
		return temps_decompte;
	}

	public void setTemps_decompte(int temps_decompte) {
		this.temps_decompte = temps_decompte;
	}

	public String getPays() {
		return pays;
	}

	public void setPays(String pays) {
		this.pays = pays;
	}

	public int getPalier() {
		return palier;
	}

	public void setPalier(int palier) {
		this.palier = palier;
	}

}
