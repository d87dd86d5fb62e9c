/*
 * Loads the plan catalogue and operator list for one country from app assets and answers lookups
 * by operator. The country code comes from the "country" preference, falls back to the device
 * locale's country, and is lowercased. It selects the values_, forfaits_ and operateurs_ files and
 * the tarifs_ zip. The constructor first copies key=value defaults into the shared preferences,
 * then turns each forfaits line into a Forfait and each operateurs line into a name. Tarifs are
 * unzipped only on demand, per operator.
 */
package com.dratelio.suividata.utils.offre;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Offre {
	private ArrayList<Forfait> forfaits = new ArrayList<Forfait>();
	private ArrayList<String> operateurs = new ArrayList<String>();
	private ArrayList<Tarif> tarifs = new ArrayList<Tarif>();
	private Context context = null;
	private String operateur = "";
	private SharedPreferences settings = null;

	
	public Offre(Context ctx, String _operateur){
		
		this.context = ctx;
		this.operateur = _operateur;
		
		settings = ctx.getSharedPreferences("PreferencesSuiviForfait", 0);
		
		BufferedReader in = null;

		
		// This log reads the country before initValues runs. The file names below read it again
		// after initValues commits, so a country entry in the values file decides which forfaits
		// and operateurs files open.
		Log.d("SUICONFO", "init offre / pays : "+settings.getString("country",Locale.getDefault().getCountry()).toLowerCase());
		
		// on initialise les valeurs par defaut s'il y en a
		initValues();

		
		// on ouvre le fichier contenant les descriptions des forfaits
		
		try {
			in = new BufferedReader(
					new InputStreamReader(
							ctx.getAssets().open("forfaits_"+settings.getString("country",Locale.getDefault().getCountry()).toLowerCase()+".csv"), 
							"ISO-8859-1"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		
		String str;
		try {
			// Lines are decoded as ISO-8859-1 and each becomes a Forfait in file order; if the
			// asset failed to open, in is null and the list stays empty.
			while (in != null && (str = in.readLine()) != null) {
			    forfaits.add(new Forfait(str));
			}
		}catch(IOException e){
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		finally{
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		
		// ouverture de la liste des operateurs
		
		try {
			in = new BufferedReader(
					new InputStreamReader(
							ctx.getAssets().open("operateurs_"+settings.getString("country",Locale.getDefault().getCountry()).toLowerCase()+".csv"), 
							"ISO-8859-1" ));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		
		
		// If opening the operateurs asset fails, this list stays empty.
		try {
			while (in != null && (str = in.readLine()) != null) {
			    operateurs.add(str);
			}
		}catch(IOException e){
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		finally{
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	
	}
	
	
	
    /**
     * Reads one key=value pair per line into the preferences editor and commits once at the end,
     * so "remplace_prefixe=0" stores "0" under "remplace_prefixe". The value is the text between
     * the first and second "=", so "a=b=c" stores "b". A line with no "=" or nothing after it
     * throws ArrayIndexOutOfBoundsException before commit, and then no value from the file is
     * saved.
     */
    private void initValues(){
    	SharedPreferences.Editor editor;
    	BufferedReader in = null;
		editor = settings.edit();
		
		try {
			in = new BufferedReader(
					new InputStreamReader(
							context.getAssets().open("values_"+settings.getString("country",Locale.getDefault().getCountry()).toLowerCase()+".txt"), 
							"ISO-8859-1"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (Resources.NotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		String str;
		try {
			while (in != null && (str = in.readLine()) != null) {
				editor.putString(str.split("=")[0],str.split("=")[1]);
			}
		}catch(IOException e){
			try {
				in.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		finally{
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		editor.commit();
    }
    
    
    /**
     * Filters plans by an exact, case-sensitive operator match in catalogue order and returns a
     * fresh list, which is empty when nothing matches.
     */
    public ArrayList<Forfait> getForfaitsOperateur(String operateur){
    	
    	ArrayList<Forfait> forfaitsOperateur= new ArrayList<Forfait>();
		for (Forfait forfait: forfaits){
			if (forfait.operateur.equals(operateur))
				{
					forfaitsOperateur.add(forfait);
				}
		}
		
    	return forfaitsOperateur;
    }
    
	public CharSequence[] getOperateurs(){
		return operateurs.toArray(new String[operateurs.size()]);
		   
	}
	
    
    
    /**
     * Uses the same filter and order as getForfaitsOperateur, so name i here belongs to plan i
     * there.
     */
    public CharSequence[] getForfaitsOperateurString(String operateur){
    	
    	ArrayList<String> forfaitsOperateur= new ArrayList<String>();
		for (Forfait forfait: forfaits){
			if (forfait.operateur.equals(operateur))
				{
					forfaitsOperateur.add(forfait.nomForfait);
				}
		}
		
    	return forfaitsOperateur.toArray(new String[forfaitsOperateur.size()]);
	}
    
 
    /**
     * Each call starts a new list, so it holds the given operator's tarifs only.
     */
    public ArrayList<Tarif> getTarifsOperateur(String operateur){
    	
    	this.tarifs = new ArrayList<Tarif>();
    	// on va lire le ZIP associe a l'operateur
    	// et l'extraire en memoire
    	// pour pouvoir ensuite creer les tarifs manipulables

    	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    	
    	// If the zip cannot be opened, outStream stays empty and no tarif is built.
    	ZipInputStream zf = null;
    	String zipEntryName;
    	
    	try {
    		Log.d("SUICONFO","ouverture du zip des tarifs");
			zf = new ZipInputStream(
					context.getAssets().open("tarifs_"+settings.getString("country",Locale.getDefault().getCountry()).toLowerCase()+".zip"));
			ZipEntry ze = zf.getNextEntry();
			while (ze != null) {
				zipEntryName = ze.getName();
				Log.d("SUICONFO", "in zip : "+zipEntryName);
                // Uses the method's operateur argument, which hides the field set by the
                // constructor. Spaces become underscores and only a prefix must match, so operator
                // "Mon Op" takes the first entry in zip order whose name starts with
                // "tarifs_Mon_Op", and the scan stops there.
                if (zipEntryName.startsWith("tarifs_" + operateur.replace(" ", "_"))){
                	Log.d("SUICONFO","match ok : "+zipEntryName+" / decompression...");
                	byte[] buf = new byte[1024];
                    int len;
                    while ((len = zf.read(buf)) > 0) {
                         outStream.write(buf, 0, len);
                    }
                	break;
                }
                ze = zf.getNextEntry();
            }
		} catch (IOException e) {
		}
    	// An IOException during the scan is dropped, and the bytes copied so far are still parsed.
    	Log.d("SUICONFO","decompression ok");
    	
    	// Records are separated by "||" and decoded with the platform default charset. With no
    	// matching entry the buffer is empty, and split returns one empty string, which is not a
    	// tarif.
    	String zeTarifs[] = outStream.toString().split("\\|\\|");
    	
    	for (String tarif: zeTarifs){
			if (tarif.length() > 0) this.tarifs.add(new Tarif(tarif));
		}
    	
    	Log.d("SUICONFO",this.tarifs.size()+" tarifs charg\u00e9s");
    	try {
				zf.close();
		} catch (Exception e) {
			Log.e("SUICONFO", "Erreur fermeture zip : "+e.toString());
		}
    	
		return this.tarifs;
    	
    }
}
