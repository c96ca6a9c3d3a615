/*
 * Downloads an image with an HTTP GET on a background thread and gives the decoded Bitmap to an
 * AsyncImage callback on the UI thread. doInBackground sets the connecting flag on the Server
 * singleton and opens the connection. For a 200 response it reads the body, and for a 404 it reads
 * the error body; either is decoded through a buffered stream. Any other status or any exception
 * leaves the result null. onPostExecute passes that result, null included, to setImageBitmap and
 * then onComplete, and only then clears the connecting flag.
 */
package com.taldevik.ace;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class ServerImageCallTask extends AsyncTask<String, Void, Bitmap> {
	
	private static final int BUFFER_SIZE_DEFAULT = 1024;
	private static final int BUFFER_SIZE_IMAGE = 8192;
	
	/**
	 * When null, onPostExecute skips the callback and only clears the connecting flag, so the
	 * bitmap is dropped.
	 */
	AsyncImage mCallBack = null;
	
	/**
	 * Stays null unless decoding succeeds; doInBackground returns this field on every path, so
	 * null means no image.
	 */
	Bitmap mResult = null;
	public ServerImageCallTask(AsyncImage callback)
	{
		super();
		mCallBack = callback;
	}
	
	@Override
	protected Bitmap doInBackground(String... urls) {
		// Only the first URL is used, and it is read outside the try, so executing with no
		// argument throws out of this method instead of reaching the catch blocks.
		String url = urls[0];
		
		Server server = Server.getInstance();
		
		try
		{
			server.setIsConnecting(true);
		    URL connURL = new URL(url);
		    HttpURLConnection conn = (HttpURLConnection) connURL.openConnection();
		    conn.setRequestMethod("GET");
		    // No body goes out: on Android a connection set for output sends its GET as a POST.
		    conn.setDoOutput(false);
		    
		    // A stalled read ends after 10 seconds with a SocketTimeoutException, which is caught
		    // below and leaves the result null; no connect timeout is set.
		    conn.setReadTimeout(10000);
		    conn.setRequestProperty("User-Agent", "<em>USER-AGENT VALUE</em>");
		    // Start connect
		    conn.connect();
		    
		    int responseCode = conn.getResponseCode();
		    // A 404 body is decoded too, so a server that sends an image with its 404 still
		    // produces a bitmap; a non-image body makes decodeStream return null.
		    if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NOT_FOUND)
		    {
		    	// Get the inputStream
		        InputStream is;
		        if (responseCode == HttpURLConnection.HTTP_OK)
		        	is = conn.getInputStream();
		        else
		        {
		        	Log.d("blackjack", "ServerImageCallTask sent back a 404 file not found for url: " + url);
		        	is = conn.getErrorStream();
		        }
		        BufferedInputStream bis = new BufferedInputStream(is, BUFFER_SIZE_IMAGE);
		        
		        
		        // Decode image
				BitmapFactory.Options options = new BitmapFactory.Options();

				options.inTempStorage = new byte[16 * 1024];
				
				// decodeStream returns null when the bytes are not a decodable image, and that
				// null becomes the task's result.
				mResult = BitmapFactory.decodeStream(bis, null, options);
				
				bis.close();
		        is.close();
		        Log.d("blackjack", "ServerImageCallTask::doInBackground - Found image for url: " + url);
		    }
		    else
		    {
		    	Log.e("blackjack", "ServerImageCallTask::doInBackground - url: " + url + " Error code: " + responseCode);
		    }
		}
		catch (final SocketTimeoutException e)
		{
			e.printStackTrace();
		}
		catch (final UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (final FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return mResult;
	}
	
	@Override
	protected void onPostExecute(Bitmap result)
	{
		if (mCallBack != null)
		{
			mCallBack.setImageBitmap(result);
			mCallBack.onComplete();
		}
		
		// The flag is cleared only after the callback has run, so it stays set for the whole fetch
		// and the hand-off.
		Server.getInstance().setIsConnecting(false);
	}
}
