/*
 * Activity where the user ticks which groups they belong to. It asks the Group_Manager service for
 * the user's groups (GET_MY) and for the other groups (GET_NOT). Replies arrive as GROUP_CONTROL
 * broadcasts, are appended to list1 (member groups checked, others unchecked), and are rebuilt
 * into adapter rows by UpdateView. On OK, IsListChanged copies the rows' check states into list2
 * and compares them with list1 index by index, then sends ADD, ADD_REFRESH, DEL_REFRESH or REFRESH
 * to the service. The GROUP_PENDING preference marks an outstanding request and brings up a
 * progress dialog. Leaving with unsaved ticks asks for confirmation through Alertbox.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;

import java.util.ArrayList;

public class Group extends Activity implements View.OnClickListener {
	private ExpandableListAdapter listAdapterGroup;
	private ExpandableListView expListViewGroup;
	private ProgressDialog wait_dialog;
	private Button btn_ok;
	private SharedPreferences prefs;
	private BroadcastReceiver group_receiver;
	private IntentFilter intentFilter;
	/**
	 * Rebuilt for each group in UpdateView and handed to that group's parent item.
	 */
	private ArrayList<GroupChildItem> expListChild;
	/**
	 * Groups as last received from the service, with Checked[0] true for the user's own groups;
	 * its order is the order of the adapter rows.
	 */
	private ArrayList<GroupItem> list1 = new ArrayList<GroupItem>();
	/**
	 * Snapshot of the adapter rows filled by IsListChanged; each entry holds only the group name
	 * and its check flag.
	 */
	private ArrayList<GroupItem> list2 = new ArrayList<GroupItem>();
	private ArrayList<GroupParentItem> expListGroup = new ArrayList<GroupParentItem>();
	/**
	 * Preference key that ShowGroupDialog reads; true means a request to the service is still
	 * outstanding.
	 */
	public static final String GROUP_PENDING = "GROUP_PENDING";
	public static final String GROUP_PENDING_COUNT = "GROUP_PENDING_COUNT";
	public static final String MYGROUP_COUNT = "MYGROUP_COUNT";
	public static final String NOTGROUP_COUNT = "NOTGROUP_COUNT";
	private GroupList my_groups;
	private GroupList not_groups;

	public enum DialogStatus { SHOW_GETGROUP, HIDE_GETGROUP }

	public enum COMMAND {
		REFRESH, ADD, ADD_REFRESH, DEL_REFRESH, GET_MY, GET_NOT
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groups);

		btn_ok = (Button) findViewById(R.id.btn_ok_groups);
		btn_ok.setOnClickListener(this);

		group_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// One broadcast may carry a group list, a dialog command, or both; each is handled
				// independently.
				DialogStatus ds = (DialogStatus) intent.getSerializableExtra("GshowDialog");
				GroupList gl = (GroupList) intent.getParcelableExtra("groups");
				if (gl != null) {
					if (gl.SubCategory.equals("MY")) {
						my_groups = gl;
						RefreshList(my_groups);
					}
					if (gl.SubCategory.equals("NOT")) {
						not_groups = gl;
						RefreshList(not_groups);
						UpdateView();
					}
				}
				if (ds != null) {
					switch (ds) {
					case SHOW_GETGROUP: {
						ShowGroupDialog();
						break;
					}
					case HIDE_GETGROUP: {
						if (wait_dialog != null)
							wait_dialog.dismiss();
						// Hiding the dialog starts a fresh load: list1 is cleared and both lists
						// are requested again.
						UpdateList();

						break;
					}
					}
				}
			}
		};
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.renraro.swanmobile.GROUP_CONTROL");
		// From this API level the receiver is registered as not exported, and below it only senders
		// holding this app's signature permission reach it, so only broadcasts from this app do.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(group_receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(group_receiver, intentFilter, "com.renraro.swanmobile.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Must be loaded before ShowGroupDialog reads it below; onClick also relies on it.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Reload the groups only when no request is pending and the user made no changes
		if (!ShowGroupDialog()) {
			// On the first resume list1 is empty, so nothing counts as changed and both lists are
			// requested.
			if (!IsListChanged()) {
				UpdateList();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Check if my local database has been modified by user
		boolean IsListChanged = IsListChanged();
		if (IsListChanged) {
			// List is modified. Display alert
			Intent alert_intent;
			// Options for Alertbox; its answer returns through onActivityResult.
			Bundle b = new Bundle();
			b.putInt("Alert_Icon", R.drawable.alert);
			b.putString("Alert_Text", getString(R.string.groups_alert));
			b.putString("Alert_Accept_Button_Text", getString(R.string.newalarm_alert_accept_btn_text));
			b.putString("Alert_Reject_Button_Text", getString(R.string.newalarm_alert_reject_btn_text));
			b.putBoolean("Alert_Accept_Vibrate", false);
			b.putBoolean("Alert_Reject_Vibrate", false);
			b.putInt("Alert_ShowTime", 0);
			b.putBoolean("Alert_HideButtons", false);
			b.putInt("Alert_NewAlarm", 0);
			alert_intent = new Intent(this, Alertbox.class);
			alert_intent.putExtra("alertMessage", b);
			// Request code 1235 is also the one endActivity closes.
			startActivityForResult(alert_intent, 1235);
		}
		else {
			endActivity();
		}
	}

	private void endActivity() {
		// Closes the confirmation box if it is still open before this activity finishes.
		finishActivity(1235);
		finish();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(group_receiver);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes are Alertbox enum ordinals. Only ACCEPTED leaves; rejection or timeout
		// keeps the screen and the user's ticks.
		if (resultCode == Alertbox.ReturnCode.ACCEPTED.ordinal()) {
			endActivity();
		}
		if (resultCode == Alertbox.ReturnCode.REJECTED.ordinal()) {
			// Nothing to do here
		}
		if (resultCode == Alertbox.ReturnCode.TIMEDOUT.ordinal()) {
			// Nothing to do here
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ok_groups: {
			// grouplist collects the ticked groups from list2 and grouplist1 the unticked ones;
			// which extra gets which depends on the command.
			ArrayList<GroupItem> grouplist = new ArrayList<GroupItem>();
			ArrayList<GroupItem> grouplist1 = new ArrayList<GroupItem>();
			Intent gi = new Intent(this, Group_Manager.class);
			// Check if the List has been changed
			boolean IsListChanged = IsListChanged();
			if (IsListChanged) {
				// Check if ADD command is issued
				boolean IsADDListChanged = IsADDListChanged();
				// Example: list1 flags [T,F,F] and rows [T,T,F] give an add only, so ADD_REFRESH
				// is sent with listGroup [g0,g1] and listGroup1 [g2].
				if (IsADDListChanged) {
					// We are adding to my Groups List
					grouplist.clear();
					for (int i = 0; i < list2.size(); i++) {
						if (list2.get(i).Checked[0]) {
							GroupItem groupitem = list2.get(i);
							grouplist.add(groupitem);
						}
					}
					boolean IsDELListChanged = IsDELListChanged();
					// When groups were both added and removed, ADD is sent here with an empty
					// listGroup1, and the block below then sends DEL_REFRESH through the same
					// Intent with its extras replaced.
					if (IsDELListChanged) {
						// Groups were both added and removed
						grouplist1.clear();
						// Start the service to ADD to my groups
						gi.putExtra("cmdGroups", COMMAND.ADD.name());
						gi.putExtra("listGroup", grouplist);
						gi.putExtra("listGroup1", grouplist1);

					}
					else {
						// Groups were only added; pass the unchecked groups along as well
						grouplist1.clear();
						for (int i = 0; i < list2.size(); i++) {
							if (!list2.get(i).Checked[0]) {
								GroupItem groupitem = list2.get(i);
								grouplist1.add(groupitem);
							}
						}
						gi.putExtra("cmdGroups", COMMAND.ADD_REFRESH.name());
						gi.putExtra("listGroup", grouplist);
						gi.putExtra("listGroup1", grouplist1);

					}
					gi.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
					startService(gi);
				}
				// Check if Delete commaand has been issued
				boolean IsDELListChanged = IsDELListChanged();
				if (IsDELListChanged) {
					// We are deleting from My Group
					grouplist.clear();
					for (int i = 0; i < list2.size(); i++) {
						if (list2.get(i).Checked[0]) {
							GroupItem groupitem = list2.get(i);
							grouplist.add(groupitem);
						}
					}
					grouplist1.clear();
					for (int i = 0; i < list2.size(); i++) {
						if (!list2.get(i).Checked[0]) {
							GroupItem groupitem = list2.get(i);
							grouplist1.add(groupitem);
						}
					}
					// Start the service to delete from my groups
					gi.putExtra("cmdGroups", COMMAND.DEL_REFRESH.name());
					gi.putExtra("listGroup", grouplist1);
					gi.putExtra("listGroup1", grouplist);
					gi.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
					startService(gi);
				}
			}
			else {
				// List has not changed. Get the preference for automatic update of Group
				// Members.
				boolean isgrouppref = prefs.getBoolean("PREF_GROUPUPDATE_CKH_BOX", true);
				if (isgrouppref) {
					// If yes. Update the list
					// Start the service to refresh the groups
					gi.putExtra("cmdGroups", COMMAND.REFRESH.name());
					gi.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
					startService(gi);
				}
				else {
					// Nothing changed, so onBackPressed finishes without asking.
					onBackPressed();
				}
			}
			break;
		}
		}
	}

	/**
	 * Returns whether a request is pending, showing the progress dialog if so. A single dialog is
	 * reused across calls, and cancelling it closes the activity.
	 */
	private boolean ShowGroupDialog() {
		boolean show_dialog = false;
		boolean isPending = prefs.getBoolean(GROUP_PENDING, false);
		if (isPending) {
			show_dialog = true;
			if (wait_dialog == null)
				wait_dialog = new ProgressDialog(this);
			wait_dialog.setMessage(getString(R.string.groups_get_groups));
			wait_dialog.setIndeterminate(false);
			wait_dialog.setCancelable(true);
			wait_dialog.setOwnerActivity(this);
			wait_dialog.show();
			wait_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					endActivity();
				}
			});
		}
		return show_dialog;
	}

	/**
	 * Two separate service requests; each reply comes back as its own broadcast with SubCategory
	 * MY or NOT.
	 */
	private void GetGroups() {
		Intent group_intent_my = new Intent(this, Group_Manager.class);
		Intent group_intent_not = new Intent(this, Group_Manager.class);
		group_intent_my.putExtra("cmdGroups", COMMAND.GET_MY.name());
		group_intent_my.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
		startService(group_intent_my);

		group_intent_not.putExtra("cmdGroups", COMMAND.GET_NOT.name());
		group_intent_not.setAction("com.renraro.swanmobile.GROUPMANAGER_CONTROL");
		startService(group_intent_not);
	}

	private void UpdateList() {
		// Cleared before requesting because RefreshList only appends, so the two replies rebuild
		// the list from scratch.
		list1.clear();
		GetGroups();
	}

	private void RefreshList(GroupList List) {
		// The list view is looked up here, not in onCreate, so UpdateView can run only after a
		// RefreshList call.
		expListViewGroup = (ExpandableListView) findViewById(R.id.expandable_listview_group);
		if ((List != null)) {
			if (List.SubCategory.equals("MY")) {
				// The loop runs to Groups.size but reads GroupsMembers at the same index, so
				// GroupsMembers needs at least that many entries. The received item itself is
				// flagged and stored.
				if (List.Groups != null) {
					for (int i = 0; i < List.Groups.size(); i++) {
						GroupItem gi = new GroupItem();
						gi = List.GroupsMembers.get(i);
						gi.Checked[0] = true;
						list1.add(gi);
					}
					UpdateView();
				}
			}

			if (List.SubCategory.equals("NOT")) {
				if (List.Groups != null) {
					for (int i = 0; i < List.Groups.size(); i++) {
						GroupItem gi = new GroupItem();
						gi = List.GroupsMembers.get(i);
						gi.Checked[0] = false;
						list1.add(gi);
					}
					UpdateView();
				}
			}
		}
	}

	private void UpdateView() {
		// Builds all rows and a new adapter from list1, so any ticks not yet sent are replaced by
		// list1's flags.
		expListGroup = null;
		expListGroup = new ArrayList<GroupParentItem>();
		for (int i = 0; i < list1.size(); i++) {
			GroupParentItem parent = new GroupParentItem();
			expListChild = new ArrayList<GroupChildItem>();
			parent.setName(list1.get(i).GroupName);
			if (list1.get(i).Checked[0]) {
				parent.setChecked(true);
			}
			else {
				parent.setChecked(false);
			}
			GroupItem gi = list1.get(i);
			for (int j = 0; j < gi.GroupMembersName.size(); j++) {
				GroupChildItem child = new GroupChildItem();
				child.setName(gi.GroupMembersName.get(j));
				// Member names and phones are paired by index, so GroupMembersPhone needs at least
				// as many entries as GroupMembersName.
				child.setPhone(gi.GroupMembersPhone.get(j));
				expListChild.add(child);
			}
			parent.setChildren(expListChild);
			expListGroup.add(parent);
		}
		listAdapterGroup = null;
		listAdapterGroup = new ExpandableListAdapter(getApplicationContext(), expListGroup);
		expListViewGroup.setAdapter(listAdapterGroup);
	}

	/**
	 * Refills list2 from the current rows and compares flags with list1 at the same index;
	 * IsADDListChanged and IsDELListChanged read list2, so this must run first. Example: [T,F]
	 * against rows [F,F] returns true.
	 */
	private boolean IsListChanged() {
		list2.clear();
		for (int i = 0; i < expListGroup.size(); i++) {
			GroupParentItem parent = expListGroup.get(i);
			GroupItem groupitem1 = new GroupItem();
			groupitem1.GroupName = parent.getName();
			if (parent.isChecked()) {
				groupitem1.Checked[0] = true;
			}
			else {
				groupitem1.Checked[0] = false;
			}
			list2.add(groupitem1);
		}
		boolean changed = false;
		for (int i = 0; i < list1.size(); i++) {
			GroupItem ir1 = list1.get(i);
			GroupItem ir2 = list2.get(i);
			if (ir1.Checked[0] != ir2.Checked[0]) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * True if any group went from unticked in list1 to ticked in the rows.
	 */
	private boolean IsADDListChanged() {
		boolean changed = false;
		for (int i = 0; i < list1.size(); i++) {
			GroupItem ir1 = list1.get(i);
			GroupItem ir2 = list2.get(i);
			if (!ir1.Checked[0] && ir2.Checked[0]) {
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * True if any group went from ticked in list1 to unticked in the rows.
	 */
	private boolean IsDELListChanged() {
		boolean changed = false;
		for (int i = 0; i < list1.size(); i++) {
			GroupItem ir1 = list1.get(i);
			GroupItem ir2 = list2.get(i);
			if (ir1.Checked[0] && !ir2.Checked[0]) {
				changed = true;
			}
		}
		return changed;
	}
}
