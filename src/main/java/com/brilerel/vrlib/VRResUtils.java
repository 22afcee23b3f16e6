/*
 * Loads a JSON resource document into static fields and answers lookups against it by dotted key
 * paths such as "config.lg_phone_main_screen.text.text_color". loadRes picks the first candidate
 * file whose "version" is at least 1.04, or the bundled asset "res.json" if none qualifies, and
 * caches the object for the current language plus a "default_lang" fallback. The public getters
 * walk every path segment but the last as nested objects. They then read the last segment through
 * a type constant that sends the raw value into a second table ("color", "font", "drawable", the
 * language object or a config table). On a missing key or any exception, getters log and return 0,
 * null or -1 instead of throwing, so lookups made before loadRes quietly return defaults.
 * onConfigChanged re-selects the language object after a locale change.
 */
package com.brilerel.vrlib;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

public class VRResUtils {

    public static final String TAG = "VRResUtils";

    /**
     * Type selectors for the getters: getStringByType accepts COLOR, TEXT, FONT, VALUE and
     * DRAWABLE, getIntByType accepts TEXTSIZE, COLOR, FONT, VALUE and CHARSPACE, getObjectArray
     * accepts OBJECT and OBJECTARRAY, and getFloatValue ignores its type argument.
     */
    public static final int TYPE_TEXTSIZE = 0;
    public static final int TYPE_COLOR = 1;
    public static final int TYPE_TEXT = 2;
    public static final int TYPE_FONT = 3;
    public static final int TYPE_VALUE = 4;
    public static final int TYPE_DRAWABLE = 5;
    public static final int TYPE_OBJECT = 6;
    public static final int TYPE_OBJECTARRAY = 7;
    public static final int TYPE_CHARSPACE = 8;

    /**
     * Set by loadRes and used only there to open the bundled asset when no file on disk qualifies.
     */
    public static Context context;
    /**
     * Becomes true only when loadRes finishes and the parsed "version" is at least 1.04; no getter
     * checks it.
     */
    public static boolean inited = false;

    /**
     * Searched in this order and the first file that passes checkResFile wins, so the sdcard copy
     * overrides both system copies.
     */
    private static String[] resPaths = new String[]{"/sdcard/brilerel/phoenix/res.json", "/system/etc/pvr/res.json", "/system/product/etc/res.json"};
    /**
     * Root of the parsed document; null until a parse succeeds, and checkResFile overwrites it for
     * every candidate it parses, including rejected ones.
     */
    private static JSONObject resJson;
    /**
     * Cached object for the current language; set by loadRes and onConfigChanged, or lazily by the
     * language getters when still null.
     */
    private static JSONObject langJson = null;
    /**
     * Fallback for getLangString when the language object lacks an id; only loadRes sets it.
     */
    private static JSONObject defaultLangJson = null;

    public static final String PERMISSIONS_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    /**
     * Leaf key names that ResID appends to its prefixes to form full dotted paths.
     */
    public static String ID_ENABLE = "enable";
    public static String ID_TEXT = "text";
    public static String ID_WIDTH = "width";
    public static String ID_HEIGHT = "height";
    public static String ID_TEXTCOLOR = "text_color";
    public static String ID_TEXTSIZE = "text_size";
    public static String ID_TEXTFONT = "text_font";
    public static String ID_BACKGROUND = "background_color";
    public static String ID_DRAWABLE = "drawable";

    /**
     * Full dotted paths for the getters, e.g. ID_LGP_PERMISSION_TOAST.ID_TEXTSIZE is
     * "config.lg_hmd_permission_toast.text_size", which getIntValue splits into "config",
     * "lg_hmd_permission_toast" and "text_size".
     */
    public static class ResID {
        public static class ID_LGP_MAIN_SCREEN {
            private static String basePrefix = "config.lg_phone_main_screen.";

            public static String ID_TYPE = basePrefix + "type";

            public static class TEXT {
                public static String PREFIX = basePrefix + "text.";

                public static String ID_TEXT = PREFIX + VRResUtils.ID_TEXT;
                public static String ID_WIDTH = PREFIX + VRResUtils.ID_WIDTH;
                public static String ID_HEIHGT = PREFIX + VRResUtils.ID_HEIGHT;
                public static String ID_TEXTCOLOR = PREFIX + VRResUtils.ID_TEXTCOLOR;
                public static String ID_TEXTSIZE = PREFIX + VRResUtils.ID_TEXTSIZE;
                public static String ID_TEXTFONT = PREFIX + VRResUtils.ID_TEXTFONT;
                public static String ID_DRAWABLE = PREFIX + VRResUtils.ID_DRAWABLE;
                public static String ID_BACKGROUND = PREFIX + VRResUtils.ID_BACKGROUND;
            }

            public static class IMAGE {
                public static String PREFIX = basePrefix + "image.";

                public static String ID_DRAWABLE = PREFIX + VRResUtils.ID_DRAWABLE;
            }
        }

        public static class ID_LGP_PERMISSION_TOAST {
            public static String PREFIX = "config.lg_hmd_permission_toast.";
            public static String ID_ENABLE = PREFIX + VRResUtils.ID_ENABLE;
            public static String ID_TEXT = PREFIX + VRResUtils.ID_TEXT;
            public static String ID_TEXTSIZE = PREFIX + VRResUtils.ID_TEXTSIZE;
            public static String ID_TEXTCOLOR = PREFIX + VRResUtils.ID_TEXTCOLOR;
            public static String ID_BACKGROUND = PREFIX + VRResUtils.ID_BACKGROUND;
        }

        public static class ID_BOUNDARY_DIALOG {
            public static String PREFIX = "config.boundary_dialog.";
        }

    }

    /*
    Language key of the resource file: the system language, with the country
    appended for zh_TW and zh_HK; falls back to "en" when the key is missing.
     */
    private static String resolveLocale() {
        String	locale = Locale.getDefault().getLanguage();
        if (locale.equals("zh")) {
            if (Locale.getDefault().getCountry().equals("TW")) {
                locale += "_" + "TW";
            }
            if (Locale.getDefault().getCountry().equals("HK")) {
                locale += "_" + "HK";
            }
        }
        // Example: a zh_HK device yields "zh_HK", and if the document has no "zh_HK" object the
        // key becomes "en"; with resJson still null no fallback is applied and the key may not
        // exist.
        if ((resJson != null) && (!resJson.has(locale))) {
            locale = "en";
        }
        return locale;
    }

    /**
     * Reads the raw string at id and, for most types, uses it as a key into a second table. If
     * that second lookup throws, ret still holds the raw value, so e.g. {"text_color":"white"}
     * with no "white" in "color" returns "white". A COLOR result is the table's string, not a
     * parsed int.
     */
    private static String getStringByType(JSONObject json, String id, int type) {
        String ret = null;
        try {
            if (json.has(id)) {
                ret = json.getString(id);

                if (type == VRResUtils.TYPE_COLOR)
                    ret = resJson.getJSONObject("color").getString(ret);
                else if (type == VRResUtils.TYPE_TEXT)
                    ret = getLangString(ret);
                else if (type == VRResUtils.TYPE_FONT)
                    ret = resJson.getJSONObject("font").getString(ret);
                else if (type == VRResUtils.TYPE_VALUE)
                    ;
                else if (type == VRResUtils.TYPE_DRAWABLE)
                    ret = getDrawableLocation(ret);
                else
                    Log.d(TAG, "invalid type " + "0");
            } else
                Log.d(TAG, "invalid id " + id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns 0 when the id is absent or the type is unsupported, but TEXTSIZE and CHARSPACE can
     * return -1 when neither the language object nor the config table has the named entry.
     */
    private static int getIntByType(JSONObject json, String id, int type) {
        int ret = 0;
        try {
            if (json.has(id)) {
                if (type == VRResUtils.TYPE_TEXTSIZE)
                    ret = getTextSize(json.getString(id));
                else if (type == VRResUtils.TYPE_COLOR)
                    ret = getColorRes(json.getString(id));
                else if (type == VRResUtils.TYPE_FONT)
                    ret = resJson.getJSONObject("font").getInt(json.getString(id));
                else if (type == VRResUtils.TYPE_VALUE)
                    ret = json.getInt(id);
                else if (type == VRResUtils.TYPE_CHARSPACE)
                    ret = getCharSpace(json.getString(id));
                else
                    Log.d(TAG, "invalid type " + type);
            } else
                Log.d(TAG, "invalid id " + id);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the whole file into a buffer sized by available(), parses it, and accepts it only if
     * "version" is at least 1.04; a missing or non-numeric version throws and counts as rejection.
     */
    private static boolean checkResFile(String path) {
        boolean ret = false;
        if (fileExists(path)) {
            String	strJson = null;
            try {
                InputStream is = null;
                is = new FileInputStream(path);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                strJson = new String(buffer, "utf-8");

                resJson = new JSONObject(strJson);
                float version = (float)resJson.getDouble("version");
                Log.d(TAG, "file = " + path + " ver = " + version + " version = 1.04");
                if (1.04F <= version)
                    ret = true;
            } catch (Exception e) {
                Log.d(TAG, "" + e.toString());
            }
        }
        return ret;
    }

    /**
     * Returns -1 when the id is absent or lookup fails, which getTextSize reads as "use the config
     * table"; a stored value of -1 is therefore indistinguishable from absence.
     */
    private static int getCachedLangInt(String id) {
        int ret = -1;
        try {
            if (langJson == null) {
                String locale = resolveLocale();
                langJson = resJson.getJSONObject(locale);
            }
            if (langJson.has(id))
                ret = langJson.getInt(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * split takes a regex, so the dot is escaped; "config.a.b" gives three segments, while a key
     * without dots gives one and the lookup runs on the root.
     */
    private static String[] splitKey(String key) {
        return key.split("\\.");
    }

    private static boolean fileExists(String file) {
        boolean ret = false;
        try {
            File sd = new File(file);
            ret = sd.exists();
        } catch (Exception e) {
            Log.d(TAG, "" + e.toString());
        }
        return ret;
    }

    /**
     * Any missing intermediate segment makes getJSONObject throw, which is caught, so the result
     * is 0; a missing last segment also gives 0 but only logs.
     */
    public static float getFloatValue(String key, int type) {
        String[] keys = splitKey(key);
        float ret = 0;
        try {
            JSONObject json = resJson;
            if (json != null) {
                for (int i = 0 ; i < keys.length - 1 ; ++i)
                    json = json.getJSONObject(keys[i]);
                if (json.has(keys[keys.length - 1]))
                    ret = (float)json.getDouble(keys[keys.length - 1]);
                else
                    Log.d(TAG, "invalid id " + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Walks the same path as getFloatValue and hands the parent object and last segment to
     * getIntByType for type-specific resolution.
     */
    public static int getIntValue(String key, int type) {
        String[] keys = splitKey(key);
        int ret = 0;
        try {
            JSONObject json = resJson;
            if (json != null) {
                for (int i = 0 ; i < keys.length - 1 ; ++i)
                    json = json.getJSONObject(keys[i]);
                ret = getIntByType(json, keys[keys.length - 1], type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null if the document is not loaded or an intermediate segment is missing; otherwise
     * the result comes from getStringByType.
     */
    public static String getStringValue(String key, int type) {
        String[] keys = splitKey(key);
        String ret = null;
        try {
            JSONObject json = resJson;
            if (json != null) {
                for (int i = 0 ; i < keys.length - 1 ; ++i) {
                    json = json.getJSONObject(keys[i]);
                }
                ret = getStringByType(json, keys[keys.length - 1], type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the array or object serialized as JSON text for the caller to parse; any other type
     * leaves the result null even when the key exists.
     */
    public static String getObjectArray(String key, int type) {
        String[] keys = splitKey(key);
        String ret = null;
        try {
            JSONObject json = resJson;
            if (json != null) {
                for (int i = 0; i < keys.length - 1; ++i) {
                    json = json.getJSONObject(keys[i]);
                }

                if (json.has(keys[keys.length - 1])) {
                    if (type == VRResUtils.TYPE_OBJECTARRAY)
                        ret = json.getJSONArray(keys[keys.length - 1]).toString();
                    else if (type == VRResUtils.TYPE_OBJECT)
                        ret = json.getJSONObject(keys[keys.length - 1]).toString();
                } else
                    Log.d(TAG, "invalid id " + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * The id is not split, so it must be a direct key of "config"; "a.b" looks for a literal key
     * "a.b".
     */
    public static String getConfigString(String id) {
        String ret = null;
        if (resJson != null) {
            try {
                ret = resJson.getJSONObject("config").getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static int getConfigInt(String id) {
        int ret = 0;
        if (resJson != null) {
            try {
                ret = resJson.getJSONObject("config").getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The locale is resolved on each call but only used when langJson is null, so an already
     * cached language object is kept. If the id is absent there, defaultLangJson answers; if that
     * is null too, the resulting exception is caught and null is returned.
     */
    public static String getLangString(String id) {
        String ret = null;
        String locale = resolveLocale();
        if (locale != null) {
            try {
                if (langJson == null)
                    langJson = resJson.getJSONObject(locale);
                JSONObject json = null;
                if (langJson != null && langJson.has(id))
                    json = langJson;
                else
                    json = defaultLangJson;
                ret = json.getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Same lazy caching and -1 convention as getCachedLangInt; getCharSpace relies on the -1 to
     * fall back.
     */
    public static int getLangInt(String id) {
        int ret = -1;
        try {
            if (langJson == null) {
                String locale = resolveLocale();
                langJson = resJson.getJSONObject(locale);
            }
            if (langJson.has(id))
                ret = langJson.getInt(id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * A language-specific size overrides the shared one: with {"title":40} in the language object,
     * "title" gives 40, otherwise config.text_size.title is used.
     */
    public static int getTextSize(String id) {
        int ret = getCachedLangInt(id);
        if (ret == -1) {
            try {
                ret = resJson.getJSONObject("config").getJSONObject("text_size").getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Language object first, then config.char_space, mirroring getTextSize.
     */
    public static int getCharSpace(String id) {
        int ret = getLangInt(id);
        if (ret == -1) {
            try {
                ret = resJson.getJSONObject("config").getJSONObject("char_space").getInt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Parsed as unsigned hex so full ARGB values fit: "FF00FF00" becomes 0xFF00FF00, a negative
     * int that parseInt would reject as overflow; a leading "#" makes parsing throw and yields 0.
     */
    public static int getColorRes(String id) {
        int ret = 0;
        if (resJson != null) {
            try {
                ret = Integer.parseUnsignedInt(resJson.getJSONObject("color").getString(id), 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Maps a drawable name to the location string stored in the "drawable" table, or null if
     * either is missing.
     */
    public static String getDrawableLocation(String id) {
        String ret = null;
        if (resJson != null) {
            try {
                ret = resJson.getJSONObject("drawable").getString(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * If the loop ends without a match, i equals resPaths.length, which selects the asset branch
     * below; otherwise the chosen file is read a second time.
     */
    public static void loadRes(Context ctx) {
        context = ctx;
        try {
            int i = 0;
            String sdPath = null;
            for (; i < resPaths.length; ++i) {
                if (checkResFile(resPaths[i])) {
                    sdPath = resPaths[i];
                    break;
                }
            }
            if (sdPath == null)
                sdPath = "res.json";
            Log.d(TAG, "sdPath " + sdPath);

            InputStream is = null;
            if (i == resPaths.length)
                is = context.getAssets().open(sdPath);
            else
                is = new FileInputStream(sdPath);

            int size = is.available();
            Log.d(TAG, "size = " + size);
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String	strJson = new String(buffer, "utf-8");

            // resJson must be assigned before resolveLocale, because its "en" fallback only
            // applies when the document is loaded.
            resJson = new JSONObject(strJson);
            String locale = resolveLocale();
            Log.d(TAG, "locale = " + locale);
            // A missing language or "default_lang" object throws here, leaving resJson set but
            // inited false.
            langJson = resJson.getJSONObject(locale);
            defaultLangJson = resJson.getJSONObject("default_lang");

            float resVer = getFloatValue("version", TYPE_VALUE);
            Log.d(TAG, "res file version = " + resVer);
            // The version is checked again because the bundled asset never went through
            // checkResFile.
            if (1.04F <= resVer)
                inited = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the language object is refreshed; defaultLangJson keeps its value, and a full load
     * happens only if nothing was loaded yet.
     */
    public static void onConfigChanged(Context ctx) {
        try {
            if (resJson != null) {
                String locale = resolveLocale();
                Log.d(TAG, "localex = " + locale);
                langJson = resJson.getJSONObject(locale);
            } else
                loadRes(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
