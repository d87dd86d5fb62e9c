/*
 * An EditText built only through its attribute constructor. After inflation it sets
 * Roboto-Regular.ttf from Typefaces.get, so typed and hint text use that font.
 */
package com.WelvoVik.HoloEverywhere;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dratelio.suividata.utils.Typefaces;

public class EditTextHolo extends EditText {
    public EditTextHolo(Context context, AttributeSet attrs) {
	      super(context, attrs);
	      Typeface cfont = Typefaces.get(context, "Roboto-Regular.ttf");
          setTypeface(cfont);
	    }
}
