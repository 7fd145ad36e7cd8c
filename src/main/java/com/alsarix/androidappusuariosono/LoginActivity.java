/*
 * Signs a user in, opens the registration screen, or asks the server to recover a password. The
 * login click checks the fields locally, builds a JSON body with the app key and the URL-encoded
 * email and password, and runs a Webservice task; the forgot click sends only the key and email
 * through a WSforgot task. Both tasks POST to paths under the base URL from the application's
 * Config, show the shared procesar dialog while running, and record a failure reason in errlog. On
 * a successful login the returned id reaches idUser through onProgressUpdate, which runs before
 * onPostExecute; onPostExecute then saves it to a private file and moves on to the next screen.
 */
package com.alsarix.androidappusuariosono;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set only when a progress update carries a second value, the id from a successful login
     * reply; read by onPostExecute when writing config.txt.
     */
    private Integer idUser;
    /**
     * Holds the dialog most recently shown by a task's onPreExecute; that task's onPostExecute
     * dismisses it.
     */
    ProgressDialog procesar;
    /**
     * The reason of a failed login ("usererror" or "passerror"), set by each login attempt from its
     * own reply; empty shows the generic message.
     */
    String errlog = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Button btnlogin = (Button) findViewById(R.id.btnLogin);
        btnlogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView txtUser = (TextView)findViewById(R.id.txtUser);
                TextView txtPass = (TextView)findViewById(R.id.txtPass);

                String user = txtUser.getText().toString();
                String pass = txtPass.getText().toString();
                // Both user and password are required.
                if(user.equals("") || pass.equals("")){
                    Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.ingrese_param_pass), Toast.LENGTH_LONG);
                    aviso.show();
                }else { // Check for a valid password, if the user entered one.

                    // Length is counted on the raw text before encoding, so "abc12" (5 chars) is
                    // rejected and "abc123" goes on.
                    if (pass.length() < 6){
                        Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.error_pass), Toast.LENGTH_LONG);
                        aviso.show();
                    }
                    else{
                        JSONObject dato = new JSONObject();
                        try {
                            dato.put("Clave","YOUR_APP_KEY");
                            dato.put("Email", URLEncoder.encode(user,"ISO-8859-1"));
                            dato.put("Pass", URLEncoder.encode(pass,"ISO-8859-1"));
                        } catch (Exception e) {
                            Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_LONG);
                            aviso.show();
                            return;
                        }
                        // A fresh task per click is needed because an AsyncTask instance can be
                        // executed only once.
                        Webservice login = new Webservice();
                        login.execute(dato);
                    }
                }
            }
        });

        Button btnreg = (Button) findViewById(R.id.btnReg);
        btnreg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, RegistroUnico.class);
                startActivity(intent);
            }
        });

        Button btnforg = (Button) findViewById(R.id.btn_forgot);
        btnforg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                TextView txtUser = (TextView)findViewById(R.id.txtUser);
                String user = txtUser.getText().toString();
                
                // Recovery needs only the user field; the password box is ignored here.
                if(user.equals("")){
                    Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.login_user_error), Toast.LENGTH_LONG);
                    aviso.show();
                }else {

                    JSONObject dato = new JSONObject();
                    try {
                        dato.put("Clave","YOUR_APP_KEY");
                        dato.put("Email", URLEncoder.encode(user,"ISO-8859-1"));
                    } catch (Exception e) {
                        Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.error), Toast.LENGTH_LONG);
                        aviso.show();
                        return;
                    }
                    WSforgot forgot = new WSforgot();
                    forgot.execute(dato);
                }


            }
        });
    }



    /**
     * Posts a password-recovery request and returns true only when the reply object has an "OK"
     * key.
     */
    private class WSforgot extends AsyncTask<JSONObject,String,Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try{

                // The application object is cast to Config to get the server's base URL, which is
                // shared by both tasks.
                Config config = (Config)getApplicationContext();
                URL url = new URL(config.getURL() + "/usuario/registro/forgot.php");

                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                // Both limits are 40 seconds; a timeout throws, lands in the catch below and
                // yields false.
                connection.setConnectTimeout(40 * 1000);
                connection.setReadTimeout(40 * 1000);

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.connect();

                // The values were URL-encoded before being put in the JSON, so the body text is
                // ASCII and writeBytes, which writes one byte per char, sends it intact.
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params[0].toString());

                wr.flush();
                wr.close();

                //GET THE RESPONSE
                InputStream is = new BufferedInputStream(connection.getInputStream());
                // Reads the whole body line by line, adding a newline after each, so the JSON
                // parser below sees the complete reply.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder respStr=new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();
                Log.e("FORGOT", respStr.toString());
                // A body that is not a JSON object throws here and is reported as a failure by the
                // catch.
                JSONObject respJSON = new JSONObject(respStr.toString());
                // Success depends only on the key being present, not on its value.
                if (respJSON.has("OK")) {

                    publishProgress(respJSON.getString("OK"));
                    return true;
                }else {
                    publishProgress("Login error");

                    if(respJSON.has("usererror")) errlog = "usererror";
                    // Checked after "usererror", so a reply with both keys leaves errlog as
                    // "passerror".
                    if(respJSON.has("passerror")) errlog = "passerror";
                    return false;
                }

            }catch (Exception ex){
                Log.e("ServicioRest","Error!", ex);
                // A single value is published, so idUser is left untouched on errors.
                publishProgress(getString(R.string.error));
                return false;
            }

        }
        @Override
        protected void onProgressUpdate(String... values) {

            if(values.length>1)
                idUser = Integer.valueOf(values[1]);
        }

        @Override
        protected void onPreExecute() {
            // The last argument makes the dialog indeterminate, since no progress amount is known.
            procesar = ProgressDialog.show(LoginActivity.this, "Recovery Password", getString(R.string.dialog_procesando_msj), true);
        }


        @Override
        protected void onPostExecute(Boolean result) {


            // Dismissed before branching so the dialog closes on every outcome.
            procesar.dismiss();

            if (result){
                try {
                    Toast aviso =Toast.makeText(LoginActivity.this, getString(R.string.forgot_msg), Toast.LENGTH_LONG);
                    aviso.show();
                }
                catch (Exception e)
                {
                    Toast aviso =Toast.makeText(LoginActivity.this, getString(R.string.forgot_msg_error), Toast.LENGTH_LONG);
                    aviso.show();
                }
            }
            else {
                Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.forgot_msg_error), Toast.LENGTH_LONG);
                aviso.show();
            }



        }
        @Override
        protected void onCancelled() {


        }
    }

    /**
     * Posts the login request; on success publishes the reply's "OK" text and "id" and returns
     * true.
     */
    private class Webservice extends AsyncTask<JSONObject,String,Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try{

                Config config = (Config)getApplicationContext();
                URL url = new URL(config.getURL() + "/usuario/registro/login.php");
                // Cleared before the request so a reason from an earlier attempt cannot carry
                // over; a network exception leaves it empty, which selects the generic credentials
                // message.
                errlog = "";

                HttpURLConnection connection=(HttpURLConnection)url.openConnection();
                connection.setConnectTimeout(40 * 1000);
                connection.setReadTimeout(40 * 1000);

                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.connect();

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(params[0].toString());

                wr.flush();
                wr.close();

                //GET THE RESPONSE
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder respStr=new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();
                Log.e("LOGIN", respStr.toString());
                JSONObject respJSON = new JSONObject(respStr.toString());
                if (respJSON.has("OK")) {

                    // A reply with "OK" but no "id" throws here, so it is treated as a failed
                    // login.
                    String usuario_id = respJSON.getString("id");
                    publishProgress(respJSON.getString("OK"), usuario_id);
                    return true;
                }else {
                    publishProgress("Login error");
                    if(respJSON.has("usererror")) errlog = "usererror";
                    // Same precedence as the recovery task: "passerror" wins when both keys
                    // appear.
                    if(respJSON.has("passerror")) errlog = "passerror";
                    return false;
                }

            }catch (Exception ex){
                Log.e("ServicioRest","Error!", ex);
                publishProgress(getString(R.string.error));
                return false;
            }

        }
        @Override
        protected void onProgressUpdate(String... values) {

            // Only the success path publishes two values; for example (okText, "42") sets idUser
            // to 42.
            if(values.length>1)
                idUser = Integer.valueOf(values[1]);
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(LoginActivity.this, "Login", getString(R.string.dialog_procesando_msj), true);
        }


        @Override
        protected void onPostExecute(Boolean result) {


            procesar.dismiss();

            if (result){
                try {

                    // Builds the record saved after login: the user id, a status of "1" and a
                    // locality of 0.
                    JSONObject memInterna = new JSONObject();
                    memInterna.put("Id", idUser);
                    memInterna.put("Estado", "1");
                    memInterna.put("Localidad", 0);

                    // MODE_PRIVATE replaces any existing config.txt, so only the latest login's
                    // record is kept.
                    OutputStreamWriter fout = new OutputStreamWriter(openFileOutput("config.txt", Context.MODE_PRIVATE));
                    fout.write(memInterna.toString());
                    fout.close();

                    Intent intent;
                    Config config = (Config)getApplicationContext();
                    // The Config flag decides whether the help screen comes before the booking
                    // screen.
                    if(config.getDialogAyuda()) {
                        intent = new Intent(LoginActivity.this, Ayuda.class);
                    }else{
                        intent = new Intent(LoginActivity.this, Reservar.class);
                    }


                    startActivity(intent);
                    // Finishing removes the login screen, so Back does not return to it after
                    // signing in.
                    finish();
                }
                catch (Exception e)
                {
                    Toast aviso =Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG);
                    aviso.show();
                }
            }
            else {
                // errlog holds "", "usererror" or "passerror", so exactly one of these three
                // toasts is shown.
                if(errlog.equals("")) {
                    Toast aviso = Toast.makeText(LoginActivity.this, getString(R.string.login_cred_err), Toast.LENGTH_LONG);
                    aviso.show();
                }
                if(errlog.equals("usererror")){
                    Toast aviso = Toast.makeText(LoginActivity.this, "Usuario inexistente", Toast.LENGTH_LONG);
                    aviso.show();
                }
                if(errlog.equals("passerror")){
                    Toast aviso = Toast.makeText(LoginActivity.this, "Clave incorrecta", Toast.LENGTH_LONG);
                    aviso.show();
                }
            }


        }
        @Override
        protected void onCancelled() {


        }
    }
}
