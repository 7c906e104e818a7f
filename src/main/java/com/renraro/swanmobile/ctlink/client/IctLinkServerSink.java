/*
 * Callbacks that receive response data: setup and network settings, group and unit lists, contact
 * names, pages of archived alarms, alarm messages, alive acknowledgements and phone status
 * requests. Most of them also carry a String IPSource naming where the data came from.
 */
package com.renraro.swanmobile.ctlink.client;

import com.renraro.swanmobile.Alarm_Message;
import com.renraro.swanmobile.Archived_Data;
import com.renraro.swanmobile.GroupList;

public interface IctLinkServerSink
{
    public abstract void onSetupResponse(String IPSource, int DNS, String DeviceUUID, String Alias, String DCHP, String IPAddress, String Netmask, String Gateway, int UDPPort, int TCPPort, int ID);
    public abstract void onGroupUpdateResponse(GroupList Groups, GroupList UnitID_List);
    public abstract void onContactPersonResponse(String IPSource, int index, String name);
    public abstract void onArchivedAlarmResponse(String IPSource, int PageIndex, int Pages, Archived_Data[] Data);
    public abstract void onAlarmRequestNotification(Alarm_Message alarm);
    public abstract void onAliveAckResponse(String IPSource);
    public abstract void onPhoneStatusRequest(String IPSource);
}
