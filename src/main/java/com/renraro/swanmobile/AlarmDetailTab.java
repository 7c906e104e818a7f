/*
 * Shows one incoming alarm inside a New_Alarm parent and drives its accept, reject, call and
 * removal flow. onCreate reads the Alarm_Message from the launching intent and picks simple or
 * accept/reject mode. It then sets the button labels, and for a fresh alarm starts vibration, a
 * looping alarm sound with a volume ramp or, for remote-acknowledge alarms, an automatic accept.
 * Button clicks, Alertbox dialog results and received broadcasts (phone state and alarm handler
 * updates) move pState through the STATE values and report the alarm's status by broadcasting the
 * message on the user response action. Handlers with posted runnables share the activity's fields
 * for timed work: stopping sound, raising volume, blinking the pending-alarm text, repeating
 * vibration and closing after a timeout. The code finishes itself only through endActivity, and
 * onDestroy stops sound, restores the music volume and sends a final status broadcast.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;

import com.renraro.swanmobile.AlarmHandler.AlarmVisibility;
import com.renraro.swanmobile.Alarm_Message.AlarmStatus;
import com.renraro.swanmobile.Alarm_Message.AlarmTypes;

/**
 * Hosted as a child of a New_Alarm parent; it listens for clicks on its own two buttons and, when
 * navigation is enabled, on the address text.
 */
public class AlarmDetailTab extends Activity implements OnClickListener{
	private TextView tName;
	private TextView tAddress;
	private TextView tDetails;
	private TextView tPhone;
	private Button btnaccept;
	private Button btnreject;
	/**
	 * The alarm being shown, taken from the "NewAlarm" extra; its Status and flags are changed
	 * here, and the whole object is sent in every response broadcast, so each report carries the
	 * latest status.
	 */
	private Alarm_Message amsg;
	private SharedPreferences prefs;
	/**
	 * One Handler per timed job, each paired with the runnable of the same purpose further down,
	 * so each job can be cancelled with removeCallbacks without touching the others.
	 */
	private Handler hSoundtime = new Handler();
	private Handler hSoundVolume = new Handler();
	private Handler hShowNewAlarm = new Handler();
	private Handler hVibrate = new Handler();
	private Handler hNewAlarmTimeout = new Handler(); 
	/**
	 * Delay in milliseconds before an accepted alarm closes itself once a new alarm is pending:
	 * 30000 ms is 30 seconds.
	 */
	private static final int ALARM_TIMEOUT = 30000;
	/**
	 * True while rNewAlarmTimeout is posted; it stops the countdown from being restarted when
	 * several triggers arrive, and only a REMOVE_PENDING update clears it again.
	 */
	private boolean isTimeOutRunning;
    private String sGoogleAddress;
    /**
     * Simple mode shows only the accept button; the first press acknowledges and a second press
     * finishes, with no phone call step.
     */
    private boolean isSimpleAlarmMode;
    /**
     * Set from the "QueuedAlarm" extra; a queued alarm starts with the pending new alarm indicator
     * already blinking.
     */
    private boolean isQueuedAlarm;
    
	private Vibrator pVibrator;
	private MediaPlayer pMediaPlayer;
	/**
	 * True while another alarm is pending; getNewAlarmStatus turns it into the value passed to
	 * Alertbox, and it decides whether accepting starts the close countdown.
	 */
	private boolean isnewalarm;
	/**
	 * True while the looping alarm sound is playing; while set, the new-alarm and remove sounds
	 * are not played over it. It is cleared wherever the player is stopped.
	 */
	private boolean sound_active;
	/**
	 * Flips on each blink so rShowNewAlarm alternates between its two colour schemes.
	 */
	private boolean inverse;
	/**
	 * Music stream volume read at start; StopMediaPlayer and the completion listener of each
	 * one-shot sound put it back.
	 */
	private int volume_org;
	/**
	 * Current step of the volume ramp; reset to 0 before each looping alarm so rSoundVolume starts
	 * from silence.
	 */
	private int volume_step;
	/**
	 * Set before closing on a removal or withdrawal so onDestroy lets the last one-shot sound
	 * finish playing.
	 */
	private boolean finish_flag;
	private New_Alarm parent;
	/**
	 * Pending new alarm text view found in the parent's layout, not in this activity's own content
	 * view.
	 */
	private TextView newalarm;
	private Intent alert_intent;
	private Bundle alertBundle;
	/**
	 * Reused intent for telling the Alertbox about the pending-alarm indicator; each use sets its
	 * action and overwrites the "Alarm_Update" extra.
	 */
	private Intent alertbox_pending_newalarm;
	/**
	 * Reused intent for the user response broadcast; the "Alarm_Response" extra is overwritten
	 * with the current message before each send.
	 */
	private Intent alarm_response;
	
	private AudioManager audioManager;
	
	private View vbtnaccept;
	private View vbtnreject;
	
	/**
	 * Stages of this alarm: NEWALARM awaits the user, ACCEPTED follows accept, CALLING while the
	 * pre-call dialog is open, CONNECTED while the phone is off hook, CALLED once the call ends;
	 * REJECTED, TIMEDOUT and the two withdrawn states are set just before closing.
	 */
	private enum STATE
    {
		NEWALARM,
		ACCEPTED,
		REJECTED,
		TIMEDOUT,
		CALLING,
		CALLED,
		CONNECTED,
        WITHDRAWED,
        WITHDRAWED_SOUND
    }
    private STATE pState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.new_alarm_detail);
	    // The volume is read before the stream is muted; reading it afterwards would store 0, and
	    // StopMediaPlayer would then restore silence.
	    this.audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
	    
	    //Get previous Volume
	    this.volume_org = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    
	    //Mute Sound
	    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	    
		this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    
	    // The message comes from the "NewAlarm" extra; a missing "QueuedAlarm" flag reads as
	    // false.
	    Bundle extras = getIntent().getExtras(); //Get the intent
	    amsg = (Alarm_Message)extras.getParcelable("NewAlarm"); 
	    isQueuedAlarm = extras.getBoolean("QueuedAlarm");
	    	    	    
        /* 1. system_alarm_simple_mode == true -> simple mode, only ACCEPT button shown
           2. system_alarm_simple_mode == false -> ACCEPT/REJECT, unless the alarm's IsHighAlarm flag forces simple mode
         */ 
        if(this.prefs.getBoolean("system_alarm_simple_mode", false) == true)
        {
            this.isSimpleAlarmMode = true;
        }        
        else
        {
            this.isSimpleAlarmMode = false;
            if(this.amsg.Flags[Alarm_Message.IsHighAlarm])    
                this.isSimpleAlarmMode = true;
        } 
        
        // Cleared here so the first trigger (accept, remote acknowledge or a pending-alarm
        // broadcast) may start the close countdown.
        this.isTimeOutRunning = false;
                        
	    //Receive phone and repeated alarm status event
	    IntentFilter intentFilter = new IntentFilter();
	    // Phone state changes drive the call tracking from CALLING to CONNECTED to CALLED. The
	    // alarm handler action carries AlarmVisibility names under "Alarm_Update". The receiver is
	    // unregistered in onDestroy.
	    intentFilter.addAction("android.intent.action.PHONE_STATE");
	    intentFilter.addAction("com.renraro.swanmobile.ALARMHANDLER_EXTRA_INFO");
	    this.registerReceiver(broadcastReceiver, intentFilter);
		 
	    // The cast requires this activity to run inside a New_Alarm parent, whose layout holds the
	    // pending-alarm text.
	    this.parent = (New_Alarm) this.getParent();
	    this.newalarm = (TextView) this.parent.findViewById(R.id.newalarm_pendingalarm_text);
	    
	    this.alertbox_pending_newalarm = new Intent(); 
	    this.alarm_response = new Intent(); 
	    // Every status report, from ACCEPTED to the final OFF_UI, goes out on this one action.
	    this.alarm_response.setAction("com.renraro.swanmobile.USER_ALARM_RESPONSE");
	    	    
	    this.btnaccept = (Button) this.findViewById(R.id.newalarm_acceptbutton);
	    this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
	    this.vbtnaccept = this.findViewById(R.id.newalarm_acceptbutton);
	    this.vbtnaccept.setOnClickListener(this);

	    this.btnreject = (Button) this.findViewById(R.id.newalarm_rejectbutton);
	    this.btnreject.setCompoundDrawablesWithIntrinsicBounds(R.drawable.reject, 0, 0, 0);
	    this.vbtnreject = this.findViewById(R.id.newalarm_rejectbutton);
		this.vbtnreject.setOnClickListener(this);
		    
        // Simple mode hides reject completely (GONE also frees its space) and uses the simple
        // accept label; the branches below may relabel accept again.
        if(this.isSimpleAlarmMode == true)
        {
            this.btnreject.setVisibility(View.GONE);  //remove alarm
            this.btnaccept.setText(R.string.newalarmaccept_button_simple);
        }
        else
        {
            this.btnreject.setVisibility(View.VISIBLE);
            this.btnaccept.setText(R.string.newalarmaccept_button);
        }   
        
	    // Everything below needs the message; without one the activity closes at once.
	    if (this.amsg != null) {
			this.inverse = false;
			this.isnewalarm = false;
			this.sound_active = false;
			this.finish_flag = false;
		    
	    	//New Alarm, no retry or ack
		    if (!this.amsg.Flags[Alarm_Message.IsOldAlarm] ) {
		    	//vibrate only first time
				if (this.amsg.Vibrate > 0) {
					// Vibration starts 100 ms later, and rVibrate repeats it until amsg.Vibrate
					// counts down to 0; removing first keeps a single chain running.
					this.hVibrate.removeCallbacks(this.rVibrate);
					this.hVibrate.postDelayed(this.rVibrate,100);
				}
				if (this.amsg.Status == AlarmStatus.ACCEPTED){ //accepted 
					// An alarm that already arrives accepted skips NEWALARM, so its accept button
					// acts at once as the call or finish button; it gets only a short non-looping
					// reminder sound, which leaves sound_active false.
					this.pState = STATE.ACCEPTED;
					
					//alarm accepted but not converted to call -> repeated alarm notifications 
					if (this.amsg.Flags[Alarm_Message.Sound]){
				        if(this.isSimpleAlarmMode == true)
				            this.PlayRepeatedAlarmNotification();
				        else
				            this.PlayRepeatedAlarmNotification();
					}
					//No Phone #
				    if (this.amsg.ClientPhoneNumber.length() == 0){
				    
				        if(this.isSimpleAlarmMode == true)
				        {  
				            this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
				            this.btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
				        }
				        else
				        {
		                    this.btnaccept.setText(R.string.newalarmcall_button);
		                    this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
		                    this.btnaccept.setEnabled(false);
		                    this.btnreject.setText(R.string.newalarmbreak_button);
				        }
					}
					//Must check if phone is ready (sim card etc. ...)
					else{
					    // Calling needs a ready SIM; any other SIM state leaves the call button
					    // disabled.
					    TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
					    int sim_state = mTelephonyMgr.getSimState();
					    
					    if(this.isSimpleAlarmMode == true)
					    {  
					        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
		                    this.btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
					    }
	                    else if (sim_state == TelephonyManager.SIM_STATE_READY){
	                        this.btnaccept.setText(R.string.newalarmcall_button);
	                        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
	                        this.btnaccept.setEnabled(true);
	                        this.btnreject.setText(R.string.newalarmbreak_button);
	                    }
	                    else{
	                        this.btnaccept.setText(R.string.newalarmcall_button);
	                        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
	                        this.btnaccept.setEnabled(false);
	                        this.btnreject.setText(R.string.newalarmbreak_button);
	                    }
				    }
				} 
				
				else{ //new or old alarm 
					// Fresh alarm still awaiting the user; what follows picks the sound and, for
					// remote-acknowledge alarms, accepts automatically.
					this.pState = STATE.NEWALARM;
					
					//Queued alarm: show the pending new alarm indicator
					if (this.isQueuedAlarm == true){
				        // The blink runnable first runs after 10 ms and then reposts itself every
				        // 750 ms until removed.
				        this.isnewalarm = true;
					    this.hShowNewAlarm.removeCallbacks(this.rShowNewAlarm); 
			            this.hShowNewAlarm.postDelayed(this.rShowNewAlarm,10); 
					    this.newalarm.setVisibility(View.VISIBLE);
		                // A broadcast tells the Alertbox to show its own pending-alarm indicator
		                // as well.
		                this.alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS"); 
		                this.alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmVisibility.SHOW_PENDING.toString());
		                this.sendBroadcast(this.alertbox_pending_newalarm);
					}
				    
					if (this.amsg.Flags[Alarm_Message.Sound]) {
					    if(this.isSimpleAlarmMode == true) 
					    { 
					        // In simple mode the looping sound runs until two seconds before the
					        // alarm's remaining time ends; for example Remaining_Time 12 posts
					        // rSoundTime after (12 - 2) * 1000 = 10000 ms. With 2 or less nothing
					        // plays.
					        if (this.amsg.Remaining_Time > 2){
		                        if (this.amsg.Flags[Alarm_Message.IsHighAlarm]) {
		                            // A high alarm of type PATIENT_CALL_ACK does not ring; it is
		                            // acknowledged automatically with a short sound and reported
		                            // as AUTO_ACCEPTED.
		                            if (this.amsg.Alarm_Type != AlarmTypes.PATIENT_CALL_ACK)
		                            { 
		                                // The looping sound starts at volume 0; rSoundVolume,
		                                // first run 100 ms later, raises it step by step, while
		                                // rSoundTime stops it when its delay runs out.
		                                this.playnotification(R.raw.high_alarm,true); 
		                                this.volume_step = 0; 
		                                this.sound_active = true; 
		                                this.hSoundtime.removeCallbacks(this.rSoundTime);  
		                                this.hSoundtime.postDelayed(this.rSoundTime,(this.amsg.Remaining_Time - 2) * 1000);  
		                                this.hSoundVolume.removeCallbacks(this.rSoundVolume);  
		                                this.hSoundVolume.postDelayed(this.rSoundVolume,100);  
		                            } 
		                            else 
		                            { 
		                                this.PlayRemoteAcknowledgeAlarmNotification();
		                                this.btnaccept.setText(R.string.newalarmaccept_button_simple);    
		                                // The close countdown starts here only if a new alarm is
		                                // already pending; otherwise a later SHOW_PENDING
		                                // broadcast starts it.
		                                this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
		                                
		                                if (this.isnewalarm){
		                                    if(this.isTimeOutRunning == false) {
			                                    this.isTimeOutRunning = true;
					                            this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
			                                    this.hNewAlarmTimeout.postDelayed(this.rNewAlarmTimeout,ALARM_TIMEOUT); //30seconds for new alarm alert box timeout
		                                    } 
		                                } 
		                                
		                                //Remote ACK
		                                this.pState = STATE.ACCEPTED;
		                                // pState is already ACCEPTED, so the accept button now
		                                // finishes the alarm; the message reaches the alarm
		                                // handler as AUTO_ACCEPTED.
		                                this.amsg.Status = AlarmStatus.AUTO_ACCEPTED; 
		                                this.alarm_response.putExtra("Alarm_Response", this.amsg); 
		                                this.sendBroadcast(this.alarm_response); 
		                            } 
		                        } 
		                        else 
		                        { 
		                            this.playnotification(R.raw.alarm,true);  
	                                this.volume_step = 0;  
	                                this.sound_active = true;  
	                                this.hSoundtime.removeCallbacks(this.rSoundTime);   
	                                this.hSoundtime.postDelayed(this.rSoundTime,(this.amsg.Remaining_Time - 2) * 1000);
	                                this.hSoundVolume.removeCallbacks(this.rSoundVolume);  
	                                this.hSoundVolume.postDelayed(this.rSoundVolume,100);   
	                            } 
                            }
					    }
					    else 
		                { 
					        // Outside simple mode the sound lasts SoundTime seconds when the alarm
					        // has longer than that left, otherwise Remaining_Time - 2 seconds. For
					        // example SoundTime 20 with Remaining_Time 15 takes the fallback and
					        // rings 13 s; Remaining_Time 2 rings not at all.
					        if (this.amsg.Remaining_Time > this.amsg.SoundTime) {
                                if (this.amsg.Flags[Alarm_Message.IsHighAlarm]) {
                                    if (this.amsg.Alarm_Type != AlarmTypes.PATIENT_CALL_ACK) {
                                        this.playnotification(R.raw.high_alarm,true); 
                                        this.volume_step = 0; 
                                        this.sound_active = true; 
                                        this.hSoundtime.removeCallbacks(this.rSoundTime);  
                                        this.hSoundtime.postDelayed(this.rSoundTime,this.amsg.SoundTime * 1000);  
                                        this.hSoundVolume.removeCallbacks(this.rSoundVolume);  
                                        this.hSoundVolume.postDelayed(this.rSoundVolume,100);  
                                    } 
                                    else 
                                    { 
                                        this.PlayRemoteAcknowledgeAlarmNotification();
                                        this.btnaccept.setText(R.string.newalarmaccept_button_simple);    
                                        this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
                                        
                                        if (this.isnewalarm){
		                                    if(this.isTimeOutRunning == false) {
			                                    this.isTimeOutRunning = true;
					                            this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
			                                    this.hNewAlarmTimeout.postDelayed(this.rNewAlarmTimeout,ALARM_TIMEOUT); //30seconds for new alarm alert box timeout
		                                    } 
                                        } 
                                        
                                        //Remote ACK
                                        this.pState = STATE.ACCEPTED;
                                        this.amsg.Status = AlarmStatus.AUTO_ACCEPTED; 
                                        this.alarm_response.putExtra("Alarm_Response", this.amsg); 
                                        this.sendBroadcast(this.alarm_response); 
                                    }
                                } 
                                else 
                                { 
                                    this.playnotification(R.raw.alarm,true);  
                                    this.volume_step = 0;  
                                    this.sound_active = true;  
                                    this.hSoundtime.removeCallbacks(this.rSoundTime);   
                                    this.hSoundtime.postDelayed(this.rSoundTime,this.amsg.SoundTime * 1000);
                                    this.hSoundVolume.removeCallbacks(this.rSoundVolume);  
                                    this.hSoundVolume.postDelayed(this.rSoundVolume,100);   
                                } 
                            }
                            else if(this.amsg.Remaining_Time > 2)
                            {
                                // The fallback uses the normal alarm sound even for a high alarm.
                                this.playnotification(R.raw.alarm,true);
                                this.volume_step = 0;
                                this.sound_active = true;
                                this.hSoundtime.removeCallbacks(this.rSoundTime); 
                                this.hSoundtime.postDelayed(this.rSoundTime,(this.amsg.Remaining_Time - 2) * 1000); 
                                this.hSoundVolume.removeCallbacks(this.rSoundVolume); 
                                this.hSoundVolume.postDelayed(this.rSoundVolume,100); 
							} 
						}
					}
				} //status	
			} 
			
			//ACKED
		    else {
				// Reopened, already acknowledged alarm: no sound or vibration, only the buttons
				// for finishing or calling.
				this.pState = STATE.ACCEPTED;
				   		    				    
				if (this.amsg.ClientPhoneNumber.length() == 0){ //acked but no phone #
				    if(this.isSimpleAlarmMode == true)
				    {  
				        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
				        this.btnaccept.setText(R.string.newalarmaccept_button_simple);    
				    }
				    else
				    { 
                        this.btnaccept.setText(R.string.newalarmcall_button);
                        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
                        this.btnaccept.setEnabled(false);
                        this.btnreject.setText(R.string.newalarmbreak_button);
				    }
				}
				else{ //ack'd and phone #
				    TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
					int sim_state = mTelephonyMgr.getSimState();
					
					if(this.isSimpleAlarmMode == true)
                    {  
                        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.accept, 0, 0, 0);
                        this.btnaccept.setText(R.string.newalarmaccept_button_simple);
                    }
					else if (sim_state == TelephonyManager.SIM_STATE_READY){
                        this.btnaccept.setText(R.string.newalarmcall_button);
                        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
                        this.btnaccept.setEnabled(true);
                        this.btnreject.setText(R.string.newalarmbreak_button);
                    }
                    else{
                        this.btnaccept.setText(R.string.newalarmcall_button);
                        this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call2, 0, 0, 0);
                        this.btnaccept.setEnabled(false);
                        this.btnreject.setText(R.string.newalarmbreak_button);
                    }
				}
			}
			
			// The text views are filled for every non-null message, whichever branch ran above.
			this.tName = (TextView) this.findViewById(R.id.newalarmname_text);
			this.tAddress = (TextView) this.findViewById(R.id.newalarmaddress_text);
			this.tDetails = (TextView) this.findViewById(R.id.newalarmdetails_text);
			this.tPhone = (TextView) this.findViewById(R.id.newalarmphone_text);
		
			//List Items
			this.tName.setText(this.amsg.Name);
			this.tAddress.setText(this.amsg.Address);

			//Details
			this.tDetails.setText(this.amsg.Details);
			
			// Only the display form of the number is shown; dialling uses ClientPhoneNumber.
			this.tPhone.setText(this.amsg.ClientPhoneNumber_UI);
			
			//Google navigation
         	if (this.prefs.getBoolean("PREF_NAVIGATION_CKH_BOX", false) == true)
         	{
         		this.tAddress.setOnClickListener(this);
    			this.tAddress.setTextColor(getResources().getColor(R.color.blue));
                // The plain address is saved before the text is replaced by an underlined span;
                // the touch handler builds the navigation URI from the saved string.
                this.sGoogleAddress = (String) this.tAddress.getText(); 
                   
                SpannableString contentUnderline = new SpannableString(this.sGoogleAddress);
                contentUnderline.setSpan(new UnderlineSpan(), 0, contentUnderline.length(), 0);
                this.tAddress.setText(contentUnderline);
                
             	// The touch listener returns true for every event, so it consumes the touches
             	// itself: bold on press, then on release normal text, a short vibration and the
             	// navigation request.
             	this.tAddress.setOnTouchListener( new OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) 
                    {
                    	if (event.getAction() == MotionEvent.ACTION_DOWN)
                    	{
                        	AlarmDetailTab.this.tAddress.setTypeface(Typeface.DEFAULT_BOLD);
                    	}
                    	
                    	if (event.getAction() == MotionEvent.ACTION_UP)
                    	{
                    		AlarmDetailTab.this.pVibrator.vibrate(40);
                    		AlarmDetailTab.this.tAddress.setTypeface(Typeface.DEFAULT);
                    		
        					// If no installed app handles the navigation URI, the failure is
        					// logged and nothing else happens.
        					Intent gi = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + sGoogleAddress)); 
							try{
							    AlarmDetailTab.this.startActivity(gi);						    
							}
							catch (ActivityNotFoundException ae)
							{
								LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Navigation failed: " + ae.getMessage());
							}
                    	}
                    	return true;
                    }
                }); 
         	}
         	else
         	{
         		this.tAddress.setTextColor(getResources().getColor(R.color.black1));
         	}
		}
	    else //amsg == null
	    	this.endActivity();
	    	
	}
	
	/**
	 * Empty override: the back key does nothing, so the screen closes only through the paths that
	 * call endActivity.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onResume() {
		// The vibrator is fetched here; the button handlers, the address link, the timeout and
		// rVibrate all use this field.
		this.pVibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		this.pVibrator.vibrate(40);
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		if (this.pMediaPlayer != null) {
            if (this.finish_flag == true){
                // wait for the last notification sound; a looping alarm would never end
                while(!this.pMediaPlayer.isLooping() && this.pMediaPlayer.isPlaying()) ;
            }
		}
		// Also restores the volume muted in onCreate when no sound was ever played
		this.StopMediaPlayer();
		this.sound_active = false;
        // Any remaining timers are cancelled so none fires after the activity is gone.
        this.hSoundtime.removeCallbacks(this.rSoundTime); 
        this.hSoundVolume.removeCallbacks(this.rSoundVolume); 
		this.hShowNewAlarm.removeCallbacks(this.rShowNewAlarm); 
        this.hVibrate.removeCallbacks(this.rVibrate); 
     			    
		this.unregisterReceiver(this.broadcastReceiver);
		// Unless a remote acknowledgement set REMOTE_ACCEPTED, the last report is OFF_UI, sent
		// even after an earlier FINISHED or REJECTED broadcast.
		if (this.amsg.Status != AlarmStatus.REMOTE_ACCEPTED)
		    this.amsg.Status = AlarmStatus.OFF_UI;
		this.alarm_response.putExtra("Alarm_Response", this.amsg);
		this.sendBroadcast(this.alarm_response);
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The dialog result is handled by the state at the time it returns; result codes are
		// compared with Alertbox.ReturnCode ordinals.
		switch (this.pState) {
		case NEWALARM:
			{
				// In NEWALARM the dialog is the reject confirmation, so its OK means reject: sound
				// stops and REJECTED is reported before closing. Its other results leave the alarm
				// as it was.
				if (resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal()){ //Ok
					this.StopMediaPlayer();
					this.pVibrator.vibrate(40);
					this.sound_active = false;
					this.hSoundtime.removeCallbacks(this.rSoundTime); 
					this.pState = STATE.REJECTED;
					this.amsg.Status = AlarmStatus.REJECTED;
					this.alarm_response.putExtra("Alarm_Response", this.amsg);
					this.sendBroadcast(this.alarm_response);
					this.endActivity();
				}
				if (resultCode == Alertbox.ReturnCode.REJECTED.ordinal()){ //Reject
				}
				if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()){ //Timedout
				}
			}
			break;
		case ACCEPTED:
			{
				// In ACCEPTED the dialog is the terminate confirmation; OK cancels the close
				// countdown and finishes the alarm.
				if (resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal()){ //Ok
					this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
					this.pVibrator.vibrate(40);
					this.amsg.Status = AlarmStatus.FINISHED;
					this.alarm_response.putExtra("Alarm_Response", this.amsg);
					this.sendBroadcast(this.alarm_response);
					this.endActivity();
				}
				if (resultCode == Alertbox.ReturnCode.REJECTED.ordinal()){ //Reject
				}
				if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()){ //Timedout
				}
			}
			break;
		case CALLING:
			{
				// The pre-call dialog shows with its buttons hidden, so its timeout is the normal
				// way on: the client number is then dialled. The OFFHOOK and IDLE phone states
				// later move pState to CONNECTED and CALLED.
				if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()){ //Timedout
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + this.amsg.ClientPhoneNumber));
						this.startActivity(callIntent);
					}
					catch (ActivityNotFoundException ae)
					{
						LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Call failed: " + ae.getMessage());
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	 
	@Override
	public void onClick(View v) {
        TelephonyManager mTelephonyMgr;
        Alarm_Message.AlarmStatus save_status;
        
	    // Only the two buttons are handled; a click from the address text falls to default.
	    switch (v.getId()) {
		case R.id.newalarm_acceptbutton:
			switch (this.pState) {
			// Accepting a fresh alarm stops sound and vibration and reports ACCEPTED.
			case NEWALARM:
				{
				    // In simple mode accept only acknowledges; the break leaves the state switch,
				    // and the next press, now in ACCEPTED, finishes.
				    if(this.isSimpleAlarmMode == true)
			        {
				        this.StopMediaPlayer(); 
                        this.hVibrate.removeCallbacks(this.rVibrate); 
		                this.sound_active = false;  
		                this.pVibrator.vibrate(40);  
		                this.btnaccept.setText(R.string.newalarmaccept_button_simple_remove);
		                
                        this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
		                if (this.isnewalarm)
		                { 
		                    if(this.isTimeOutRunning == false)
		                    {
		                        this.isTimeOutRunning = true;
		                        this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
		                        this.hNewAlarmTimeout.postDelayed(this.rNewAlarmTimeout,ALARM_TIMEOUT); //30seconds for new alarm alert box timeout
		                    } 
		                } 
		                
		                this.pState = STATE.ACCEPTED;
		                this.amsg.Status = AlarmStatus.ACCEPTED;                           
		                this.alarm_response.putExtra("Alarm_Response", this.amsg);
		                this.sendBroadcast(this.alarm_response);
				    	break;
				    }
				    
                    // If another alarm is pending, the 30-second countdown starts so this accepted
                    // alarm closes on its own.
                    this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
                    if (this.isnewalarm){
                        if(this.isTimeOutRunning == false) {
	                        this.isTimeOutRunning = true;
	    		            this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
	    		            this.hNewAlarmTimeout.postDelayed(this.rNewAlarmTimeout,ALARM_TIMEOUT); //30seconds for new alarm alert box timeout
                        } 
                    } 
                    
					this.StopMediaPlayer();
					this.hVibrate.removeCallbacks(this.rVibrate); 
					this.sound_active = false;
					this.pVibrator.vibrate(40);
					this.pState = STATE.ACCEPTED;
					this.amsg.Status = AlarmStatus.ACCEPTED;                           
					this.alarm_response.putExtra("Alarm_Response", this.amsg);
					this.sendBroadcast(this.alarm_response);
					//Button label depends on having ph # and if calling is allowed. 
					//Check if ph # else terminate after accept
					if (this.amsg.ClientPhoneNumber.length() == 0){ //acked but no phone#
					    this.amsg.Status = AlarmStatus.FINISHED;
		                this.alarm_response.putExtra("Alarm_Response", this.amsg);
		                this.sendBroadcast(this.alarm_response);		                
                        this.endActivity();
					}
					else{
					    mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
					    if (mTelephonyMgr.getSimState() == TelephonyManager.SIM_STATE_READY){
                            this.btnaccept.setText(R.string.newalarmcall_button);
                            this.btnreject.setText(R.string.newalarmbreak_button);
                            this.btnaccept.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_call, 0, 0, 0);
					    }
                        else{
                            this.amsg.Status = AlarmStatus.FINISHED;
                            this.alarm_response.putExtra("Alarm_Response", this.amsg);
                            this.sendBroadcast(this.alarm_response);                         
                            this.endActivity();                            
                        }
					}
				}
				break;
			case ACCEPTED:	// method not used since button changes after acceptance
			case CALLED:		//button ('Call') should be disabled if in these states
                // In simple mode the second press finishes the alarm without any call.
                if(this.isSimpleAlarmMode == true)
                {
                    this.pVibrator.vibrate(40);
                    this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
                    this.amsg.Status = AlarmStatus.FINISHED;
                    this.alarm_response.putExtra("Alarm_Response", this.amsg);
                    this.sendBroadcast(this.alarm_response);
                    this.endActivity();

                    break;
                }
                
				this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
				this.pVibrator.vibrate(40);
				// CALLING makes onActivityResult dial when the dialog times out, and lets the
				// OFFHOOK phone state advance to CONNECTED.
				this.pState = STATE.CALLING;
				//Send notification
                save_status = this.amsg.Status;
				// OFFHOOK goes out only in this broadcast; the saved status is put back right
				// after, so the message keeps its real status.
				this.amsg.Status = AlarmStatus.OFFHOOK;   
				this.alarm_response.putExtra("Alarm_Response", this.amsg);
				this.sendBroadcast(this.alarm_response);
                this.amsg.Status = save_status; 
				
				this.alertBundle = new Bundle(); 
				this.alertBundle.putInt("Alert_Icon", R.drawable.alert);

				// The dialog text joins the client name, CancelCode and ExtendCode with fixed
				// strings between them.
				this.alertBundle.putString("Alert_Text", 
					this.getString(R.string.newalarm_dialup_info_text) + Character.toString(' ') + this.tName.getText() + "\n\n" +
					this.getString(R.string.newalarm_dialup_info_text1) + Character.toString(' ') + this.amsg.CancelCode + Character.toString(' ') +
					this.getString(R.string.newalarm_dialup_info_text2) + this.getString(R.string.newalarm_dialup_info_text1) + Character.toString(' ') +
					this.amsg.ExtendCode + Character.toString(' ') + this.getString(R.string.newalarm_dialup_info_text3));

				this.alertBundle.putString("Alert_Accept_Button_Text", this.getString(R.string.newalarm_alert_accept_btn_text)); 
				this.alertBundle.putString("Alert_Reject_Button_Text", this.getString(R.string.newalarm_alert_reject_btn_text)); 
				this.alertBundle.putBoolean("Alert_Accept_Vibrate", false); 
				this.alertBundle.putBoolean("Alert_Reject_Vibrate", false); 
				// Shown for a set time with buttons hidden, so the dialog ends by timing out,
				// which onActivityResult takes as the signal to dial.
				this.alertBundle.putInt("Alert_ShowTime", 5); 
				this.alertBundle.putBoolean("Alert_HideButtons", true);
				this.alertBundle.putInt("Alert_NewAlarm", this.getNewAlarmStatus());
				this.alert_intent = new Intent(this, Alertbox.class);
				this.alert_intent.putExtra("alertMessage", this.alertBundle);
				// Request code 1234 is the code endActivity passes to finishActivity, so closing
				// this screen also closes an open Alertbox.
				this.startActivityForResult(this.alert_intent, 1234);
				break;
			default:
				break;
			}
			break;
		case R.id.newalarm_rejectbutton:
            switch (this.pState)
            { 
            // Reject on a fresh alarm only opens a confirmation dialog; the alarm is rejected in
            // onActivityResult when that dialog returns OK.
            case NEWALARM:
                {
                	this.pVibrator.vibrate(40);
    				this.alertBundle = new Bundle(); 
    				this.alertBundle.putInt("Alert_Icon", R.drawable.alert);

    				this.alertBundle.putString("Alert_Text", this.getString(R.string.newalarm_alert_reject_text)); 
    				
    				this.alertBundle.putString("Alert_Accept_Button_Text", this.getString(R.string.newalarm_alert_accept_btn_text)); 
    				this.alertBundle.putString("Alert_Reject_Button_Text", this.getString(R.string.newalarm_alert_reject_btn_text)); 
    				this.alertBundle.putBoolean("Alert_Accept_Vibrate", false); 
    				this.alertBundle.putBoolean("Alert_Reject_Vibrate", false); 
    				this.alertBundle.putInt("Alert_ShowTime", 0); 
    				this.alertBundle.putBoolean("Alert_HideButtons", false);
    				this.alertBundle.putInt("Alert_NewAlarm", this.getNewAlarmStatus());
    				this.alert_intent = new Intent(this, Alertbox.class);
    				this.alert_intent.putExtra("alertMessage", this.alertBundle);
    				this.startActivityForResult(this.alert_intent, 1234);
                }
                break;
            case CALLING:
            // For a fresh alarm, reject here asks whether to terminate; an IsOldAlarm one just
            // closes and is reported only by onDestroy as OFF_UI.
            case ACCEPTED:
                this.pVibrator.vibrate(40);
                if (!this.amsg.Flags[Alarm_Message.IsOldAlarm])
                {
    				this.alertBundle = new Bundle(); 
    				this.alertBundle.putInt("Alert_Icon", R.drawable.alert);

    				this.alertBundle.putString("Alert_Text", this.getString(R.string.newalarm_alert_terminate_text)); 
    				
    				this.alertBundle.putString("Alert_Accept_Button_Text", this.getString(R.string.newalarm_alert_accept_btn_text)); 
    				this.alertBundle.putString("Alert_Reject_Button_Text", this.getString(R.string.newalarm_alert_reject_btn_text)); 
    				this.alertBundle.putBoolean("Alert_Accept_Vibrate", false); 
    				this.alertBundle.putBoolean("Alert_Reject_Vibrate", false); 
    				this.alertBundle.putInt("Alert_ShowTime", 0); 
    				this.alertBundle.putBoolean("Alert_HideButtons", false);
    				this.alertBundle.putInt("Alert_NewAlarm", this.getNewAlarmStatus());
    				this.alert_intent = new Intent(this, Alertbox.class);
    				this.alert_intent.putExtra("alertMessage", this.alertBundle);
    				this.startActivityForResult(this.alert_intent, 1234);
                    break;
                }
                this.endActivity();
                break;
            // After the call, reject is the break button: fresh alarms report FINISHED before
            // closing, old ones just close.
            case CALLED:
            case CONNECTED:
                this.pVibrator.vibrate(40);
                if (!this.amsg.Flags[Alarm_Message.IsOldAlarm])
                {                    
					this.amsg.Status = AlarmStatus.FINISHED;                           
					this.alarm_response.putExtra("Alarm_Response", this.amsg);
					this.sendBroadcast(this.alarm_response);
                    this.endActivity();
                    break;
                }
                this.endActivity();
				break;
            default:
                break;
            }			
			break;
		default:
			break;
		} 
	}
	
	/**
	 * Handles both registered actions; one intent may carry a phone state, an alarm update or
	 * neither, and each known value is checked in turn.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();           
            if (extras != null)
            {
            	String ring_state = extras.getString(TelephonyManager.EXTRA_STATE);
            	String alarm_state = extras.getString("Alarm_Update");
            		
                if (ring_state != null)
                {
                	if (ring_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                	{
                	}
                	// OFFHOOK counts only while CALLING, so phone activity outside this flow
                	// leaves pState alone.
                	if (ring_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && AlarmDetailTab.this.pState == STATE.CALLING)
                	{
                	    AlarmDetailTab.this.pState = STATE.CONNECTED;
                	}
                	// A return to IDLE after CONNECTED means the call ended: IsCalled is set, then
                	// the alarm goes either to a service with the OLD_ALARM_STATUS action
                	// (IsOldAlarm set) or out as FINISHED, and the screen closes.
                	if (ring_state.equals(TelephonyManager.EXTRA_STATE_IDLE) && AlarmDetailTab.this.pState == STATE.CONNECTED)
                	{
                	    AlarmDetailTab.this.pState = STATE.CALLED;
                	    //Send notification
                	    AlarmDetailTab.this.amsg.Flags[Alarm_Message.IsCalled] = true;
        				if (AlarmDetailTab.this.amsg.Flags[Alarm_Message.IsOldAlarm] )
        				{ 
                            Intent old_alarm_status_intent = new Intent(); 
    						old_alarm_status_intent.setAction("com.renraro.swanmobile.OLD_ALARM_STATUS"); 
    						old_alarm_status_intent.putExtra("AlarmToUpdate", AlarmDetailTab.this.amsg);
    						AlarmDetailTab.this.startService(old_alarm_status_intent); 
    						AlarmDetailTab.this.endActivity();
        				}
        				else 
        				{ //old 
			                AlarmDetailTab.this.amsg.Status = AlarmStatus.FINISHED; 
	    			        //Send notification
					        AlarmDetailTab.this.alarm_response.putExtra("Alarm_Response", AlarmDetailTab.this.amsg);
					        AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alarm_response);
				        	AlarmDetailTab.this.endActivity();		
        				}
                	}
                }
                
                if (alarm_state != null)
                {
                    // Show box for new alarms and old alarm state information
                	if (alarm_state.equals(AlarmVisibility.SHOW_PENDING.toString()))
                	{
                	    AlarmDetailTab.this.isnewalarm = true;
        			    AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm); 
        	            AlarmDetailTab.this.hShowNewAlarm.postDelayed(AlarmDetailTab.this.rShowNewAlarm,10); 
    				    AlarmDetailTab.this.newalarm.setVisibility(View.VISIBLE);
	                    
		                //Set pending alarm box
		                AlarmDetailTab.this.alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS"); 
		                AlarmDetailTab.this.alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmVisibility.SHOW_PENDING.toString());
		                AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alertbox_pending_newalarm);
		                
    				    if ((AlarmDetailTab.this.pState == STATE.ACCEPTED) && (AlarmDetailTab.this.amsg.Flags[Alarm_Message.IsOldAlarm] == false) && (AlarmDetailTab.this.isTimeOutRunning == false)) {
	                        AlarmDetailTab.this.isTimeOutRunning = true;
	                        AlarmDetailTab.this.hNewAlarmTimeout.removeCallbacks(AlarmDetailTab.this.rNewAlarmTimeout);
	                        AlarmDetailTab.this.hNewAlarmTimeout.postDelayed(AlarmDetailTab.this.rNewAlarmTimeout,ALARM_TIMEOUT); //30seconds for new alarm alert box timeout
        			    } //accepted 
                	}
                	
                	if (alarm_state.equals(AlarmVisibility.SHOW_PENDING_WITHSOUND.toString()))
                	{
                        AlarmDetailTab.this.isnewalarm = true;
        			    AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm); 
        	            AlarmDetailTab.this.hShowNewAlarm.postDelayed(AlarmDetailTab.this.rShowNewAlarm,10); 
    			        AlarmDetailTab.this.newalarm.setVisibility(View.VISIBLE);
	                    
               		    // The short new-alarm sound plays only when no looping alarm is ringing;
               		    // either way the Alertbox is told SHOW_PENDING, the variant without sound.
               		    if (AlarmDetailTab.this.sound_active == false)
        				{
        					AlarmDetailTab.this.PlayNewAlarmNotification();
        					
        					AlarmDetailTab.this.alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS"); 
        					AlarmDetailTab.this.alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmVisibility.SHOW_PENDING.toString());
        				    AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alertbox_pending_newalarm);
                        }
                        else
                        { 
        					AlarmDetailTab.this.alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS"); 
        					AlarmDetailTab.this.alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmVisibility.SHOW_PENDING.toString());
        				    AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alertbox_pending_newalarm);
	                    }

    				    if ((AlarmDetailTab.this.pState == STATE.ACCEPTED) && (AlarmDetailTab.this.amsg.Flags[Alarm_Message.IsOldAlarm] == false) && (AlarmDetailTab.this.isTimeOutRunning == false)) {
	                        AlarmDetailTab.this.isTimeOutRunning = true;
	                        AlarmDetailTab.this.hNewAlarmTimeout.removeCallbacks(AlarmDetailTab.this.rNewAlarmTimeout);
	                        AlarmDetailTab.this.hNewAlarmTimeout.postDelayed(AlarmDetailTab.this.rNewAlarmTimeout,ALARM_TIMEOUT); //30seconds for new alarm alert box timeout
    				    }
				    } 
					
                	// The pending alarm is gone: the countdown is cancelled and its flag cleared
                	// so a later pending alarm can start a fresh one, and the indicator is hidden
                	// here and in the Alertbox.
                	if (alarm_state.equals(AlarmVisibility.REMOVE_PENDING.toString()))
                	{
                        AlarmDetailTab.this.isTimeOutRunning = false;
                        AlarmDetailTab.this.hNewAlarmTimeout.removeCallbacks(AlarmDetailTab.this.rNewAlarmTimeout);  
                	    AlarmDetailTab.this.isnewalarm = false;
						AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm); 
			            AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);
	
		                //Set pending alarm box
		                AlarmDetailTab.this.alertbox_pending_newalarm.setAction("com.renraro.swanmobile.PENDING_NEWALARM_STATUS"); 
		                AlarmDetailTab.this.alertbox_pending_newalarm.putExtra("Alarm_Update", AlarmVisibility.REMOVE_PENDING.toString());
		                AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alertbox_pending_newalarm);
                	}
                	
                	if (alarm_state.equals(AlarmVisibility.REMOVE_WITHSOUND.toString()))
                	{
                        // && binds tighter than ||, so this reads NEWALARM || (ACCEPTED && simple
                        // mode): an unanswered alarm, or a simple-mode alarm that was only
                        // acknowledged, is reported TIMEDOUT. ACCEPTED outside simple mode sends
                        // nothing here.
                        if (AlarmDetailTab.this.pState == STATE.NEWALARM || (AlarmDetailTab.this.pState == STATE.ACCEPTED) && (AlarmDetailTab.this.isSimpleAlarmMode == true))
                        {
	                        //for simple AlarmMode no remote ack coming back to Server
				            AlarmDetailTab.this.pState = STATE.TIMEDOUT;				            
                            AlarmDetailTab.this.amsg.Status = AlarmStatus.TIMEDOUT;                           
                            AlarmDetailTab.this.alarm_response.putExtra("Alarm_Response", AlarmDetailTab.this.amsg);
                            AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alarm_response);
                        }
                        AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm);
                        AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);
                        
                        // The remove sound plays only when no looping alarm is active; finish_flag
                        // then makes onDestroy wait for it to end.
                        if (AlarmDetailTab.this.sound_active == false)
				        {
				            AlarmDetailTab.this.PlayRemoveAlarmNotification();
				        }

	 		            AlarmDetailTab.this.finish_flag = true;
				        AlarmDetailTab.this.endActivity();
                	}
                		
                	// Same handling as REMOVE_WITHSOUND, without the remove sound.
                	if (alarm_state.equals(AlarmVisibility.REMOVE.toString()))
                	{
                        if (AlarmDetailTab.this.pState == STATE.NEWALARM || (AlarmDetailTab.this.pState == STATE.ACCEPTED) && (AlarmDetailTab.this.isSimpleAlarmMode == true))
                        { 
	                        //for simple AlarmMode no remote ack coming back to Server
				            AlarmDetailTab.this.pState = STATE.TIMEDOUT;				            
                            AlarmDetailTab.this.amsg.Status = AlarmStatus.TIMEDOUT;                           
                            AlarmDetailTab.this.alarm_response.putExtra("Alarm_Response", AlarmDetailTab.this.amsg);
                            AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alarm_response);
                    	}
		                AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm);
	        		    AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);

	 		            AlarmDetailTab.this.finish_flag = true;
				        AlarmDetailTab.this.endActivity();
                	}
 				    
                	if (alarm_state.equals(AlarmVisibility.WITHDRAW_WITHSOUND.toString()))
                	{
    			    	// The player is stopped and sound_active cleared first, so the check below
    			    	// always passes and the remove sound always plays.
    			    	AlarmDetailTab.this.StopMediaPlayer();
		                AlarmDetailTab.this.sound_active = false;
                        if (AlarmDetailTab.this.pState == STATE.NEWALARM || (AlarmDetailTab.this.pState == STATE.ACCEPTED))
			            {  
			                AlarmDetailTab.this.pState = STATE.WITHDRAWED_SOUND;
 		            	}
    				    AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm);
                        AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);
                        
                        if (AlarmDetailTab.this.sound_active == false)
				        {
				            AlarmDetailTab.this.PlayRemoveAlarmNotification();
				        }                        
                        
	 		            AlarmDetailTab.this.finish_flag = true;
				        AlarmDetailTab.this.endActivity();
                	}
 				    
                	// A silent withdrawal stops the sound only in NEWALARM or ACCEPTED; in other
                	// states the player is left for onDestroy to stop.
                	if (alarm_state.equals(AlarmVisibility.WITHDRAW.toString()))
                	{
                        if (AlarmDetailTab.this.pState == STATE.NEWALARM || (AlarmDetailTab.this.pState == STATE.ACCEPTED))
			            {  
		                    AlarmDetailTab.this.StopMediaPlayer();
			                AlarmDetailTab.this.sound_active = false;
                            AlarmDetailTab.this.pState = STATE.WITHDRAWED;
 		            	}
		                AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm);
                        AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);

	 		            AlarmDetailTab.this.finish_flag = true;
				        AlarmDetailTab.this.endActivity();
                	}

                	// A remote acknowledgement counts only before the user answered.
                	// REMOTE_ACCEPTED is not broadcast here; onDestroy sends it and keeps it
                	// instead of OFF_UI.
                	if (alarm_state.equals(AlarmVisibility.REMOTE_ACK_WITHSOUND.toString()) && AlarmDetailTab.this.pState == STATE.NEWALARM)
                	{
			            AlarmDetailTab.this.pState = STATE.WITHDRAWED_SOUND;
	                    AlarmDetailTab.this.StopMediaPlayer();
                        AlarmDetailTab.this.sound_active = false;
                	    
			            AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm);
                        AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);
		                
                        if (AlarmDetailTab.this.sound_active == false)
 				        {
 				            AlarmDetailTab.this.PlayRemoveAlarmNotification();
 				        }
 				        AlarmDetailTab.this.finish_flag = true;
                       	AlarmDetailTab.this.amsg.Status = AlarmStatus.REMOTE_ACCEPTED; 
 				        
 				        AlarmDetailTab.this.endActivity();
                	}
                	
                	// Same as REMOTE_ACK_WITHSOUND, without the remove sound.
                	if (alarm_state.equals(AlarmVisibility.REMOTE_ACK.toString()) && AlarmDetailTab.this.pState == STATE.NEWALARM)
                	{
			            AlarmDetailTab.this.pState = STATE.WITHDRAWED;
	                    AlarmDetailTab.this.StopMediaPlayer();
                        AlarmDetailTab.this.sound_active = false;
                	    
			            AlarmDetailTab.this.hShowNewAlarm.removeCallbacks(AlarmDetailTab.this.rShowNewAlarm);
                        AlarmDetailTab.this.newalarm.setVisibility(View.INVISIBLE);
		                
			            AlarmDetailTab.this.finish_flag = true;
                       	AlarmDetailTab.this.amsg.Status = AlarmStatus.REMOTE_ACCEPTED; 
 				        
 				        AlarmDetailTab.this.endActivity();
                	}
                }               
            }
        }
    };
    

    /**
     * Runs ALARM_TIMEOUT ms after being posted and closes the accepted alarm, reporting FINISHED.
     */
    private Runnable rNewAlarmTimeout = new Runnable() {  
        public void run() {  
			AlarmDetailTab.this.hNewAlarmTimeout.removeCallbacks(this);  
			AlarmDetailTab.this.pVibrator.vibrate(40); 
			AlarmDetailTab.this.amsg.Status = AlarmStatus.FINISHED; 
			AlarmDetailTab.this.alarm_response.putExtra("Alarm_Response", AlarmDetailTab.this.amsg); 
			AlarmDetailTab.this.sendBroadcast(AlarmDetailTab.this.alarm_response);
			AlarmDetailTab.this.endActivity();
        }
    };

    /**
     * Ends the looping alarm sound when its time is up; StopMediaPlayer also restores the saved
     * volume and stops the ramp.
     */
    private Runnable rSoundTime = new Runnable() {  
        public void run() {  
			AlarmDetailTab.this.StopMediaPlayer();
			AlarmDetailTab.this.sound_active = false;
        }
    }; 

    /**
     * Raises the music volume one step per run up to VOLUME_SET_ALARM times the stream maximum,
     * spreading VOLUME_ALARM_STEP_TIMEOUT over those steps; a limit of 10 steps, for example,
     * gives VOLUME_ALARM_STEP_TIMEOUT / 10 between runs. Past the limit it keeps reposting without
     * changing the volume until StopMediaPlayer or onDestroy removes it.
     */
    private Runnable rSoundVolume = new Runnable() {  
        public void run() {  
        	int volume_max = (int)(SwanMobile.VOLUME_SET_ALARM * AlarmDetailTab.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	    	AlarmDetailTab.this.volume_step ++;
    	    if (AlarmDetailTab.this.volume_step <= volume_max)
	            AlarmDetailTab.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , AlarmDetailTab.this.volume_step, 0);
		    
            AlarmDetailTab.this.hSoundVolume.postDelayed(this,SwanMobile.VOLUME_ALARM_STEP_TIMEOUT / volume_max); //8 seconds for 100% volume
        }
    }; 
  
    /**
     * Blinks the pending-alarm text every 750 ms by swapping text and background colours,
     * reposting itself until removed.
     */
    private Runnable rShowNewAlarm = new Runnable() {  
        public void run() {
        	
        	if (AlarmDetailTab.this.inverse == false){
        		AlarmDetailTab.this.inverse = true;
        		AlarmDetailTab.this.newalarm.setTextColor(getResources().getColor(R.color.stt_focus));
        		AlarmDetailTab.this.newalarm.setBackgroundColor(getResources().getColor(R.color.transparent));
        	}
        	else{
        		AlarmDetailTab.this.inverse = false;
        		AlarmDetailTab.this.newalarm.setTextColor(getResources().getColor(R.color.white1));
        		AlarmDetailTab.this.newalarm.setBackgroundColor(getResources().getColor(R.color.stt_focus));
        	}
    	    
            AlarmDetailTab.this.hShowNewAlarm.postDelayed(this,750);
        }
    }; 
    
    /**
     * Vibrates for 1000 ms every 2000 ms while counting amsg.Vibrate down; with Vibrate 3, pulses
     * start about 100, 2100 and 4100 ms after onCreate and the chain stops at 0. The lowered count
     * stays in the message that is later broadcast.
     */
    private Runnable rVibrate = new Runnable() {  
        public void run() {
            AlarmDetailTab.this.pVibrator.vibrate(1000);
	        AlarmDetailTab.this.amsg.Vibrate --;
	        if (AlarmDetailTab.this.amsg.Vibrate == 0)
                AlarmDetailTab.this.hVibrate.removeCallbacks(this); 
            else
                AlarmDetailTab.this.hVibrate.postDelayed(this,2000);
	        }
    }; 
  			   
    /**
     * Value sent to Alertbox as Alert_NewAlarm: 2 whenever a new alarm is pending, otherwise 0;
     * sound_active does not change the result.
     */
    private int getNewAlarmStatus()
	{
		int status = 0; //Nonew

		if ((this.isnewalarm == true) && (this.sound_active == false))
			status = 0;

		if ((this.isnewalarm == true) && (this.sound_active == true))
			status = 0;

		if (this.isnewalarm == true)
			status = 2;
		
		return status;
	}
    
    /**
     * The four one-shot notification helpers each replace any current player and play at
     * VOLUME_SET of the stream maximum, without looping.
     */
    private void PlayRemoteAcknowledgeAlarmNotification()
    {
        playnotification(R.raw.remoteack,false);
    }
    
    private void PlayRepeatedAlarmNotification()
    {
        playnotification(R.raw.alarm1,false);
    }
    
    private void PlayNewAlarmNotification()
    {
        playnotification(R.raw.alarm2,false);
    }
    
    private void PlayRemoveAlarmNotification()
    {
        playnotification(R.raw.reject1,false);
    }
    
    /**
     * Cancels vibration, blink, sound timer and close countdown, closes an Alertbox opened with
     * request code 1234, then finishes; stopping the sound and the final report happen in
     * onDestroy.
     */
    private void endActivity()
	{
    	this.hVibrate.removeCallbacks(this.rVibrate); 
    	this.hShowNewAlarm.removeCallbacks(this.rShowNewAlarm);
    	this.hSoundtime.removeCallbacks(this.rSoundTime);
    	this.hNewAlarmTimeout.removeCallbacks(this.rNewAlarmTimeout);
    	this.finishActivity(1234);
    	this.finish();
	}
    
  	/**
  	 * Stops and releases the player if there is one, then always restores volume_org and cancels
  	 * the sound timer and ramp, so it also unmutes the stream muted in onCreate. The completion
  	 * listener is detached first so the released player no longer calls back.
  	 */
  	private void StopMediaPlayer() {
   	    if (this.pMediaPlayer != null){
        	try {   		
        		this.pMediaPlayer.setOnCompletionListener(null);
        		this.pMediaPlayer.stop();
       		    this.pMediaPlayer.release();
       		    this.pMediaPlayer = null;
        	}
        	catch (Exception e){
        		LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error stopping MediaPlayer: " + e.getMessage());  
 		    }
        }
        //Restore volume
   	    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, this.volume_org, 0);
        this.hSoundtime.removeCallbacks(this.rSoundTime); 
        this.hSoundVolume.removeCallbacks(this.rSoundVolume);  
   	}
 
	/**
	 * Replaces any current player with one for wav_resource. Looping sounds start at volume 0 for
	 * rSoundVolume to ramp up; one-shot sounds start at VOLUME_SET of the maximum, and their
	 * completion listener restores volume_org. A failure is only logged.
	 */
	private void playnotification(int wav_resource, boolean looping) {
		int volume;
		
	    try
	    {
	    	if (this.pMediaPlayer != null) {
	    		this.pMediaPlayer.setOnCompletionListener(null);
				this.pMediaPlayer.release();
		        this.pMediaPlayer = null;
	    	}
	    	
	        this.pMediaPlayer = MediaPlayer.create(this, wav_resource);
	        if (looping == true) {
		    	volume = 0;
		    	this.pMediaPlayer.setLooping(true);
		    }
		    else {
		    	this.pMediaPlayer.setLooping(false);
		    	volume = (int)(SwanMobile.VOLUME_SET * this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		    	this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , volume, 0);
		    }
		    this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , volume, 0);
		    this.pMediaPlayer.start();
	        
	        pMediaPlayer.setOnCompletionListener(new OnCompletionListener()
	        { 
	            public void onCompletion(MediaPlayer mMediaPlayer)
	            {
	    		    AlarmDetailTab.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC , AlarmDetailTab.this.volume_org, 0);
                    STATE state = STATE.WITHDRAWED_SOUND;
	            }
	        });
	    }
	    catch (Exception e)
	    {
	    	LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting MediaPlayer: " + e.getMessage()); 
	    }
	}
}
