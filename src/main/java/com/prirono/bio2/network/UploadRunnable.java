/*
 * Posts one batch of sensor readings as form fields that name the Insert_User_Device procedure,
 * together with the values of G.g_UsrNum and G.session_number. The request goes to G.g_ServerUrl
 * on whatever thread calls run, and failures are printed rather than thrown.
 */
package com.prirono.bio2.network;

import android.util.Log;

import com.prirono.bio2.core.G;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadRunnable implements Runnable{
	String bvp;
	String gsr;
	String temp;
	String resp;
	String duration;
	
	/**
	 * Argument order is bvp, resp, temp, gsr, duration, which differs from the field order, so
	 * callers must pass gsr fourth and resp second.
	 */
	public UploadRunnable(String b, String r, String t, String g, String d){
		bvp = b;
		gsr = g;
		temp=t;
		resp=r;
		duration = d;
	}
	
	@Override
	public void run() {
		List<BasicNameValuePair> parmas = new ArrayList<BasicNameValuePair>();
		parmas.add(new BasicNameValuePair("storeprocedure", "Insert_User_Device"));
		parmas.add(new BasicNameValuePair("param1", "" + G.g_UsrNum));
        parmas.add(new BasicNameValuePair("param2", "" + G.session_number));
        // The server reads the fields by position: param3 duration, param4 bvp, param5 gsr, param6
        // resp, param7 temp.
        parmas.add(new BasicNameValuePair("param3", duration));
        parmas.add(new BasicNameValuePair("param4", bvp));
        parmas.add(new BasicNameValuePair("param5", gsr));
        parmas.add(new BasicNameValuePair("param6", resp));
        parmas.add(new BasicNameValuePair("param7", temp));
       
        Log.i("UsbRunnable-->run", parmas.toString() + "UserNum" + G.g_UsrNum +"SessionNumber"+G.session_number);
        
        // With no server address nothing is sent, but the field list has already been logged
        // above.
        if(G.g_ServerUrl == null){return;}
		URI uri = URI.create(G.g_ServerUrl);
		HttpClient httpClient=new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(uri);
		try{
			
			httpPost.setEntity(new UrlEncodedFormEntity(parmas, "UTF-8"));
			HttpResponse httpResp = httpClient.execute(httpPost);
			StringBuilder builder = new StringBuilder();  
			BufferedReader bufferedReader2 = new BufferedReader(new InputStreamReader(httpResp.getEntity().getContent()));
			for (String s = bufferedReader2.readLine(); s != null; s = bufferedReader2.readLine()) {  
				builder.append(s);  
			} 
			Log.i("Data", builder.toString());
			bufferedReader2.close();
		}catch (Exception e) {
				e.printStackTrace();
		}finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
