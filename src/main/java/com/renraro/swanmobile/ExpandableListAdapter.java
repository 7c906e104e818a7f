/*
 * Backs an expandable list of groups: each group row shows its name, a checkbox for its checked
 * flag, and an icon that is green when the group has members and red when it has none. Each child
 * row shows a member name and calls that member on long press. Ticking a group's box writes the
 * new state into that GroupParentItem and posts a message to a Handler, which calls
 * notifyDataSetChanged so the rows are redrawn from the items. The constructor keeps the caller's
 * list by reference, and list positions serve as ids.
 */
package com.renraro.swanmobile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	private LayoutInflater inflater;
	private ArrayList<GroupParentItem> parents;
	/**
	 * Points back at this adapter so the anonymous Handler can reach notifyDataSetChanged; set in
	 * the constructor.
	 */
	private ExpandableListAdapter mExpandable;
	/**
	 * Message code that CheckUpdateListener posts and the handler matches; any other code is
	 * ignored.
	 */
	private static final int CHECK_CHANGED = 1;

	// constructor
	public ExpandableListAdapter(Context context, ArrayList<GroupParentItem> group_contents) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
		this.parents = group_contents;
		mExpandable = this;
	}

	/**
	 * Posting through the Handler defers the redraw to a later pass of the message loop, so the
	 * checkbox callback returns before the rows are rebuilt.
	 */
	private Handler checkChangeHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_CHANGED: {
				mExpandable.notifyDataSetChanged();
				break;
			}
			}
		}
	};

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return parents.get(groupPosition).getChildren().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions within the group, so the second child of every group has id 1.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		final GroupParentItem m_parent = parents.get(groupPosition);
		GroupChildItem child = m_parent.getChildren().get(childPosition);

		// A new row is inflated on every call rather than filling convertView.
		View v = inflater.inflate(R.layout.group_item, parent, false);
		RelativeLayout relChild = (RelativeLayout) v.findViewById(R.id.rel_group_member);
		TextView tv = (TextView) v.findViewById(R.id.textGroupMember);
		tv.setText(child.getName());

		// The listener captures this child, so a long press dials this member's phone.
		relChild.setOnLongClickListener(new ChildLongClickListener(child));

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return parents.get(groupPosition).getChildren().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return parents.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupParentItem m_parent = parents.get(groupPosition);

		View v = inflater.inflate(R.layout.group_list, parent, false);
		TextView tv = (TextView) v.findViewById(R.id.textGroupHeader);
		tv.setText(m_parent.getName());
		tv = (TextView) v.findViewById(R.id.textGroupHeader);
		tv.setTextColor(mContext.getResources().getColor(R.color.stt_focus));
		tv.setTextSize(22);
		CheckBox checkbox = (CheckBox) v.findViewById(R.id.cbGroup);
		checkbox.setChecked(m_parent.isChecked());
		ImageView icon = (ImageView) v.findViewById(R.id.imgGroupHeader);
		// A group with 3 children gets the green icon; one with 0 children gets the red one.
		if (m_parent.getChildren().size() != 0) {
			icon.setImageResource(R.drawable.group_green);
		}
		else {
			icon.setImageResource(R.drawable.group_red);
		}
		// The listener is attached after setChecked, so setting the initial state does not write
		// back to the item or post a redraw.
		checkbox.setOnCheckedChangeListener(new CheckUpdateListener(m_parent));

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private final class CheckUpdateListener implements CompoundButton.OnCheckedChangeListener {
		private final GroupParentItem parent;

		private CheckUpdateListener(GroupParentItem child) {
			this.parent = child;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			parent.setChecked(isChecked);
			Message msg = new Message();
			msg.what = CHECK_CHANGED;
			// obj carries the group, but the handler reads only what.
			msg.obj = parent;
			checkChangeHander.sendMessage(msg);
		}
	}

	private final class ChildLongClickListener implements View.OnLongClickListener {

		private final GroupChildItem child;

		private ChildLongClickListener(GroupChildItem child) {
			this.child = child;
		}

		@Override
		public boolean onLongClick(View v) {
			String phone = child.getPhone();

			try {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// The adapter may be built with a non-Activity context, and starting an activity
				// from such a context requires a new task.
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setData(Uri.parse("tel:" + phone));
				mContext.startActivity(callIntent);
			}
			catch (ActivityNotFoundException ae) {
				LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Call failed: " + ae.getMessage());
			}

			// Returning true consumes the long press even when the call failed.
			return true;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		// A null list counts as empty.
		return ((parents == null) || parents.isEmpty());
	}
}
