/*
 * Runs one HTTP request off the main thread and turns its reply into a JSONObject for a callback.
 * doInBackground posts the optional JSON as a form body, reads the reply line by line and parses
 * it. onPostExecute then hands the result, null on failure, to the callback and clears the
 * server's connecting flag.
 */
package com.taldevik.ace;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCallTask extends AsyncTask<String, Void, JSONObject> {
    private static final int BUFFER_SIZE_DEFAULT = 1024;
    private static final int BUFFER_SIZE_IMAGE = 8192;

    AceCallBackInterface mCallBack = null;
    JSONObject mJson = null;
    JSONObject mResult = null;
    String mRawData = null;

    public ServerCallTask(JSONObject json, AceCallBackInterface callBack) {
        mJson = json;
        mCallBack = callBack;
    }

    protected JSONObject doInBackground(String... urls) {
        String urlString = urls[0];
        String toSend = "";
        if (mJson != null) {
            toSend = mJson.toString();
            // The JSON is form-encoded as a single data field; with no JSON the body is empty.
            toSend = "data=" + URLEncoder.encode(toSend);
        }

        Server server = Server.getInstance();

        try {
            server.setIsConnecting(true);

            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            // Enabling output makes the HTTP connection send a POST, even when the body is empty.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(toSend);
            wr.flush();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()), BUFFER_SIZE_DEFAULT);

            // Each line replaces the previous result, so a multi-line reply yields the object from
            // its last line.
            while ((mRawData = reader.readLine()) != null) {
                mResult = new JSONObject(mRawData);
                //result is a JSON Object
            }

            wr.close();
            reader.close();
        } catch (JSONException e) {
            try {
                // Only when no line has parsed as an object is the failing line retried as an
                // array, stored under arrayresult; a later bad line keeps the earlier object.
                if (mResult == null) {
                    // the response was not an object, so wrap it as an array
                    JSONArray jArray = new JSONArray(mRawData);
                    mResult = new JSONObject();
                    mResult.put("arrayresult", jArray);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } catch (SocketException e) {
            server.setIsConnecting(false);
        } catch  (UnknownHostException e) {
            server.setIsConnecting(false);
        } catch (Exception e) {
            server.setIsConnecting(false);
            e.printStackTrace();
        }

        return mResult;
    }

    protected void onPostExecute(JSONObject result) {
        if (mCallBack != null) {
            // The callback is called even when the result is null.
            mCallBack.setJSON(result);
            mCallBack.onComplete();
        }

        Server.getInstance().setIsConnecting(false);
    }
}
