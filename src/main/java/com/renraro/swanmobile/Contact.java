/*
 * Lets the user start or stop a contact-person session and shows how that request is going. Start
 * opens the PIN activity under request code 1236; when it returns OK with a non-empty PIN, the PIN
 * is saved and Contact_Manager is started with CONTACT_START. Stop sends CONTACT_STOP straight to
 * the service. The service answers with CONTACT_CONTROL broadcasts carrying a CshowDialog value,
 * and the receiver then shows or dismisses the wait dialog and refreshes the buttons. Both sides
 * share state through the default SharedPreferences keys declared below.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class Contact extends Activity implements View.OnClickListener {
	
	private ProgressDialog wait_dialog;
	private BroadcastReceiver contact_receiver;
	private IntentFilter intentFilter;
	private Intent ci;
	private Intent intent;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private Button btn_contact_start;
	private Button btn_contact_stop;
	private Resources res;

	/**
	 * Preference keys shared with Contact_Manager: CONTACT_NAME holds the current person or the
	 * idle string, CONTACT_PENDING is true while a reply is awaited, and CONTACT_PIN is the last
	 * PIN entered.
	 */
	public final static String CONTACT_NAME = "CONTACT_NAME";
	public final static String CONTACT_PENDING = "CONTACT_PENDING";
	public final static String CONTACT_PIN = "CONTACT_PIN";
	
    /**
     * The constants travel as strings in the "cmdContact" extra, and Contact_Manager turns them
     * back with valueOf, so renaming one breaks that lookup.
     */
    public enum COMMAND {
    	CONTACT_START,
    	CONTACT_STOP
    }   
	
	public enum DialogStatus {
		SHOW_GETCONTACT,
		HIDE_GETCONTACT
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		
		btn_contact_start = (Button)findViewById(R.id.contact_start);
		btn_contact_start.setOnClickListener(this);
		btn_contact_stop = (Button)findViewById(R.id.contact_stop);
		btn_contact_stop.setOnClickListener(this);

		contact_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Broadcasts without a CshowDialog extra give null here and are ignored.
				DialogStatus showdialog = (DialogStatus)intent.getSerializableExtra("CshowDialog");
				if (showdialog !=null) {
					switch (showdialog) {
						case SHOW_GETCONTACT:
							UpdateButtons();
							ShowContactDialog();
							break;
						
						case HIDE_GETCONTACT:
							if (wait_dialog != null) {
								wait_dialog.dismiss();
							};
							UpdateButtons();
							break;
					}
				}
			}
		};
		
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.CONTACT_CONTROL");
		// The receiver is registered in onCreate and unregistered in onDestroy, so it keeps
		// receiving while the activity is paused.
		registerReceiver(contact_receiver,intentFilter);
		
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	// prefs and res are loaded before ShowContactDialog and UpdateButtons, which both read
    	// them.
    	prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	res = getResources();
        // Reopening the screen while a request is still pending brings the wait dialog back.
        ShowContactDialog();
        UpdateButtons();
	}
	
	private void endActivity() {
		// Closes the PIN activity, if it is still open, by the same request code that onClick used
		// to start it.
		finishActivity(1236);
		finish();
	}
	
	// Unregister receiver
	@Override
	public void onDestroy(){
		unregisterReceiver(contact_receiver); 
		super.onDestroy();
	}

    public void onClick(View v) {
    	switch (v.getId()) {
    	case R.id.contact_start:
			intent = new Intent(this, PIN.class);
			Bundle b = new Bundle();
			b.putBoolean("Allow", true);
			intent.putExtra("BackPressed", b);
			// The code 1236 must match the check in onActivityResult.
			startActivityForResult(intent,1236);
			break;

    		
    	case R.id.contact_stop:
			// Stop asks for no PIN; the service sends the CONTACT_PIN already stored.
			ci = new Intent(this, Contact_Manager.class);
	        ci.putExtra("cmdContact",  COMMAND.CONTACT_STOP.name());
	        ci.setAction("com.renraro.swanmobile.CONTACTMANAGER_CONTROL");
	        startService(ci);
			break;
    	}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ci = new Intent(this, Contact_Manager.class);

		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or another request code is ignored, and an empty PIN neither stores
		// anything nor starts the service.
		if (resultCode == RESULT_OK && requestCode==1236){
			String pin = data.getStringExtra("PIN");
			if (!pin.equals("")) {
				editor = prefs.edit();
				// The PIN is committed before the service starts because the service reads it from
				// preferences, not from the intent.
				editor.putString(CONTACT_PIN, pin);
				editor.commit();
		        ci.putExtra("cmdContact", COMMAND.CONTACT_START.name());
		        ci.setAction("com.renraro.swanmobile.CONTACTMANAGER_CONTROL");
		        startService(ci);
			}
		}
	}
	
	/**
	 * The dialog object is reused across calls. Cancelling it ends the activity but leaves
	 * CONTACT_PENDING as it is, so it clears only on a reply or a timeout in the service.
	 */
	private boolean ShowContactDialog() {
		boolean result = false;
    	if (prefs.getBoolean(Contact.CONTACT_PENDING, false)) {
			if (wait_dialog == null) {
				wait_dialog = new ProgressDialog(this);
			}
			wait_dialog.setMessage(getString(R.string.contact_get_person));
        	wait_dialog.setIndeterminate(false);
        	wait_dialog.setCancelable(true);
        	wait_dialog.setOwnerActivity(this);
        	wait_dialog.show();
        	wait_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					endActivity();
				}
			});

        	// Result is True if pending
        	result = true;

    	}
    	return result;
	}
	
	private void UpdateButtons() {
		// A missing name defaults to the idle string. The idle string enables only Start; any
		// other name enables only Stop.
		String contactname = prefs.getString(CONTACT_NAME, res.getString(R.string.contact_person_idle));
		if (contactname.equals(res.getString(R.string.contact_person_idle))) {	
			btn_contact_start.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_start, 0, 0);
			btn_contact_start.setEnabled(true);
			btn_contact_start.setTextColor(getResources().getColor(R.color.stt_focus));			
			btn_contact_stop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_stop1, 0, 0);			
			btn_contact_stop.setEnabled(false);
			btn_contact_stop.setTextColor(getResources().getColor(R.color.stt_unfocus));			
		}  else {
			btn_contact_start.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_start1, 0, 0);
			btn_contact_start.setEnabled(false);
			btn_contact_start.setTextColor(getResources().getColor(R.color.stt_unfocus));			
			btn_contact_stop.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.contact_stop, 0, 0);			
			btn_contact_stop.setEnabled(true);
			btn_contact_stop.setTextColor(getResources().getColor(R.color.stt_focus));			
		};
	}
}
