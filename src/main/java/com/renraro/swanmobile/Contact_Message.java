/*
 * Turns an incoming SMS of category CONTACT with the form §CONTACT§<name> into a CONTACT_UPDATE
 * broadcast whose newContact extra Contact_Manager stores as the current person.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.content.Intent;

public class Contact_Message {

	private String ContactName;
	
	public Contact_Message(SMS_Message sms_message, Context context) {
		if ((sms_message.Category == SMS_Message.SMSCategory.CONTACT) && (parseSMS(sms_message))) {
			// broadcast the new contact person name
			Intent intent = new Intent();
			intent.setAction("com.renraro.swanmobile.CONTACT_UPDATE");
			intent.putExtra("newContact", ContactName);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Example: "§CONTACT§Desk" gets a § appended, making separators at 0, 8 and 13; the loop sets
	 * j=8 and then reads substring(9,13) as "Desk", so part is 2. The first word is not checked.
	 * "§CONTACT§" yields an empty name, an extra § makes part 3, and a null body throws; the last
	 * two give false.
	 */
	private boolean parseSMS(SMS_Message sms) {
		String message = sms.Messagebody;
		message = message + "§";
		boolean Valid = false;
		int i, j = 0;
		
		//§CONTACT§<name of person>
		
		int part = 0;
		try {
			if (message.substring(0, 1).equals("§")) {
				for (i=1; i < message.length(); i++) {
					if (message.substring(i, i+1).equals("§")) {
						// startchar
						if (part == 0) { j = i; }
						// Name
						if (part == 1) { ContactName = message.substring(j+1, i);
										 j=i;
							};
						part=part+1;
					}
				}
			}
			if (part == 2) {Valid = true;};

		} catch (Exception e)
		{
			Valid = false;
		};
		return Valid;
	}
	


}
