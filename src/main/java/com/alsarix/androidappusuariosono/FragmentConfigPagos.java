/*
 * Collects a card or starts a PayPal billing agreement through Braintree, after first getting a
 * client authorization token from the app's server. Either button posts a "GetToken" request
 * through the inner WebService task. Its onPostExecute stores the token in mAuthorization and
 * calls onAuthorizationFetched, which builds the BraintreeFragment and then branches on btn_pp.
 * The card path checks mAuthorization: when it is null it starts the fetch, and the second pass
 * through getToken tokenizes the card. The host activity must implement MyListener, which supplies
 * dialogs, messages and the server base URL.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.cardform.view.CardForm;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class FragmentConfigPagos extends Fragment {

    // Para Debug
    private static String TAG = "FragmentConfigPagos";

    // Activity Principal
    private Activity activity;
    private Context context;

    private CardForm mCardForm;
    private BraintreeFragment mBraintreeFragment;
    private String mAuthorization;
    private String nonce;
    /**
     * Filled on the UI thread by onProgressUpdate with the token published from the background
     * thread, then copied into mAuthorization by onPostExecute.
     */
    private String myToken;
    /**
     * Picks the branch in onAuthorizationFetched: true after the PayPal button, false after the
     * register button.
     */
    private boolean btn_pp;


    /**
     * Stays null when the context is not an Activity implementing MyListener, because the failed
     * cast is only logged; every later use calls it without a check.
     */
    private MyListener mListener;  // Listener del Fragmento a la Activiy


    // Interface con la Activity
    public interface MyListener {
        void ShowDialog(String tit, String msj, boolean inf);
        void DialogDismiss();
        void showMsj(String mjs);
        Config getConfig();
    }

    // Atachear Fragmento a la Activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cleared before the cast, so a failed cast leaves null rather than a listener from an
        // earlier host.
        mListener = null;
        this.context = context;
        try {
            if (context instanceof Activity) {
                activity = (Activity) context;
                mListener = (MyListener)activity;
            }
        } catch (ClassCastException e) {
            Log.e(TAG, e.toString());
        }
    }

    // Cuando se Crea la view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_configpagos, container, false);

        mCardForm = (CardForm) rootView.findViewById(R.id.card_form);
        // The context is cast to Activity here. The required fields set here decide what
        // mCardForm.isValid checks in the register handler, and getToken reads these same values.
        mCardForm.setRequiredFields((Activity)context, true, true, true, true, null);

        ImageButton btnregistrar = (ImageButton) rootView.findViewById(R.id.boton_registrar);
        ImageButton btnpaypal = (ImageButton) rootView.findViewById(R.id.paypal_button);

        btn_pp = false;

        btnregistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_pp = false;

                // The form is validated before any network call, so an invalid card never triggers
                // a token fetch.
                if(mCardForm.isValid()){
                    getToken();
                }else{
                    mListener.showMsj(getString(R.string.error_form_configpagos));
                }
            }
        });



        btnpaypal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_pp = true;
                // The PayPal path always fetches a fresh token, even when mAuthorization is
                // already set, unlike getToken.
                String url = mListener.getConfig().getURL() + "/usuario/pagos/config.php";
                new WebService().execute(url, "GetToken");
            }
        });


        // Reset on each view creation, so the first card submit after the view is rebuilt fetches
        // a new token.
        mAuthorization = null;

        return rootView;
    }


    protected void onAuthorizationFetched() {

        try {
            // newInstance throws InvalidArgumentException when the authorization string is
            // rejected. In that case an error message is shown and neither payment flow starts.
            mBraintreeFragment = BraintreeFragment.newInstance(this.activity, mAuthorization);

            if (btn_pp) {
                launchPayPal();
            } else {
                // mAuthorization is now set, so this second call tokenizes the card instead of
                // fetching again.
                getToken();
            }

        } catch (InvalidArgumentException e) {
            Log.e(TAG,e.toString());
            mListener.showMsj(getString(R.string.configpagos_error_coneccion));
        }
    }

    /**
     * Two-way entry point. With a token it tokenizes the form values. Without one it requests the
     * token, and WebService.onPostExecute comes back here through onAuthorizationFetched.
     */
    public void getToken() {
        if (mAuthorization != null) {
            mListener.ShowDialog(getString(R.string.configpagos_card_procesando_tit), getString(R.string.dialog_procesando_msj), false);
            CardBuilder cardBuilder = new CardBuilder()
                    .cardNumber(mCardForm.getCardNumber())
                    .expirationMonth(mCardForm.getExpirationMonth())
                    .expirationYear(mCardForm.getExpirationYear())
                    .cvv(mCardForm.getCvv())
                    .postalCode(mCardForm.getPostalCode());
            // Tokenizing is asynchronous. The nonce is delivered to listeners registered on the
            // BraintreeFragment, not returned here.
            Card.tokenize(mBraintreeFragment, cardBuilder);

        } else {
            // Sin autorizacion: se pide primero el token al servidor
            String url = mListener.getConfig().getURL() + "/usuario/pagos/config.php";
            new WebService().execute(url, "GetToken");
        }
    }

    public void launchPayPal() {
        PayPal.requestBillingAgreement(mBraintreeFragment, new PayPalRequest());
    }


    /**
     * params[0] is the full endpoint URL and params[1] is the "opcion" value sent in the JSON
     * body.
     */
    private class WebService extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {

            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();
                // Gestion del JSON
                JSONObject json = new JSONObject();
                json.put("Clave", "CLAVE_API_PLACEHOLDER");
                json.put("opcion", params[1]);
                // Enviamos el Json e la URL de POST
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(json.toString());//escribe los datos
                wr.flush(); //vacia
                wr.close(); // cierra el objeto dos
                // Leemos la rta
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Append server respons in string
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();
                Log.e(TAG, "Result recibido");

                JSONObject respJSON = new JSONObject(respStr.toString());
                // Success requires an "OK" key. If "Token" is then missing, getString throws a
                // JSONException, which is caught below and gives false.
                boolean ok = respJSON.has("OK");
                if (ok) {
                    // publishProgress is posted to the UI thread before the result, so myToken is
                    // set by the time onPostExecute reads it.
                    publishProgress(respJSON.getString("Token"));  // publica el token del Json de respuesta
                    return true;
                } else {

                    return false;
                }

            } catch (Exception ex) {
                // Any failure ends in false and an error message. This includes a 40-second
                // connect or read timeout, an HTTP error status (getInputStream throws) and a body
                // that is not a JSON object.
                Log.e("ServicioRest", "Error!", ex);
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(String... values) {

            myToken = values[0];
        }


        // metodo que se ejecuta en el Hilo principal, justo antes de ejecutar la tarea
        protected void onPreExecute() {
            // Blocks the screen with a processing dialog, which onPostExecute dismisses whatever
            // the result.
            mListener.ShowDialog(getString(R.string.dialog_procesando_tit), getString(R.string.dialog_procesando_msj), false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            mListener.DialogDismiss();

            if (result){
                // se ejecuta en el hilo principal, despues de ejecutar la tarea
                mAuthorization = myToken;
                onAuthorizationFetched();

            }else{
                // Hubo un error de coneccion al Servidor
                mListener.showMsj(getString(R.string.configpagos_error_coneccion));
            }

        }
    }

}
