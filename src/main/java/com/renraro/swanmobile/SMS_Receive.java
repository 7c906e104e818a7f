/*
 * Handles incoming SMS broadcasts by building SmsMessage objects from the "pdus" extra, keeping
 * only the parts sent from the first part's address and parsing them into an SMS_Message. A valid
 * message stops the broadcast and is dispatched by category. Alarms go to the AlarmHandler service
 * as the parcelable extra "SMS_NewAlarm", and the other known categories are handed to their
 * handler objects together with the context.
 */
package com.renraro.swanmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class SMS_Receive extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		SmsMessage[] msgs = null;
		SmsMessage[] msgs1 = null;

		Bundle bundle = intent.getExtras();

		SMS_Message swanMessage = null;

		Object[] pdus = (Object[]) bundle.get("pdus");
		msgs = new SmsMessage[pdus.length];

		int count = 0;

		try
		{
			for (int i = 0; i < pdus.length; i++)
				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

			// With no sender address msgs1 stays null; parseSMSMessage then catches the failure
			// and returns invalid, so nothing is dispatched.
			if ((msgs[0].getDisplayOriginatingAddress() == null) || (msgs[0].getDisplayOriginatingAddress().equals("")))
			{

			}
			else
			{
				// The first pass counts matching parts to size msgs1, and the second copies them
				// in their original order.
				for (int i = 0; i < msgs.length; i++)
				{
					if (msgs[0].getDisplayOriginatingAddress().equals(msgs[i].getDisplayOriginatingAddress()))
						count++;
				}

				msgs1 = new SmsMessage[count];
				count = 0;

				for (int i = 0; i < msgs.length; i++)
				{
					if (msgs[0].getDisplayOriginatingAddress().equals(msgs[i].getDisplayOriginatingAddress()))
					{
						msgs1[count] = msgs[i];
						count++;
					}
				}
			}

			swanMessage = new SMS_Message(msgs1);
		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS Receive Error: " + e.getMessage());
		}

		//if Valid Swan Message, abort broadcast
		if ((swanMessage != null) && (swanMessage.Valid == true))
		{
			// This stops lower-priority receivers from getting this ordered broadcast, so
			// recognised messages are consumed here.
			abortBroadcast();
			
			//handle the message according to its category
			switch (swanMessage.Category)
			{
				case CONTACT:
					new Contact_Message(swanMessage, context);
					break;

				case SETUP:
					new Setting_Message(swanMessage, context);
					break;
					
				case GRP:
					new Group_Message(swanMessage, context);	
					break;
					
				case LIC:
					new License_Message(swanMessage, context);
					break;
					
				case SYS:
					new System_Message(swanMessage, context);
					break;

				case ALARM:
					Intent alarm_intent = new Intent(context, AlarmHandler.class);
					alarm_intent.setAction("com.renraro.swanmobile.SMS_RECEIVE");
					alarm_intent.putExtra("SMS_NewAlarm", swanMessage);
					context.startService(alarm_intent);			
					break;
					
				// ALIVE and UNKNOWN end here with no action, but the broadcast has already been
				// aborted.
				default:
					break;
			}
		}
	}
}
