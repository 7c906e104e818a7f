/*
 * Opens the alarm archive database and builds its tables. One shared column list is appended to a
 * create statement for each name in TABLES, so all four archive tables get the same schema. A
 * version change drops the four tables and recreates them empty, which discards every archived
 * alarm.
 */
package com.renraro.swanmobile;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the four alarm archive tables, which share the column layout of AlarmDbAdapter.
 */
public class AlarmDbHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "swanmobile_alarms.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which wipes the archive.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Starts with the opening parenthesis and ends the statement, so onCreate only prefixes
	 * "create table" and a table name; columns appear in each table in the order listed here.
	 */
	private static final String COLUMNS = " (" + AlarmDbAdapter.PRIMARYKEY + " integer primary key, "
		+ AlarmDbAdapter.ALARM_ID + " integer, " + AlarmDbAdapter.NAME + " text, " + AlarmDbAdapter.ADDRESS + " text, "
		+ AlarmDbAdapter.DETAILS + " text, " + AlarmDbAdapter.CLIENTPHONENUMBER + " text, "
		+ AlarmDbAdapter.CLIENTPHONENUMBER_UI + " text, " + AlarmDbAdapter.CLIENTPHONENUMBER_EXT + " text, "
		+ AlarmDbAdapter.ALARMDELIVERYPHONENUMBER + " text, " + AlarmDbAdapter.CANCEL_CODE + " text, "
		+ AlarmDbAdapter.EXTEND_CODE + " text, " + AlarmDbAdapter.SOUND_TIME + " integer, "
		+ AlarmDbAdapter.ALARM_TIME + " integer, " + AlarmDbAdapter.VIBRATE + " integer, " + AlarmDbAdapter.STATUS + " text, "
		+ AlarmDbAdapter.RECEIVED_TIME + " text, " + AlarmDbAdapter.FLAGS + " integer, " + AlarmDbAdapter.ALARM_TYPE + " text);";

	private static final String[] TABLES = { AlarmDbAdapter.DATABASE_TABLE_ACCEPTED, AlarmDbAdapter.DATABASE_TABLE_CANCELLED,
		AlarmDbAdapter.DATABASE_TABLE_TIMEDOUT, AlarmDbAdapter.DATABASE_TABLE_REMOTE_ACCEPTED };

	public AlarmDbHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		for (String table : TABLES)
			database.execSQL("create table " + table + COLUMNS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		for (String table : TABLES)
			database.execSQL("drop table if exists " + table);
		onCreate(database);
	}
}
