/*
 * Applies a SETUP SMS to the stored settings. parseSMS splits the body on "§" into eleven fields
 * after the tag, and only if exactly eleven are found are they written under the "settings_*"
 * keys, with transport "SMS". A TIMER_CONTROL broadcast with newSetup=true follows. The setup
 * phone comes from the sender number with its leading zeros stripped.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Setting_Message
{
	private String SetupPhone;
	
	private String TaskPhone;
	private String ContactPhone;
	private String CancelCode;
	private String PostponeCode;
	private String Hang;
	private String Menu;
	private String PIN;
	private int SoundDuration;
	private int SoundRemind;
	private int MiscSetup;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public Setting_Message(SMS_Message sms_message, Context context)
	{
		if (sms_message.Category == SMS_Message.SMSCategory.SETUP)
		{
			if(parseSMS(sms_message))
			{
				prefs = PreferenceManager.getDefaultSharedPreferences(context);
				editor = prefs.edit();
				editor.putString("settings_sphone", SetupPhone);
				editor.putString("settings_tphone", TaskPhone);
				editor.putString("settings_cphone", ContactPhone);
				editor.putString("settings_ccode", CancelCode);
				editor.putString("settings_pcode", PostponeCode);
				editor.putString("settings_hang", Hang);
				editor.putString("settings_menu", Menu);
				editor.putString("settings_pin", PIN);
				editor.putInt("settings_sounddur", SoundDuration);
				editor.putInt("settings_soundrem", SoundRemind);
				editor.putInt("settings_setup", MiscSetup);
				editor.putString("settings_use_ip_sms", "SMS");
				// commit writes synchronously before the broadcast, so receivers read the new
				// values.
				editor.commit();
				
				Intent intent = new Intent();
				intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
				intent.putExtra("newSetup", true);
				context.sendBroadcast(intent);
			}
		}
	}

	private boolean parseSMS(SMS_Message sms)
	{
		boolean Valid = false;
		String message = sms.Messagebody;
		String phoneNumber = sms.Sender;
		int part = 0;
		int j = 0;
		// The appended "§" closes the last field so it is counted like the others.
		message += "§";
		try
		{
			if (!message.substring(0, 1).equals("§"))
			{
			}
			else
			{
				// Each "§" after index 0 ends a field running from j+1 to i, and part 0 is the
				// category tag. For example, "§SETUP§" followed by eleven "§"-separated fields
				// reaches part 11; more or fewer fields fail the check at the end.
				for (int i = 1; i < message.length(); i++)
				{
					if (message.substring(i, i + 1).equals("§"))
					{
						if (part == 0)
							j = i;

						if (part == 1)
						{
							// A non-numeric value throws, parseSMS returns false and nothing is
							// saved.
							SoundDuration = Integer.parseInt(message.substring(j + 1, i), 10);
							j = i;
						}

						if (part == 2)
						{
							SoundRemind = Integer.parseInt(message.substring(j + 1, i), 10);
							j = i;
						}

						if (part == 3)
						{
							CancelCode = message.substring(j + 1, i);
							j = i;
						}

						if (part == 4)
						{
							PostponeCode = message.substring(j + 1, i);
							j = i;
						}

						if (part == 5)
						{
							Hang = message.substring(j + 1, i);
							j = i;
						}

						if (part == 6)
						{
							String s = message.substring(j + 1, i);
							// Leading zeros are stripped, e.g. "00123" becomes "123" and "000"
							// becomes "".
							while (s.startsWith("0"))
								s = s.substring(1);

							ContactPhone = s;
							j = i;
						}

						if (part == 7)
						{
							String s = message.substring(j + 1, i);
							while (s.startsWith("0"))
								s = s.substring(1);

							TaskPhone = s;
							j = i;
						}

						if (part == 8)
						{
							Menu = message.substring(j + 1, i);
							j = i;
						}

						if (part == 9)
						{
							// Read as hex, e.g. "1F" gives 31.
							MiscSetup = Integer.parseInt(message.substring(j + 1, i), 16);
							j = i;
						}

						if (part == 10)
						{
							PIN = message.substring(j + 1, i);
							j = i;
						}

						part++;
					}
				}
			}

			String s = phoneNumber;
			while (s.startsWith("0"))
				s = s.substring(1);

			SetupPhone = s;

			// Fields are assigned while scanning, but they are only saved when the count matches.
			if (part == 11)
				Valid = true;
		}
		catch (Exception e)
		{
			Valid = false;
		}
		
		return Valid;
	}
}
