/*
 * Gets the Firebase instance token on the worker thread of an IntentService and sends it to the
 * app's server. It then records in default shared preferences whether the server accepted it, and
 * broadcasts "registrationComplete". onHandleIntent drives the flow. sendRegistrationToServer does
 * the HTTP POST with a base URL and user id taken from the Config application object. It returns
 * true only when the server's JSON reply has an "OK" key.
 */
package com.alsarix.androidappusuariosono;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";
    public static final String NAME = "RegistrationIntentService";
    public static final String PROPERTY_REG_ID = "registration_id";

    public RegistrationIntentService() {
        // IntentService uses this name for the worker thread that runs onHandleIntent.
        super(TAG);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The token may be null if Firebase has not generated one yet; it is sent as returned.
        String token = FirebaseInstanceId.getInstance().getToken();

        // Enviar token al servidor que la aplicacion mantiene.
        boolean sent = sendRegistrationToServer(token);

        // A failed send stores false, overwriting any earlier true.
        sharedPreferences.edit().putBoolean("sentTokenToServer", sent).apply();

        // Sent whether or not registration succeeded, so a receiver must read the stored flag to
        // learn the outcome.
        Intent registrationComplete = new Intent("registrationComplete");
        sendBroadcast(registrationComplete);
    }



    /**
     * Returns false on any exception, including timeouts, a non-JSON reply or a reply without an
     * "OK" key.
     */
    public boolean sendRegistrationToServer(String regId){
        boolean ret = false;
        Config config = (Config)getApplicationContext();
        HttpURLConnection connection = null;
        try {
            URL url = new URL(config.getURL() + "/gcm/registro_GCM.php");
            connection = (HttpURLConnection) url.openConnection();
            // Both timeouts are 40 s, so a dead server blocks the worker thread for up to 40 s per
            // phase.
            connection.setConnectTimeout(40000);
            connection.setReadTimeout(40000);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.connect();

            JSONObject dato = new JSONObject();
            dato.put("Clave", "CLAVE_PLACEHOLDER");
            dato.put("IdGCM", regId);
            dato.put("Id",config.getId());
            dato.put("Tipo","Pasajero");

            //Mandamos los datos!
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            wr.writeBytes(dato.toString());
            wr.flush();
            wr.close();

            //Leemos la respuesta
            InputStream is = new BufferedInputStream(connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;
            StringBuilder respStr = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                respStr.append(line + "\n");
            }
            reader.close();
            JSONObject respJSON = new JSONObject(respStr.toString());
            // Only the presence of the key counts; its value is ignored.
            if(respJSON.has("OK")){
                ret = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error!", ex);
        } finally {
            // Runs on success and failure alike, so the connection is released in every case.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return ret;
    }



}
