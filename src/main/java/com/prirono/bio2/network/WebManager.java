/*
 * Wraps an OkHttp client for form POSTs and multipart uploads; each factory call builds a new
 * instance with its own client, limited to HTTP/1.1 and fitted with a network interceptor.
 * PostRequest maps a reply, or its "Table" array, to a class with Jackson, and PostRequestEx
 * merges the rows of three tables into a list of JSON objects. UploadFile and UploadPicture send
 * one multipart part named userfile. Failures are logged and returned as null or false instead of
 * thrown.
 */
package com.prirono.bio2.network;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.CacheControl;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebManager {
    /**
     * Each manager owns its client, so timeouts set on one manager do not affect another.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();
    private ObjectMapper mMapper;


    public static final String TAG = WebManager.class.getCanonicalName();

    private static final MediaType X_WWW_FORM_URLENCODED= MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private WebManager () {
        okHttpClient.networkInterceptors().add(new LoggingInterceptor());
        okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        mMapper = new ObjectMapper();
    }

    public static WebManager sharedManager () {
        return new WebManager();
    }

    /**
     * Calls give up after 8 seconds per connect, read or write, and a failed connection is not
     * retried, so a startup request makes one attempt.
     */
    public static WebManager startupManager () {
        WebManager manager = new WebManager();
        manager.okHttpClient.setConnectTimeout(8, TimeUnit.SECONDS);
        manager.okHttpClient.setReadTimeout(8, TimeUnit.SECONDS);
        manager.okHttpClient.setWriteTimeout(8, TimeUnit.SECONDS);
        manager.okHttpClient.setRetryOnConnectionFailure(false);
        return manager;
    }

    /**
     * Returns null for a null url, a non-2xx status, an empty body when valueType is given, or any
     * exception; with valueType null any successful reply yields Boolean.TRUE.
     */
    public Object PostRequest(String url,Map<String, String> parmas, Class valueType)
    {
        if (url==null){
            return null;
        }
        StringBuilder formText=new StringBuilder();
        // parmas must hold at least one entry: the trailing '&' is removed afterwards, and on an
        // empty map that removal throws StringIndexOutOfBoundsException before the try, so it
        // reaches the caller.
        for(Map.Entry<String, String> one:parmas.entrySet())
        {
            // Keys and values are URL-encoded, and a null value is sent as "null".
            formText.append(Uri.encode(one.getKey())).append('=').append(Uri.encode(one.getValue())).append('&');
        }
        formText.deleteCharAt(formText.length()-1);
        RequestBody body;
        // For the login procedure, matched case-insensitively, the form is built by
        // FormEncodingBuilder and a null value goes out as an empty string instead of "null".
        if ("login_user_android".equalsIgnoreCase(parmas.get("storeprocedure"))) {
            FormEncodingBuilder b = new FormEncodingBuilder();
            for(Map.Entry<String, String> one:parmas.entrySet())
            {
                b.add(one.getKey(), one.getValue() == null ? "" : one.getValue());
            }
            body = b.build();
        } else {
           body = RequestBody.create(X_WWW_FORM_URLENCODED, formText.toString());
        }
        Request request=new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();
        try{
            Response response=okHttpClient.newCall(request).execute();
            // A non-2xx status closes the body so the connection can be released, then returns
            // null.
            if (!checkResponse(response)) {
                Log.d("OKHTTP", "Request failed");
                response.body().close();
                return null;
            }
            String str=response.body().string();
            Log.d("OKHTTP", "Response received");
            if (TextUtils.isEmpty(str)) {
                return valueType == null ? Boolean.TRUE : null;
            }
            if (valueType == null) {
                return Boolean.TRUE;
            }

            // If the reply is an object holding a "Table" array, only that array is mapped;
            // otherwise the exception is ignored and the whole text is mapped. Example:
            // {"Table":[{"a":1}]} is mapped as [{"a":1}].
            try {
                new ObjectMapper();
                JSONObject json = new JSONObject(str);
                JSONArray table = json.getJSONArray("Table");
                str = table.toString();
            }catch (Exception e) {

            }
            // A reply that does not fit valueType makes readValue throw, and the outer catch
            // returns null.
            return mMapper.readValue(str, valueType);
        }catch(Exception ex) {
            Log.e(TAG, "Unable to do POST request", ex);
            return null;
        }
    }

    /**
     * Returns the rows of Table, then Table1, then Table2 in one list, so 2, 0 and 1 rows give a
     * list of 3. All three arrays must exist; if one is missing the JSONException discards every
     * row and null is returned.
     */
    public Object PostRequestEx(String url,Map<String, String> parmas, Class valueType)
    {
        StringBuilder formText=new StringBuilder();
        for(Map.Entry<String, String> one:parmas.entrySet())
        {
            formText.append(Uri.encode(one.getKey())).append('=').append(Uri.encode(one.getValue())).append('&');
        }
        formText.deleteCharAt(formText.length()-1);
        RequestBody body=RequestBody.create(X_WWW_FORM_URLENCODED,formText.toString());
        Request request=new Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .post(body)
                .build();
        try{
            Response response=okHttpClient.newCall(request).execute();
            if (!checkResponse(response)) {
                Log.d("OKHTTP", "Request failed");
                response.body().close();
                return null;
            }
            String str=response.body().string();
            Log.d("OKHTTP", "Response received");
            if (TextUtils.isEmpty(str)) {
                return null;
            }

            List<JSONObject> allResultRows = new ArrayList<JSONObject>();
            JSONObject json=new JSONObject(str);
            JSONArray table = json.getJSONArray("Table");
            for  (int i = 0; i < table.length(); i++)
                allResultRows.add(table.getJSONObject(i));

            table=json.getJSONArray("Table1");
            for  (int i = 0; i < table.length(); i++)
                allResultRows.add(table.getJSONObject(i));

            table=json.getJSONArray("Table2");
            for  (int i = 0; i < table.length(); i++)
                allResultRows.add(table.getJSONObject(i));

            return allResultRows;
        }catch(Exception ex) {
            Log.e(TAG, "Unable to do POST request", ex);
            return null;
        }
    }
    /**
     * Requires a non-empty url and an existing file; the path as given becomes the part's
     * filename. Returns true only for a 2xx reply, whose body is logged.
     */
    public boolean UploadFile(String url, String filepath) {
        if (url == null || url.length() < 1)return false;
        File file  = new File(filepath);
        if(!file.exists()){return false;}

        boolean result = false;
        String requestFormat = "form-data; name=\"userfile\"; filename=\"" + filepath + "\"";

        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(Headers.of("Content-Disposition", requestFormat),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file)
                )
                .build();
        Request postRequest = new Request.Builder().url(url).post(requestBody).build();
        try {
            Response response = okHttpClient.newCall(postRequest).execute();
            if (checkResponse(response)) {
                result = true;
                String str=response.body().string();
                Log.d(TAG, "Upload response = " + str);
            } else {
                response.body().close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to send file", ex);
        }

        return result;
    }

    /**
     * Same multipart form as UploadFile, but the part comes from bytes in memory and only a null
     * url is rejected up front; other failures are caught and give false.
     */
    public boolean UploadPicture(String url,byte[] pic, String fileName) {
        if (url == null) {
            return false;
        }

        boolean result = false;
        try{
            String picName = "form-data; name=\"userfile\"; filename=\"" + fileName + "\"";

            RequestBody requestBody = new MultipartBuilder()
                    .type(MultipartBuilder.FORM)
                    .addPart(
                            Headers.of("Content-Disposition", picName),
                            RequestBody.create(MediaType.parse("application/octet-stream"),pic)
                    )
                    .build();
            Request postRequest = new Request.Builder().url(url).post(requestBody).build();

            Response response = okHttpClient.newCall(postRequest).execute();
            if (checkResponse(response)) {
                result = true;
                String str=response.body().string();
                Log.d(TAG, "Upload response = " + str);
                return true;
            } else {
                response.body().close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Unable to send file", ex);
        }

        return result;
    }

    /**
     * OkHttp's isSuccessful is true for status codes 200 through 299.
     */
    private boolean checkResponse (final Response response) {
        if (response == null || !response.isSuccessful()) {
            return false;
        }
        return true;
    }

    /**
     * Writes the request body into a scratch buffer, decodes it as UTF-8, clears it and forwards
     * the request unchanged. Because the body is written here and again when sent, every body must
     * allow repeated writeTo calls, which the form, file and byte-array bodies above do.
     */
    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            RequestBody body = request.body();
            if (body != null) {
                Buffer buffer = new Buffer();
                body.writeTo(buffer);
                buffer.readUtf8();
                buffer.clear();
            }
            return chain.proceed(request);
        }
    }
}
