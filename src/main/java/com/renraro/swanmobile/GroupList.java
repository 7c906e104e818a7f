package com.renraro.swanmobile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A group list of one kind, "MY" or "NOT" (SubCategory); Groups holds the names and GroupsMembers
 * the groups at the same index.
 */
public class GroupList implements Parcelable
{
	public String SubCategory = "";
	public List<String> Groups = new ArrayList<String>();
	public List<GroupItem> GroupsMembers = new ArrayList<GroupItem>();

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel outParcel, int flags)
	{
		outParcel.writeString(SubCategory);
		outParcel.writeStringList(Groups);
		outParcel.writeTypedList(GroupsMembers);
	}

	public static final Parcelable.Creator<GroupList> CREATOR = new Parcelable.Creator<GroupList>()
	{
		@Override
		public GroupList createFromParcel(Parcel in)
		{
			GroupList list = new GroupList();
			list.SubCategory = in.readString();
			in.readStringList(list.Groups);
			in.readTypedList(list.GroupsMembers, GroupItem.CREATOR);
			return list;
		}

		@Override
		public GroupList[] newArray(int size)
		{
			return new GroupList[size];
		}
	};
}
