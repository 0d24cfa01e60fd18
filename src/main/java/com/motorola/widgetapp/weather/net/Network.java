/*
 * Network helpers for fetching weather data over HTTP. getNetworkData opens a URL stream wrapped
 * as a SAX InputSource. ReGetNetworkData runs an HttpGet on a given client with retries, and
 * getHttpClient builds that client with fixed timeouts. Both paths consult the static useProxy
 * flag: setProxy sets JVM-wide proxy system properties used by URL connections, while
 * getHttpClient sets a proxy on its own client only. The caller owns any returned stream and must
 * close it.
 */
package com.motorola.widgetapp.weather.net;

import android.net.Uri;
import android.util.Log;

import com.motorola.widgetapp.weather.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.InputSource;

public class Network {

    /** Tag for output console */
    private static final String TAG = "Network";
    /**
     * Applied as both the connect timeout and the socket read timeout, 50 seconds each.
     */
    private static final int CONNECTION_TIMEOUT_MS = 50000;
    
    
    static final private int REPEAT_COUNT = 3;
    
    /** Whether requests go through the proxy */
	private static boolean useProxy = false;

	
	public static InputSource getNetworkData(final URL url) {
		InputSource src = null;
		// Runs before the stream is opened, so the system proxy properties, when enabled, are
		// already in place for this connection.
		setProxy();
		
    	try {
			src = new InputSource(url.openStream());
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException is logged and reported as null, so callers must check for null.
			src = null;
		}
		
		return src;
	}
	
	/**
	 * Makes up to REPEAT_COUNT attempts. After each failure, the last one included, it blocks for
	 * 300000 ms (5 minutes). An interrupt ends the attempts and stays set on the thread. Returns
	 * null if every attempt fails.
	 */
	public static InputStream ReGetNetworkData(HttpClient httpclient, final HttpGet httpget){
		InputStream di = null;
        int repeat = REPEAT_COUNT;
        while(repeat > 0) {
        	try{	            	
            	HttpResponse response = httpclient.execute(httpget);
            	HttpEntity entity = response.getEntity();            	
            	di = entity.getContent();
            	// Leaves the loop on the first success, so no sleep follows a successful attempt.
            	break;
            }catch(IOException ex) {
            	Logger.e(TAG, "ReGetNetworkData IOException");
            	repeat--;
            	
            	try {
            		Thread.sleep(300000);
            	}catch(InterruptedException exx) {
            		Logger.e(TAG, "ReGetNetworkData InterruptedException");
            		// Catching InterruptedException clears the thread's interrupt flag, so it is
            		// set again here for code further up the call stack.
            		Thread.currentThread().interrupt();
            		break;
            	}            	        		            	
            }
        }
        return di;
	}
	
	public static HttpClient getHttpClient(final Uri uri)
	{
	  //set up timeouts, etc...
	  HttpParams params = new BasicHttpParams();
	  HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MS);
	  HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT_MS);
	  
	  //create the client
	  HttpClient client = new DefaultHttpClient(params);
	  
	  if(useProxy)
	  {
		  Log.d(TAG, "getHttpClient...using proxy");
		  HttpHost proxy = new HttpHost("203.0.113.10", 1080);
		  client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
	  }
   
	  return client;	  
	}
	
	public static void setProxy()
	{
		if(useProxy)
		{
			Log.d(TAG, "Use Proxy...");
	    
			Properties prop = System.getProperties();
			prop.put("http.proxyHost", "203.0.113.10");
			prop.put("http.proxyPort", "1080");
		}
	}
}
