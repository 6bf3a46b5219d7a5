/*
 * Fires a single request at a URL in the background. setURL must be called before execute. A
 * connect timeout of 0 means no limit; the response body is never read, and any error is only
 * printed.
 */
package com.dallalia.tubeplayer;

import android.os.AsyncTask;

import java.net.URL;
import java.net.URLConnection;

public class stats extends AsyncTask<Void, Integer, Void> {

	private String mURL;
	
	public void setURL (String inURL)
	{
		this.mURL=inURL;
	}
	
	
	@Override
	protected Void doInBackground(Void... params) {
	    try {
	          URL fileURL = new URL(mURL);  
	          URLConnection urlConnection = fileURL.openConnection();
	          urlConnection.setDefaultUseCaches(false);
	          urlConnection.setConnectTimeout(0);
	          urlConnection.getInputStream().close();
	    }
	    catch (Exception e) {
	       e.printStackTrace();
	    }
		return null;    

}
}
