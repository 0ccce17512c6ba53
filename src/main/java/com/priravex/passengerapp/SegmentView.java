/*
 * Builds a horizontal row of five tappable text segments, labelled 0%, 10%, 15%, 20% and Other,
 * with at most one selected at a time. init creates and styles the segments, gives them one shared
 * color state list and wires a click handler to each. Each handler marks its own segment selected,
 * clears the other four and reports the segment and its index to the registered listener. Callers
 * can change a segment's label or the text size after construction.
 */
package com.priravex.passengerapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentView extends LinearLayout {
	/**
	 * Optional; when null, taps still change the selection but nothing is notified.
	 */
	private onSegmentViewClickListener listener;
	private TextView textView1;
	private TextView textView2;
	private TextView textView3;
	private TextView textView4;
	private TextView textView5;

	public SegmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SegmentView(Context context) {
		super(context);
		init();
	}

	private void init() {
		textView1 = new TextView(getContext());
		textView2 = new TextView(getContext());
		textView3 = new TextView(getContext());
		textView4 = new TextView(getContext());
		textView5 = new TextView(getContext());
		// Width 0 with weights splits the row by weight: four weights of 2 and one of 3 sum to 11,
		// so each of the first four segments gets 2/11 of the width and the last gets 3/11.
		textView1.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2.0f));
		textView2.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2.0f));
		textView3.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2.0f));
		textView4.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 2.0f));
		textView5.setLayoutParams(new LayoutParams(0,
				LayoutParams.WRAP_CONTENT, 3.0f));

		textView1.setText("0%");
		textView2.setText("10%");
		textView3.setText("15%");
		textView4.setText("20%");
		textView5.setText("Other");

		// Tags hold the same 0 to 4 indexes that the click handlers pass to the listener.
		textView1.setTag(0);
		textView2.setTag(1);
		textView3.setTag(2);
		textView4.setTag(3);
		textView5.setTag(4);
		XmlResourceParser xrp = getResources().getLayout(
				R.layout.seg_text_color_selector);
		ColorStateList csl;
		try {
			// If reading the selector fails, the exception is swallowed and the segments keep
			// their default text color; the parser is closed either way below.
			csl = ColorStateList.createFromXml(getResources(), xrp);
			textView1.setTextColor(csl);
			textView2.setTextColor(csl);
			textView3.setTextColor(csl);
			textView4.setTextColor(csl);
			textView5.setTextColor(csl);
		} catch (Exception e) {

		}
		xrp.close();
		textView1.setGravity(Gravity.CENTER);
		textView2.setGravity(Gravity.CENTER);
		textView3.setGravity(Gravity.CENTER);
		textView4.setGravity(Gravity.CENTER);
		textView5.setGravity(Gravity.CENTER);
		textView1.setPadding(5, 10, 5, 10);
		textView2.setPadding(5, 10, 5, 10);
		textView3.setPadding(5, 10, 5, 10);
		textView4.setPadding(5, 10, 5, 10);
		textView5.setPadding(5, 10, 5, 10);

		// Starts all five segments at 16 dip through the public setter.
		setSegmentTextSize(16);

		// The first and last segments get their own end backgrounds, while the three inner ones
		// share a middle background.
		textView1.setBackgroundResource(R.drawable.seg_left);
		textView2.setBackgroundResource(R.drawable.seg_middle);
		textView3.setBackgroundResource(R.drawable.seg_middle);
		textView4.setBackgroundResource(R.drawable.seg_middle);
		textView5.setBackgroundResource((R.drawable.seg_right));
		// Clears any children the layout already holds, so at this point the row contains just
		// these five segments in order.
		removeAllViews();
		addView(textView1);
		addView(textView2);
		addView(textView3);
		addView(textView4);
		addView(textView5);

		invalidate();
		textView1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping a segment that is already selected does nothing and sends no callback;
				// no segment is selected until the first tap.
				if (!textView1.isSelected()) {
					textView1.setSelected(true);
					textView2.setSelected(false);
					textView3.setSelected(false);
					textView4.setSelected(false);
					textView5.setSelected(false);
					if (listener != null) {
						listener.onSegmentViewClick(textView1, 0);
					}
				}
			}
		});
		textView2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!textView2.isSelected()) {
					textView2.setSelected(true);
					textView1.setSelected(false);
					textView3.setSelected(false);
					textView4.setSelected(false);
					textView5.setSelected(false);
					if (listener != null) {
						listener.onSegmentViewClick(textView2, 1);
					}
				}
			}
		});
		textView3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!textView3.isSelected()) {
					textView3.setSelected(true);
					textView1.setSelected(false);
					textView2.setSelected(false);
					textView4.setSelected(false);
					textView5.setSelected(false);
					if (listener != null) {
						listener.onSegmentViewClick(textView3, 2);
					}
				}
			}
		});
		textView4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!textView4.isSelected()) {
					textView4.setSelected(true);
					textView1.setSelected(false);
					textView2.setSelected(false);
					textView3.setSelected(false);
					textView5.setSelected(false);
					if (listener != null) {
						listener.onSegmentViewClick(textView4, 3);
					}
				}
			}
		});

		textView5.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!textView5.isSelected()) {
					textView5.setSelected(true);
					textView1.setSelected(false);
					textView2.setSelected(false);
					textView3.setSelected(false);
					textView4.setSelected(false);
					if (listener != null) {
						listener.onSegmentViewClick(textView5, 4);
					}
				}
			}
		});

	}

	/**
	 * The size is in dip units and is applied to all five segments alike.
	 */
	public void setSegmentTextSize(int textSize) {
		textView1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		textView3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		textView4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		textView5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}

	public void setOnSegmentViewClickListener(onSegmentViewClickListener l) {
		listener = l;
	}

	/**
	 * Index 0 to 4 picks the segment and any other index changes nothing; tags and selection are
	 * left as they are.
	 */
	public void setSegmentText(CharSequence s, int index) {
		if (index == 0) {
			textView1.setText(s);
		}
		if (index == 1) {
			textView2.setText(s);
		}
		if (index == 2) {
			textView3.setText(s);
		}
		if (index == 3) {
			textView4.setText(s);
		}
		if (index == 4) {
			textView5.setText(s);
		}
	}

	/**
	 * index is the 0-based position of the tapped segment, matching its tag.
	 */
	public interface onSegmentViewClickListener {
		void onSegmentViewClick(View view, int index);
	}

}
