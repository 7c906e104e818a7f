/*
 * A queue of outgoing SMS_Message objects, sent at most one per second. onStartCommand reads the
 * "outSMS" parcelable and appends it to pSMS_TX_Array. rSendSMS, first posted 100 ms after
 * onCreate, reposts itself every second, takes the head, sends its body as a multipart SMS on a
 * new thread and removes it. Sent results come back through the "SMS_SENT" receiver registered in
 * onCreate; onDestroy stops the loop and unregisters both receivers.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SMS_Transmit extends Service
{
	/**
	 * FIFO queue; items are added at the end and taken from index 0 by the handler loop.
	 */
	private ArrayList<SMS_Message> pSMS_TX_Array = new ArrayList<SMS_Message>();

	private Handler hSendSMS = new Handler();

	/**
	 * Holds the most recently dequeued message.
	 */
	private SMS_Message pSMS_Message = new SMS_Message();
	
	private String SENT = "SMS_SENT";
	private String DELIVERED = "SMS_DELIVERED";
	
	private BroadcastReceiver sendReceiver;
	private BroadcastReceiver deliveredReceiver;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		hSendSMS.removeCallbacks(rSendSMS);
		hSendSMS.postDelayed(rSendSMS, 100);

		//Create SMS Sent Receiver
		sendReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						//SMS successfully Sent
						break;
						
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						//TODO: SMS Send Failure
						break;
						
					case SmsManager.RESULT_ERROR_NO_SERVICE:
						//TODO: SMS no service available
						break;
						
					case SmsManager.RESULT_ERROR_NULL_PDU:
						//TODO: SMS PDU Error
						break;
						
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						//TODO: SMS Radio error
						break;
				}
			}
		};
		registerReceiver(sendReceiver, new IntentFilter(SENT));	
	
		//Create SMS Delivered Receiver
		deliveredReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						// SMS successfully delivered
						break;
						
					case Activity.RESULT_CANCELED:
						// SMS message failed to deliver
						break;					
				}
			}
		};
		registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED));			
	}

	@Override
	public void onDestroy()
	{
		hSendSMS.removeCallbacks(rSendSMS);
		
		//unregister sms sent receiver
		unregisterReceiver(sendReceiver);
		
		//unregister sms delivered receiver
		unregisterReceiver(deliveredReceiver);
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		try
		{
			// A missing extras bundle or "outSMS" key throws and is logged. A sticky restart,
			// which delivers a null intent, ends up on the same path.
			SMS_Message msg = intent.getExtras().getParcelable("outSMS");

			sendSMS(msg);
		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting SMS Transmit service: " + e.getMessage());
		}

		return START_STICKY;
	}

	private Runnable rSendSMS = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposting first keeps the one-second cadence going even when the queue is empty;
			// each tick sends at most one message.
			hSendSMS.postDelayed(this, 1000);

			if (!pSMS_TX_Array.isEmpty())
			{
				pSMS_Message = pSMS_TX_Array.get(0);
				// A final copy for the worker thread, since the next tick replaces pSMS_Message.
				final SMS_Message message = pSMS_Message;

				Thread thread = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						String charList = "";
						SmsManager smsmanager = SmsManager.getDefault();
						// divideMessage splits the body into SMS-sized parts; one sent intent is
						// built per part.
						ArrayList<String> pParts = smsmanager.divideMessage(message.Messagebody);
						int msgCount = pParts.size();
						
						ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(msgCount);
						ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>(msgCount);
						
						for (int i = 0; i < msgCount; i++)
						{
							// The same request code and an equal Intent return the same
							// PendingIntent for every part, so each part's result reaches
							// sendReceiver.
							sentIntents.add(PendingIntent.getBroadcast(SMS_Transmit.this, 0, new Intent(SENT), 0));
							deliveredIntents.add(PendingIntent.getBroadcast(SMS_Transmit.this, 0, new Intent(DELIVERED), 0));
							charList += pParts.get(i);
						}
						
						try
						{
							// In outgoing messages the Sender field holds the destination number.
							smsmanager.sendMultipartTextMessage(message.Sender, null, pParts, sentIntents, null);
						}
						catch (Exception e)
						{
							LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS send failed :" + e.getMessage());
						}

					}
				});
				thread.start();

				// The head is removed as soon as the thread starts, whatever the send outcome;
				// failures are only logged.
				pSMS_TX_Array.remove(0);
			}
		}
	};

	private void sendSMS(SMS_Message Message)
	{
		pSMS_TX_Array.add(Message);
	}
}
