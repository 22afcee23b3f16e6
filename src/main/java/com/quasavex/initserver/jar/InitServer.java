/*
 * Static helpers that read device data through content providers: a serial number (SN) and server
 * URLs stored per key. init must run first, because the SN write and every settings query use the
 * static contentResolver it saves, and GetSnFromDB uses the saved context. getSNCode tries the
 * system property, then the stored SN, then builds a new one, and writes the result back to the
 * provider. Every URL lookup goes through GetInfoFromDB, which concatenates the matching rows into
 * one string.
 */
package com.quasavex.initserver.jar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

public class InitServer {
  private static final String TAG = "initServerJar";
  public static Context mContext;
  public static ContentResolver contentResolver;

  /**
   * Stores the context and its resolver in static fields that the other methods use; a later call
   * replaces both.
   */
  public static void init(Context pContext) {
    mContext = pContext;
    contentResolver = pContext.getContentResolver();
  }

  // ==================sn:start==========================================================
  /**
   * get SN code from contentProvider  
   * 
   * @return SNCode
   */
  public static String GetSnFromDB() {
    Uri uri = Uri.parse("content://com.quasavex.initserver.sncode/sn_code");
    String snCode = "";
    String timeStamp = "";
    ContentResolver resolver = mContext.getContentResolver();  
    // If several rows come back, each loop pass overwrites the values, so the last row's sn_code
    // and time_stamp win; a null cursor or no rows leaves snCode as "".
    Cursor cursor = resolver.query(uri, null, null, null, null);
    if (cursor != null) {
      while (cursor.moveToNext()) {
        snCode = cursor.getString(cursor.getColumnIndex("sn_code"));
        timeStamp = cursor.getString(cursor.getColumnIndex("time_stamp"));
      }
      cursor.close();
      Log.i(TAG, "cursor不为空，snCode=" + snCode + ";timeStamp=" + timeStamp);
    } else {
      Log.i(TAG, "cursor为空,返回空");
    }
    return snCode;
  }
  /**
   * put SN code to contentProvider 
   */
  private static void PutSnInDB(String snCode) {
    Uri uri = Uri.parse("content://com.quasavex.initserver.sncode/sn_code");
    // Existing rows at this URI are deleted before the insert, so a later GetSnFromDB, which keeps
    // the last row, reads this SN.
    contentResolver.delete(uri, null, null);
    Log.i(TAG, uri.toString());
    int stamp = (int) System.currentTimeMillis();
    ContentValues values = new ContentValues();
    values.put("sn_code", snCode);
    values.put("time_stamp", stamp);
    contentResolver.insert(uri, values);
  }
  // ================sn:end========================================================
  
  
  
// ==================server_setting:start==========================================================
  /**
   * 
   * @param uri
   * @param isNames   false : don't display the settingName
   * @return the collected settings, or "" when the query returns no cursor
   */
  private static String GetInfoFromDB(Uri uri, Boolean isNames) {
    // With isNames true, each row adds "settingName=<name>\nsettingUrl=<url>\n\n"; with false,
    // only the URL is appended with no separator, so rows "a" and "b" give "ab". A cursor with no
    // rows also yields "", the same as a null cursor.
    StringBuffer content = new StringBuffer();
    content.append("");
    String settingName = "";
    String settingUrl = "";
    Cursor cursor = contentResolver.query(uri, null, null, null, null);
    if (cursor != null) {
      Log.i(TAG, "cursor::count=" + cursor.getCount());
      while (cursor.moveToNext()) {
        // isNames must be non-null, because comparing the Boolean with true unboxes it.
        if (isNames == true) {
          settingName = cursor.getString(cursor
              .getColumnIndex("settingName"));
          content.append("settingName=" + settingName);
          content.append("\n");
        }
        settingUrl = cursor.getString(cursor.getColumnIndex("settingUrl"));
        if (isNames == true) {
          content.append("settingUrl=");
        }
        content.append(settingUrl);
        if (isNames == true) {
          content.append("\n\n");
        }
        content.append("");
      }
      cursor.close();
      String destStr = new String(content);
      Log.i(TAG, "content=" + destStr);
      return destStr;
    }else {
      Log.i(TAG, "cursor为空");
    }
    return "";
  }

  private static String GetInfoFromDB(Uri uri) {
    return GetInfoFromDB(uri, false);
  }

  /**
   * return all info from contentProvider
   * @return
   */
  public static String GetAllInfoFromDB() {
    // Queries the base server_setting URI with isNames true, so each returned row comes back
    // labelled with its name.
    Uri uri = Uri.parse("content://com.quasavex.initserver.serverSetting/server_setting");
    return GetInfoFromDB(uri,true);
  }
  
  
  public static String GetPMSInfoFromDB() {
    Uri uri = Uri
        .parse("content://com.quasavex.initserver.serverSetting/server_setting/PMS");
    // Returns the unlabelled URL text stored under the PMS key, or "" when the query yields
    // nothing.
    String str = GetInfoFromDB(uri);
    Log.i(TAG, "pmsUrl为空");
    return str;
  }

  public static String GetPUCInfoFromDB() {
    Uri uri = Uri
        .parse("content://com.quasavex.initserver.serverSetting/server_setting/PUC");
    String str = GetInfoFromDB(uri);
    Log.i(TAG, "pucUrl为空");
    return str;
  }
  
  /**
   * An empty or null suffix gives null here, whereas the two-argument form gives "" for it.
   */
  public static String GetUrlWithSuffix(String suffix) {
    if (TextUtils.isEmpty(suffix)) {
      return null;
    }
    String uriStr = "content://com.quasavex.initserver.serverSetting/server_setting/" + suffix;
    Log.i(TAG, "调用DoGetUrlFromDBWithSuffix，uriStr=" + uriStr);
    Uri uri = Uri.parse(uriStr);
    String urlViaSuffix = GetInfoFromDB(uri);
    Log.i(TAG, "urlViaSuffix=" + urlViaSuffix);
    return urlViaSuffix;
  }
  
  /**
   * Tries the prefixed key first and falls back to the plain suffix key: prefix "A" and suffix
   * "PMS" query server_setting/A-PMS, and if that comes back empty, server_setting/PMS. An empty
   * prefix goes straight to the one-argument form.
   */
  public static String GetUrlWithSuffix(String prefix, String suffix) {
    if (TextUtils.isEmpty(suffix)) {
      return "";
    }
    if (TextUtils.isEmpty(prefix)) {
      return GetUrlWithSuffix(suffix);
    }
    String uriStr = "content://com.quasavex.initserver.serverSetting/server_setting/" + prefix +"-"+suffix;
    Log.i(TAG, "调用DoGetUrlFromDBWithSuffix，uriStr=" + uriStr);
    Uri uri = Uri.parse(uriStr);
    String urlViaSuffix = GetInfoFromDB(uri);
    Log.i(TAG, "urlViaSuffix=" + urlViaSuffix);
    if (TextUtils.isEmpty(urlViaSuffix)) {
      String uriCommon = "content://com.quasavex.initserver.serverSetting/server_setting/"+ suffix;
      Log.i(TAG, "结果为空，重新调用DoGetUrlFromDBWithSuffix，uriCommon=" + uriCommon);
      uri = Uri.parse(uriCommon);
      urlViaSuffix = GetInfoFromDB(uri);
      Log.i(TAG, "urlViaSuffix=" + urlViaSuffix);
    }
    return urlViaSuffix;
  }
// ====================server_setting:end========================================================
 
  
  /**
   * get SN code
   * 
   * @return SNCode
   */
  public static String getSNCode() {
      String snCode = "";
      //get snCode via property
      snCode = getProperty("ro.serialno", "");
      //if snCode is empty get snCode from contentProvider
      if (TextUtils.isEmpty(snCode)) {
        Log.i(TAG, "sn码获取为空，去contentProvider中获取");
        // Reached only when the property gives an empty value.
        snCode = GetSnFromDB();
        // if snCode from contentProvider is empty, generate one
        if (TextUtils.isEmpty(snCode)) {
          Log.i(TAG, "contentProvider中为空，手动生成");
          // The generated code is "JD", then the last nine digits of the current millisecond time,
          // then six random decimal digits, 17 characters in all; a time ending in 123456789 with
          // random digits 5,0,2,9,1,7 gives "JD123456789502917".
          String currentTime = String.valueOf(System.currentTimeMillis());
          snCode = "JD"+currentTime.substring(currentTime.length()-9);
          for (int i = 0; i < 6; i++) {
            int randomInt = new Random().nextInt(10);
            snCode += String.valueOf(randomInt);
          }
        }
        // Runs whenever the property was empty, so an SN already found in the provider is also
        // written back, with its rows replaced and a fresh time stamp.
        PutSnInDB(snCode);
        Log.i(TAG, "手动生成的值为：" + snCode + ",并写入数据库");
      }
      Log.i(TAG, " 获取设备类型为：" + "    "+snCode);
      return snCode;
   
  }
  
  
  //================================  private area:start   =============================
  /**
   * get value from property Set   
   */
  private static String getProperty(String key, String defValue) {
    // Calls the hidden android.os.SystemProperties.get(key, defValue) by reflection; any
    // reflection failure is printed and defValue is returned unchanged.
    String value = defValue;
    try {
      Class<?> c = Class.forName("android.os.SystemProperties");
      Method get = c.getMethod("get", String.class, String.class);
      value = String.valueOf(get.invoke(null, key, defValue));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    Log.i(TAG, key + " value is:" + value);
    return value;
  }

}
