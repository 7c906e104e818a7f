package com.renraro.swanmobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the version, license, IMSI, IP and CT state passed in as extras, and closes itself when
 * another screen broadcasts a HIDE_SETUP request.
 */
public class About extends Activity implements View.OnClickListener  {

	private TextView tVersion;
	private TextView tLicense;
	private TextView tIMSI;
	private TextView tIP;
	private TextView tCT;
	private BroadcastReceiver status_receiver;
	private IntentFilter intentFilter;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.about);
		// The starting intent must carry extras; every value shown below is read from this bundle.
		Bundle extras = getIntent().getExtras();
		//Get references to UI elements
		tVersion = (TextView)findViewById(R.id.about_version_text);
		tLicense = (TextView)findViewById(R.id.about_license_text);
		tIMSI = (TextView)findViewById(R.id.about_imsi_text);
		tIP = (TextView)findViewById(R.id.about_ip_text);
		tCT = (TextView)findViewById(R.id.about_ct_text);
		
		//Set UI elements to given settings
		tVersion.setText(extras.getString("Version"));
		tLicense.setText(extras.getString("License"));
		// The IMSI extra must be present, and the literal "n/a" means no IMSI is available, so a
		// localized error text is shown instead.
		if(!extras.getString("IMSI").equals("n/a"))
		{
			tIMSI.setText(extras.getString("IMSI"));
		}
		else
		{
			tIMSI.setText(R.string.about_imsi_error);
		}
		tIP.setText(extras.getString("IP"));
		// Bundle.getBoolean returns false for a missing key, so an absent CT extra shows as
		// disconnected.
		if(extras.getBoolean("CT"))
		{
			tCT.setText(R.string.about_ct_connected);
		}
		else
		{
			tCT.setText(R.string.about_ct_disconnected);
		}

		// Register status BR to listen for commands from within the application
		status_receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				Settings.DialogStatus ds_s = (Settings.DialogStatus)intent.getSerializableExtra("SshowDialog");
				if (ds_s != null)
				{
					// Any other DialogStatus value is ignored by this screen.
					switch (ds_s)
					{
						case HIDE_SETUP:
							//Close (finish activity) when a hide setup request is received from another activity
							About.this.finish();
							break;		
					}
				}
			}
		};
		
		//Register the status broadcast receiver
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.SETTINGS_CONTROL");
		// Registered here and unregistered in onDestroy; move both together if either changes
		// lifecycle method.
		registerReceiver(status_receiver, intentFilter);
	}
	
	@Override
	public void onBackPressed() {
		//Close activity when user presses 'Back' button
		finish();
	}
	
	@Override
	public void onDestroy()
	{
		//Un-Register the status broadcast receiver
		unregisterReceiver(status_receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
        switch (v.getId()) {
            
	     }
	}
	
}
