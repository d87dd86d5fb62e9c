/*
 * A TextView that is only created with an AttributeSet. Its constructor replaces the inflated
 * typeface with Roboto-Regular.ttf, loaded by Typefaces.get.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dratelio.suividata.utils.Typefaces;

public class TextViewHolo extends TextView {
    public TextViewHolo(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      Typeface cfont = Typefaces.get(context, "Roboto-Regular.ttf");
          setTypeface(cfont);
	    }
}
