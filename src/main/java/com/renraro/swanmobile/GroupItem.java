/*
 * Carries one group between components as a Parcelable. writeToParcel writes the name, the
 * one-element checked array and the two member lists in a fixed order. CREATOR reads them back in
 * that same order into a fresh GroupItem, so the two methods must change together.
 */
package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One group: its name, the checked state (Checked[0]) and its members, names and phones paired by
 * index.
 */
public class GroupItem implements Parcelable
{
	public String GroupName = "";
	public boolean[] Checked = new boolean[1];
	public List<String> GroupMembersName = new ArrayList<String>();
	public List<String> GroupMembersPhone = new ArrayList<String>();

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags)
	{
		outParcel.writeString(GroupName);
		outParcel.writeBooleanArray(Checked);
		outParcel.writeStringList(GroupMembersName);
		outParcel.writeStringList(GroupMembersPhone);
	}

	public static final Parcelable.Creator<GroupItem> CREATOR = new Parcelable.Creator<GroupItem>()
	{
		@Override
		public GroupItem createFromParcel(Parcel in)
		{
			GroupItem item = new GroupItem();
			item.GroupName = in.readString();
			// Reads into the existing one-element array, so the parcel must hold a boolean array
			// of the same length as Checked.
			in.readBooleanArray(item.Checked);
			in.readStringList(item.GroupMembersName);
			in.readStringList(item.GroupMembersPhone);
			return item;
		}

		@Override
		public GroupItem[] newArray(int size)
		{
			return new GroupItem[size];
		}
	};
}
