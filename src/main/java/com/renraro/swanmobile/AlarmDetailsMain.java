/*
 * Shows a menu of three buttons, each opening the alarm list screen for one alarm outcome, and
 * starts the alarm database service when created. Every click builds a fresh intent. Its extra
 * "AlarmList" is a bundle whose "List" key holds the enum constant's name, so the list screen gets
 * ACCEPTED, CANCELLED or TIMEDOUT as text.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AlarmDetailsMain extends Activity implements View.OnClickListener
{
	/**
	 * The list screen receives the name() strings of these constants, not their ordinals, so
	 * renaming a constant changes the value it must match.
	 */
	public enum ALARMLIST
	{
		ACCEPTED,
		CANCELLED,
		TIMEDOUT
	};
	
	private Button btn_alarmdetails_accepted, btn_alarmdetails_cancelled, btn_alarmdetails_timedout;
	private Intent intent;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alarmdetail_main); 
		   
		btn_alarmdetails_accepted = (Button)findViewById(R.id.alarmdetail_accept);
		btn_alarmdetails_accepted.setOnClickListener(this);
		   
		btn_alarmdetails_cancelled = (Button)findViewById(R.id.alarmdetails_cancel);
		btn_alarmdetails_cancelled.setOnClickListener(this);
		   
		btn_alarmdetails_timedout = (Button)findViewById(R.id.alarmdetail_timeout);
		btn_alarmdetails_timedout.setOnClickListener(this);
		
	    // Start Alarm db service
		Intent alarmdb_intent = new Intent(this, AlarmDbService.class);
		// The action is set before startService so the service can recognise this request. A
		// repeated onCreate delivers another start command to the running service rather than
		// creating a second instance.
		alarmdb_intent.setAction("com.renraro.swanmobile.ALARMDB_CONTROL");
		this.startService(alarmdb_intent);
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
	}
	
	@Override
    public void onDestroy() 
	{
    	super.onDestroy();
    }

	@Override
	public void onClick(View v) 
	{
		// Clicks on any other view fall through to default and start nothing.
		switch(v.getId())
		{
			case R.id.alarmdetail_accept:
				
				intent = new Intent(AlarmDetailsMain.this, AlarmDetailsList.class);
				
				bundle = new Bundle();
				
				bundle.putString("List", ALARMLIST.ACCEPTED.name());
				intent.putExtra("AlarmList", bundle);
							 
				startActivity(intent);
				
				break;
			
			case R.id.alarmdetails_cancel:
				
				intent = new Intent(AlarmDetailsMain.this, AlarmDetailsList.class);
				
				bundle = new Bundle();
				
				bundle.putString("List", ALARMLIST.CANCELLED.name());
				intent.putExtra("AlarmList", bundle);
							 
				startActivity(intent);
				
				break;
				
			case R.id.alarmdetail_timeout:
				
				intent = new Intent(AlarmDetailsMain.this, AlarmDetailsList.class);
				
				bundle = new Bundle();
				
				bundle.putString("List", ALARMLIST.TIMEDOUT.name());
				intent.putExtra("AlarmList", bundle);
							 
				startActivity(intent);
				
				break;
						
			default:
				break;
		}
		
	}

}
