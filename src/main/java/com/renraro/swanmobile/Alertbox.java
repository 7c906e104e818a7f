/*
 * Shows an alert with an icon, header text and accept/reject buttons, all configured from the
 * bundle extra "alertMessage". It finishes with a result code equal to the chosen ReturnCode's
 * ordinal. An optional show time closes it as TIMEDOUT. A blinking pending-alarm label can be
 * started, started with a sound, or hidden, first from Alert_NewAlarm and later from broadcasts
 * carrying AlarmHandler visibility states. The receiver registered in onCreate is unregistered in
 * onDestroy, which also stops both runnables and the sound.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Alertbox extends Activity implements View.OnClickListener
{
	// Return enumeration
	public enum ReturnCode { ACCEPTED, REJECTED, TIMEDOUT }
	
	// Result intent
	private Intent i = new Intent();
		
	// Alert message box
	private Button btnaccept;
	private Button btnreject;
	private TextView tMessage;	
	private View vbtnaccept;
	private View vbtnreject;
	private ImageView icon;
	private int showtime;
	private int icon_res;
	/**
	 * Blink phase: when false, the next run paints focus-coloured text on a transparent
	 * background; when true, it paints white text on a focus-coloured background.
	 */
	private boolean inverse;
	private boolean hide_buttons;
	private boolean accept_vibrate;
	private boolean reject_vibrate;
	private TextView newalarm;
	private Vibrator pVibrator;
	private Bundle extras;
	/**
	 * Holds at most one notification player, because PlayNewAlarmNotification releases any
	 * previous one before creating another.
	 */
	private MediaPlayer pMediaPlayerPending;
		
	// Show time
	private Handler hShowtime = new Handler();
	private Handler hShowNewAlarm = new Handler();
	
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Get extras
			Bundle extras = intent.getExtras();
			// Broadcasts with no extras or no Alarm_Update string are ignored, and a state
			// matching none of the three comparisons changes nothing.
			if(extras != null)
			{
				// Get current pending alarm status
				String alarm_state = extras.getString("Alarm_Update");
				
				if(alarm_state != null)
				{
					// Show pending alarm notification
					if(alarm_state.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING.toString()))
					{
						// Restart blinking runnable
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						// Removing before posting keeps a single blink loop alive. Posting again
						// without removing would start a second loop and double the toggle rate.
						// The 10 ms delay makes the first toggle almost immediate.
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						
						// Show alarm notification
						newalarm.setVisibility(View.VISIBLE);
					}
					
					// Show pending alarm notification with sound
					if(alarm_state.equals(AlarmHandler.AlarmVisibility.SHOW_PENDING_WITHSOUND.toString()))
					{
						// Restart blinking runnable
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
						
						// Show alarm notification
						newalarm.setVisibility(View.VISIBLE);
						
						// Play audio file
						PlayNewAlarmNotification();
					}
					
					// Hide pending alarm notification
					if(alarm_state.equals(AlarmHandler.AlarmVisibility.REMOVE_PENDING.toString()))
					{
						// Remove runnable
						hShowNewAlarm.removeCallbacks(rShowNewAlarm);
						
						// Hide alarm notification
						newalarm.setVisibility(View.INVISIBLE);
						
						// Stop sound
						StopMedeiaPlayer();							
					}
				}
			}	
		}
	};
	
	/**
	 * Swaps the label colours on each run and reposts itself every 750 ms, so the label keeps
	 * blinking until removeCallbacks stops it.
	 */
	private Runnable rShowNewAlarm = new Runnable()
	{
		@Override
		public void run() 
		{
			if(inverse == false)
			{
				inverse = true;
				newalarm.setTextColor(getResources().getColor(R.color.stt_focus));
				newalarm.setBackgroundColor(getResources().getColor(R.color.transparent)); 
			}
			else
			{
				inverse = false;
				newalarm.setTextColor(getResources().getColor(R.color.white1));
				newalarm.setBackgroundColor(getResources().getColor(R.color.stt_focus));
			}
							
			// Re-call runnable
			hShowNewAlarm.postDelayed(this, 750);
		}
		
	};
	
	private Runnable rShowTime = new Runnable()
	{
		@Override
		public void run() 
		{
			// The outcome travels only in the result code: ACCEPTED is 0, REJECTED 1 and TIMEDOUT
			// 2. The same empty intent i goes with every result.
			setResult(ReturnCode.TIMEDOUT.ordinal(), i);

			// Cancel timer
			hShowtime.removeCallbacks(this);
								
			finish();
		}			
	};
				
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.alertbox); 
        										        	
        // Get extras       
        extras = getIntent().getBundleExtra("alertMessage");
        
        // Initialize intent filter
  	    IntentFilter intentFilter = new IntentFilter();		
  		
  	    // Add pending new alarm action
  	    intentFilter.addAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS");
  		// Paired with unregisterReceiver in onDestroy, so the receiver stays active for the
  		// activity's whole life, not only while it is visible.
  		registerReceiver(broadcastReceiver, intentFilter);
		
	    // Alert disappear handler
		showtime = extras.getInt("Alert_ShowTime");
	    // Alert_ShowTime is in seconds, and 0 (also what getInt returns for a missing key) means
	    // no automatic close. For example, 30 posts rShowTime after 30000 ms.
	    if(showtime != 0)
	    {
	    	// Start showtime timeout handler
	    	hShowtime.removeCallbacks(rShowTime);	    	
			hShowtime.postDelayed(rShowTime, (showtime*1000));    	
	    }
	    
	    // Set new alarm
	    newalarm = (TextView)findViewById(R.id.alertbox_pendingalarm_text);
	    
	    // Reset inverse fading
	    inverse = false;
	    
	    // Show new alarms received		    
	    if(extras.getInt("Alert_NewAlarm") == 2)
	    {	
	    	// Setup new handler    		    		
	    	hShowNewAlarm.removeCallbacks(rShowNewAlarm);
	    	// Alert_NewAlarm 2 starts blinking without sound, 1 also plays the sound, and 0 stops
	    	// both. Any other value leaves the label as the layout defines it.
	    	hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
	    	
	    	// Show new alarm notification
	    	newalarm.setVisibility(View.VISIBLE);
	    }
	    
	    // Play sound for pending alarms
	    if(extras.getInt("Alert_NewAlarm") == 1)
	    {	    	
	    	// Setup new handler
	    	hShowNewAlarm.removeCallbacks(rShowNewAlarm);
	    	hShowNewAlarm.postDelayed(rShowNewAlarm, 10);
	    	
	    	// Show new alarm notification
	    	newalarm.setVisibility(View.VISIBLE);
	    	
	    	// Play sound
	    	PlayNewAlarmNotification();
	    }
	    
	    // No new alarms		    
	   if(extras.getInt("Alert_NewAlarm") == 0)
	   {	    		    		    	
		   // Remove handler
		   hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		    	
		   // Hide new alarm notification
		   newalarm.setVisibility(View.INVISIBLE);
		   
		   // Stop media player
		   StopMedeiaPlayer();
	   }
	    
	    // Accept button
	    btnaccept = (Button)findViewById(R.id.alertbox_acceptbutton);
	    btnaccept.setCompoundDrawablesWithIntrinsicBounds( R.drawable.accept1, 0, 0, 0 );
	    // vbtnaccept is the same view as btnaccept, looked up again as a plain View to attach the
	    // click listener. The reject button is set up the same way.
	    vbtnaccept = this.findViewById(R.id.alertbox_acceptbutton);
	    vbtnaccept.setOnClickListener(this);
	    
	    // Reject button
	    btnreject = (Button)findViewById(R.id.alertbox_rejectbutton);
	    btnreject.setCompoundDrawablesWithIntrinsicBounds( R.drawable.reject1, 0, 0, 0 );
	    vbtnreject = this.findViewById(R.id.alertbox_rejectbutton);
	    vbtnreject.setOnClickListener(this);
	    
	    // Hidden buttons ?
	    hide_buttons = extras.getBoolean("Alert_HideButtons");
	    // Invisible buttons cannot be clicked, and back is disabled, so the alert can then close
	    // only through the show time.
	    if(hide_buttons)
	    {
	    	btnaccept.setVisibility(View.INVISIBLE);
	    	btnreject.setVisibility(View.INVISIBLE);
	    }
	    
	    // Set icon
	    icon_res = extras.getInt("Alert_Icon");
	    icon = (ImageView)findViewById(R.id.alertbox_image);
	    icon.setImageResource(icon_res);
	    
	    // Texts
	    tMessage = (TextView)findViewById(R.id.alertbox_text_header);
	    tMessage.setText(extras.getCharSequence("Alert_Text")); 
	    btnaccept.setText(extras.getCharSequence("Alert_Accept_Button_Text")); 
	    btnreject.setText(extras.getCharSequence("Alert_Reject_Button_Text"));        
	        
	    // Vibrations
	    accept_vibrate = extras.getBoolean("Alert_Accept_Vibrate");
	    reject_vibrate = extras.getBoolean("Alert_Reject_Vibrate");
	    	    
	    // Create vibrator
        pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Empty override so back does not dismiss the alert.
	 */
	@Override
	public void onBackPressed()
	{
	}
	
	@Override
    public void onDestroy() 
    {
		// Both runnables must be removed here, because rShowNewAlarm reposts itself and would keep
		// running after the activity is destroyed.
		hShowtime.removeCallbacks(rShowTime);
		hShowNewAlarm.removeCallbacks(rShowNewAlarm);
		
		// Stop sound
		StopMedeiaPlayer();
				
		// Unregister receiver
		unregisterReceiver(broadcastReceiver);
		
    	super.onDestroy();
    }
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			// Accept and reject run the same steps: optional 40 ms vibration, set the result,
			// cancel the show-time runnable so the timeout cannot also fire, then finish.
			case R.id.alertbox_acceptbutton:
				
				// Do vibration
				if(accept_vibrate)
				{
					// Vibrate
					pVibrator.vibrate(40);
				}
				
				setResult(ReturnCode.ACCEPTED.ordinal(), i);
				
				// Cancel timer
				hShowtime.removeCallbacks(rShowTime);
				
				finish();
				
				break;
				
			case R.id.alertbox_rejectbutton:
								
				// Do vibration
				if(reject_vibrate)
				{
					// Vibrate
					pVibrator.vibrate(40);
				}
				
				setResult(ReturnCode.REJECTED.ordinal(), i);
				
				// Cancel timer
				hShowtime.removeCallbacks(rShowTime);
				
				finish();
				
				break;
				
			default:
				break;
		}		
	}
	
	// New alarm notification
    private void PlayNewAlarmNotification()
    {
    	// MediaPlayer.create returns null when the resource cannot be prepared. The resulting
    	// exception on setLooping is caught and logged here, leaving no sound.
    	try
		{
	    	// Destroy old player
			if(pMediaPlayerPending != null)
			{
				pMediaPlayerPending.release();
				pMediaPlayerPending = null;
			}
	    	
    		// Create media player
    		pMediaPlayerPending = MediaPlayer.create(this, R.raw.alarm2);		    			    		
    		pMediaPlayerPending.setLooping(false);		    		
    		// Makes the volume keys adjust the music stream while this activity is in front, which
    		// is the stream the player uses by default.
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		
    		// Play audio
    		pMediaPlayerPending.start(); 
		}
		catch(Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage());
		}
    }
    
    private void StopMedeiaPlayer()
    {
    	// With no player this does nothing, which is why onCreate, the receiver and onDestroy call
    	// it without checking. Nulling after release prevents a second release.
    	if(pMediaPlayerPending != null)
		{
			// Stop the audio file
			try
			{
				pMediaPlayerPending.stop();
				pMediaPlayerPending.release();
				pMediaPlayerPending = null;
			}
			catch(Exception e)
			{
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error stopping MediaPlayer: " + e.getMessage());
			}				
		}
    }
}
