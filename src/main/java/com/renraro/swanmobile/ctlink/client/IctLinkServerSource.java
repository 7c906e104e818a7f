/*
 * Callbacks for notifications that carry no data, such as setup or raising an alarm, or that carry
 * paging, version and list data for groups, contacts, archived alarms and alarm responses.
 */
package com.renraro.swanmobile.ctlink.client;

import com.renraro.swanmobile.Alarm_Message;
import com.renraro.swanmobile.GroupItem;

import java.util.ArrayList;

public abstract interface IctLinkServerSource
{
    public abstract void onSetupNotification();
    public abstract void onGroupUpdateNotification(int GroupVersion, int UnitVersion, boolean Reset, ArrayList<GroupItem> Groups, ArrayList<GroupItem> UnitID_List);
    public abstract void onContactPersonNotification(int PageIndex, String sMessage);
    public abstract void onArchivedAlarmNotification(int PageIndex, int maxPages);
    public abstract void onRaiseAlarmNotification();
    public abstract void onAlarmResponseNotification(Alarm_Message alarm);
}
