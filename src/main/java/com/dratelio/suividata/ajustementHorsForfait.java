package com.dratelio.suividata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dratelio.suividata.utils.NumberPicker;
import com.dratelio.suividata.utils.appel;
import com.dratelio.suividata.utils.forfait;
import com.dratelio.suividata.utils.offre.Offre;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Screen for changing the out-of-plan data amount, entered as euros and cents on two pickers.
 */
public class ajustementHorsForfait extends Activity
{
	private ProgressDialog dialog = null;
	private ArrayList<appel> m_calls = null;
    private Activity activity;

    private String textViewContent = "";

    // BDD
    private SQLiteDatabase myDB = null;

	private Offre offre = null;
	private SharedPreferences settings = null;

	// Les champs 
	private int mEurosVoix;
	private int mCentimesVoix;
	private int mEurosSms;
	private int mCentimesSms;
	private int mCreditMms;
	private int mEurosMms;
	private int mCentimesMms;
	private int mEurosData;
	private int mCentimesData;

	private int mHour;
	private int mMinute;
	private int mSecond;
	
	// Mon forfait
	private forfait monForfait;
	
	// Boutons
	private Button valider;
	private Button annuler;
	private Button suppr;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
		// requestWindowFeature must come before setContentView, and here it also comes before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setProgressBarIndeterminateVisibility(true); 
	    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ajustement_hf);

    	// On lit les preferences que l'on stocke dans la SharedPreferences
        settings = getSharedPreferences("PreferencesSuiviForfait", 0);

		valider = (Button)findViewById(R.id.valider);
		annuler = (Button)findViewById(R.id.annuler);
		suppr = (Button)findViewById(R.id.suppr);
       
        activity = this;
        
        try
        {
        	// Recuperation objet forfait
			monForfait = new forfait(settings, this);

			// Data
			NumberPicker euroPickerVoix = (NumberPicker) findViewById(R.id.euroPickerData);
			NumberPicker centimePickerVoix = (NumberPicker) findViewById(R.id.centimePickerData);

			// Euros range from 0 to 999 and cents from 0 to 99, with cents shown as two digits.
			euroPickerVoix.setRange(0,999);
			centimePickerVoix.setRange(0,99);
			centimePickerVoix.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

			// The int cast drops the cents, which the second picker holds.
			euroPickerVoix.setCurrent((int)monForfait.getHorsForfaitData());
			mEurosData = (int)monForfait.getHorsForfaitData();

			try{
				// Rounds the total to whole cents, e.g. 3.456 gives 345.6, rounded to 346, minus
				// 300, giving 46 cents.
				Double r = new BigDecimal(monForfait.getHorsForfaitData()*100).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

				Log.d("SUIVI CONSO", "centimes : "+r);

				centimePickerVoix.setCurrent((int)(r - (mEurosData * 100)));
				mCentimesData = (int)(r - (mEurosData * 100));
			}
			catch( Exception e ){
				centimePickerVoix.setCurrent(0);
				mCentimesData = 0;
			}

			euroPickerVoix.setOnChangeListener(new NumberPicker.OnChangedListener(){
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					mEurosData = newVal;
				}

			});

			centimePickerVoix.setOnChangeListener(new NumberPicker.OnChangedListener(){
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					mCentimesData = newVal;
				}

			});

        }
        catch (Exception e)
        {
        	Log.e("SUICONFO","Err ajustement hf : "+e.toString());
        }
        
        // Action des boutons
        valider.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// Joins the two pickers back into one amount, e.g. 12 euros and 50 cents give
            	// 12.5.
            	float newValVoix =  (float)((float)mEurosData + ((float)mCentimesData / 100.0));

            	int rVoix = (int)(monForfait.getHorsForfaitDataSsAjust() * 100.0);

            	Log.d("SUICONFO", "New valeur hf Data : "+newValVoix);

            	if (rVoix != newValVoix)
        		{
            		// Both amounts are passed in cents, rounded to the nearest cent, so 12.5 becomes
            		// 1250 and 0.53 stays 53.
            		monForfait.ajustementHfData(getApplicationContext(), Math.round(newValVoix*100), Math.round(monForfait.getHorsForfaitDataSsAjust()*100));       		
        		}
            	
                activity.finish();
            }
        });
        
        annuler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                activity.finish();
            }
        });
        
        suppr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {       	
            	// Suppression de l'ajustement
            	monForfait.delAjustementHfData(getApplicationContext());
            	
            	activity.finish();
            }
        });
        
    }
}
