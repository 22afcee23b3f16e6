/*
 * List adapter that holds BLE scan results, one row per device, kept sorted from strongest to
 * weakest signal. A device whose name holds "BSS" plus a number is mapped to a user number. That
 * user's profile (name, gender, age, ranking, avatar) is fetched from the server on a background
 * thread and cached in mUsrInfoList. Rows are drawn with whatever is cached; when a fetch
 * finishes, notifyDataSetChanged is posted through ScannerFragment.handler so the list redraws
 * with the profile. Clicking a row opens BioFeedbackActivity for that device's address and closes
 * BleMainActivity.
 */
package com.prirono.bio2.ble;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirono.bio2.R;
import com.prirono.bio2.activities.BioFeedbackActivity;
import com.prirono.bio2.core.G;
import com.prirono.bio2.network.WebManager;
import com.prirono.bio2.utils.Utilities;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressLint("MissingPermission")
public class ScanResultAdapter extends BaseAdapter {
    UserFragment m_usrFrag = null;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Scan results in display order, one per device. add replaces an existing entry instead of
     * appending, and removeAll swaps in a new list, so a reference returned earlier by getItems
     * then points at the old list.
     */
    private ArrayList<ScanResult> mArrayList;
    /**
     * Cache of fetched profiles, searched linearly by usr_num. Every access locks the list because
     * background fetch threads add to it.
     */
    private ArrayList<UserDetail> mUsrInfoList;


    ScanResultAdapter(Context context, LayoutInflater inflater) {
        this.mContext = context;
        this.mInflater = inflater;
        mArrayList = new ArrayList<ScanResult>();
        mUsrInfoList = new ArrayList<UserDetail>();
    }

    /**
     * Builds a "last seen" label from elapsed-realtime nanoseconds, truncating at each unit step.
     * Under 5 s shows "just now" and under 60 s shows seconds. For example, 125 s gives 2 minutes,
     * and 3,700 s gives 61 minutes and then 1 hour with the singular string.
     */
    public static String getTimeSinceString(Context context, long timestampNanos) {
        String lastSeenText = context.getResources().getString(R.string.last_seen) + " ";

        long timeSince = SystemClock.elapsedRealtimeNanos() - timestampNanos;
        long secondsSince = TimeUnit.SECONDS.convert(timeSince, TimeUnit.NANOSECONDS);
        if (secondsSince < 5) {
            return lastSeenText + context.getResources().getString(R.string.just_now);
        } else if (secondsSince < 60) {
            return lastSeenText + String.valueOf(secondsSince) + " " +
                    context.getResources().getString(R.string.seconds_ago);
        }
        long minutesSince = TimeUnit.MINUTES.convert(secondsSince, TimeUnit.SECONDS);
        if (minutesSince < 60) {
            if (minutesSince == 1) {
                return lastSeenText + String.valueOf(minutesSince) + " " +
                        context.getResources().getString(R.string.minute_ago);
            }
            return lastSeenText + String.valueOf(minutesSince) + " " +
                    context.getResources().getString(R.string.minutes_ago);
        }

        long hoursSince = TimeUnit.HOURS.convert(minutesSince, TimeUnit.MINUTES);
        if (hoursSince == 1) {
            return lastSeenText + String.valueOf(hoursSince) + " " +
                    context.getResources().getString(R.string.hour_ago);
        }
        return lastSeenText + String.valueOf(hoursSince) + " " +
                context.getResources().getString(R.string.hours_ago);
    }

    public ArrayList<ScanResult> getItems() {
        return mArrayList;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of the MAC address string, so a device keeps the same id while
        // sorting moves its position.
        return mArrayList.get(position).getDevice().getAddress().hashCode();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row still carries the previous device's text and avatar, which is why the
        // three fields are cleared below before anything is filled in.
        if (view == null) {
            view = mInflater.inflate(R.layout.listitem_ble_scanresult, null);
        }
        final ScanResult scanResult = mArrayList.get(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets G.use_ble_reader, starts the biofeedback screen with the device's MAC
                // address as DEVICE_ADDRESS, then finishes BleMainActivity through its static THIS
                // reference.
                if (scanResult == null || scanResult.getDevice() == null)
                {
                    Log.e("GreenHouse","BLE device clicked but scan result is null");
                    return;
                }
                Intent intent = new Intent(BleMainActivity.THIS, BioFeedbackActivity.class);
                intent.putExtra("DEVICE_ADDRESS",scanResult.getDevice().getAddress());
                G.use_ble_reader = true;
                BleMainActivity.THIS.startActivity(intent);
                BleMainActivity.THIS.finish();
            }
        });
        final String deviceName = scanResult.getDevice().getName();
        ((TextView) view.findViewById(R.id.usr_name)).setText("");
        ((TextView) view.findViewById(R.id.usr_detail)).setText("");
        ((ImageView) view.findViewById(R.id.usr_avatar)).setImageDrawable(null);
        if (deviceName == null || deviceName.isEmpty()) {
            return view;
        }
        // Only names containing "BSS" carry a user number. Every "BSS" occurrence is removed and
        // the remainder must parse as an int: "BSS42" gives 42, while "BSS4a" fails and leaves the
        // row blank.
        if (!deviceName.contains("BSS")) {
            Log.e("GreenHouse", "BLE devie not as expected:" + deviceName);
            return view;
        }
        String usrNumStr = deviceName.replace("BSS", "");
        int usrNum;
        try {
            usrNum = Integer.parseInt(usrNumStr);
        } catch (NumberFormatException e) {
            Log.e("GreenHouse", "BLE devie not as expected:" + deviceName);
            return view;
        }
        // Returns the cached profile or null. On null a background fetch starts, and the row stays
        // blank until that fetch's notifyDataSetChanged redraws the list.
        final UserDetail usrDetail = getUsrDetail(usrNum);

        if (usrDetail != null) {
            // The distance is written into the cached UserDetail itself, so it changes on every
            // bind and any other reader of that profile sees the latest value.
            usrDetail.distance = (int)getDistance(scanResult.getRssi(), scanResult.getTxPower());
            TextView tvName    = (TextView) view.findViewById(R.id.usr_name);
            TextView tvDetails = (TextView) view.findViewById(R.id.usr_detail);
            ImageView imgAvatar = (ImageView) view.findViewById(R.id.usr_avatar);
            if (usrDetail.imagedata!=null){
                // The avatar is rescaled to 150 by 150 pixels on every bind, regardless of its
                // aspect ratio.
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                        usrDetail.imagedata, 150, 150/*DESIRED HEIGHT*/, false);
                imgAvatar.setImageBitmap(resizedBitmap);
            }
            tvName.setText(usrDetail.customer_name);
            // %S upper-cases the gender. For example, gender "f", age 7, ranking 3 and distance 2
            // show as "F 07 R03 2".
            tvDetails.setText( String.format("%S %02d R%02d %d",
                    usrDetail.customer_gender, usrDetail.customer_age,
                    usrDetail.customer_ranking, usrDetail.distance));
        }
        return view;
    }

    // Rough distance estimate from the received signal strength and the transmit power.
    double getDistance(int rssi ,int txPower){
        // The expression below reduces: tx minus (tx minus 20·log10(ratio)) is 20·log10(ratio), so
        // the result equals ratio, that is 10^((txPower − rssi)/20). For example, txPower −59 and
        // rssi −79 give 10^(20/20) = 10.
        double ratio = Math.pow(10d, (txPower - rssi) / 20d);
        double tx = txPower;

        return Math.pow(10d, (tx - (tx - 20 * Math.log10(ratio))) / 20.0);
    }

    /**
     * Finds a row by device name, not MAC address. Entries without a name are skipped and a null
     * argument matches nothing, so -1 means no named match.
     */
    private int getPosition(String scanResult) {
        for (int i = 0; i < mArrayList.size(); i++) {
            String name = mArrayList.get(i).getDevice().getName();
            if (name == null)
            {
                Log.e("GreenHouse","Ble devie name is null");
                continue;
            }
            if (scanResult == null)
            {
                Log.e("GreenHouse","Ble devie address is null");
                continue;
            }
            if (name.equals(scanResult)) {
                return i;
            }
        }
        return -1;
    }

    void add(ScanResult scanResult) {
        String bleAddress = scanResult.getDevice().getName();
        // For a device that advertises no name, the lookup falls back to comparing MAC addresses;
        // if several entries match, the last index wins.
        int existingPosition = getPosition(bleAddress);
        if (bleAddress == null) {
            for (int i = 0; i < mArrayList.size(); i++) {
                if (mArrayList.get(i).getDevice().getAddress().equals(scanResult.getDevice().getAddress())) {
                    existingPosition = i;
                }
            }
        }
        // Looking up the profile here starts its fetch as soon as the device is first seen, before
        // any row is drawn; the return value is not used.
        if (bleAddress != null && !bleAddress.isEmpty() && bleAddress.contains("BSS"))
        {
            try {
                getUsrDetail(Integer.parseInt(bleAddress.replace("BSS", "")));
            } catch (NumberFormatException e) {
                Log.e("GreenHouse", "BLE devie not as expected:" + bleAddress);
            }
        }
        if (existingPosition >= 0) {
            // Device is already in list, update its record.
            mArrayList.set(existingPosition, scanResult);
        } else {
            // Add new Device's ScanResult to list.
            mArrayList.add(scanResult);
        }
        // Sorts the strongest signal first. RSSI values are negative, so negating them makes −50
        // compare as 50, ahead of −70 as 70. add does not notify; its callers call
        // notifyDataSetChanged afterward.
        Collections.sort(mArrayList, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult scanResult1, ScanResult scanResult2) {
                return Integer.compare(scanResult1.getRssi() * -1, scanResult2.getRssi() * -1);
            }
        });
    }

    UserDetail getUsrByName(String name)
    {
        synchronized (mUsrInfoList) {
            for (UserDetail detail : mUsrInfoList)
            {
                // TextUtils.equals treats two nulls as equal, so a null name matches a profile
                // whose customer_name is null.
                if (TextUtils.equals(detail.customer_name, name)) return detail;
            }
        }
        return null;
    }
    UserDetail getUsrDetail(int usr_rum)
    {
        synchronized (mUsrInfoList) {
            for (UserDetail detail : mUsrInfoList)
            {
                if (detail.usr_num == usr_rum) return detail;
            }
        }
        // Each cache miss starts a new thread. The Runnable's init method passes the user number
        // in, because an anonymous class cannot take a constructor argument.
        new Thread(new Runnable() {
            int m_usr_num = 0;

            public Runnable init(int num) {
                m_usr_num = num;
                return this;
            }

            @Override
            public void run() {
                UserDetail detail = getUserDetailFromServer(m_usr_num);
                synchronized (mUsrInfoList) {
                    // Once the cache holds more than 1000 profiles it is emptied entirely, and
                    // profiles are refetched on later misses.
                    if (mUsrInfoList.size() > 1000) {
                        mUsrInfoList.clear();
                    }
                    mUsrInfoList.add(detail);
                }
                // The redraw is posted through ScannerFragment.handler so that
                // notifyDataSetChanged runs on the thread that created the handler rather than on
                // this worker thread.
                ScannerFragment.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        }.init(usr_rum)).start();
        return null;
    }

    /**
     * Runs on the fetch threads. It is synchronized on the adapter, so concurrent fetches run one
     * at a time. It sends a POST with a stored-procedure name and the user number as param1, then
     * downloads the avatar from customer_picture.
     */
    public synchronized UserDetail getUserDetailFromServer(int usr_num)
    {
        UserDetail detail = new UserDetail(usr_num);
        //Build Parameters
        Map<String,String> params = new HashMap<String, String>();
        params.put("storeprocedure","Get_General_Details");
        params.put("param1",String.valueOf(usr_num));
        Object result = G.CheckAndGetData(WebManager.sharedManager().PostRequest(G.g_ServerUrl, params, List.class));
        // With no usable result, the profile is still returned with only usr_num set and gets
        // cached, so this user is not fetched again until the cache is emptied.
        if (result == null)
        {
            Log.e("GreenHouse","getUserDetail returns null from server");
            return detail;
        }
        Map response = (Map)result;
        detail.customer_name    = Utilities.Object2Str(response.get("customer_name"));
        detail.customer_picture = Utilities.Object2Str(response.get("customer_picture"));
        detail.customer_gender  = Utilities.Object2Str(response.get("customer_gender"));
        detail.customer_age     = Utilities.Object2int(response.get("customer_age"));
        detail.customer_ranking = Utilities.Object2int(response.get("customer_ranking"));
        detail.printDetail();

        // Any failure while opening or decoding the picture URL is logged and leaves imagedata
        // null, which getView treats as having no avatar.
        try {
            try (InputStream in = new URL(detail.customer_picture).openStream()) {
                detail.imagedata = BitmapFactory.decodeStream(in);
            }
        }
        catch (Exception e)
        {
            Log.e("GreenHouse","Failed to download usr avatar:" + e.toString());
        }
        return detail;
    }
    /**
     * Unlike remove and removeAll, clear does not notify the list, so the caller must call
     * notifyDataSetChanged.
     */
    public void clear() {
        mArrayList.clear();
    }

    void remove(ScanResult scanResult) {
        // Notifies after each call, so pruning several stale results redraws the list once per
        // removal.
        mArrayList.remove(scanResult);
        notifyDataSetChanged();
    }

    void removeAll() {
        mArrayList = new ArrayList<ScanResult>();
        notifyDataSetChanged();
    }
}
