/*
 * A RadioButton with one constructor, taking context and attributes. It applies the
 * Roboto-Regular.ttf typeface obtained from Typefaces.get right after the superclass constructor
 * runs.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.dratelio.suividata.utils.Typefaces;

public class RadioButtonHolo extends RadioButton { 
	
    public RadioButtonHolo(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      Typeface cfont = Typefaces.get(context, "Roboto-Regular.ttf");
          setTypeface(cfont);
	    }
}
