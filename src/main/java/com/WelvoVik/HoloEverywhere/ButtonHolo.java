/*
 * Only this two-argument constructor exists, so each ButtonHolo is built with attributes, usually
 * from layout XML. It then swaps its typeface for Roboto-Regular.ttf, fetched through
 * Typefaces.get.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.dratelio.suividata.utils.Typefaces;

public class ButtonHolo extends Button{
	
    public ButtonHolo(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      Typeface cfont = Typefaces.get(context, "Roboto-Regular.ttf");
          setTypeface(cfont);
	    }
}
