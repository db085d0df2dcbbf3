package com.velvalix.callid.app.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns phone-state broadcasts into call started, answered and ended events. All state is static
 * because each broadcast may get a new receiver instance.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {
    //The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;

    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        //We listen to two intents.  The new outgoing call only tells us of an outgoing call.  We use it to get the number.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // The outgoing number is only remembered here. The off-hook broadcast that follows is
            // what fires the outgoing start.
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
        } else {
            String stateStr = intent.getExtras().getString("state");
            String number = intent.getExtras().getString("incoming_number");
            // An unrecognised state string stays CALL_STATE_IDLE.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            }else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            onCallStateChanged(context, state, number);
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onCallStarted(Context ctx, String number, String type);
    protected abstract void onIncomingCallAnswered(Context ctx, String number);
    protected abstract void onCallEnded(Context ctx, String number);

    //Deals with actual events
    public void onCallStateChanged(Context context, int state, String number) {
        if(number == null && savedNumber != null) {
            number = savedNumber;
        }
        if (number == null && savedNumber == null) {
            return;
        }
        // A repeated broadcast of the same state is ignored.
        if(lastState == state){
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                savedNumber = number;
                onCallStarted(context, number, "incoming");
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook is the pickup of an incoming call
                if(lastState == TelephonyManager.CALL_STATE_RINGING){
                    // Uses the number saved when the phone rang.
                    onIncomingCallAnswered(context, savedNumber);
                } else {
                    onCallStarted(context, number, "outgoing");
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call
                onCallEnded(context, savedNumber);
                // Cleared so the next call does not inherit this number.
                savedNumber = null;
                break;
        }
        lastState = state;
    }

}
