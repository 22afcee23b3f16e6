/*
 * Posts one list of form fields, URL-encoded as UTF-8, to the address in G.g_UploadUrl on the
 * task's background thread, then reads the reply body to its end.
 */
package com.prirono.bio2.network;

import android.os.AsyncTask;

import com.prirono.bio2.core.G;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class UploadDataTask extends AsyncTask<List<BasicNameValuePair>, Void, Void>{
	@Override
	protected Void doInBackground(List<BasicNameValuePair>... lists) {
		upLoad(lists[0]) ;
		return null;
	}
	
	public void upLoad(List<BasicNameValuePair> parmas) {
		// URI.create runs before the try, so a null or malformed address throws out of upLoad
		// instead of being caught.
		URI uri = URI.create(G.g_UploadUrl);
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
			bufferedReader2.close();
		}catch (Exception e) {
				e.printStackTrace();
		}finally {
			// Shutting down the connection manager releases the client's connections on both the
			// success and failure paths.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
