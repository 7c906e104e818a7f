/*
 * Tests group membership over SMS. In setUp the unit is configured and the main screen launched,
 * which requests the groups with §GRP§MYNOT. The Group screen then opens, and its wait dialog
 * closes once both the MY and the NOT answers have arrived. The tests check the merged list, the
 * join and leave messages built from it, the back-button confirmation through Alertbox, and that
 * GroupList and GroupItem survive parcelling.
 */
package com.renraro.swanmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroupSmsTest {

    /**
     * The Group activity built in setUp, used by the list, join, leave and back-button tests.
     */
    private Group group;

    @Before
    public void setUp() {
        AppHost.reset();
        AppHost.configureBySms();
        AppHost.launch();
        AppHost.advance(1500);
        // access granted: SwanMobile asked for the groups
        assertEquals("§GRP§MYNOT", AppHost.lastSmsTo(AppHost.CENTRAL));
        assertTrue(AppHost.prefs().getBoolean(Group.GROUP_PENDING, false));
        group = Robolectric.buildActivity(Group.class).setup().get();
        AppHost.idle();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The MY answer lists the user's groups and the NOT answer the others. The list shows the
        // MY groups first, checked, followed by the rest unchecked, and MYGROUP_COUNT becomes 2.
        AppHost.receiveSms(AppHost.CENTRAL, "§GRP§MY§Night§Day");
        AppHost.receiveSms(AppHost.CENTRAL, "§GRP§NOT§Weekend");
        AppHost.advance(500);
        assertFalse(wait.isShowing());
        // Clearing the sent log means lastSmsTo in each test sees only that test's own messages.
        AppHost.sent.clear();
    }

    private ExpandableListAdapter list() {
        return ((ExpandableListView) group.findViewById(R.id.expandable_listview_group)).getExpandableListAdapter();
    }

    /**
     * Builds a fresh row by passing null as convertView, then clicks its checkbox. The join and
     * leave tests rely on this toggling that group's checked state.
     */
    private void tick(int position) {
        ExpandableListView view = (ExpandableListView) group.findViewById(R.id.expandable_listview_group);
        ((CheckBox) list().getGroupView(position, false, null, view).findViewById(R.id.cbGroup)).performClick();
    }

    @Test
    public void theAnswersFillTheListMyGroupsChecked() {
        assertEquals(3, list().getGroupCount());
        assertEquals("Night", ((GroupParentItem) list().getGroup(0)).getName());
        assertTrue(((GroupParentItem) list().getGroup(1)).isChecked());
        assertEquals("Weekend", ((GroupParentItem) list().getGroup(2)).getName());
        assertFalse(((GroupParentItem) list().getGroup(2)).isChecked());
        assertEquals(2, AppHost.prefs().getInt(Group.MYGROUP_COUNT, 0));
    }

    @Test
    public void joiningAGroupSendsTheCheckedGroups() {
        tick(2);
        group.findViewById(R.id.btn_ok_groups).performClick();
        AppHost.advance(1500);
        // Ticking Weekend makes all three groups checked. The ADD message lists every checked
        // group in list order and ends with NO.
        assertEquals("§GRP§ADDMYNOT§Night§Day§Weekend§NO", AppHost.lastSmsTo(AppHost.CENTRAL));
    }

    @Test
    public void leavingAGroupSendsTheUncheckedGroups() {
        tick(0);
        group.findViewById(R.id.btn_ok_groups).performClick();
        AppHost.advance(1500);
        // Unticking Night leaves only Day checked, and the DEL message lists the unchecked groups,
        // Night and Weekend.
        assertEquals("§GRP§DELMYNOT§Night§Weekend§NO", AppHost.lastSmsTo(AppHost.CENTRAL));
    }

    @Test
    public void backWithUnsentChangesAsksAndLeavesOnlyOnAccept() {
        tick(2);
        group.onBackPressed();
        ShadowActivity.IntentForResult ask = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(Alertbox.class.getName(), ask.intent.getComponent().getClassName());
        // The result code is the ordinal of Alertbox.ReturnCode. REJECTED keeps the screen open;
        // ACCEPTED finishes it.
        shadowOf(group).receiveResult(ask.intent, Alertbox.ReturnCode.REJECTED.ordinal(), new Intent());
        assertFalse(group.isFinishing());
        group.onBackPressed();
        ask = shadowOf(group).getNextStartedActivityForResult();
        shadowOf(group).receiveResult(ask.intent, Alertbox.ReturnCode.ACCEPTED.ordinal(), new Intent());
        assertTrue(group.isFinishing());
    }

    @Test
    public void aGroupListSurvivesTheIntentRoundTrip() {
        GroupList groups = new GroupList();
        groups.SubCategory = "MY";
        GroupItem night = new GroupItem();
        night.GroupName = "Night";
        night.Checked[0] = true;
        night.GroupMembersName.add("Ann");
        night.GroupMembersPhone.add("+4512");
        groups.Groups.add("Night");
        groups.GroupsMembers.add(night);
        ArrayList<GroupItem> items = new ArrayList<GroupItem>();
        items.add(night);
        Intent out = new Intent().putExtra("groups", groups).putExtra("listGroup", items);
        Parcel p = Parcel.obtain();
        // Writing the intent into a Parcel and reading it back forces GroupList and GroupItem
        // through their Parcelable code, so the test does not simply get the same objects back.
        out.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent in = Intent.CREATOR.createFromParcel(p);
        // The extras class loader must be set before the app's Parcelable classes can be read out
        // of the copy.
        in.setExtrasClassLoader(GroupList.class.getClassLoader());

        GroupList back = in.getParcelableExtra("groups");
        assertEquals("MY", back.SubCategory);
        assertEquals("Night", back.Groups.get(0));
        GroupItem item = back.GroupsMembers.get(0);
        assertTrue(item.Checked[0]);
        assertEquals("Ann", item.GroupMembersName.get(0));
        assertEquals("+4512", item.GroupMembersPhone.get(0));
        ArrayList<GroupItem> list = in.getParcelableArrayListExtra("listGroup");
        assertEquals("Night", list.get(0).GroupName);
    }
}
