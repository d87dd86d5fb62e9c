/*
 * A screen for correcting the out-of-plan data amount. onCreate builds a forfait from the
 * PreferencesSuiviForfait settings and splits its current amount between a euro picker (0 to 999)
 * and a cent picker (0 to 99); listeners keep mEurosData and mCentimesData in step with the
 * pickers. Validate recombines those fields and passes the new and unadjusted amounts, in cents,
 * to ajustementHfData. Delete calls delAjustementHfData, and each button then closes the screen.
 */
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
		// Window features must be requested before setContentView below, or the request throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    setProgressBarIndeterminateVisibility(true); 
	    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ajustement_hf);

    	// On lit les preferences que l'on stocke dans la SharedPreferences
        settings = getSharedPreferences("PreferencesSuiviForfait", 0);

		valider = (Button)findViewById(R.id.valider);
		annuler = (Button)findViewById(R.id.annuler);
		suppr = (Button)findViewById(R.id.suppr);
       
        // Kept so the anonymous click listeners can finish this activity.
        activity = this;
        
        try
        {
        	// Recuperation objet forfait
			monForfait = new forfait(settings, this);

			// Data
			NumberPicker euroPickerData = (NumberPicker) findViewById(R.id.euroPickerData);
			NumberPicker centimePickerData = (NumberPicker) findViewById(R.id.centimePickerData);

			euroPickerData.setRange(0,999);
			centimePickerData.setRange(0,99);
			centimePickerData.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

			// The int cast drops the fraction and keeps the whole euros, for example 12 for 12.5.
			euroPickerData.setCurrent((int)monForfait.getHorsForfaitData());
			mEurosData = (int)monForfait.getHorsForfaitData();

			try{
				// Rounding the amount in cents half up, before the euros are subtracted, stops a
				// product landing just under a whole cent from losing that cent to truncation. For
				// example, 12.5 gives 1250, minus 1200, which is 50 cents.
				Double r = new BigDecimal(monForfait.getHorsForfaitData()*100).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();

				Log.d("SUIVI CONSO", "centimes : "+r);

				centimePickerData.setCurrent((int)(r - (mEurosData * 100)));
				mCentimesData = (int)(r - (mEurosData * 100));
			}
			catch( Exception e ){
				// Any failure in the cent split leaves the cent picker and field at 0.
				centimePickerData.setCurrent(0);
				mCentimesData = 0;
			}

			// Validate reads these fields, not the pickers, so a picker edit counts only through
			// its listener.
			euroPickerData.setOnChangeListener(new NumberPicker.OnChangedListener(){
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					mEurosData = newVal;
				}

			});

			centimePickerData.setOnChangeListener(new NumberPicker.OnChangedListener(){
				@Override
				public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					mCentimesData = newVal;
				}

			});

        }
        catch (Exception e)
        {
        	// Failures are only logged; the button listeners below are still attached.
        	Log.e("SUICONFO","Err ajustement hf : "+e.toString());
        }
        
        // Action des boutons
        valider.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
            	// Dividing by 100.0 keeps the cents: 12 euros and 50 cents give 12.5, whereas
            	// integer division would give 12.
            	float newValData =  (float)(mEurosData + mCentimesData / 100.0);

            	// The unadjusted amount times 100, truncated to whole cents by the cast.
            	int rData = (int)(monForfait.getHorsForfaitDataSsAjust() * 100.0);

            	Log.d("SUICONFO", "New valeur hf Data : "+newValData);

            	if (rData != newValData)
        		{
            		// Both amounts are passed in cents, rounded to the nearest cent, so 12.5 becomes
            		// 1250 and 0.53 stays 53.
            		monForfait.ajustementHfData(getApplicationContext(), Math.round(newValData*100), Math.round(monForfait.getHorsForfaitDataSsAjust()*100));       		
        		}
            	
                // Closes the screen whether or not an adjustment was written.
                activity.finish();
            }
        });
        
        annuler.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Leaves without writing anything; picker edits existed only in the fields.
                activity.finish();
            }
        });
        
        suppr.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {       	
            	// Suppression de l'ajustement
            	monForfait.delAjustementHfData(getApplicationContext());
            	
            	// Closes the screen right after the adjustment is removed.
            	activity.finish();
            }
        });
        
    }
}
