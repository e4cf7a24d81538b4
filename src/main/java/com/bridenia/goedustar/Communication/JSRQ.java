/*
 * Sends a form-encoded HTTPS request on its own thread to one of two fixed API hosts and passes
 * the parsed JSON reply to a listener. A caller builds a JSRQ with a path, parameters and method,
 * then calls doRequest, which stores the listener and starts the thread. run builds the body,
 * sends it with a bearer key when one is known, reads the reply and calls onSuccess or onFailure
 * on the worker thread. The auth key and demo flag are static, so every instance shares them.
 */
package com.bridenia.goedustar.Communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class JSRQ extends Thread {

    private URL connUrl = null;
    private String method = "POST";
    private HashMap<String, Object> fullObject = null;
    /**
     * Shared by all instances: authKey stays null until a constructor or setAuthKey fills it,
     * after which the stored preference is not reread.
     */
    private static String versionToSend = "1.0", authKey;
    private static boolean demoMode = false;
    private OnFinishListener finisher = null;
    /**
     * Set by kill; run checks it before each listener call, so the HTTP exchange still finishes
     * but no callback fires.
     */
    private boolean killConnection = false;

    public JSRQ(Context context, String url, HashMap<String, Object> object) {
        this(context, url, object, "POST");
    }

    public JSRQ(Context context, String url, HashMap<String, Object> object, String method) {
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        fullObject = object;
        // A null parameter map becomes empty, which makes run send no body and just connect.
        if (object == null) {
            fullObject = new HashMap<>();
        }

        this.method = method;

        // Pull the authentication key from the preferences, if the user has logged in.
        if( authKey == null )
            authKey = PreferenceManager.getDefaultSharedPreferences(context).getString("AuthKey", "");

        try {
            connUrl = new URL( "https://"+(demoMode ? "api-dev.example/index.php/api/" : "api.example/api/") +url);
        } catch (Exception e) {
            Log.e("JSRQ", "Failed to create URL connection to " + url);
        }
    }

    /**
     * A Thread can be started only once, so each JSRQ serves a single request.
     */
    public void doRequest(final OnFinishListener listener) {
        this.finisher = listener;

        start();
    }

    /**
     * Neither interrupts the thread nor closes the connection; it only makes run skip the
     * listener.
     */
    public void kill() {
        killConnection = true;
        finisher = null;
    }

    public void run() {
        HttpsURLConnection connection = null;
        String resultString = null, message = null;
        boolean answered = false;

        try {
            // Configure the request to be made
            // Create a new connection, specify that we are posting HTML FORM data and set the HEADERS
            StringBuilder postBody = new StringBuilder();
            // Each entry becomes key=value with both sides URL-encoded in UTF-8, joined by '&' in
            // the map's iteration order; e.g. {"name":"a b","id":7} gives name=a+b&id=7 or
            // id=7&name=a+b.
            for (Map.Entry<String, Object> param : fullObject.entrySet()) {
                if (postBody.length() != 0) postBody.append('&');
                postBody.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postBody.append('=');
                postBody.append(URLEncoder.encode(param.getValue().toString(), "UTF-8"));
            }
            byte[] postData = postBody.toString().getBytes("UTF-8");
            Log.d("URL", connUrl.toString());
            connection = (HttpsURLConnection)connUrl.openConnection();
            connection.setSSLSocketFactory(new TLSSocketFactory());

            // Disable HTTP keep alive.
            System.setProperty("http.keepAlive", "false");

            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 1.6; en-us; GenericAndroidDevice) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // An empty body skips output and uses connect() below instead. It sets no fixed
            // length, since a streaming mode makes some connections write a body even then.
            connection.setDoOutput(postData.length > 0);
            if (postData.length > 0) connection.setFixedLengthStreamingMode(postData.length);
            connection.setConnectTimeout(30000);

            // Authentication, if available
            if( authKey != null && authKey.length() > 0 )
                connection.setRequestProperty("Authorization", "Bearer "+authKey);

            // Send the encoded form data, or just connect when there is none.
            if (postData.length > 0) {
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();

                Log.d("Output", postBody.toString());
                Log.d("Output", connection.toString());
            } else {
                connection.connect();
            }

            // Validate the HTTP response
            BufferedInputStream in;
            // A non-200 status still reads the body, from the error stream; if that body parses as
            // JSON it reaches onSuccess like a normal reply.
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                message = "HTTP bad status "+connection.getResponseCode();
                Log.w("HTTP", message);
                in = new BufferedInputStream(connection.getErrorStream());
            } else {
                in = new BufferedInputStream(connection.getInputStream());
            }
            // Retrieve the HTTP response into a string
            resultString = getStringFromInputStream(in);
            Log.w("OUT", resultString);
            final JSONObject response = new JSONObject(resultString);

            // Success! Marked first, so a listener that throws is not answered again below.
            answered = true;
            if (finisher != null && !killConnection) finisher.onSuccess(response);
        } catch (JSONException e) {
            Log.e("JSRQ", "Error parsing JSON from server!");
            OnFinishListener finisher = this.finisher;
            // A reply that is not a JSON object is reported as success with an empty object, so
            // listeners must check for missing keys rather than rely on onFailure.
            if (finisher != null && !killConnection) finisher.onSuccess(new JSONObject());
        } catch (Exception e) {
            Log.e("JSRQ", "Error connecting to server: " + e.getLocalizedMessage());
            e.printStackTrace();
            OnFinishListener finisher = this.finisher;
            // Covers network and I/O errors and a missing URL; raw holds the response text if it
            // was read before the error, otherwise null, and answered skips this when the
            // exception came from onSuccess itself.
            if (!answered && finisher != null && !killConnection) finisher.onFailure("Could not communicate with the server.", resultString);
        }
        // Callbacks run on this thread, so the disconnect happens only after the listener has
        // returned.
        if (connection != null) connection.disconnect();
    }

    /**
     * Converts an InputStream to a String
     */
    private static String getStringFromInputStream(InputStream inputStream) {
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            // readLine strips line endings, so multi-line bodies are joined without separators; an
            // IOException returns whatever was read so far.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Updates the shared key in memory at once and persists it asynchronously with apply, so later
     * requests from any instance send it as a Bearer token.
     */
    public static void setAuthKey( Context context, String key ){
        authKey = key;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("AuthKey", key);
        editor.apply();
    }

    /**
     * Falls back to the stored preference, returning null rather than the empty string the
     * constructor uses when nothing is stored.
     */
    public static String getAuthKey(Context context){
        if( authKey != null )
            return authKey;
        else
            return PreferenceManager.getDefaultSharedPreferences(context).getString("AuthKey", null);

    }

    public static void setDemonstrationMode(boolean enabled ){
        demoMode = enabled;
    }

    public static boolean isDemonsrationMode(){ return demoMode; }

    public interface OnFinishListener {
        void onSuccess(JSONObject result);
        void onFailure(String message, String raw);
    }
}
