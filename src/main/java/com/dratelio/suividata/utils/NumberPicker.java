/*
 * Builds a vertical column of a + button, a numeric text field and a - button that edit one
 * integer value together. The buttons go through changeCurrent, which wraps at the ends, redraws
 * the text and tells the listener. Typing goes through the text watcher, which takes only in-range
 * numbers and tells the listener without redrawing. setRange, setCurrent and setFormatter redraw
 * but never notify.
 */
package com.dratelio.suividata.utils;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A value between a minimum and a maximum, shown in mText and stepped with the + and - buttons;
 * a step past one end wraps to the other. A number typed into mText within the range becomes the
 * value.
 */
public class NumberPicker extends LinearLayout {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	/**
	 * Zero-padded text still parses back to the same int, so the watcher sees no change when it is
	 * shown: 7 becomes "07" here and "007" below.
	 */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	public static final Formatter THREE_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%03d", value);
		}
	};

	public final EditText mText;
	private final Button increment;
	private final Button decrement;
	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;
	private Formatter mFormatter = null;
	private OnChangedListener mListener = null;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		increment = new Button(context);
		increment.setText("+");
		mText = new EditText(context);
		mText.setGravity(Gravity.CENTER);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER);
		decrement = new Button(context);
		decrement.setText("-");
		addView(increment);
		addView(mText);
		addView(decrement);
		increment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeCurrent(mCurrent + 1);
			}
		});
		decrement.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeCurrent(mCurrent - 1);
			}
		});
		mText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				try {
					int typed = Integer.parseInt(s.toString());
					// The typed != mCurrent test also keeps updateView's own setText, which fires
					// this watcher, from notifying a second time: after a step to 7 the text "07"
					// parses to 7, which equals mCurrent.
					if (typed >= mStart && typed <= mEnd && typed != mCurrent) {
						// The text stays as typed, so the cursor does not move under the user.
						int previous = mCurrent;
						mCurrent = typed;
						notifyChange(previous);
					}
				} catch (NumberFormatException e) {
					// Not a number (yet): the value stays.
				}
			}
		});
		updateView();
	}

	/**
	 * Moving the range also resets the value to its start, so a value from the old range never
	 * survives.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		mCurrent = start;
		updateView();
	}

	/**
	 * Stored as given, with no range check or wrap, and the listener is not told.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		updateView();
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Wrap example for a range of 1 to 12: + from 12 asks for 13, which is past mEnd, so the value
	 * becomes 1; - from 1 asks for 0, which is under mStart, so it becomes 12.
	 */
	private void changeCurrent(int current) {
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		int previous = mCurrent;
		mCurrent = current;
		updateView();
		notifyChange(previous);
	}

	private void notifyChange(int previous) {
		if (mListener != null) {
			mListener.onChanged(this, previous, mCurrent);
		}
	}

	private void updateView() {
		// Without a formatter the value is shown in plain decimal.
		mText.setText(mFormatter == null ? String.valueOf(mCurrent) : mFormatter.toString(mCurrent));
	}
}
