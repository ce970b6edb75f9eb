/*
 * Bridges phone call activity to JavaScript by listening for system phone-state broadcasts and
 * emitting a "telephoneCallState" event whose boolean is true when a call starts and false when it
 * ends or is missed. attachCallListener registers the receiver on the current activity and
 * detachCallListener removes it, so events only flow between those two calls. The receiver turns
 * each broadcast's state string into a call-state int and compares it with the static lastState
 * and isIncoming, which are shared by every instance. Events go out through sendEvent, which needs
 * an active bridge.
 */
package fit.cure.android.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class CFEventManager extends ReactContextBaseJavaModule {
    private ReactContext mReactContext;
    private TelephonyManager telephonyManager;
    private PhoneCallReceiver phoneCallReceiver;
    /**
     * Static, so every instance and receiver shares one last-seen state; it starts idle, so an
     * initial IDLE broadcast produces no event.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set on ringing and cleared on an outgoing offhook; it picks the end handler when the state
     * returns to idle.
     */
    private static boolean isIncoming;

    public CFEventManager(ReactApplicationContext context) {
        super(context);
        mReactContext = context;
        // One receiver instance is kept so that detach unregisters exactly the object attach
        // registered.
        phoneCallReceiver = new PhoneCallReceiver();
    }

    @Override
    public String getName() {
        return "CFEventManager";
    }

    @ReactMethod
    public void attachCallListener() {
        // With no current activity there is nothing to register on, so the call does nothing and
        // no events will arrive.
        if (getCurrentActivity() == null) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        // The receiver is bound to this activity, so detach must run while the same activity is
        // current for the unregister to match.
        getCurrentActivity().registerReceiver(phoneCallReceiver,intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }
    @ReactMethod
    public void detachCallListener() {
        if (getCurrentActivity() == null) {
            return;
        }
        // Unregistering a receiver that is not registered throws; catching it lets detach be
        // called repeatedly or without a prior attach.
        try {
            getCurrentActivity().unregisterReceiver(phoneCallReceiver);
        } catch (Exception e){
            Log.e("VideoModule", "Receiver was already unregistered");
        }
    }

    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        // Events sent before the bridge is active are dropped with a log line, not queued.
        if(reactContext.hasActiveCatalystInstance()) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } else {
            Log.d("VideoModule", "Waiting for CatalystInstance before sending event");
        }
    }

    class PhoneCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions and intents without extras are ignored.
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())
                    || intent.getExtras() == null) {
                return;
            }
            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            if (state == null) {
                return;
            }
            // An unrecognized state string falls back to idle, so it can be reported as a call
            // end.
            int stateInt = TelephonyManager.CALL_STATE_IDLE;
            if(state.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                stateInt = TelephonyManager.CALL_STATE_IDLE;
            }else if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                stateInt = TelephonyManager.CALL_STATE_OFFHOOK;
            }else if(state.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                stateInt = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(stateInt);
        }

        private void sendCallStateEvent(boolean state) {
            WritableMap params = Arguments.createMap();
            params.putBoolean("callState", state);
            CFEventManager.sendEvent(mReactContext, "telephoneCallState", params);
        }

        private void onIncomingCallStarted() {
            sendCallStateEvent(true);
        }

        private void onOutgoingCallStarted() {
            sendCallStateEvent(true);
        }

        private void onIncomingCallEnded() {
            sendCallStateEvent(false);
        }

        private void onOutgoingCallEnded() {
            sendCallStateEvent(false);
        }

        private void onMissedCall() {
            sendCallStateEvent(false);
        }

        // Turns call state transitions into call start/end events
        public void onCallStateChanged(int state) {
            // Repeated broadcasts of the same state are ignored, so two RINGING intents give one
            // start event.
            if (lastState == state) {
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    isIncoming = true;
                    onIncomingCallStarted();
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // OFFHOOK after RINGING is the answer to an incoming call that was already
                    // reported as started; OFFHOOK from idle is an outgoing call.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                        isIncoming = false;
                        onOutgoingCallStarted();
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    // RINGING straight to IDLE means the call was never answered; each of the
                    // three end paths sends false.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        onMissedCall();
                    } else if (isIncoming) {
                        onIncomingCallEnded();
                    } else {
                        onOutgoingCallEnded();
                    }
                    break;
            }
            // Saved only after the switch, because the branches above compare against the previous
            // state.
            lastState = state;
        }
    }

}
