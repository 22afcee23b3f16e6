// Stand-in for the headset's initserver content providers (authorities com.quasavex.initserver.sncode
// and com.quasavex.initserver.serverSetting; register one instance under both): it keeps the stored
// serial number rows and the server settings, and answers queries, inserts and deletes from them.
package com.quasavex.initserver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitServerProvider extends ContentProvider {
    public static final String SN_AUTHORITY = "com.quasavex.initserver.sncode";
    public static final String SETTING_AUTHORITY = "com.quasavex.initserver.serverSetting";

    /** Rows of sn_code, time_stamp. */
    public final List<Object[]> snRows = new ArrayList<>();
    /** Server settings, name to URL; ".../server_setting/NAME" selects one. */
    public final Map<String, String> settings = new LinkedHashMap<>();

    private static String settingName(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() > 1 ? path.get(1) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (SN_AUTHORITY.equals(uri.getAuthority())) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"sn_code", "time_stamp"});
            for (Object[] row : snRows) cursor.addRow(row);
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"settingName", "settingUrl"});
        String name = settingName(uri);
        for (Map.Entry<String, String> e : settings.entrySet())
            if (name == null || name.equals(e.getKey())) cursor.addRow(new Object[]{e.getKey(), e.getValue()});
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (SN_AUTHORITY.equals(uri.getAuthority())) {
            snRows.add(new Object[]{values.getAsString("sn_code"), values.getAsInteger("time_stamp")});
            return ContentUris.withAppendedId(uri, snRows.size());
        }
        settings.put(values.getAsString("settingName"), values.getAsString("settingUrl"));
        return uri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        if (SN_AUTHORITY.equals(uri.getAuthority())) {
            int n = snRows.size();
            snRows.clear();
            return n;
        }
        String name = settingName(uri);
        int n = 0;
        for (Iterator<String> it = settings.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (name == null || name.equals(key)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
