/*
 * Shows one stored list of alarms (accepted, cancelled or timed out), chosen by the "List" string
 * inside the "AlarmList" bundle extra. onCreate sets up the adapter, header, icon and click
 * handler; onResume reloads the rows each time the screen comes to the front, opening and closing
 * AlarmDbService.AlarmDatabase around the fetch. AlarmAdapter draws each row with an icon picked
 * from the list type and the alarm's IsCalled flag, and tapping a row hands that alarm to
 * New_Alarm.
 */
package com.renraro.swanmobile;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AlarmDetailsList extends ListActivity {
    
	/**
	 * Holds the most recent fetch result; it is not the adapter's backing list, which is the one
	 * created in onCreate.
	 */
	private ArrayList<Alarm_Message> m_alarms = null;
    private AlarmAdapter m_adapter;
    private ListView lv;
	private Bundle extras;
	/**
	 * Set once in onCreate and read by getAlarms and by every getView call to choose the table and
	 * the row icons.
	 */
	private AlarmDetailsMain.ALARMLIST listtype;
	private ImageView icon;
	private TextView theader;
	/**
	 * Reassigned on each getView call, so it only refers to the icon of the row drawn last.
	 */
	private ImageView icon_alarmitem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarmdetails_list);
        m_alarms = new ArrayList<Alarm_Message>();
        // ArrayAdapter keeps this first ArrayList as its backing store, so add and clear on the
        // adapter change the list that AlarmAdapter.items reads.
        this.m_adapter = new AlarmAdapter(this, R.layout.alarmitem, m_alarms);
        setListAdapter(this.m_adapter);
        //Get bundle of extras
        extras = getIntent().getBundleExtra("AlarmList");
		//Determine which list of alarms to be displayed
        listtype = AlarmDetailsMain.ALARMLIST.valueOf(extras.getString("List"));
		
        //Get references to UI elements
        icon = (ImageView)findViewById(R.id.alamrdetails_list_image);
		theader = (TextView)findViewById(R.id.alamrdetails_list_header);

		//Set UI elements to given list type
        if (listtype != null)
		{
			// valueOf throws for an unknown name, so listtype is always a constant here; a
			// constant with no case leaves the header and icon as the layout set them.
			switch(listtype){
			
				case ACCEPTED:
					theader.setText(getResources().getString(R.string.alarmdetails_list_accepted_title));
					icon.setImageResource(R.drawable.alarmdetail_accept);
					break;
				case CANCELLED:
					theader.setText(getResources().getString(R.string.alarmdetails_list_cancelled_title));
					icon.setImageResource(R.drawable.alarmdetail_cancel);
					break;
				case TIMEDOUT:
					theader.setText(getResources().getString(R.string.alarmdetails_list_timedout_title));
					icon.setImageResource(R.drawable.alarmdetail_timeout);
					break;
			}
		}
		
		//Get list and register a onclicklistener
        lv = getListView();
        // The clicked alarm is read through the list view, which returns the adapter item at that
        // position.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
            	//Get the alarm selected from the list
                Alarm_Message a = (Alarm_Message)lv.getItemAtPosition(position);
                //Send the selected alarm to new alarm activity
                SendNewAlarm(a);
            }
        });

        
    }

	@Override
	public void onResume()
	{
		// Loading here rather than in onCreate means changes made while another activity was in
		// front show up on return.
		super.onResume();
		//Populate the list from the database
		getAlarms(listtype);
	}
	
	/**
	 * Each case opens the shared adapter, copies the whole table into m_alarms and closes it
	 * again; fetchtAll has already closed its cursor, so the copies stay usable.
	 */
	private void getAlarms(AlarmDetailsMain.ALARMLIST List)
	{
		//Clear all data from alarm and list objects
		m_alarms = null;
	    // Clearing first means a failed fetch shows an empty list rather than the rows from the
	    // previous load.
	    this.m_adapter.clear();
		try
		{	    	
	        switch (listtype) {

				case ACCEPTED:
	            AlarmDbService.AlarmDatabase.open();
	            m_alarms = AlarmDbService.AlarmDatabase.fetchtAll(AlarmDbAdapter.DATABASE_TABLE_ACCEPTED);
	            AlarmDbService.AlarmDatabase.close();
	            break;
				case CANCELLED:
				AlarmDbService.AlarmDatabase.open();
	            m_alarms = AlarmDbService.AlarmDatabase.fetchtAll(AlarmDbAdapter.DATABASE_TABLE_CANCELLED);
	            AlarmDbService.AlarmDatabase.close();
	            break;
				case TIMEDOUT:
				AlarmDbService.AlarmDatabase.open();
	            m_alarms = AlarmDbService.AlarmDatabase.fetchtAll(AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT);
	            AlarmDbService.AlarmDatabase.close();
	            break;
	        }

		} 
		catch(Exception e)
		{
		// Any failure, including a stored enum name with no matching constant, is logged and the
		// list is left empty.
		LogService.getInstance().writeToLog("ERROR","SwanMobile",e.getMessage());
		}
		//If list of alarms exist in the database, modify the listview for display
		if(m_alarms != null && m_alarms.size() > 0)
		{
	        this.m_adapter.notifyDataSetChanged();
	        // Rows are added one by one to the adapter's own list, keeping fetchtAll's
	        // newest-first order.
	        for(int i=0;i<m_alarms.size();i++)
	            this.m_adapter.add(m_alarms.get(i));
		}
        // Runs even when nothing was added, so a cleared list is redrawn as empty.
        this.m_adapter.notifyDataSetChanged();
		
	}
	
	/**
	 * items is the same list the adapter adds to and clears, so items.get(position) returns the
	 * alarm for that row.
	 */
	private class AlarmAdapter extends ArrayAdapter<Alarm_Message> {

        private ArrayList<Alarm_Message> items;

        public AlarmAdapter(Context context, int textViewResourceId, ArrayList<Alarm_Message> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                Alarm_Message alarm = items.get(position);
                // A non-null convertView is a recycled row; inflating only when it is null avoids
                // building a new view for each row shown.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.alarmitem, null);
                }

                //Get an icon for each item based on the list type and the alarm's flags
				icon_alarmitem = (ImageView)v.findViewById(R.id.alarmitem_icon);
				switch(listtype)
				{
					case ACCEPTED:
						// IsCalled picks the with-call or no-call icon, so every alarm needs at
						// least three flags.
						if(alarm.Flags[Alarm_Message.IsCalled] == true)
						{
							icon_alarmitem.setImageResource(R.drawable.accept_call);
						}
						else
						{
							icon_alarmitem.setImageResource(R.drawable.accept_nocall);
						}
						break;
					case CANCELLED:
						if(alarm.Flags[Alarm_Message.IsCalled] == true)
						{
							icon_alarmitem.setImageResource(R.drawable.cancel_call);
						}
						else
						{
							icon_alarmitem.setImageResource(R.drawable.cancel_nocall);
						}
					break;
					case TIMEDOUT:
						if(alarm.Flags[Alarm_Message.IsCalled] == true)
						{
							icon_alarmitem.setImageResource(R.drawable.timedout_call);
						}
						else
						{
							icon_alarmitem.setImageResource(R.drawable.timedout_nocall);
						}
					break;					
				}
					
                // Each TextView is filled only if the layout has it; for Alarm_ID 42 the bottom
                // line reads "ID: 42".
                if (alarm != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView ttm = (TextView) v.findViewById(R.id.topmiddletext);
						TextView tbm = (TextView) v.findViewById(R.id.bottommiddletext);
                        TextView tb = (TextView) v.findViewById(R.id.bottomtext);
                        if (tt != null) {
                              tt.setText(alarm.Name);                            }
                        if(ttm != null) {
                              ttm.setText(alarm.Address);
                        }
						if(tbm != null) {
                              tbm.setText(Alarm_Message.DateFormat.format(alarm.ReceivedTime));
                        }
						if(tb != null) {
                              tb.setText("ID: " + Integer.toString(alarm.Alarm_ID));
                        }
                }
                return v;
        }
    }
	
	private void SendNewAlarm(Alarm_Message alarm)
	{
		// The intent names New_Alarm explicitly; the action string and the "AlarmHandler_NewAlarm"
		// key are how the receiving side can recognise the request and read the alarm back.
		Intent i = new Intent(AlarmDetailsList.this, New_Alarm.class);
		//Set intent action to the new alarm broadcast receiver of new alarm activity
		i.setAction("com.renraro.swanmobile.ALARMHANDLER_NEWALARM");
		i.putExtra("AlarmHandler_NewAlarm", alarm);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}
	

}
