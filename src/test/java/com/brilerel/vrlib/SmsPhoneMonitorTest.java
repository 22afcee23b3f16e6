package com.brilerel.vrlib;

import static com.brilerel.HeadsetHost.unitySent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.brilerel.HeadsetHost;
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the SDK's host is Unity's app
public class SmsPhoneMonitorTest {
    private UnityPlayerNativeActivityPico unity;
    private SmsPhoneMonitor monitor;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startMonitor() {
        unity = new HeadsetHost().startUnity();
        Robolectric.setupContentProvider(PhoneProviders.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneProviders.class, "mms");
        ContentValues contact = new ContentValues();
        contact.put(Phone.DISPLAY_NAME, "Dana Levi");
        contact.put(Phone.NUMBER, "+972 50-123-4567");
        unity.getContentResolver().insert(Phone.CONTENT_URI, contact);
        battery(50, BatteryManager.BATTERY_HEALTH_GOOD, true);
        monitor = new SmsPhoneMonitor(unity);
        monitor.setMonitorListener(new SmsPhoneMonitor.onSmsPhoneStateCallback() {
            @Override
            public void onSmsReceived(JSONObject message) {
                heard.add(message.optString("messageSender") + ": " + message.optString("messageBody"));
            }

            @Override
            public void onPhoneStateChanged(int state, String number, List<String> names) {
                heard.add("call " + state + " " + names);
            }
        });
        monitor.registeSmsPhoneReceiver();
        monitor.registePhoneStateListener();
        monitor.registeReciver();
    }

    @After
    public void stopMonitor() {
        monitor.unregisteSmsPhoneReceiver();
        monitor.unRegistePhoneStateListener();
        monitor.unRegisteReceiver();
    }

    private void battery(int level, int health, boolean sticky) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", 100).putExtra("health", health);
        if (sticky) unity.sendStickyBroadcast(intent);
        else unity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void smsMmsAndCallsReachTheListenerWithContactNames() {
        unity.sendBroadcast(new Intent(SmsPhoneMonitor.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{HeadsetHost.smsPdu("+972501234567", "See you at 5")}));
        ContentValues mms = new ContentValues();
        mms.put("address", "+972501234567");
        mms.put("date", 1700000000L);
        mms.put("read", 0);
        unity.getContentResolver().insert(Telephony.Mms.CONTENT_URI, mms);
        shadowOf((TelephonyManager) unity.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+972501234567");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("call 1 [Dana Levi]", "Dana Levi: See you at 5", "Dana Levi: "), heard);
    }

    @Test
    public void notificationsAndPhoneBatteryWarningsReachUnity() {
        unity.sendBroadcast(new Intent(SmsPhoneMonitor.ACTION_NOTIFICATION_PHONE_CALL)
                .putExtra(SmsPhoneMonitor.KEY_NOTIFICATION_DATA, "Dana Levi"));
        battery(4, BatteryManager.BATTERY_HEALTH_GOOD, false);
        battery(3, BatteryManager.BATTERY_HEALTH_GOOD, false); // within a minute of the last warning
        battery(80, BatteryManager.BATTERY_HEALTH_OVERHEAT, false);
        battery(81, BatteryManager.BATTERY_HEALTH_OVERHEAT, false); // already shown
        assertEquals(List.of("HeadsetManager.notificationCallback({\"type\":1,\"str\":\"Dana Levi\"})",
                "HeadsetManager.phoneBatteryStateCallback({\"phoneBatteryLevel\":\"4\",\"phoneBatteryHealth\":\"2\"})",
                "HeadsetManager.phoneBatteryStateCallback({\"phoneBatteryLevel\":\"80\",\"phoneBatteryHealth\":\"3\"})"),
                unitySent());
    }
}
