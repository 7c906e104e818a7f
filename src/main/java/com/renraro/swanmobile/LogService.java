/*
 * Provides a process-wide singleton logger that hands each entry to its own thread, which writes
 * it to the Android log.
 */
package com.renraro.swanmobile;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LogService {

    private static final LogService log = new LogService();
    private static final String
		FILENAME = "logSwanMobile.txt",
		FILENAME1 = "logSwanMobile1.txt",
    	FILENAME2 = "logSwanMobile2.txt",
    	FILENAME3 = "logSwanMobile3.txt";
    private static final long MAX_FILESIZE = 1024 * 1024;  // 1MB
    
	public static LogService getInstance() {
		return log;
	}

	private LogService() {
	}

	/**
	 * The lock covers only starting the thread, so entries from separate calls may reach the log
	 * out of order.
	 */
	public synchronized void writeToLog(final String type,final String tag, final String text){
		class writeLog implements Runnable{
			String mtype,mtag,mtext;

			writeLog(final String type,final String tag, final String text){
				this.mtype = type;
				this.mtag = tag;
				this.mtext = text;
			}
			@Override
			public void run() { 
				updateLog(mtype,mtag,mtext); 
			}
		}
		
		Thread logThread = new Thread( new writeLog(type, tag, text));
		logThread.start();		
	}
	
	/**
	 * Only the DEBUG and ERROR types are written; any other type is dropped, and a null text is
	 * logged as "nothing".
	 */
	private void updateLog(String type,String tag, String text){
		if(text==null)text="nothing";
		if(type.equals("DEBUG")) Log.d(tag, text); // only write to Android cyclic buffer
		if(type.equals("ERROR")) Log.e(tag, text); // only write to Android cyclic buffer
	}	
	
	/**
	 * Replaces dst with a full channel copy of src; an IOException is logged here and not passed
	 * to the caller.
	 */
	private static void copy(File src, File dst) throws IOException {
		try{
			dst.delete();
			dst.createNewFile();
		    FileInputStream inStream = new FileInputStream(src);
		    FileOutputStream outStream = new FileOutputStream(dst);
		    FileChannel inChannel = inStream.getChannel();
		    FileChannel outChannel = outStream.getChannel();
		    inChannel.transferTo(0, inChannel.size(), outChannel);
		    inStream.close();
		    outStream.close();
		}catch(IOException e){
			Log.e("SwanMobile", "Error copying log files");
		}
	}
	
	/**
	 * Reports true only when the external storage state is MEDIA_MOUNTED, the state that allows
	 * writing.
	 */
	private static boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
}
