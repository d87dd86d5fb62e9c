/*
 * A CheckedTextView that can only be built with an AttributeSet. After the superclass sets it up,
 * its text typeface becomes the Roboto-Regular.ttf returned by Typefaces.get.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.dratelio.suividata.utils.Typefaces;

public class CheckedTextViewHolo extends CheckedTextView { 
	
    public CheckedTextViewHolo(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      Typeface cfont = Typefaces.get(context, "Roboto-Regular.ttf");
          setTypeface(cfont);
	    }
}
