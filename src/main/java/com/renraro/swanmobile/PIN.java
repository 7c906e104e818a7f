package com.renraro.swanmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a PIN and returns the typed text as the "PIN" extra; the caller checks it. The back
 * key closes the screen only when the caller's "BackPressed" bundle allows it.
 */
public class PIN extends Activity implements View.OnClickListener
{
	private EditText tPIN;
	private boolean allowBack;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin);

		Bundle b = getIntent().getBundleExtra("BackPressed");
		allowBack = (b != null) && b.getBoolean("Allow");

		tPIN = (EditText) findViewById(R.id.pin_text);
		findViewById(R.id.pin_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		Intent data = new Intent();
		data.putExtra("PIN", tPIN.getText().toString());
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		if (allowBack)
			finish();
	}
}
