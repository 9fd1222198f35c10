/*
 * A two-segment ON/OFF toggle built from two TextViews in a horizontal LinearLayout; the active
 * segment gets a filled blue background and white text. Labels and the initial state come from the
 * EdoSwitch XML attributes. A tap anywhere on the view flips the state, restyles it through
 * setState and notifies OnSwitchChanged. Further taps are ignored for one second, with the view
 * itself serving as the Runnable that ends the cooldown.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.sytevia.R;

public class EdoSwitch extends LinearLayout implements View.OnClickListener,Runnable{
	
	TextView txtOn,txtOff;
	String on = "ON", off="OFF";
	boolean isOn;
	/**
	 * True during the one-second cooldown after an accepted tap; run clears it.
	 */
	boolean cold;
	OnSwitchChanged callback;
	int colorBlue;
	
	public EdoSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context,attrs);
	}

	public EdoSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs);
	}

	public EdoSwitch(Context context) {
		super(context);
		init(context,null);
	}
	
	private void init(Context context, AttributeSet attrs){
		if(attrs != null){
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EdoSwitch);
			// Styleable indices 0, 1 and 2 give the initial state (default on) and the on and off
			// labels; a switch created in code without attrs starts off.
			isOn = ta.getBoolean(0, true);
			String t1 = ta.getString(1);
			String t2 = ta.getString(2);
			ta.recycle();
			if(t1 != null)
				on = t1;
			if(t2 != null)
				off = t2;
		}
		
		int padding = AQUtility.dip2pixel(getContext(), 1);
		setPadding(padding, padding, padding, padding);
		setBackgroundResource(R.drawable.sharp_blue_round);
		colorBlue = context.getResources().getColor(R.color.edo_blue);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
		// Both labels share these params, so weight 1 splits the leftover width equally between
		// them.
		params.weight = 1;
		
		txtOn = new TextView(context);
		txtOn.setLayoutParams(params);
		txtOn.setText(on);
		txtOn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		txtOn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txtOn.setGravity(Gravity.CENTER);
		
		txtOff = new TextView(context);
		txtOff.setLayoutParams(params);
		txtOff.setText(off);
		txtOff.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		txtOff.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txtOff.setGravity(Gravity.CENTER);
		
		setOnClickListener(this);
		
		// Must come after both TextViews exist, because setState styles them.
		setState(isOn);
		addView(txtOn);
		addView(txtOff);
	}

	@Override
	public void run() {
		cold = false;
	}

	@Override
	public void onClick(View v) {
		if(cold)
			return;
		cold = true;
		// Example: taps at 0 ms and 400 ms give one toggle, and a tap at 1100 ms toggles again.
		AQUtility.postDelayed(this, 1000);
		isOn = !isOn;
		setState(isOn);
		if(callback != null)
			callback.onSwitch(this, isOn);
	}

	public void setOnText(String on){
		this.on = on;
		txtOn.setText(on);
	}
	
	public void setOffText(String off){
		this.off = off;
		txtOff.setText(off);
	}
	
	public void setOnSwitchChangedCallback(OnSwitchChanged callback){
		this.callback = callback;
	}
	
	public boolean getState(){
		return isOn;
	}
	
	/**
	 * Only restyles the labels; unlike onClick, it does not notify the callback.
	 */
	public void setState(boolean on){
		this.isOn = on;
		if(isOn){
			txtOn.setBackgroundResource(R.drawable.sharp_blue_round_left);
			txtOn.setTextColor(Color.WHITE);
			txtOff.setBackgroundColor(Color.TRANSPARENT);
			txtOff.setTextColor(colorBlue);
		}else{
			txtOn.setBackgroundColor(Color.TRANSPARENT);
			txtOn.setTextColor(colorBlue);
			txtOff.setBackgroundResource(R.drawable.sharp_blue_round_right);
			txtOff.setTextColor(Color.WHITE);
		}
	}
	
	public static interface OnSwitchChanged{
		public void onSwitch(View v, boolean isOn);
	}
}
