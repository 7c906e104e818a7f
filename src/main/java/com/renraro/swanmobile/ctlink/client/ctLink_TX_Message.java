/*
 * Holds one outgoing packet with its resend bookkeeping. startTimer marks the packet ready for its
 * first send. When an acknowledgement is required and retries remain, it also arms a main-looper
 * timeout of mTimeOut seconds. Each timeout marks the packet ready again until the retry count
 * runs out, and then sets the remove flag. The class never clears the ready flag itself; only
 * setPacketReadyFlag does.
 */
package com.renraro.swanmobile.ctlink.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ctLink_TX_Message
{
    private byte[] mPacket;
    private short mCommand_ID;
    private boolean mAck_Required_Flag;
    private boolean mTimerActive;
    private int mTimeOut;
    private int mRetry;
    private boolean mPacket_Ready_Flag;
    private short mType;
    private short mSType;
    private boolean mRemove_Flag;

    private Handler hTimeout = new Handler(Looper.getMainLooper());
    // A retry count of -1 resends the packet until the timer is stopped
    private Runnable rTimeout = new Runnable()
    {
        // With mRetry at 3, the first two timeouts drop it to 2 and then 1 and re-arm. The third
        // drops it to 0, so the zero check below sets the remove flag in the same run and nothing
        // is re-armed.
        @Override
        public void run()
        {
            hTimeout.removeCallbacks(rTimeout);

            if(mRetry > 0)
            {
                mRetry--;
                if(mRetry > 0)
                {
                    hTimeout.postDelayed(rTimeout, (mTimeOut * 1000));
                    mPacket_Ready_Flag = true;
                }
            }
            if(mRetry == 0)
            {
                mRemove_Flag = true;
                mPacket_Ready_Flag = true;
            }
            if(mRetry == -1)
            {
                hTimeout.postDelayed(rTimeout, (mTimeOut * 1000));
                mPacket_Ready_Flag = true;
            }
        }
    };

    public ctLink_TX_Message()
    {
        mTimerActive = false;
    }

    /**
     * Nulls the handler and runnable, so the timer cannot be armed again: a later startTimer that
     * needs it throws inside its try and only logs. The null check makes a repeated call do
     * nothing.
     */
    public void stopTimer()
    {
        mTimerActive = false;

        if(hTimeout != null)
        {
            hTimeout.removeCallbacks(rTimeout);
            hTimeout = null;
            rTimeout = null;
        }
    }

    /**
     * With no acknowledgement, or with a retry count of 0 or below -1, the packet is marked ready
     * once and flagged for removal at once. Otherwise the delay is mTimeOut times 1000 ms, so 5
     * gives 5000 ms.
     */
    public void startTimer()
    {
        mTimerActive = true;
        mPacket_Ready_Flag = true;

        if(mAck_Required_Flag == true)
        {
            if((mRetry > 0) || (mRetry == -1))
            {
                mRemove_Flag = false;
                try
                {
                    hTimeout.removeCallbacks(rTimeout);
                    hTimeout.postDelayed(rTimeout, (mTimeOut * 1000));
                }
                catch(Exception e)
                {
                    Log.e("ctClient", "Error creating retry timer in ct_link out packet: " + e.getMessage());
                }
            }
            else
                mRemove_Flag = true;
        }
        else
            mRemove_Flag = true;
    }

    public byte[] getPacket()
    {
        return mPacket;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not alter the packet, while
     * getPacket returns the stored array itself.
     */
    public void setPacket(byte[] Packet)
    {
        mPacket = new byte[Packet.length];
        System.arraycopy(Packet, 0, mPacket, 0, Packet.length);
    }

    public int getCommandID()
    {
        return mCommand_ID;
    }

    public void setCommandID(short Command_ID)
    {
        mCommand_ID = Command_ID;
    }

    public boolean getAckFlag()
    {
        return mAck_Required_Flag;
    }

    public void setAckFlag(boolean Ack_Flag)
    {
        mAck_Required_Flag = Ack_Flag;
    }

    public int getTimeOut()
    {
        return mTimeOut;
    }

    public void setTimeOut(int TimeOut)
    {
        mTimeOut = TimeOut;
    }

    public boolean getTimerActive()
    {
        return mTimerActive;
    }

    public void setTimerActive(boolean TimerActive)
    {
        mTimerActive = TimerActive;
    }

    public int getRetry()
    {
        return mRetry;
    }

    public void setRetry(int Retry)
    {
        mRetry = Retry;
    }

    public boolean getPacketReadyFlag()
    {
        return mPacket_Ready_Flag;
    }

    public void setPacketReadyFlag(boolean Packet_Ready_Flag)
    {
        mPacket_Ready_Flag = Packet_Ready_Flag;
    }

    public short getType()
    {
        return mType;
    }

    public void setType(short Type)
    {
        mType = Type;
    }

    public short getSType()
    {
        return mSType;
    }

    public void setSType(short SType)
    {
        mSType = SType;
    }

    public boolean getRemoveFlag()
    {
        return mRemove_Flag;
    }
}
