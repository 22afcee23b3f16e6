/*
 * Watches the phone for incoming SMS and MMS messages, ringing calls and battery state, and relays
 * them either to listeners or to a Unity object. registeSmsPhoneReceiver attaches the SMS
 * receiver, the MMS content observer and the battery receiver together, registePhoneStateListener
 * attaches the call-state listener, and registeReciver attaches a receiver for notification
 * actions and locale changes, each with a matching unregister method. Senders and callers are
 * resolved to contact names through getLocalPhoneContacts, packed into JSON and passed to every
 * entry in callbacks. Battery and notification events skip the callbacks and go straight to
 * UnityPlayer.UnitySendMessage, addressed by HomeKeyReceiver.unityObjectName.
 */
package com.brilerel.vrlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SmsPhoneMonitor {
    public static final String TAG = "SmsPhoneMonitor";
    /**
     * Values sent as "type" in the notificationCallback JSON; TYPE_UNKNOWN is the default when the
     * intent carries no msg_type extra.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_SMS = 0;
    public static final int TYPE_CALL = 1;
    public static final int TYPE_MSG = 2;
    public static final int TYPE_LOWBAT = 3;
    public static final int TYPE_OVERHEAT = 4;
    public static final int TYPE_GENERAL = 5;
    public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    public static final String PHONE_STATE_ACTION = "android.intent.action.PHONE_STATE";

    /**
     * Actions matched by notificationReceiver; each one fixes the reported type, overriding any
     * msg_type extra.
     */
    public static final String ACTION_NOTIFICATION_GENERAL = "com.quasavex.agent.notification.generalization";
    public static final String ACTION_NOTIFICATION_PHONE_SMS = "com.quasavex.agent.notification.phone.sms";
    public static final String ACTION_NOTIFICATION_PHONE_CALL = "com.quasavex.agent.notification.phone.call";
    public static final String ACTION_NOTIFICATION_THIRD_MSG = "com.quasavex.agent.notification.third.msg";
    public static final String ACTION_NOTIFICATION_LOW_BATTERY = "com.quasavex.agent.notification.low.battery";
    public static final String ACTION_NOTIFICATION_OVER_HEAT = "com.quasavex.agent.notification.over.heat";

    /**
     * Intent extra keys: KEY_NOTIFICATION_DATA holds the text reported as "str", KEY_MSG_TYPE the
     * fallback type.
     */
    public final static String KEY_NOTIFICATION_DATA = "notificationData";
    public final static String KEY_NOTIFICATION_OBJ = "notificationObj";
    public final static String KEY_MSG_TYPE = "msg_type";

    /**
     * onSmsReceived gets JSON with messageAdr, messageSender, messageTime and messageBody, for
     * both SMS and MMS; onPhoneStateChanged is only called for a ringing call, and names may be
     * empty.
     */
    public interface onSmsPhoneStateCallback {
        void onSmsReceived(JSONObject vJsonObjValue);

        void onPhoneStateChanged(int state, String incommingNumber, List<String> names);
    }

    /**
     * Pairs a phone number with a display name while contacts are scanned.
     */
    public static class ContactItem {
        private String number;
        private String name;

        public ContactItem(String number, String name) {
            this.name = name;
            this.number = number;
        }

        /**
         * Strips spaces and hyphens so stored numbers can be compared with incoming addresses,
         * e.g. "555-01 23" becomes "5550123".
         */
        public void format() {
            number = number.replaceAll(" ", "");
            number = number.replaceAll("-", "");

        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        @Override
        public String toString() {
            return name + " : " + number;
        }
    }

    /**
     * Appended to by setMonitorListener and walked on every SMS, MMS and ringing event; entries
     * are never removed.
     */
    private List<onSmsPhoneStateCallback> callbacks;
    public Context mContext;
    public Handler mHandler;
    private SmsPhoneReceiver smsReceiver;
    private BatteryReceiver batteryReceiver;
    /**
     * Time in milliseconds of the last low-battery message to Unity; starting at 0 lets the first
     * one through at once.
     */
    private long lastBatteryNotifyTime = 0;
    private MMSObserver mmsObserver;
    /**
     * Watched by mmsObserver with descendants included, and queried again in its onChange.
     */
    public static final Uri uriMMS = Telephony.Mms.CONTENT_URI;

    /**
     * new Handler() binds to the calling thread's Looper, so this must be built on a thread that
     * has one; the same Handler delivers MMS observer calls and the delayed battery check.
     */
    public SmsPhoneMonitor(Context context) {
        this.mContext = context;
        callbacks = new ArrayList<>();
        mHandler = new Handler();
        mmsObserver = new MMSObserver(mHandler);
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registerReceiver returns the last battery intent right
     * away; it is handled 4500 ms later on mHandler, which gives one reading without waiting for
     * the next battery change.
     */
    private void registerBatteryReceiver() {
        IntentFilter filter = new IntentFilter();
        batteryReceiver = new BatteryReceiver();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        final Intent stickyIntent = mContext.registerReceiver(batteryReceiver, filter);
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        handleBatteryChanged(stickyIntent);
                    }
                },4500 //4.5 second
        );
    }

    /**
     * Does nothing outside phone HMD mode. The percentage uses integer division, e.g. level 37 of
     * scale 50 gives 74; a missing level extra reads as 0 and so counts as low.
     */
    private void handleBatteryChanged(Intent intent) {
        if (VRConfigUtils.isPhoneHmdMode()) {
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            int temperature = intent.getIntExtra("temperature", -1);
            int health = intent.getIntExtra("health", -1);
            level = level * 100 / scale;
            Log.d(TAG, "battery1 is " + level + " " + temperature + " " + health);
            JSONObject vJsonObjValue = new JSONObject();
            try {
                vJsonObjValue.put("phoneBatteryLevel", "" + level);
                vJsonObjValue.put("phoneBatteryHealth", "" + health);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d(TAG, "current = " + System.currentTimeMillis() + " last =  " + lastBatteryNotifyTime);
            // Messages go out only while the Unity activity is active and a target object name is
            // set.
            if (UnityPlayerNativeActivityPico.isActivated && HomeKeyReceiver.unityObjectName != null && !HomeKeyReceiver.unityObjectName.equals("")) {
                // Low battery (5% or less) is reported at most once per 60000 ms, e.g. last sent
                // at t=0, skipped at t=45000, sent again at t=60000.
                if (level <= 5) {
                    long current = System.currentTimeMillis();
                    if (current - lastBatteryNotifyTime >= 60 * 1000) {
                        Log.d(TAG, "notify 1");
                        UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "phoneBatteryStateCallback", vJsonObjValue.toString());
                        lastBatteryNotifyTime = current;
                    }

                }
                // Overheat is reported once per episode: the flag is set after sending and cleared
                // below once health leaves overheat, so the next overheat reports again. A reading
                // that is both low and overheated can send two identical messages.
                if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT && !QuasavexSDK.getShowFlag("phoneOverheatFlag")) {
                    Log.d(TAG, "notify 2");
                    UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "phoneBatteryStateCallback", vJsonObjValue.toString());
                    QuasavexSDK.setShowFlag("phoneOverheatFlag", true);
                }
                if (health != BatteryManager.BATTERY_HEALTH_OVERHEAT && QuasavexSDK.getShowFlag("phoneOverheatFlag")) {
                    Log.d(TAG, "clear flag 2");
                    QuasavexSDK.setShowFlag("phoneOverheatFlag", false);
                }
            }
        }
    }

    /**
     * instanceof is false for null, so null is never added; adding the same listener twice makes
     * it receive every event twice.
     */
    public void setMonitorListener(onSmsPhoneStateCallback listenerobj) {

        if (listenerobj instanceof onSmsPhoneStateCallback) {
            callbacks.add(listenerobj);
        }
    }

    /**
     * Scans every phone entry, normalizes each number and compares it for exact equality with
     * desnumber, which is not normalized, so "555-0123" on file matches "5550123" but not
     * "+15550123". Returns the names of all matches in cursor order, or an empty list when nothing
     * matches, the cursor is null or the query throws. Being static synchronized, concurrent
     * lookups from the receiver, observer and listener run one at a time.
     */
    public static synchronized List<String> getLocalPhoneContacts(Context context, String desnumber) {
        String[] conPrj = new String[]{Phone.DISPLAY_NAME, Phone.NUMBER};
        List<ContactItem> contactList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        List<String> resultName = new ArrayList<>();

        try {
            Cursor cursor = contentResolver.query(Phone.CONTENT_URI, conPrj, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                    ContactItem item = new ContactItem(number, name);
                    item.format();
                    // With a null number every row is skipped, so the result is empty after a full
                    // scan.
                    if (desnumber == null) {
                        continue;
                    }
                    if (desnumber.equals(item.getNumber())) {
                        Log.d(TAG, "find the person: " + item.toString());
                        contactList.add(item);
                    }
                }
                cursor.close();
            }

            for (ContactItem item : contactList) {
                resultName.add(item.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultName;
    }

    /**
     * mContext must be an Activity here, or the cast throws ClassCastException.
     */
    public void registePhoneStateListener() {
        TelephonyManager mgr = (TelephonyManager) ((Activity)mContext).getSystemService(Activity.TELEPHONY_SERVICE);
        Log.d(TAG, "registePhoneStateListener");
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * LISTEN_NONE detaches the same phoneStateListener instance that was registered above.
     */
    public void unRegistePhoneStateListener() {
        TelephonyManager mgr = (TelephonyManager) ((Activity)mContext).getSystemService(Activity.TELEPHONY_SERVICE);
        Log.d(TAG, "unRegistePhoneStateListener");
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Only RINGING is forwarded; IDLE and OFFHOOK are logged and ignored.
     */
    PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d(TAG, state + " detail :" + incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    List<String> namelist = SmsPhoneMonitor.getLocalPhoneContacts(mContext, incomingNumber);
                    for (onSmsPhoneStateCallback cb : callbacks) {
                        cb.onPhoneStateChanged(state, incomingNumber, namelist);
                    }
                    break;
            }
        }
    };

    /**
     * Handles SMS arrivals and outgoing-call broadcasts; PHONE_STATE_ACTION is in its filter but
     * matches neither branch, so it is ignored.
     */
    public class SmsPhoneReceiver extends BroadcastReceiver {

        private boolean outgoingCall = false;
        private String lastOutgoingNumber = null;

        /**
         * The "pdus" extra holds one byte array per segment of a multipart message, and each one
         * is parsed into an SmsMessage in the same order.
         */
        private final SmsMessage[] getSmsMessages(Intent intent) {
            Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
            byte[][] pduObjs = new byte[pdus.length][];
            for (int i = 0; i < pdus.length; i++) {
                pduObjs[i] = (byte[]) pdus[i];
            }
            SmsMessage[] msgs = new SmsMessage[pduObjs.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu(pduObjs[i]);
            }
            return msgs;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SMS_RECEIVED_ACTION)) {
                SmsMessage[] messages = getSmsMessages(intent);
                // Segment bodies are joined in order, while the address and timestamp are taken
                // from the first segment only.
                if (messages.length > 0) {
                    StringBuilder messageBody = new StringBuilder();
                    for (SmsMessage message : messages) {
                        messageBody.append(message.getDisplayMessageBody());
                    }
                    Log.i("SmsAndPhoneReceiver", messages[0].getOriginatingAddress() + " : " + messages[0].getDisplayOriginatingAddress() + " : " + messages[0].getTimestampMillis() + " : " + messageBody);


                    List<String> vMessageSenderList = SmsPhoneMonitor.getLocalPhoneContacts(mContext, messages[0].getOriginatingAddress());
                    String vMessageSender;
                    // The first matching contact name is used, or an empty string when the number
                    // is not in contacts.
                    if (vMessageSenderList.size() == 0) {
                        vMessageSender = "";
                    } else {
                        vMessageSender = vMessageSenderList.get(0);
                    }
                    Log.d("SmsAndPhoneReceiver", "messageSender = " + vMessageSender);

                    JSONObject vJsonObjValue = new JSONObject();
                    try {
                        vJsonObjValue.put("messageAdr", messages[0].getOriginatingAddress());
                        vJsonObjValue.put("messageSender", vMessageSender);
                        vJsonObjValue.put("messageTime", messages[0].getTimestampMillis());
                        vJsonObjValue.put("messageBody", messageBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (onSmsPhoneStateCallback cb : callbacks) {
                        cb.onSmsReceived(vJsonObjValue);
                    }
                }

            }else if(intent.getAction().equals( Intent.ACTION_NEW_OUTGOING_CALL)){
                // Outgoing calls are only logged; nothing reaches the callbacks.
                outgoingCall = false;
                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                Log.i("SmsAndPhoneReceiver","call OUT:"+ phoneNumber);
            }
        }

    }


    /**
     * Reports new MMS to the callbacks, using the same JSON keys as the SMS path.
     */
    public class MMSObserver extends ContentObserver {

        public MMSObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Changes are dropped while the Unity activity is not active.
            if (!UnityPlayerNativeActivityPico.isActivated) {
                Log.d(TAG, "Background app return");
                return;
            }

            Log.d(TAG, "selfChange = " + selfChange);

            String[] projection = new String[] { " * from pdu where read = 0 order by date DESC --"};
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor c = contentResolver.query(uriMMS, projection, null,
                    null, null);
            if (c != null) {
                Log.d(TAG, "c.getCount() = " + c.getCount());
                // Only the first row is read, so each change produces at most one callback.
                if (c.moveToFirst()) {
                    String address = c.getString(c.getColumnIndex("address"));
                    long date = c.getLong(c.getColumnIndex("date"));
                    // The MMS date column is in seconds; multiplying by 1000 gives milliseconds
                    // like the SMS timestamp. Unlike the SMS path, every value here is a string
                    // and the body is empty.
                    date = date * 1000;
                    Log.d(TAG, "addr = " + address + " date = " + date);
                    List<String> vMessageSenderList = SmsPhoneMonitor.getLocalPhoneContacts(mContext, address);
                    String vMessageSender;
                    if (vMessageSenderList.size() == 0) {
                        vMessageSender = "";
                    } else {
                        vMessageSender = vMessageSenderList.get(0);
                    }
                    Log.d(TAG, "messageSender = " + vMessageSender);

                    JSONObject vJsonObjValue = new JSONObject();
                    try {
                        vJsonObjValue.put("messageAdr", "" + address);
                        vJsonObjValue.put("messageSender", "" + vMessageSender);
                        vJsonObjValue.put("messageTime", "" + date);
                        vJsonObjValue.put("messageBody", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (onSmsPhoneStateCallback cb : callbacks) {
                        cb.onSmsReceived(vJsonObjValue);
                    }
                }
                c.close();
            } else {
                Log.d(TAG, "cursor is null");
            }
        }

    }

    /**
     * Passes each ACTION_BATTERY_CHANGED broadcast on to handleBatteryChanged.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                Log.d(TAG, "onReceive "+ action);
                handleBatteryChanged(intent);
            }
        }
    }

    /**
     * Each call creates new receiver objects, so it should be called once per
     * unregisteSmsPhoneReceiver call; that method only removes the latest instances. It also
     * schedules the delayed check of the sticky battery intent.
     */
    public void registeSmsPhoneReceiver() {
        smsReceiver = new SmsPhoneReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SMS_RECEIVED_ACTION);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(PHONE_STATE_ACTION);
        mContext.registerReceiver(smsReceiver, filter);
        mContext.getContentResolver().registerContentObserver(uriMMS, true, mmsObserver);
        registerBatteryReceiver();
    }

    /**
     * All three removals share one try block, so if an earlier one throws, for example because it
     * was never registered, the later ones are skipped.
     */
    public void unregisteSmsPhoneReceiver() {
        try {
            mContext.unregisterReceiver(smsReceiver);
            mContext.unregisterReceiver(batteryReceiver);
            mContext.getContentResolver().unregisterContentObserver(mmsObserver);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A locale change reloads resources and stops there. Any other action needs a notificationData
     * extra. A known action then fixes the type, e.g. ACTION_NOTIFICATION_PHONE_SMS with msg_type
     * 3 gives {"type":0,"str":data}. The mContext parameter hides the field of the same name.
     */
    BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            String data;
            Log.d(TAG, "action = " + action);
            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                VRResUtils.onConfigChanged(mContext);
                return;
            }

            data = intent.getStringExtra(KEY_NOTIFICATION_DATA);
            if (action == null || data == null) {
                return;
            }
            int type = intent.getIntExtra(KEY_MSG_TYPE, TYPE_UNKNOWN);
            if (action != null) {

                switch (action) {
                    case ACTION_NOTIFICATION_GENERAL:
                        type = TYPE_GENERAL;
                        break;
                    case ACTION_NOTIFICATION_PHONE_SMS:
                        type = TYPE_SMS;
                        break;
                    case ACTION_NOTIFICATION_PHONE_CALL:
                        type = TYPE_CALL;
                        break;
                    case ACTION_NOTIFICATION_THIRD_MSG:
                        type = TYPE_MSG;
                        break;
                    case ACTION_NOTIFICATION_LOW_BATTERY:
                        type = TYPE_LOWBAT;
                        break;
                    case ACTION_NOTIFICATION_OVER_HEAT:
                        type = TYPE_OVERHEAT;
                        break;
                }
            }
            JSONObject res = new JSONObject();
            try {
                res.put("type", type);
                res.put("str", data);
            } catch (Exception e) {
            }
            Log.d(TAG, res.toString() + "");
            // Unlike the battery path, this does not check whether the Unity activity is active,
            // only that an object name is set.
            if (HomeKeyReceiver.unityObjectName != null && !HomeKeyReceiver.unityObjectName.equals("")) {
                UnityPlayer.UnitySendMessage(HomeKeyReceiver.unityObjectName, "notificationCallback", res.toString());
            }
        }

    };

    /**
     * Pairs with unRegisteReceiver; notification actions and locale changes are handled by
     * notificationReceiver.
     */
    public void registeReciver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_NOTIFICATION_GENERAL);
        filter.addAction(ACTION_NOTIFICATION_PHONE_SMS);
        filter.addAction(ACTION_NOTIFICATION_PHONE_CALL);
        filter.addAction(ACTION_NOTIFICATION_THIRD_MSG);
        filter.addAction(ACTION_NOTIFICATION_LOW_BATTERY);
        filter.addAction(ACTION_NOTIFICATION_OVER_HEAT);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        mContext.registerReceiver(notificationReceiver, filter);
    }

    /**
     * Exceptions are caught, which covers unregistering a receiver that was never registered.
     */
    public void unRegisteReceiver(){
        try{
            mContext.unregisterReceiver(notificationReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
