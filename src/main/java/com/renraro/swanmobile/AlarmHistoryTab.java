/*
 * Tab screen that shows one fixed text label and gives a 40 ms vibration every time it returns to
 * the foreground. The back key is ignored.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.TextView;

public class AlarmHistoryTab extends Activity
{		
	private Vibrator pVibrator;
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        	        	    
	    TextView textview = new TextView(this);
	    textview.setText("Alarm historik");
	    setContentView(textview);
	}
	
	@Override
    public void onResume()
	{
		super.onResume();                 
	      
		pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        pVibrator.vibrate(40);
	}
		
	/**
	 * Empty override, so pressing back does not leave this tab.
	 */
	@Override
	public void onBackPressed()
	{
	
	}
	
}
