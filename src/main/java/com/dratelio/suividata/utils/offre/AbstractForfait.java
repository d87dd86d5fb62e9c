/*
 * Holds every setting of a plan as public mutable fields with defaults, which Forfait overwrites
 * column by column from one CSV line. Fields that no Forfait column sets, such as creditBloque,
 * reportBloque and the horsForfait costs, keep their zero defaults.
 */
package com.dratelio.suividata.utils.offre;

public abstract class AbstractForfait {	public int mmsIllimitesSWE = 0;
	
	public String nomForfait = "";
	public String operateur="";
	public int creditMinutes=0;
	public int creditSMS=0;
	public int creditData=0;
	public int SMSIllimites=0;
	public int SMSIllimitesSWE=0;
	public int SMSIllimitesSoir=0;
	public int SMSNumIllimites=0;
	public int MMSNumIllimites=0;
	public int DataIllimite=0;
	public int creditSoirWeekend=0;

	public int heuresSoirWeekend=0;
	
	public int illimiteHeuresSoirWeek=0;
	public int illimiteHeuresSoir=0;
	public int deuxFoisSoirWE=0;
	public int flagNumerosIllimites=0;
	public String listeNumerosIllimites="";
	/**
	 * These are text times; Forfait always replaces both from columns 17 and 18, so these defaults
	 * never survive a Forfait.
	 */
	public String heureDebutSoir="20:00";
	public String heureFinSoir="08:00";

	public int reportPossible=0;
	public int premiereMinuteIndivisible=0;
	public int limiteIllimite = 0;
	public int limiteIllimiteGlob = 0;
	public int creditNumeroIllimite = 0;
	public int mmsIllimites = 0;
	public int facturation30jours=0;
	public int forfaitBloque=0;
	public Float creditBloque=Float.valueOf(0);
	public Float reportBloque=Float.valueOf(0);

	public Float coutMinute=Float.valueOf(0);
	public Float coutSms=Float.valueOf(0);
	public Float coutMms=Float.valueOf(0);
	public Float coutData=Float.valueOf(0);
	public Float palierData=Float.valueOf(0);
	/**
	 * Forfait keeps "Mo" when its line has no column 34.
	 */
	public String uniteData="Mo";
	public Float horsForfait=Float.valueOf(0);
	public Float coutMinuteRecharge=Float.valueOf(0);
	public Float horsForfaitSms=Float.valueOf(0);
	public Float horsForfaitMms=Float.valueOf(0);
	public Float horsForfaitData=Float.valueOf(0);
	public int creditMms = 0;
	public int minutesGratuites = 0;
}
