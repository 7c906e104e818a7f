/*
 * Settings screen built from the settings XML that fetches a setup or license from the
 * Settings_Manager service using the entered setup phone number, and tracks the running request.
 * Whether a request is running comes from the SETTINGS_SETUP_PENDING and SETTINGS_LICENSE_PENDING
 * flags in the default shared preferences; while one is set, a single shared ProgressDialog is
 * shown and the phone field is disabled. A broadcast receiver takes DialogStatus values to show or
 * close that dialog, and closes the screen when the setup arrives. The screen also keeps the phone
 * and last-update summaries current, and asks for the PIN again when the PIN checkbox is cleared.
 */
package com.renraro.swanmobile;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Date;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener

{
	//Konstantenwerte für Abfragen aus den Einstellungen
	
	public static final String SETTINGS_SETUP					= "settings_setup";
	/**
	 * Read here only, never written by this class: while either pending flag is true, a click on
	 * the update entry shows the wait dialog again instead of sending a new request.
	 */
	public static final String SETTINGS_SETUP_PENDING			= "settings_setup_pending";
	public static final String SETTINGS_LICENSE_PENDING			= "settings_license_pending";
	public static final String SETTINGS_SETUP_PHONE 			= "settings_sphone";
	public static final String SETTINGS_SIP_USERNAME			= "settings_sip_username";
	public static final String SETTINGS_SIP_PASSWORD			= "settings_sip_password";
	public static final String SETTINGS_SIP_DOMAIN				= "settings_sip_domain";
	public static final String SETTINGS_SIP_DEFAULT_GATEWAY		= "settings_sip_default_gateway";
	public static final String SETTINGS_TASK_PHONE	 			= "settings_tphone";	
	public static final String SETTINGS_UNIT_PHONE 			= "settings_unit_phone";
	public static final String SETTINGS_VIBRATE				 	= "settings_vibrate";
	public static final String SETTINGS_KEEPALIVE_TICK			= "settings_keepalive_tick";
	public static final String SETTINGS_POSTPONE_CODE		 	= "settings_pcode";	
	public static final String SETTINGS_CANCEL_CODE			= "settings_ccode";
	public static final String SETTINGS_NAVIGATION		 		= "settings_navigate";
	public static final String SETTINGS_CRYPTO				 	= "settings_crypto";
	public static final String SETTINGS_PIN						= "settings_pin";	
	public static final String SETTINGS_CONTACT_PHONE			= "settings_cphone";
	public static final String SETTINGS_CONTACT_PIN				= "settings_contact_pin";
	/**
	 * Holds "IP" or "SMS", with "SMS" as the default; "IP" disables the setup phone field, and on
	 * resume also the update entry.
	 */
	public static final String SETTINGS_USE_IP_SMS				= "settings_use_ip_sms";
	public static final String SETTINGS_UDP_TCP					= "settings_udp_tcp";
	public static final String SETTINGS_USE_VOIP				= "settings_use_voip";
	public static final String SETTINGS_USE_LICENSING			= "settings_use_licensing";
	/**
	 * Chooses the request type: true sends a setup request, false sends a license request first.
	 */
	public static final String SETTINGS_LICENSE_VALID			= "settings_license_valid";
	public static final String SETTINGS_SYSTEM_IP				= "settings_system_ip";
	public static final String SETTINGS_SYSTEM_IP_PORT			= "settings_system_ip_port";
	public static final String SETTINGS_SYSTEM_UDP_PORT			= "settings_system_udp_port";
	public static final String SETTINGS_SYSTEM_PHONE			= "settings_system_phone";
	
	public static final String SETTINGS_OWN_IP					= "settings_own_ip";
	public static final String SETTINGS_OWN_MASK				= "settings_own_mask";
	public static final String SETTINGS_OWN_DEFAULT_GATEWAY		= "settings_own_default_gateway";
	
	public static final String SETTINGS_WLAN_SSID				= "settings_wlan_ssid";
	
	/**
	 * Time in epoch milliseconds; 0, which is also the default, means no setup has been received
	 * yet.
	 */
	public static final String SETTINGS_LAST_SETUP_RECEIVED		= "settings_setup_received";
	
	
	
	public static final String SETTINGS_USE_DHCP				= "settings_use_dhcp";
	
	
	public static final String SETTINGS_EXTRA_BUTTON			= "settings_extra_button";
	public static final String SETTINGS_LOCATION_TYPE			= "settings_location_type";
	public static final String SETTINGS_SOUND_REMIND			= "settings_soundrem";
	public static final String SETTINGS_SOUND_DURATION			= "settings_sounddur";
	public static final String SETTINGS_MENU					= "settings_menu";
	public static final String SETTINGS_ALIVE_TICK				= "settings_alive_tick";
	public static final String SETTINGS_HANG				= "settings_hang";
	
	public static final String SETTINGS_OK_BATT_LEVEL			= "settings_ok_batt_level";
	public static final String SETTINGS_WARNING_BATT_LEVEL		= "settings_warning_batt_level";
	public static final String SETTINGS_LOW_BATT_LEVEL			= "settings_low_batt_level";
	
	/**
	 * Keys of entries on this screen, looked up with findPreference; PREF_PIN_CKH_BOX is also read
	 * as a boolean from prefs.
	 */
	public static final String PREF_SETUP_PHONE				= "PREF_SETUP_PHONE";
	public static final String PREF_SETUP_UPDATE				= "PREF_SETUP_UPDATE";
	public static final String PREF_PIN_CKH_BOX				= "PREF_PIN_CKH_BOX";
	
	public static final int BATTRY_FULL							= 100;
	public static final int BATTERY_OK							= 90;
	public static final int BATTERY_WARNING						= 40;
	public static final int BATTERY_LOW							= 20;
	
	/**
	 * One dialog shared by the setup and license requests; it is created on first use and then
	 * reused, with only its message changed.
	 */
	private ProgressDialog wait_dialog;
	
    /**
     * Sent as a Serializable extra named "SshowDialog" in the SETTINGS_CONTROL broadcast that
     * timeout_receiver handles.
     */
    public enum DialogStatus{ SHOW_SETUP, SHOW_LICENSE, HIDE_SETUP, HIDE_LICENSE, HIDE_ALL, HIDE_TIMEOUT };
    /**
     * Assigned in onResume, before any click handler or summary update here reads it.
     */
    private SharedPreferences prefs;
    private BroadcastReceiver timeout_receiver;
    private IntentFilter intentFilter;
    private Intent intent;
    
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		Preference p_update =(Preference)findPreference(PREF_SETUP_UPDATE);
		p_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{	
				EditTextPreference mSetupPhone =(EditTextPreference)getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
				
				// Wenn kein Telefon eingetragen ist, Abbruch
				if(mSetupPhone.getText() == null || mSetupPhone.getText().equals(""))
				{
					ShowMissingPhoneToast();
				}
				else
				{
    				// Wenn kein Dialog angezeit wird, dann starte neuen
    				if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false) || prefs.getBoolean(SETTINGS_LICENSE_PENDING, false))
    				{
    					if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false))
    						ShowSetupDialog();
    					if(prefs.getBoolean(SETTINGS_LICENSE_PENDING, false))
    						ShowLicenseDialog();
    					return true;
    				}
    				// A new request starts only when no wait dialog exists or it is not showing,
    				// so repeated clicks during a request send nothing extra.
    				if(wait_dialog == null)
    				{				
    					if(prefs.getBoolean(SETTINGS_LICENSE_VALID, false))
    						GetSetup(mSetupPhone.getText());
    					else
    						GetLicense(mSetupPhone.getText());
    				}
    				else
    				{
    					if(!wait_dialog.isShowing())
    					{
    						if(prefs.getBoolean(SETTINGS_LICENSE_VALID, false))
    	    					GetSetup(mSetupPhone.getText());
    	    				else
    	    					GetLicense(mSetupPhone.getText());    	    					
    					}
    				}
				}
				return true;
			}			
		});
		
		// Timer Receiver für die Setup- oder Lizens-Dialoge
		timeout_receiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				// A broadcast without this extra is ignored; each case refreshes the phone field
				// from the IP/SMS mode and closes the dialog.
				DialogStatus ds = (DialogStatus) intent.getSerializableExtra("SshowDialog");
				EditTextPreference mSP =(EditTextPreference)getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
				
				if(ds != null)
				{
					switch(ds)
					{
					case SHOW_SETUP:
						ShowSetupDialog();
						break;
					case SHOW_LICENSE:
						ShowLicenseDialog();
						break;
					case HIDE_SETUP:
						if(prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
				    		mSP.setEnabled(false);
						else
							mSP.setEnabled(true);
						
						if(wait_dialog != null)
							wait_dialog.dismiss();
						// Only HIDE_SETUP closes the screen; the other HIDE values leave the user
						// on the settings.
						finish(); // Erfolgreiches empfangen der Einstellungen, Rückgang zum Menu
						break;
					case HIDE_LICENSE:
						if(prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
				    		mSP.setEnabled(false);
						else
							mSP.setEnabled(true);
						
						if(wait_dialog != null)
							wait_dialog.dismiss();
						break;
					case HIDE_ALL:	
						if(prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
				    		mSP.setEnabled(false);
						else
							mSP.setEnabled(true);
						
						if(wait_dialog != null)
							wait_dialog.dismiss();
						break;
					case HIDE_TIMEOUT:
						if(prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
				    		mSP.setEnabled(false);
						else
							mSP.setEnabled(true);
						
						if(wait_dialog != null)
							wait_dialog.dismiss();
						break;
					}
				}
			}			
		};
		
		// IntentFilter registrieren
		intentFilter = new IntentFilter();		
		// The sender must use exactly this action string for the dialog to react.
		intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");		
		// Registered in onCreate and unregistered in onDestroy, so broadcasts still arrive while
		// the screen is paused.
		registerReceiver(timeout_receiver, intentFilter);
	}
    
    private void ShowMissingPhoneToast()
    {
    	Toast.makeText(this, getString(R.string.settings_missing_setup_toast), Toast.LENGTH_LONG).show();
    }
    
    private void ShowSetupDialog()
    {    	
    	// The dialog appears only while the flag is set, so onResume can call both Show methods
    	// without knowing which request is running.
    	if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false))
		{    		
    		EditTextPreference mSetupPhone =(EditTextPreference)getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
    		mSetupPhone.setEnabled(false);
    		
    		// Warte-Dialog für das Setup
    		if(wait_dialog == null)
    			wait_dialog=new ProgressDialog(this);
    		
    		wait_dialog.setMessage(getString(R.string.settings_get_setup));
    		wait_dialog.setIndeterminate(false);
    		// Cancelling hides the dialog but leaves the pending flag set, so the next click on
    		// the update entry shows it again.
    		wait_dialog.setCancelable(true);
    		wait_dialog.setOwnerActivity(this);
    		wait_dialog.show(); 
    	}
    }
    
    private void ShowLicenseDialog()
    {
    	if(prefs.getBoolean(SETTINGS_LICENSE_PENDING, false))
    	{
    		EditTextPreference mSetupPhone =(EditTextPreference)getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
    		mSetupPhone.setEnabled(false);
    		
    		// Warte-Dialog für die Lizenz
    		if(wait_dialog == null)    		
    			wait_dialog=new ProgressDialog(this);
    		
    		wait_dialog.setMessage(getString(R.string.settings_get_license));
    		wait_dialog.setIndeterminate(false);
    		wait_dialog.setCancelable(true);
    		wait_dialog.setOwnerActivity(this);
    		wait_dialog.show();  
    	}
    }
    
    private void GetSetup(String Phone)
    {
    	// Dienst starten
		Intent intent = new Intent(this, Settings_Manager.class);
		// The extra key tells the service which request to run: "getSettings" here, "getLicense"
		// in GetLicense, each with the phone number as its value.
		intent.putExtra("getSettings", Phone);
		startService(intent);
    }
    
    private void GetLicense(String Phone)
    {
    	// Dienst starten
		Intent intent = new Intent(this, Settings_Manager.class);
		intent.putExtra("getLicense", Phone);
		startService(intent);
    }
	
	@Override
	public void onBackPressed()
	{
		finish();
	}

    @Override 
    public void onResume() 
    {
    	// Both entries are looked up from the screen, which onCreate has already inflated, so this
    	// works before super.onResume.
    	EditTextPreference mEditTextSetupPhone =(EditTextPreference)getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
    	Preference mSetupPhoneUpdate =(Preference)getPreferenceScreen().findPreference(PREF_SETUP_UPDATE);
    	    	    	
        super.onResume();
        
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // The IP/SMS check below sets the same field again, so its result is the one that stays;
        // the later ShowSetupDialog or ShowLicenseDialog calls disable the field again while a
        // request is pending.
        if(prefs.getBoolean(SETTINGS_SETUP_PENDING, false) || prefs.getBoolean(SETTINGS_LICENSE_PENDING, false))        	
        	mEditTextSetupPhone.setEnabled(false);
        else
        	mEditTextSetupPhone.setEnabled(true);
        
        if(prefs.getString(SETTINGS_USE_IP_SMS, "SMS").equals("IP"))
        {
        	mEditTextSetupPhone.setEnabled(false);
        	mSetupPhoneUpdate.setEnabled(false);
        }
        else
        {
        	mEditTextSetupPhone.setEnabled(true);
        	mSetupPhoneUpdate.setEnabled(true);
        }
        
    	// An empty key refreshes the update-time and phone summaries without running the PIN
    	// check.
    	UpdatePreferenceSummary("");
    	
    	// The listener is active only between onResume and onPause; the full refresh above catches
    	// any change made while the screen was paused.
    	getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    	ShowSetupDialog();
    	ShowLicenseDialog();
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public void onDestroy()
    {    
    	unregisterReceiver(timeout_receiver);
    	// A pending request shows its wait dialog again in the next onResume
    	if(wait_dialog != null)
    		wait_dialog.dismiss();
        super.onDestroy();
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    	UpdatePreferenceSummary(key);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 4321 matches the request code used for the PIN activity in UpdatePreferenceSummary.
		if (resultCode == RESULT_OK && requestCode == 4321) 
		{
			String pin = data.getStringExtra("PIN");
			
			// The checkbox is ticked again with a warning unless both PINs are non-empty and
			// equal. Example: stored "1234" and entered "1234" leave it cleared; entered "" or a
			// stored "" tick it again.
			if(!pin.equals("") && !prefs.getString(SETTINGS_PIN, "").equals(""))
	        {
	        	if(!prefs.getString(SETTINGS_PIN, "").equals(pin))
	    		{
	    			CheckBoxPreference cb = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_PIN_CKH_BOX);
	    			cb.setChecked(true);
	    			Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();	    			
	    		}
	        }
	        else
	        {
	        	CheckBoxPreference cb = (CheckBoxPreference)getPreferenceScreen().findPreference(PREF_PIN_CKH_BOX);
    			cb.setChecked(true);
    			Toast.makeText(this, getString(R.string.settings_wrong_pin), Toast.LENGTH_LONG).show();
	        }
		}
	}
    
    private void UpdatePreferenceSummary(String Key)
    {    	
    	UpdateSetupReceivedTime();
    	    	
    	// An empty key returns early, so the PIN check below runs only for a real change of the
    	// checkbox key.
    	if(Key.equals(""))
    	{
    		UpdateSetupSummary();
    		return;
    	}    	
    	else if(Key.equals(PREF_SETUP_PHONE))
    	{
    		UpdateSetupSummary();
    	}
    	if(Key.equals(PREF_PIN_CKH_BOX))
        {
        	// Clearing the checkbox opens the PIN activity; its answer is handled in
        	// onActivityResult with code 4321.
        	if(!prefs.getBoolean(PREF_PIN_CKH_BOX, false))
        	{
        		intent = new Intent(this, PIN.class);
        		Bundle b = new Bundle();
        		// The Boolean "Allow" = false is passed in a Bundle under the extra name
        		// "BackPressed" for the PIN activity to read.
        		b.putBoolean("Allow", false);
        		intent.putExtra("BackPressed", b);
        		startActivityForResult(intent, 4321);
        	}
        }   	
    }
    
    private void UpdateSetupSummary()
    {
    	EditTextPreference mEditTextSetupPhone =(EditTextPreference)getPreferenceScreen().findPreference(PREF_SETUP_PHONE);
    	// A null text shows the default hint, while any set text, even an empty one, is shown as
    	// it is.
    	if(mEditTextSetupPhone.getText() == null)
    		mEditTextSetupPhone.setSummary(getString(R.string.settings_setup_phone_summary));
    	else
    		mEditTextSetupPhone.setSummary(mEditTextSetupPhone.getText());
    }
    
    private void UpdateSetupReceivedTime()
    {
    	Preference mUpdateTime =(Preference)getPreferenceScreen().findPreference(PREF_SETUP_UPDATE);
    	long time = prefs.getLong(SETTINGS_LAST_SETUP_RECEIVED, 0);
    	
    	// With no stored time, or a time of 0, the summary is the label followed by the second
    	// string, and no date is formatted.
    	if(time == 0)
    		mUpdateTime.setSummary(getString(R.string.settings_update_time_summary) + " " + getString(R.string.settings_update_time_summary_1));
    	else
    	{
    		Date date = new Date(time);
    		// The stored milliseconds are formatted with the shared DateFormat of Alarm_Message,
    		// so the time reads the same as elsewhere in the app.
    		mUpdateTime.setSummary(getString(R.string.settings_update_time_summary) + " " + Alarm_Message.DateFormat.format(date));
    	}	
    }
}
