/*
 * Builds one plan from a semicolon-separated CSV line, reading each column by fixed position into
 * the inherited AbstractForfait fields. Columns up to 31 must be present and well formed. Columns
 * 32 to 40 are optional and fall back to defaults when they are absent or unparsable.
 */
package com.dratelio.suividata.utils.offre;

public class Forfait extends AbstractForfait {
	
	// on plaque a la main la definition du forfait en csv

	public Forfait(String forfaitTxt) {
		// String.split drops trailing empty fields, so a line ending in empty columns yields a
		// shorter array. A missing or non-numeric required column throws, and Offre's reading loop
		// catches only IOException, so the exception escapes the Offre constructor.
		String[] forfaitSplit = forfaitTxt.split(";");
		this.operateur = forfaitSplit[0];
		// Joins columns 1 and 2 with a space, so "A;B;C;..." gives nomForfait "B C".
		this.nomForfait = forfaitSplit[1]+ " "+ forfaitSplit[2];
		this.creditMinutes = Integer.parseInt(forfaitSplit[3]);
		this.creditSMS = Integer.parseInt(forfaitSplit[4]);
		this.heuresSoirWeekend = Integer.parseInt(forfaitSplit[5]);
		this.illimiteHeuresSoirWeek = Integer.parseInt(forfaitSplit[6]);
		this.illimiteHeuresSoir = Integer.parseInt(forfaitSplit[7]);
		this.deuxFoisSoirWE = Integer.parseInt(forfaitSplit[8]);
		this.flagNumerosIllimites= Integer.parseInt(forfaitSplit[9]);
		this.DataIllimite = Integer.parseInt(forfaitSplit[10]);
		this.creditData = Integer.parseInt(forfaitSplit[11]);
		this.premiereMinuteIndivisible = Integer.parseInt(forfaitSplit[12]);
		this.SMSIllimites = Integer.parseInt(forfaitSplit[13]);
		this.SMSIllimitesSWE= Integer.parseInt(forfaitSplit[14]);
		this.listeNumerosIllimites= "";
		this.heureDebutSoir=forfaitSplit[17];
		this.heureFinSoir= forfaitSplit[18];
		this.reportPossible=Integer.parseInt(forfaitSplit[23]);
		this.mmsIllimites = Integer.parseInt(forfaitSplit[15]);
		this.limiteIllimite = Integer.parseInt(forfaitSplit[21]);
		this.creditNumeroIllimite = Integer.parseInt(forfaitSplit[22]);
		this.facturation30jours = Integer.parseInt(forfaitSplit[24]);
		this.forfaitBloque = Integer.parseInt(forfaitSplit[25]);
		this.coutMinute = Float.parseFloat(forfaitSplit[26]);
		this.coutSms = Float.parseFloat(forfaitSplit[27]);
		this.coutMms = Float.parseFloat(forfaitSplit[28]);
		this.coutMinuteRecharge= Float.parseFloat(forfaitSplit[29]);
		this.creditMms= Integer.parseInt(forfaitSplit[30]);
		this.mmsIllimitesSWE=Integer.parseInt(forfaitSplit[31]);
		this.mmsIllimites=Integer.parseInt(forfaitSplit[15]);

		// Each optional column is read in its own try, so one missing or bad value only defaults
		// that field. A 34-element line sets coutData and palierData from columns 32 and 33 and
		// leaves uniteData as "Mo".
		try{this.coutData= Float.parseFloat(forfaitSplit[32]);}catch(Exception e){this.coutData=Float.valueOf(0);}
		try{this.palierData= Float.parseFloat(forfaitSplit[33]);}catch(Exception e){this.palierData=Float.valueOf(0);}
		try{this.uniteData= forfaitSplit[34];}catch(Exception e){this.uniteData="Mo";}
		
		try{this.creditSoirWeekend= Integer.parseInt(forfaitSplit[35]);}catch(Exception e){this.creditSoirWeekend=0;};
		
		try{this.minutesGratuites=Integer.parseInt(forfaitSplit[36]);}catch(Exception e){this.minutesGratuites=0;}
		try{this.SMSNumIllimites=Integer.parseInt(forfaitSplit[37]);}catch(Exception e){this.SMSNumIllimites=0;};
		try{this.MMSNumIllimites=Integer.parseInt(forfaitSplit[38]);}catch(Exception e){this.MMSNumIllimites=0;};
		
		try{this.SMSIllimitesSoir=Integer.parseInt(forfaitSplit[39]);}catch(Exception e){this.SMSIllimitesSoir=0;};
		try{this.limiteIllimiteGlob=Integer.parseInt(forfaitSplit[40]);}catch(Exception e){this.limiteIllimiteGlob=0;};
	}
}
