/*
 * Holds calls, an int report and a tranche, with no accessors.
 */
package com.dratelio.suividata.utils;

import java.util.ArrayList;

public class consommation {
	
	private ArrayList<appel> appels;
	private int report;
	private tranche tr;
	
	
}
