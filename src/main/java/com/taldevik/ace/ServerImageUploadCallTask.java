/*
 * Uploads a Bitmap as PNG in a single-part multipart/form-data POST and reports success as a
 * Boolean to an AceCallBackInterface. doInBackground sets the Server singleton's connecting flag.
 * It writes the part header with field "userfile" and filename mFilename plus ".png", then streams
 * the compressed bytes in chunks of up to 1024. Last come the closing boundary and a full read of
 * the response, whose text is kept but not used. The result is true only when every step up to
 * that read completes without an exception. onPostExecute passes it to setSuccess and then
 * onComplete, and clears the flag.
 */
package com.taldevik.ace;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class ServerImageUploadCallTask extends AsyncTask<String, Void, Boolean> {
	
	private static final int BUFFER_SIZE_DEFAULT = 1024;
	private static final int BUFFER_SIZE_IMAGE = 8192;
	
	AceCallBackInterface mCallBack = null;
	/**
	 * Base name only: ".png" is appended in the part header, so a name that already has an
	 * extension ends up with two.
	 */
	String mFilename = null;
	Bitmap mImage = null;
	
	public ServerImageUploadCallTask(Bitmap image, String filename, AceCallBackInterface callback)
	{
		super();
		mImage = image;
		mFilename = filename;
		mCallBack = callback;
		Log.d("blackjack", "ServerImageUploadCallTask constructor - filanem: " + filename);
	}
	
	@Override
	protected Boolean doInBackground(String... urls) {
		// Read outside the try, so a call with no URL throws out of this method instead of
		// returning false.
		String url = urls[0];
		boolean result = false;
		
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The same string goes into the Content-Type header and into every delimiter line ("--" +
		// boundary), so they must stay identical.
		String boundary = "---------------------------14737809831466499882746641449";
		
		Server server = Server.getInstance();
		// Set before the try so that every failure path leads to the reset in onPostExecute.
		server.setIsConnecting(true);
		
		try
		{
			URL connURL = new URL(url);

		    HttpURLConnection conn = (HttpURLConnection) connURL.openConnection();
		    conn.setDoInput(true);
		    // Output has to be enabled before getOutputStream below, or that call fails.
		    conn.setDoOutput(true);
		    conn.setUseCaches(false);
			
		    conn.setReadTimeout(10000);
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			
			
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			
			
			// The CRLF before the first delimiter is preamble, which multipart parsers skip.
			dos.writeBytes(lineEnd + twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"userfile\";filename=\"" + mFilename + ".png\"" + lineEnd);
			dos.writeBytes("Content-Type: " + "application/octet-stream" + lineEnd + lineEnd);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole PNG is built in memory before any byte is sent, and is then copied into a
			// second array for the input stream.
			mImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
			ByteArrayInputStream bis = new ByteArrayInputStream(baos.toByteArray());
			
			// For a ByteArrayInputStream, available() is the count of unread bytes, which caps
			// each chunk at 1024. A 2500-byte PNG goes out as 1024, 1024 and 452; the next size is
			// 0, read returns 0 and the loop ends. An empty PNG writes nothing.
			int bytesAvailable = bis.available();
			int bufferSize = Math.min(bytesAvailable, BUFFER_SIZE_DEFAULT);
			
			byte[] buffer = new byte[bufferSize];
			
			int bytesRead = bis.read(buffer, 0, bufferSize);
			while(bytesRead > 0)
			{
				dos.write(buffer, 0, bufferSize);
				
				bytesAvailable = bis.available();
				bufferSize = Math.min(bytesAvailable, BUFFER_SIZE_DEFAULT);
				
				bytesRead = bis.read(buffer, 0, bufferSize);
			}	
			
			// A delimiter followed by "--" closes the multipart body.
			dos.writeBytes(lineEnd + twoHyphens + boundary + twoHyphens + lineEnd);
			
			Log.d("blackjack", "ServerImageUploadCallTask::doInBackground - File is written");
			
			bis.close();
			dos.flush();
			
			// getInputStream finishes the exchange and waits for the reply; an HTTP error status
			// makes it throw an IOException, which is caught below and leaves the result false.
			InputStream is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			
			while (true)
			{
				int ch = is.read();

				if (ch == -1)
					break;

				b.append((char) ch);
			}

			@SuppressWarnings("unused")
			String s = b.toString();
			
			dos.close();
			
			// Reached only when nothing above threw, so true means the body was sent and the full
			// response was read.
			result = true;
		}
		catch (final SocketException e)
		{
			// Clears the flag early for socket and host errors; onPostExecute clears it again in
			// every case.
			server.setIsConnecting(false);
			e.printStackTrace();
		}
		catch (final UnknownHostException e)
		{
			server.setIsConnecting(false);
			e.printStackTrace();
		}
		catch (MalformedURLException ex) {
			Log.e("blackjack", "error: " + ex.getMessage(), ex);
		} catch (IOException ioe) {
			Log.e("blackjack", "error: " + ioe.getMessage(), ioe);
		} catch (Exception e) {			
			e.printStackTrace();
		}		
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean succeeded)
	{
		if (mCallBack != null)
		{
			mCallBack.setSuccess(succeeded);
			mCallBack.onComplete();
		}
		
		Server.getInstance().setIsConnecting(false);
	}
}
