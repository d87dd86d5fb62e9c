package com.dratelio.suividata.utils.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the Context so the table name can be read from resources, by its entry name, which no
 * locale changes.
 */
public class databaseUtils {
	private Context ctx = null;
	
	public databaseUtils(Context ctx){
		this.ctx = ctx;
	}

	public Boolean initDB(SQLiteDatabase myDB){
		
		
		
		
		return true;
	}
	
	
	
	/**
	 * IF NOT EXISTS lets this run repeatedly without error. It always returns true.
	 */
	public Boolean createPeriodeTable(SQLiteDatabase myDB){
		myDB.execSQL("CREATE TABLE IF NOT EXISTS " + ctx.getResources().getResourceEntryName(android.R.string.ok) +
				" (LastName VARCHAR, FirstName VARCHAR, Country VARCHAR, Age INT(3));"); 
		
		return true;
	}
	
}
