/*
 * Turns the PDU parts of one incoming SMS into a parcelable message with a body, a sender and a
 * category, or marks it invalid. The array constructor runs parseSMSMessage, which joins multipart
 * bodies from the first sender and maps a "$SYS$" prefix to "§" delimiters. It undoes the letter
 * shift on bodies starting "§§" and takes the category from the text between the first two "§"
 * signs, where a hex number counts as an alarm. Parcels carry body, sender and category name in
 * that order, and CREATOR reads them back in the same order.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.SmsMessage;

public class SMS_Message implements Parcelable
{
	public enum SMSCategory
	{
		CONTACT,
		SETUP,
		ALIVE,
		GRP,
		LIC,
		SYS,
		ALARM,
		UNKNOWN
	}

	public String Messagebody = "";
	public SMSCategory Category = SMSCategory.UNKNOWN;
	public String Sender = "";
	/**
	 * Set only by the array constructor; the empty constructor and CREATOR leave it false, and it
	 * is not parcelled.
	 */
	public boolean Valid;

	public SMS_Message()
	{

	}
	
	public SMS_Message(SmsMessage[] Message)
	{
		Valid = parseSMSMessage(Message);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags)
	{
		outParcel.writeString(this.Messagebody);
		outParcel.writeString(this.Sender);
		outParcel.writeString(this.Category.name());
	}

	public static final Parcelable.Creator<SMS_Message> CREATOR = new Parcelable.Creator<SMS_Message>()
	{
		@Override
		public SMS_Message createFromParcel(Parcel in) 
		{
			SMS_Message msg = new SMS_Message();
			msg.Messagebody = in.readString();
			msg.Sender = in.readString();
			// valueOf throws on a name that is not a constant, so this relies on writeToParcel
			// having written Category.name().
			msg.Category = SMSCategory.valueOf(in.readString());
			return msg;
		}

		@Override
		public SMS_Message[] newArray(int size) 
		{
			return new SMS_Message[size];
		}
	};

	private SMSCategory GetMessageType(String message)
	{
		SMSCategory category;

		// An empty tag (no leading or closing "§") falls through to parseInt, which throws, giving
		// UNKNOWN.
		String s = GetCategory(message);

		if (s.equals("CONTACT"))
			category = SMSCategory.CONTACT;
		else if (s.equals("SETUP"))
			category = SMSCategory.SETUP;
		else if (s.equals("ALIVE"))
			category = SMSCategory.ALIVE;
		else if (s.equals("GRP"))
			category = SMSCategory.GRP;
		else if (s.equals("LIC"))
			category = SMSCategory.LIC;
		else if (s.equals("SYS"))
			category = SMSCategory.SYS;
		else
		{
			try
			{
				int j;
				// Example: tag "1A" parses to 26, giving ALARM. A tag such as "-1" parses to -1,
				// giving UNKNOWN.
				j = Integer.parseInt(s, 16);

				if (j >= 0)
					category = SMSCategory.ALARM;
				else
					category = SMSCategory.UNKNOWN;
			}
			catch (NumberFormatException e)
			{
				category = SMSCategory.UNKNOWN;
			}
		}

		return category;
	}

	private String GetCategory(String message)
	{
		String categoryString = "";

		// Returns the text between a leading "§" and the next "§", e.g. "§SYS§x" gives "SYS". It
		// returns "" when there is no leading "§" or no closing one.
		if (message.startsWith("§"))
		{
			for (int i = 1; i < message.length(); i++)
			{
				if (message.substring(i, i + 1).equals("§"))
				{
					categoryString = message.substring(1, i);
					break;
				}
			}
		}

		return categoryString;
	}

	private boolean parseSMSMessage(SmsMessage[] Message)
	{
		boolean Valid = false;

		String body = "";
		String sender;

		try
		{
			StringBuilder bodyText;


			// The first part fixes the sender. A null or empty array throws here and is logged,
			// which leaves body "" and so makes the message invalid.
			SmsMessage sms = Message[0];
			sender = sms.getDisplayOriginatingAddress();

			// join all messages from this sender
			if (Message.length == 1 || sms.isReplace())
				body = sms.getDisplayMessageBody();
			else
			{
				bodyText = new StringBuilder();
				for (int i = 0; i < Message.length; i++)
				{
					// Only parts from the first part's address are appended, in array order. The
					// raw getMessageBody is used here, not the display body.
					if (sender.equals(Message[i].getDisplayOriginatingAddress()))
						bodyText.append(Message[i].getMessageBody());
				}
				body = bodyText.toString();
			}
		}
		catch (Exception e)
		{
			LogService.getInstance().writeToLog("ERROR", "SwanMobile", "SMS Receive Error: " + e.getMessage());			
		}

		// replace swaps every '$' in the whole body for '§', not only those in the prefix.
		if (body.startsWith("$SYS$"))
			body = body.replace('$', '§');

		if ((!body.equals("")) && body.startsWith("§"))
		{
			try
			{
				// A "§§" start marks a shifted body. The shift keeps the length and leaves '§'
				// unchanged, so dropping the first character leaves a body that starts with a
				// single "§", e.g. "§§X§…" becomes "§X'§…".
				if (body.substring(0, 2).equals("§§"))
				{
					String decrypt_message = DecryptSMSMessage(body);
					body = decrypt_message.substring(1, decrypt_message.length());
				}
				this.Messagebody = body;
				// The stored sender uses getOriginatingAddress, while the joining step above
				// compared display addresses.
				this.Sender = Message[0].getOriginatingAddress();
				this.Category = GetMessageType(body);
				Valid = true;
			}
			catch (Exception e)
			{
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error decrypting new SMS Alarm: " + e.getMessage());
				Valid = false;
			}
		}
		else
			Valid = false;

		return Valid;
	}

	/**
	 * Letters and digits are shifted back by an amount that depends on the position i, counted
	 * from the start of the full body including "§§". Lowercase letters go back i%5+5, uppercase
	 * i%5+3 and digits i%5, each wrapping within its own range. '#' becomes a space and other
	 * characters stay as they are. Example at i=2: 'h' goes to 'a', and 'c' drops below 'a' and
	 * wraps to 'v'.
	 */
	private String DecryptSMSMessage(String Message)
	{

		char[] char_array = new char[Message.length()];
		char ch;

		for (int i = 0; i < Message.length(); i++)
		{
			ch = Message.substring(i, i + 1).toCharArray()[0];
			switch (ch)
			{
			case 'a':
			case 'b':
			case 'c':
			case 'd':
			case 'e':
			case 'f':
			case 'g':
			case 'h':
			case 'i':
			case 'j':
			case 'k':
			case 'l':
			case 'm':
			case 'n':
			case 'o':
			case 'p':
			case 'q':
			case 'r':
			case 's':
			case 't':
			case 'u':
			case 'v':
			case 'w':
			case 'x':
			case 'y':
			case 'z':
				ch = (char) (ch - i % 5 - 5);
				if (ch < 'a')
					ch = (char) (ch + 'z' - 'a' + 1);
				break;

			case 'A':
			case 'B':
			case 'C':
			case 'D':
			case 'E':
			case 'F':
			case 'G':
			case 'H':
			case 'I':
			case 'J':
			case 'K':
			case 'L':
			case 'M':
			case 'N':
			case 'O':
			case 'P':
			case 'Q':
			case 'R':
			case 'S':
			case 'T':
			case 'U':
			case 'V':
			case 'W':
			case 'X':
			case 'Y':
			case 'Z':
				ch = (char) (ch - i % 5 - 3);
				if (ch < 'A')
					ch = (char) (ch + 'Z' - 'A' + 1);
				break;

			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				ch = (char) (ch - i % 5);
				if (ch < '0')
					ch = (char) (ch + '9' - '0' + 1);
				break;

			case '#':
				ch = ' ';
				break;
			}
			char_array[i] = ch;
		}
		return String.valueOf(char_array);
	}
}
