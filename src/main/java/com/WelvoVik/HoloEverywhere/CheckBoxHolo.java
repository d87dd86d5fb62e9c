/*
 * A CheckBox whose single constructor takes XML attributes. After the normal inflation, it
 * replaces the label typeface with Roboto-Regular.ttf from Typefaces.get.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.dratelio.suividata.utils.Typefaces;

public class CheckBoxHolo extends CheckBox {
    public CheckBoxHolo(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      Typeface cfont = Typefaces.get(context, "Roboto-Regular.ttf");
          setTypeface(cfont);
	    }
}
