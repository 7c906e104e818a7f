/*
 * Passes a timer description between components as a Parcelable, writing identifier, preference
 * and timeout in that order and reading them back in the same order through CREATOR.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named timer for Timer_Control: the boolean preference it clears on expiry and its timeout in
 * seconds.
 */
public class Timer_Message implements Parcelable
{
	public String Identifier = "";
	public String Preference = "";
	public int Timeout = 0;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags)
	{
		outParcel.writeString(Identifier);
		outParcel.writeString(Preference);
		outParcel.writeInt(Timeout);
	}

	public static final Parcelable.Creator<Timer_Message> CREATOR = new Parcelable.Creator<Timer_Message>()
	{
		@Override
		public Timer_Message createFromParcel(Parcel in)
		{
			Timer_Message msg = new Timer_Message();
			// The read order must match writeToParcel; swapping the two string reads would
			// silently exchange Identifier and Preference.
			msg.Identifier = in.readString();
			msg.Preference = in.readString();
			msg.Timeout = in.readInt();
			return msg;
		}

		@Override
		public Timer_Message[] newArray(int size)
		{
			return new Timer_Message[size];
		}
	};
}
