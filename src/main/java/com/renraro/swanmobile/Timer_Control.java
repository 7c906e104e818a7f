/*
 * Runs a set of named countdown timers inside a started service. onStartCommand adds, restarts or
 * cancels a timer taken from the Timer_Message in the "startTimer" extra, matched by its
 * Identifier, while a handler tick every 100 ms counts each one down. When a timer reaches zero,
 * the tick writes false to the boolean preference that the message names, broadcasts the message
 * under "stopTimer" and drops it from the list.
 */
package com.renraro.swanmobile;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Timer_Control extends Service
{
    /**
     * Created with the service, so the tick runs on the looper of the thread that constructs it,
     * and it shares the list with onStartCommand.
     */
    private Handler hTimer = new Handler();
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private ArrayList<Timer_Message> pTimer_Message_Array = new ArrayList<Timer_Message>();

    // Runs every 100 ms; counts down each timer and reports the first one that expires
    private Runnable rTimerCheck = new Runnable()
    {
        Timer_Message msg;

        @Override
        public void run()
        {
            if (!pTimer_Message_Array.isEmpty())
            {
                for(int i=0; i<pTimer_Message_Array.size(); i++)
                {
                    msg = pTimer_Message_Array.get(i);

                    msg.Timeout--;

                    if(msg.Timeout <= 0)
                    {
                        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        editor = prefs.edit();
                        editor.putBoolean(msg.Preference, false);
                        editor.commit();

                        Intent timeout_intent = new Intent();
                        timeout_intent.setAction("com.renraro.swanmobile.TIMER_CONTROL");
                        timeout_intent.putExtra("stopTimer", msg);
                        sendBroadcast(timeout_intent);

                        // At most one timer expires per tick. The break stops the loop from
                        // skipping the entry that shifts into index i, and entries after i miss
                        // this tick's decrement.
                        pTimer_Message_Array.remove(i);
                        break;
                    }
                }
            }

            // Re-posts itself on every run, so the tick keeps going until onDestroy removes it.
            hTimer.postDelayed(this, 100);
        }
    };

    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // Clearing first leaves exactly one tick chain queued.
        hTimer.removeCallbacks(rTimerCheck);
        hTimer.postDelayed(rTimerCheck, 100);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        hTimer.removeCallbacks(rTimerCheck);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        try
        {
            boolean add_new = true;

            // A null intent, which the system may pass when it restarts a sticky service, or a
            // missing extra throws here. The catch below logs it and leaves the timers unchanged.
            Timer_Message timer_msg = (Timer_Message) intent.getExtras().getParcelable("startTimer");
            if(!pTimer_Message_Array.isEmpty())
            {
                for(int i=0; i<pTimer_Message_Array.size(); i++)
                {
                    Timer_Message msg = pTimer_Message_Array.get(i);
                    if(msg.Identifier.equals(timer_msg.Identifier))
                    {
                        add_new = false;

                        // A timeout of 0 cancels the existing timer
                        pTimer_Message_Array.remove(i);
                        if(timer_msg.Timeout != 0)
                        {
                            // The tick is 100 ms, so a Timeout of 5 becomes 50 ticks, about 5
                            // seconds. A restarted timer moves to the end of the list with its new
                            // count.
                            timer_msg.Timeout *= 10;
                            pTimer_Message_Array.add(timer_msg);
                        }
                        break;
                    }
                }

                // A timeout of 0 for an unknown identifier cancels nothing and adds nothing.
                if(add_new == true && timer_msg.Timeout != 0)
                {
                    timer_msg.Timeout *= 10;
                    pTimer_Message_Array.add(timer_msg);
                }
            }
            else if(timer_msg.Timeout != 0)
            {
                timer_msg.Timeout *= 10;
                pTimer_Message_Array.add(timer_msg);
            }
        }
        catch(Exception e)
        {
            LogService.getInstance().writeToLog("ERROR", "SwanMobile", "Error starting Timer Control service: " + e.getMessage());
        }
        return START_STICKY;
    }
}
