/*
 * Stores and reads alarm messages in four SQLite tables that share one set of columns, one table
 * per outcome (accepted, cancelled, timed out, remote accepted). Callers pass the table name to
 * each method and must call open() first, because every query uses the database handle that open()
 * sets; close() ends the session. Every write goes through createContentValues, which stores enum
 * fields as their constant names, the received time as formatted text and the boolean flags packed
 * into one int. The fetch methods reverse those conversions, reading columns by position in the
 * projection order.
 */
package com.renraro.swanmobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.text.ParsePosition;
import java.util.ArrayList;

public class AlarmDbAdapter {
	
	/**
	 * Column names used by all four tables; the fetch methods read them back by index in the
	 * listed order, so getLong(0) is PRIMARYKEY and getString(17) is ALARM_TYPE.
	 */
	public static final String PRIMARYKEY = "_id";
	public static final String ALARM_ID = "alarm_id";
	public static final String NAME = "name";
	public static final String ADDRESS = "address";
	public static final String DETAILS = "details";
	public static final String CLIENTPHONENUMBER = "clientphonenumber";
	public static final String CLIENTPHONENUMBER_UI = "clientphonenumber_ui";
	public static final String CLIENTPHONENUMBER_EXT = "clientphonenumber_ext";
	public static final String ALARMDELIVERYPHONENUMBER = "alarmdeliveryphonenumber";
	public static final String CANCEL_CODE = "cancel_code";
	public static final String EXTEND_CODE = "extend_code";
	public static final String SOUND_TIME = "sound_time";
	public static final String ALARM_TIME = "alarm_time";
	public static final String VIBRATE = "vibrate";
	public static final String STATUS = "status";
	public static final String RECEIVED_TIME = "received_time";
	public static final String FLAGS = "flags";
	public static final String ALARM_TYPE = "alarm_type";
	
	/**
	 * Values for the Table argument; one column list serves any of them, so each table must hold
	 * all the columns above.
	 */
	public static final String DATABASE_TABLE_ACCEPTED = "acceptedtable";
	public static final String DATABASE_TABLE_CANCELLED = "cancelledtable";
	public static final String DATABASE_TABLE_TIMEDOUT = "timedouttable";
	public static final String DATABASE_TABLE_REMOTE_ACCEPTED = "remoteacceptedtable";
	
	private Context context = null;
	private AlarmDbHelper dbHelper;
	/**
	 * Set only by open(); every insert, update, delete, query and count reads it, so none of them
	 * work until open() has run.
	 */
	private SQLiteDatabase database;
	
	public AlarmDbAdapter(Context context)    
	{		
		this.context = context; 
		dbHelper = new AlarmDbHelper(this.context);
	}
	
	public AlarmDbAdapter open() throws SQLException 
	{
		// Returns this so a caller can chain the call right after the constructor.
		database = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() 
	{
		// Callers bracket each batch of work with open() and close(), as AlarmDetailsList does
		// around every fetch.
		dbHelper.close();
	}	
	
	/**
	 * The key column is not in the values, so SQLite assigns it; SQLiteDatabase.insert returns
	 * that new row ID, or -1 when the insert fails.
	 */
	public long createAlarm_Message(Alarm_Message alarm, String Table) 
	{				 
		ContentValues initialValues = createContentValues(alarm);
		//Write the alarm to the table
		return database.insert(Table, null, initialValues);
	}
	
	/**
	 * Every column except the key is overwritten from alarm; the result is true only when
	 * "_id=rowId" matched a row, so an unknown rowId gives false.
	 */
	public boolean updateAlarm_Message(long rowId, Alarm_Message alarm, String Table) 
	{
		ContentValues updateValues = createContentValues(alarm);
		//Update the specific alarm in the table
		return database.update(Table, updateValues, PRIMARYKEY + '=' + rowId, null) > 0;
	}
	
	/**
	 * Returns false when no row has this key, for example when it was already deleted.
	 */
	public boolean deleteAlarm_Message(long rowId, String Table) 
	{
		//Delete the specific alarm in the table
		return database.delete(Table, PRIMARYKEY + '=' + rowId, null) > 0;
	}

	/**
	 * Rows come newest first by RECEIVED_TIME; that column holds formatted text, so the order is
	 * text order and follows time order only as far as Alarm_Message.DateFormat's pattern sorts
	 * that way.
	 */
	public Cursor fetchAllAlarm_Messages(String Table) 
	{
		//Return all alarms from specific table. Order list by received time
		return database.query(Table, new String[] {	PRIMARYKEY,
													ALARM_ID, 
													NAME,
													ADDRESS,
													DETAILS,
													CLIENTPHONENUMBER,
													CLIENTPHONENUMBER_UI,
													CLIENTPHONENUMBER_EXT,
													ALARMDELIVERYPHONENUMBER,
													CANCEL_CODE,
													EXTEND_CODE,
													SOUND_TIME,
													ALARM_TIME,
													VIBRATE,
													STATUS,
													RECEIVED_TIME,
													FLAGS,
													ALARM_TYPE}, null, null, null, null, RECEIVED_TIME + " DESC");
	}
	
	/**
	 * The key matches at most one row; moveToFirst positions on it so columns can be read at once,
	 * but with no match the cursor is empty and reads fail.
	 */
	public Cursor fetchAlarm_Message_Cursor(long rowId, String Table) throws SQLException 
	{
		//Return a cursor to a specific alarm from the specified table
		Cursor cursor = database.query(Table, new String[] {PRIMARYKEY,
															ALARM_ID, 
															NAME, 
															ADDRESS, 
															DETAILS,
															CLIENTPHONENUMBER,
															CLIENTPHONENUMBER_UI,
															CLIENTPHONENUMBER_EXT, 
															ALARMDELIVERYPHONENUMBER,
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE}, PRIMARYKEY + "=" + rowId, null, null, null, RECEIVED_TIME + " DESC");
		//If the cursor doesn't return null, move it to the first position
		if (cursor != null) 
		{
			cursor.moveToFirst();
		}
		//The cursor is returned open; the caller closes it
		return cursor;
	}
	
	public Alarm_Message fetchAlarm_Message(long rowId, String Table) throws SQLException 
	{
		//Create new alarm object
		Alarm_Message a = new Alarm_Message();
		//Fetch a cursor to the desired alarm
		Cursor cursor = database.query(Table, new String[] {PRIMARYKEY,
															ALARM_ID, 
															NAME, 
															ADDRESS, 
															DETAILS,
															CLIENTPHONENUMBER,
															CLIENTPHONENUMBER_UI,
															CLIENTPHONENUMBER_EXT, 
															ALARMDELIVERYPHONENUMBER,															
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE}, PRIMARYKEY + "=" + rowId, null, null, null, null);
		//If the cursor has a first row, fill out the object
		if (cursor.moveToFirst()) 
		{
			// Indexes follow the projection order above, from 0 for PRIMARYKEY to 17 for
			// ALARM_TYPE.
			a.Db_Key = cursor.getLong(0);
			a.Alarm_ID = cursor.getInt(1);
			a.Name = cursor.getString(2);
			a.Address = cursor.getString(3);
			a.Details = cursor.getString(4);
			a.ClientPhoneNumber = cursor.getString(5);
			a.ClientPhoneNumber_UI = cursor.getString(6);
			a.ClientPhoneNumber_Ext = cursor.getString(7);
			a.AlarmDeliveryPhoneNumber = cursor.getString(8);
			a.CancelCode = cursor.getString(9);
			a.ExtendCode = cursor.getString(10);
			a.SoundTime = cursor.getInt(11);
			a.AlarmTime = cursor.getInt(12);
			a.Vibrate = cursor.getInt(13);
			// STATUS and ALARM_TYPE hold the constant names written by createContentValues;
			// valueOf throws IllegalArgumentException for a name with no matching constant, so
			// renaming a constant stops older rows from loading.
			a.Status = Alarm_Message.AlarmStatus.valueOf(cursor.getString(14));
			a.ReceivedTime = Alarm_Message.DateFormat.parse(cursor.getString(15),new ParsePosition(0));
			// The size comes from the Flags array the new Alarm_Message already holds, so stored
			// bits beyond that length are dropped.
			a.Flags = convertIntToBooleanArray(cursor.getInt(16),a.Flags.length);
			a.Alarm_Type = Alarm_Message.AlarmTypes.valueOf(cursor.getString(17));
		}
		//Make sure the cursor isn't null and is open then close it
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		// With no matching row the object comes back exactly as its constructor left it.
		return a;
		
	}
	
	/**
	 * COUNT(*) always returns one row, so simpleQueryForLong gives 0 for an empty table instead of
	 * failing.
	 */
	public long fetchCount(String Table)
	{
		//Generate SQL Statement and return count of all items in table
		String sql = "SELECT COUNT(*) FROM " + Table;
		SQLiteStatement statement = database.compileStatement(sql);
		long count = statement.simpleQueryForLong();
		statement.close();
		return count;
	}
	
	/**
	 * Same projection and order as fetchAllAlarm_Messages, but each row is copied into its own
	 * object and the cursor is closed before returning, so the list stays usable after close(); an
	 * empty table gives an empty list, not null.
	 */
	public ArrayList<Alarm_Message> fetchtAll(String Table) 
	{
		//Create new array list of alarm objects
		ArrayList<Alarm_Message> list = new ArrayList<Alarm_Message>();
		//Select all items from table
		Cursor cursor = database.query(Table, new String[] {PRIMARYKEY,
															ALARM_ID, 
															NAME, 
															ADDRESS, 
															DETAILS,
															CLIENTPHONENUMBER,
															CLIENTPHONENUMBER_UI,
															CLIENTPHONENUMBER_EXT, 
															ALARMDELIVERYPHONENUMBER,															
															CANCEL_CODE,
															EXTEND_CODE,
															SOUND_TIME,
															ALARM_TIME,
															VIBRATE,
															STATUS,
															RECEIVED_TIME,
															FLAGS,
															ALARM_TYPE}, null, null, null, null, RECEIVED_TIME + " DESC");
		//If the cursor has a first row, fill out an object for each row
		if (cursor.moveToFirst()) 
		{
			do
			{
				// A fresh object per row keeps each list entry independent of the others.
				Alarm_Message a = new Alarm_Message();
				a.Db_Key = cursor.getLong(0);
				a.Alarm_ID = cursor.getInt(1);
				a.Name = cursor.getString(2);
				a.Address = cursor.getString(3);
				a.Details = cursor.getString(4);
				a.ClientPhoneNumber = cursor.getString(5);
				a.ClientPhoneNumber_UI = cursor.getString(6);
				a.ClientPhoneNumber_Ext = cursor.getString(7);
				a.AlarmDeliveryPhoneNumber = cursor.getString(8);
				a.CancelCode = cursor.getString(9);
				a.ExtendCode = cursor.getString(10);
				a.SoundTime = cursor.getInt(11);
				a.AlarmTime = cursor.getInt(12);
				a.Vibrate = cursor.getInt(13);
				a.Status = Alarm_Message.AlarmStatus.valueOf(cursor.getString(14));
				a.ReceivedTime = Alarm_Message.DateFormat.parse(cursor.getString(15),new ParsePosition(0));
				a.Flags = convertIntToBooleanArray(cursor.getInt(16),a.Flags.length);
				a.Alarm_Type = Alarm_Message.AlarmTypes.valueOf(cursor.getString(17));
				//Add new alarm to list
				list.add(a);
			} while (cursor.moveToNext());
		}
		//Make sure the cursor isn't null and is open then close it
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
		return list;
		
	}
	
	/**
	 * PRIMARYKEY is left out, so inserts get a new key and updates keep the existing one; Status
	 * and Alarm_Type must be non-null because name() is called on them.
	 */
	private ContentValues createContentValues(Alarm_Message alarm) 
	{
		//Format and store alarm items into new content values object
		ContentValues values = new ContentValues();
		values.put(ALARM_ID, alarm.Alarm_ID);
		values.put(NAME, alarm.Name);
		values.put(ADDRESS, alarm.Address);
		values.put(DETAILS, alarm.Details);
		values.put(CLIENTPHONENUMBER, alarm.ClientPhoneNumber);
		values.put(CLIENTPHONENUMBER_UI, alarm.ClientPhoneNumber_UI);
		values.put(CLIENTPHONENUMBER_EXT, alarm.ClientPhoneNumber_Ext);
		values.put(ALARMDELIVERYPHONENUMBER, alarm.AlarmDeliveryPhoneNumber);
		values.put(CANCEL_CODE, alarm.CancelCode);
		values.put(EXTEND_CODE, alarm.ExtendCode);
		values.put(SOUND_TIME, alarm.SoundTime);
		values.put(ALARM_TIME, alarm.AlarmTime);
		values.put(VIBRATE, alarm.Vibrate);
		values.put(STATUS, alarm.Status.name());
		values.put(RECEIVED_TIME, Alarm_Message.DateFormat.format(alarm.ReceivedTime));
		values.put(FLAGS, convertBooleanArrayToInt(alarm.Flags));
		values.put(ALARM_TYPE, alarm.Alarm_Type.name());
		
		return values;
	}
	
	/**
	 * Walks the array from last to first, shifting left each step, so bits[0] ends in the lowest
	 * bit. Example {true,false,true,true}: 1, 11, 110, 1101, giving 13. An int holds 32 elements;
	 * with more, the highest indexes, shifted in first, are pushed out.
	 */
	private int convertBooleanArrayToInt(boolean[] bits)
	{
		//function to store a boolean[] in sqlite as a single integer value
		int b = 0;
		for (int i = 0; i < bits.length; i++)
		{
			b = b << 1;
			if (bits[bits.length - 1 - i])
			{
				b |= 1;
			}
		}							
		return b;
	}
	
	/**
	 * Inverse of convertBooleanArrayToInt: tests the lowest bit into b[i], then shifts right.
	 * Example data 13, Size 4: 1101 gives true, false, true, true; for a non-negative value,
	 * positions past the stored bits come back false.
	 */
	private boolean[] convertIntToBooleanArray(int data, int Size)
	{
		//function to convert an integer to a boolean[]
		boolean[] b = new boolean[Size];
		for(int i = 0; i < Size; i++)
		{
			if ((data & 01) > 0)
			{
				b[i] = true;
			}
			else
			{
				b[i] = false;
			}
			data = data >> 1;
		}
		
		return b;
	}
	
	
}
