/*
 * Activity that runs a one-time user registration in two server round trips. SaveDataReg keeps the
 * form JSON and the Braintree nonce callback stores a nonce and calls SendData. Webservice then
 * posts both to the registration endpoint. On success it saves config.txt with Estado "0", texts
 * the returned code to the returned phone and registers an SMS receiver. When an incoming SMS
 * carries that code after a colon, VerificaCodigo posts it, rewrites config.txt with Estado "1"
 * and opens Reservar. The progress dialog procesar, jsonRespuesta and the id/codigo/telefono
 * fields are shared by every step.
 */
package com.alsarix.androidappusuariosono;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistroUnico extends AppCompatActivity implements
        FragmentRegistroUnico.MyListener,
        FragmentConfigPagos.MyListener,
        PaymentMethodNonceCreatedListener,
        BraintreeCancelListener,
        BraintreeErrorListener {
    private static String TAG = "RegistroUnico";
    /**
     * When true, onPostExecute skips the SMS round trip and verifies the code straight after
     * registration.
     */
    private static boolean DEBUG = false;

    private View rootView;
    private Config config;
    /**
     * Replaced by each step that shows a dialog; the dismiss calls assume one has already been
     * shown.
     */
    ProgressDialog procesar;
    private JSONObject json_data_reg;
    /**
     * Set on the UI thread by onProgressUpdate; every path of Webservice.doInBackground publishes
     * a value before returning, so onPostExecute reads the reply of the same run.
     */
    JSONObject jsonRespuesta;
    /**
     * Static, so a nonce received once stays set for later instances of this activity and is added
     * to every registration sent afterwards.
     */
    private static String nonce;

    //PARA VERIFICAR TELEFONO
    String id;
    String codigo;
    String telefono;
    IntentFilter intentFilter;
    String locElegida="";
    String texto = "";

    private int index;

    /**
     * Handles SMS_RECEIVED. Each PDU body is split on ':' and the second piece, trimmed, is
     * compared with codigo. For example "Code: 1234" gives " 1234", then "1234", which matches
     * codigo "1234". A body with no colon is ignored.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String contenido = "";
            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                msgs = new SmsMessage[pdus.length];
                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    contenido = msgs[i].getMessageBody();
                    if (contenido != null) {
                        String[] partes = contenido.split(":");
                        if (partes.length > 1) {
                            // codigo is set by Webservice.onPostExecute before this receiver is
                            // registered.
                            if (partes[1].trim().equals(codigo)) {
                                procesar.dismiss();
                                // Unregistered on the first match, so later SMS broadcasts no
                                // longer reach this receiver.
                                unregisterReceiver(this);
                                JSONObject dato = new JSONObject();
                                try {
                                    dato.put("Clave", "CLAVE_PLACEHOLDER");
                                    // URL-encoding turns characters outside the URL-safe set into
                                    // %XX escapes; plain letters and digits pass unchanged.
                                    dato.put("Codigo", URLEncoder.encode(codigo, "ISO-8859-1"));
                                    dato.put("Id", id);          //Id
                                } catch (UnsupportedEncodingException e) {
                                    Log.e(TAG, e.toString());
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                }
                                Log.e(TAG, "Por Verificar Codigo");
                                VerificaCodigo envio = new VerificaCodigo();
                                envio.execute(dato);
                                // With the high priority set when registering, this stops the
                                // ordered SMS broadcast from reaching lower-priority receivers.
                                abortBroadcast();
                            }
                        }
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_unico);

    /*Colocamos el toolbar*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rootView = findViewById(R.id.rootLayout);

        config = (Config)getApplicationContext();

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first launch.
        if (savedInstanceState == null) {
            FragmentRegistroUnico fragment = new FragmentRegistroUnico();
            getSupportFragmentManager().
                    beginTransaction().replace(R.id.container, fragment).
                    commitAllowingStateLoss();
        }
    }

    public Config getConfig(){
        return config;
    }

    /**
     * Each replacement is pushed on the back stack under the name "Frag1", so Back returns to the
     * previous fragment with the reverse animations.
     */
    public void cargarfragment(Fragment fragment){
        getSupportFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.slide_in_right,R.anim.slide_out_left,R.anim.slide_right, R.anim.slide_left).
                replace(R.id.container, fragment).
                addToBackStack("Frag1").
                commit();
    }

    public void showMsj(String msj){
        Snackbar.make(rootView, msj, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Keeps a reference, not a copy. If "Localidad_nom" is missing, locElegida keeps its previous
     * value, which starts as "".
     */
    public void SaveDataReg(JSONObject json){
        json_data_reg = json;
        try {
            locElegida = json_data_reg.getString("Localidad_nom");
        } catch (JSONException e) {
            Log.e(TAG,"No se pudo acceder al nombre de la localidad");
        }
    }

    /**
     * Webservice reads json_data_reg, so SaveDataReg must have been called first.
     */
    public void SendData(){
        Webservice registro = new Webservice();
        registro.execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.registro_unico, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // popBackStackImmediate with flags 0 pops the entries above the one named "Frag1" and
            // keeps that entry. Without a match, the default Back behaviour runs. Any exception is
            // only logged.
            if ( getSupportFragmentManager().findFragmentByTag("Frag1") != null) {
                getSupportFragmentManager().popBackStackImmediate ("Frag1", 0);
            }else {
                super.onBackPressed();
            }
        } catch(Exception e) {
            Log.e("Fragment", e.getMessage());
        }
    }

    /**
     * The last argument makes the dialog indeterminate; the new dialog replaces procesar.
     */
    public void ShowDialog(String tit,String msj, boolean inf){
        procesar = ProgressDialog.show(this, tit, msj, inf);
    }

    public void DialogDismiss(){
        procesar.dismiss();
    }

    /**
     * doInBackground returns true only for an "OK" reply. Every other outcome publishes the reply,
     * or an empty object, so onPostExecute can choose the message.
     */
    private class Webservice extends AsyncTask<JSONObject, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try {
                URL url = new URL(config.getURL() + "/usuario/registro/registro.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                // The nonce is written into json_data_reg itself, so it stays in that object for
                // any later send.
                if(nonce != null)
                    json_data_reg.put("Nonce",nonce);

                //Mandamos los datos!
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // The body is sent as UTF-8 bytes, which keeps non-ASCII characters in the form
                // data intact.
                wr.write(json_data_reg.toString().getBytes("UTF-8"));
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
                connection.disconnect();
                JSONObject respJSON = new JSONObject(respStr.toString());
                // "OK" is checked first, so a reply that has both "OK" and "sms" counts as
                // success.
                if(respJSON.has("OK")){
                    publishProgress(respJSON);
                    return true;
                }
                else if(respJSON.has("sms")){
                    publishProgress(respJSON);
                    return false;
                }else if(respJSON.has("codigo_generar")){
                    publishProgress(respJSON);
                    return false;
                }else if(respJSON.has("codigo_no_encontrado")){
                    publishProgress(respJSON);
                    return false;
                }else if(respJSON.has("codigo_error")){
                    publishProgress(respJSON);
                    return false;
                }else if(respJSON.has("inhabilitado")){
                    publishProgress(respJSON);
                    return false;
                } else {
                    Log.e(TAG, "RESPUESTA: " + respStr);
                    // An unknown reply is logged raw. The empty object makes onPostExecute fall
                    // through to the generic register_again message.
                    publishProgress(new JSONObject());
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                // Network, I/O and JSON parse failures all end here with an empty reply and a
                // false result.
                publishProgress(new JSONObject());
            }
            return false;
        }

        /**
         * Runs on the UI thread, so jsonRespuesta is written where onPostExecute later reads it.
         */
        protected void onProgressUpdate(JSONObject... values){
            jsonRespuesta = values[0];
        }


        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(RegistroUnico.this, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            procesar.dismiss();

            if (result) {
                //REGISTRO EXITOSO
                try {
                    // All three keys are required. If any is missing the user is told to register
                    // again and nothing is saved.
                    id = jsonRespuesta.getString("id");
                    codigo = jsonRespuesta.getString("codigo");
                    telefono = jsonRespuesta.getString("telefono");
                }catch (JSONException e){
                    Log.e(TAG,"Error jsonrespuesta");
                    showMsj(getString(R.string.register_again));
                    return;
                }

                //Si se pudo obtener correctamente todo el jsonrespuesta
                //Guardo nuevamente el memoria interna para que tenga el estado 0
                //El estado 1 es cuando se registra y verifica su cuenta desde la app
                try {
                    // Estado "0" marks the account as registered but not yet verified;
                    // VerificaCodigo rewrites the file with "1".
                    JSONObject memInterna = new JSONObject();
                    memInterna.put("Id",id);
                    memInterna.put("Estado","0");       //Pendiente de verificar el registro
                    memInterna.put("Localidad",locElegida);

                    // MODE_PRIVATE replaces any earlier config.txt content instead of appending.
                    OutputStreamWriter fout =new OutputStreamWriter(openFileOutput("config.txt", Context.MODE_PRIVATE));
                    fout.write(memInterna.toString());
                    fout.close();
                }catch (Exception e){
                    Log.e("Ficheros", "Error al escribir fichero a memoria interna");
                    showMsj(getString(R.string.register_again));
                    return;
                }

                // The result is true only when "OK" is present, so the "OK" text below overrides
                // any "sms" text. texto is shown if the user cancels the SMS wait.
                if(jsonRespuesta.has("sms")){
                    try{
                        texto = jsonRespuesta.getString("sms");
                    }catch (JSONException e){
                        Log.e(TAG,"Error jsonrespuesta: sms");
                        showMsj(getString(R.string.email_rep));
                        return;
                    }
                }
                if(jsonRespuesta.has("OK")){
                    try{
                        texto = jsonRespuesta.getString("OK");
                    }catch (JSONException e){
                        Log.e(TAG,"Error jsonrespuesta: OK");
                        showMsj(getString(R.string.register_again));
                        return;
                    }
                }

                // id must be a decimal integer string; Integer.valueOf throws
                // NumberFormatException otherwise.
                config.setId(Integer.valueOf(id));
                config.setLocalidad(locElegida);

                if(DEBUG){
                    JSONObject dato = new JSONObject();
                    try {
                        dato.put("Clave", "CLAVE_PLACEHOLDER");
                        dato.put("Codigo", URLEncoder.encode(codigo, "ISO-8859-1"));
                        dato.put("Id", id);          //Id
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, e.toString());
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    Log.e(TAG, "Por Verificar Codigo");
                    VerificaCodigo envio = new VerificaCodigo();
                    envio.execute(dato);
                }else {
                    //Envio de SMS
                    procesar = new ProgressDialog(RegistroUnico.this);
                    procesar.setTitle(getString(R.string.check_cellphone));
                    procesar.setMessage(getString(R.string.check_cellphone_dialog));
                    procesar.setIndeterminate(true);
                    procesar.setCancelable(false);
                    procesar.setButton(ProgressDialog.BUTTON_NEUTRAL,getString(R.string.cancel) , new ProgressDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unregisterReceiver(intentReceiver);
                            if(!texto.equals("")){
                                showMsj(texto);
                            }
                            procesar.dismiss();
                        }
                    });
                    procesar.show();

                    try {
                        intentFilter = new IntentFilter();
                        // SYSTEM_HIGH_PRIORITY places this receiver ahead of most others for the
                        // ordered SMS broadcast, which lets abortBroadcast take effect.
                        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                        // The receiver is registered before the SMS goes out, so a reply that
                        // arrives quickly is not missed.
                        registerReceiver(intentReceiver, intentFilter);

                        SmsManager sms = SmsManager.getDefault();
                        // The text is body_sms followed by the code. The receiver accepts any SMS
                        // whose text after the first colon equals the code.
                        sms.sendTextMessage(telefono, null, getString(R.string.body_sms)+codigo, null, null);
                    } catch (IllegalArgumentException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }else{
                // The checks follow the order in doInBackground. The empty object published on
                // exceptions matches none of them and ends in register_again.
                if(jsonRespuesta.has("inhabilitado")){
                    showMsj(getString(R.string.user_disabled));
                }else if(jsonRespuesta.has("codigo_generar")){
                    showMsj(getString(R.string.error_generate_code));
                }else if(jsonRespuesta.has("codigo_no_encontrado")){
                    showMsj(getString(R.string.error_code_not_exist));
                }else if(jsonRespuesta.has("codigo_error")){
                    showMsj(getString(R.string.error_generate_code));
                }else if(jsonRespuesta.has("sms")){
                    showMsj(getString(R.string.email_rep));
                }else {
                    Log.e(TAG,"Error jsonrespuesta: inhabilitado");
                    showMsj(getString(R.string.register_again));
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Posts the JSON built by the SMS receiver, or by the DEBUG branch, to the verification
     * endpoint. The result is true only when the reply has an "OK" key; any exception gives false.
     */
    private class VerificaCodigo extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            try {
                URL url = new URL(config.getURL() + "/usuario/registro/ingreso_codigo.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                //Mandamos los datos!
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // writeBytes sends one byte per char, its low eight bits.
                wr.writeBytes(params[0].toString());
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
                connection.disconnect();
                boolean ret = new JSONObject(respStr.toString()).has("OK");
                return ret;
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values){
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(RegistroUnico.this, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            procesar.dismiss();

            // On success config.txt is rewritten with Estado "1". Reservar is started and finish()
            // removes this activity, so Back does not return to registration.
            if (result) {
                //Se pudo Verificar
                try {
                    JSONObject memInterna = new JSONObject();
                    memInterna.put("Id",id);
                    memInterna.put("Estado","1");
                    memInterna.put("Localidad",locElegida);

                    OutputStreamWriter fout =new OutputStreamWriter(openFileOutput("config.txt", Context.MODE_PRIVATE));
                    fout.write(memInterna.toString());
                    fout.close();
                }catch (Exception e){
                    Log.e("Ficheros", "Error al escribir fichero a memoria interna");
                    // The server has already verified the account here, but the local state could
                    // not be saved.
                    showMsj(getString(R.string.verify_cell));
                    return;
                }

                showMsj(getString(R.string.registered_ok));

                Intent intent = new Intent(RegistroUnico.this, Reservar.class);
                startActivity(intent);
                finish();
            }else{
                showMsj(getString(R.string.register_again));
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Called by Braintree when a payment method is tokenized. It stores the nonce for Webservice,
     * records in the "Tajeta" preferences whether the method is PayPal, then starts the
     * registration request.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.e(TAG, "CARD, MethodNonceCreated");
        procesar.dismiss();
        nonce=paymentMethodNonce.getNonce();
        Log.e(TAG, "NONCE recibido");

        SharedPreferences pref = getSharedPreferences("Tajeta", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        //is paypal?
        edit.putBoolean("paypal", false);
        // false is written first, so a card payment clears a true left by an earlier PayPal
        // choice; the second apply overwrites it for PayPal.
        edit.apply();
        if(paymentMethodNonce instanceof PayPalAccountNonce){
            Log.e(TAG, "CARD, PAYPAL");
            edit.putBoolean("paypal", true);
            edit.apply();
        }
        // If the request cannot be started, the activity is closed.
        try {
            this.SendData();

        } catch (Exception e) {
            finish();
        }
    }

    /**
     * Only ErrorWithResponse errors show a message: a credit-card error shows the card message,
     * any other shows the connection message. Other error types only dismiss the dialog.
     */
    @Override
    public void onError(Exception error) {
        Log.e(TAG, "CARD, Error");
        procesar.dismiss();

        try {
            if(error instanceof ErrorWithResponse) {
                Log.e(TAG, "CARD, Error" + error.toString());
                ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
                BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");

                if (cardErrors != null) {
                    // The expiration-month detail is only logged; the user sees the general card
                    // error.
                    BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");

                    if (expirationMonthError != null) {
                        Log.e(TAG, expirationMonthError.getMessage());
                    }
                    showMsj(getString(R.string.configpagos_card_error));
                }else{
                    showMsj(getString(R.string.configpagos_error_coneccion));
                }
            }
        }catch (Exception e) {
            showMsj(getString(R.string.configpagos_error_coneccion));
        }
    }

    /**
     * A cancelled payment flow only closes the dialog; no registration is sent.
     */
    @Override
    public void onCancel(int requestCode) {
        Log.e(TAG,"CARD, cancel");
        procesar.dismiss();
    }
}
