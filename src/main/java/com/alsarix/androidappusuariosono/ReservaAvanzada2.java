/*
 * Books a trip from a given pickup point and then waits until a driver takes it. The origin comes
 * in the launching intent's extras. The companies for that locality are loaded into a spinner. The
 * destination can be set through Places autocomplete or through a geocoder search with a
 * pick-list, and each company's fare is then recomputed from the origin-destination distance.
 * Confirming posts the booking and registers a local "GCM" broadcast receiver. A 25-second
 * countdown then re-offers the trip to the remaining nearby drivers, or cancels it when none
 * remain. When a trip-accepted message arrives, the driver's image is fetched and ChoferAsignado
 * is opened with the accepted trip's data. The background tasks and callbacks work through shared
 * fields: EstadoDestino, the destination coordinates, jsonReserva, the id strings, the single
 * progress dialog and the countdown.
 */
package com.alsarix.androidappusuariosono;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener because AutocompletarDestino passes this activity to
 * enableAutoManage, which reports Places connection failures here.
 */
public class ReservaAvanzada2 extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Company currently chosen in the spinner. The selection listener sets it, and the confirm
     * button reads it again from the spinner before each booking.
     */
    Empresa elegida;
    private Config config;
    /**
     * Single progress dialog shared by every task and receiver. Each task replaces it with its own
     * dialog, so whichever task ran last owns what dismiss() closes.
     */
    ProgressDialog procesar;
    int idEmpresa;
    String idUsuario;
    String idCercanos;
    String idGcmCercanos;
    String DirOrigen;
    String DirDestino;
    String Localidad;
    /**
     * Set to 1 only by the Places details callback and by the geocoder pick-list. Every text
     * change in the destination or destination-city field puts it back to 0.
     */
    int EstadoDestino;  // 1 = destino validado; 0 = sin validar
    double LatitudOrigen;
    double LongitudOrigen;
    double LatitudDestino;
    double LongitudDestino;
    String idVehiculo;
    String idViaje;
    /**
     * Holds the driver image as the text of a byte array, for example "[]" when nothing was
     * received. It is stored in jsonReserva under "foto".
     */
    String imagen = "[]";
    /**
     * Created only after a booking succeeds, so it is null until then. It is restarted on each
     * delegation or reassignment round and cancelled on acceptance, cancellation and destroy.
     */
    CountDownTimer timerDelegar;
    private boolean Categoria1;
    private boolean Categoria2;
    private boolean Categoria3;
    private CheckBox ico_favorito;
    /**
     * Latest reassignment reply. It is written both on the background thread and again in
     * onProgressUpdate before onPostExecute reads the remaining ids from it.
     */
    JSONObject jsonReasignar;

    private boolean poredit;

    IntentFilter intentFilter;
    /**
     * Handles local broadcasts whose "titulo" extra names a trip event, using the JSON carried in
     * "mensaje". Three titles are acted on; any other title is ignored.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (!bundle.isEmpty()) {
                String titulo = bundle.getString("titulo");

                // A driver took the trip. The countdown stops, the message becomes the new
                // jsonReserva, and the driver image is requested. The receiver unregisters so that
                // no later event reaches this screen. Any failure in these steps is swallowed.
                if (titulo.equals("ViajeAceptado")) {
                    try {
                        if (procesar!=null)
                            procesar.dismiss();
                        timerDelegar.cancel();
                        jsonReserva = new JSONObject(bundle.getString("mensaje"));
                        new ObtenerImgConductor().execute(jsonReserva.getString("idConductor"));
                        LocalBroadcastManager.getInstance(ReservaAvanzada2.this).unregisterReceiver(intentReceiver);
                    }
                    catch (Exception ex) { }
                }

                // The trip was passed on to another driver. The countdown restarts so that a full
                // 25 s counts from this delegation. The remaining ids are taken from this
                // message's underscore-style keys, which the next timer round sends on.
                if (titulo.equals("ViajeDelegado")){
                    Log.i("ReservaAvanzada2", "Viaje Delegado");
                    try {
                        timerDelegar.cancel();
                        JSONObject json = new JSONObject(bundle.getString("mensaje"));
                        idVehiculo  = json.getString("IdVehiculo");
                        idViaje = json.getString("IdViaje");
                        idGCMFaltantes  = json.getString("IdGCMCercanos_faltantes");
                        idFaltantes = json.getString("IdCercanos_faltantes");
                        idGCMPasajero = json.getString("IdGCMPasajero");
                        timerDelegar.start();
                    } catch (Exception ex) {
                        Log.e("ReservaAvanzada2", ex.toString());
                    }
                }
                // The server ended the search. The user is told that no cars are near, and both
                // the receiver and the countdown are stopped, so no reassignment round follows.
                if (titulo.equals("ViajeCanceladoSistema")) {
                    if (procesar!=null)
                        procesar.dismiss();
                    Toast.makeText(ReservaAvanzada2.this, getString(R.string.no_cars_near),Toast.LENGTH_LONG).show();
                    LocalBroadcastManager.getInstance(ReservaAvanzada2.this).unregisterReceiver(intentReceiver);
                    if (timerDelegar!=null){
                        timerDelegar.cancel();
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the open flag on the shared Config object while this screen is in front.
        config.setOpen(true);
        // Registers the receiver again on every resume. Because onPause unregisters it, trip
        // events are only handled while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(intentReceiver, new IntentFilter("GCM"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(intentReceiver);
        super.onPause();
    }

    /**
     * Holds the booking reply first, which supplies idViaje, idVehiculo and the remaining ids.
     * After acceptance it holds the acceptance message, which ObtenerImgConductor enriches with
     * "foto" and turns into extras.
     */
    JSONObject jsonReserva;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back finishes the activity directly; the method still returns false.
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * Filtered geocoder results for the destination search. CreateDialogSelDestino builds its list
     * from this field, and a tapped row index reads back into it.
     */
    List<Address> direcciones;
    /**
     * The remaining-driver ids sent in each reassignment. An empty idFaltantes makes the next
     * countdown end cancel the trip instead of reassigning it.
     */
    String idFaltantes="";
    String idGCMFaltantes="";
    String idGCMPasajero="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reserva_avanzada2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Navigation icon
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The Application object is cast to Config, which supplies the user id, the server URL and
        // the open flag.
        config = (Config) getApplicationContext();
        idUsuario = String.valueOf(config.getId());
        config.getLocalidad();

        jsonReserva = null;

        Bundle bundle = this.getIntent().getExtras();

        // A missing coordinate reads as 0.0, and actualizarTarifas treats a zero origin coordinate
        // as unknown, so fares then stay at -1.
        LatitudOrigen = bundle.getDouble("Latitud");
        LongitudOrigen = bundle.getDouble("Longitud");
        DirOrigen = bundle.getString("Direccion");
        Localidad = bundle.getString("Localidad");
        Categoria1 = bundle.getBoolean("Categoria1");
        Categoria2 = bundle.getBoolean("Categoria2");
        Categoria3 = bundle.getBoolean("Categoria3");

        // The destination starts unvalidated; only a place pick or a geocoder pick sets it to 1.
        EstadoDestino = 0;

        Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
        EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);
        TextView textDireccion = (TextView) findViewById(R.id.TextDireccionOrigen);
        TextView textCiudadOrigen = (TextView) findViewById(R.id.TextCiudadOrigen);
        TextView textCiudadDestino = (TextView) findViewById(R.id.TextCiudadDestino);
        Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
        ico_favorito = (CheckBox) findViewById(R.id.ico_favorito);

        textDireccion.setText(DirOrigen);
        textCiudadOrigen.setText(Localidad);
        textCiudadDestino.setText(Localidad);

        // Companies are fetched for the origin locality. The spinner has no adapter until the
        // reply arrives, so actualizarTarifas skips fares until then.
        ListarEmpresas listar = new ListarEmpresas();
        listar.execute(Localidad);

        cmbOpcionesEmpresas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                elegida = (Empresa) adapter.getAdapter().getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Any edit to the destination text invalidates the stored destination coordinates, so a
        // booking cannot send coordinates that no longer match the text.
        textPosDestino.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EstadoDestino = 0;
            }
        });

        textCiudadDestino.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EstadoDestino = 0;
            }
        });
        // Leaving the city field starts a geocoder search, or only a fare refresh when the
        // destination is empty or already validated.
        textCiudadDestino.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    buscarDireccionDestino();
                }
            }
        });

        // Checks the inputs, builds the booking JSON and hands it to Peticion. Each rejected case
        // shows a toast and sends nothing.
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                EditText textOrigen = (EditText) findViewById(R.id.TextDireccionOrigen);
                DirOrigen = textOrigen.getText().toString();
                if (DirOrigen.isEmpty()) {
                    Toast.makeText(ReservaAvanzada2.this, getString(R.string.check_pickup_location), Toast.LENGTH_LONG).show();
                    return;
                }
                // The search runs in the background and ends in a pick-list. During this click
                // EstadoDestino is still 0, so a typed destination is rejected below until the
                // user picks a row and presses again.
                if (EstadoDestino == 0) {
                    buscarDireccionDestino();
                }

                // The selection is read again from the spinner rather than trusted from the
                // listener. A null item or a company id of 0 counts as no choice.
                Spinner empresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
                elegida = (Empresa) empresas.getSelectedItem();
                if (elegida == null || elegida.getIdEmpresa()==0) {
                    Toast.makeText(ReservaAvanzada2.this, getString(R.string.select_company), Toast.LENGTH_LONG).show();
                    return;
                }
                idEmpresa = elegida.getIdEmpresa();

                try {
                    // Text values are URL-encoded as ISO-8859-1 before being placed in the JSON;
                    // coordinates, ids and flags are sent as they are.
                    JSONObject dato = new JSONObject();
                    dato.put("Clave", "CLAVE_PLACEHOLDER");
                    dato.put("Version", "1.1");
                    dato.put("IdEmpresa", idEmpresa);
                    dato.put("IdUsuario", idUsuario);
                    dato.put("DirOrigen", URLEncoder.encode(DirOrigen, "ISO-8859-1"));
                    dato.put("LatitudOrigen", LatitudOrigen);
                    dato.put("LongitudOrigen", LongitudOrigen);
                    dato.put("Localidad", URLEncoder.encode(Localidad, "ISO-8859-1"));
                    dato.put("Categoria1", Categoria1);
                    dato.put("Categoria2", Categoria2);
                    dato.put("Categoria3", Categoria3);
                    dato.put("Favorito",ico_favorito.isChecked());


                    EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);
                    // The destination is optional. An empty field sends no destination keys, but
                    // typed text must be validated, or the booking stops here.
                    if (!textPosDestino.getText().toString().isEmpty()) {
                        if (EstadoDestino == 0) {
                            Toast.makeText(ReservaAvanzada2.this, getString(R.string.invalid_address), Toast.LENGTH_LONG).show();
                            return;
                        }
                        dato.put("DirDestino", URLEncoder.encode(DirDestino, "ISO-8859-1"));
                        dato.put("LatitudDestino", LatitudDestino);
                        dato.put("LongitudDestino", LongitudDestino);
                    }
                    dato.put("Observaciones", URLEncoder.encode(((EditText)findViewById(R.id.TextObservaciones)).getText().toString(),"ISO-8859-1"));
                    // Peticion parses this string back into a JSONObject on its worker thread.
                    new Peticion().execute(dato.toString());

                } catch (Exception ex) {
                    Log.e("JSONerror", "Error!", ex);
                    Toast.makeText(ReservaAvanzada2.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Editing the pickup address unchecks the favourite box, because the text no longer
        // matches the saved place.
        textDireccion.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ico_favorito.setChecked(false);
            }
        });



        // This runs after the pickup watcher was added, but after setText too, so the favourite
        // flag from the extras is not undone by the initial text.
        if (bundle.getBoolean("Favorito",false)){
            ico_favorito.setChecked(true);
        }
        AutocompletarDestino();
    }

    /**
     * Builds the query "street, city" and geocodes it only when the destination is non-empty and
     * unvalidated. Otherwise it just recomputes fares, which an empty destination leaves at -1.
     */
    private void buscarDireccionDestino() {
        EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);
        EditText textCiudadDestino = (EditText) findViewById(R.id.TextCiudadDestino);
        if (!textPosDestino.getText().toString().isEmpty() && EstadoDestino == 0) {
            String queryStr = textPosDestino.getText().toString() + ", " + textCiudadDestino.getText().toString();
            ObtenerDireccion busqueda = new ObtenerDireccion();
            busqueda.execute(queryStr);
        } else {
            actualizarTarifas();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.reserva_avanzada2, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so that it cannot start cancel or reassign requests after the
        // activity is gone.
        if (timerDelegar != null) {
            timerDelegar.cancel();
        }
    }

    //***************************************************************************************///
    // Clase: ObtenerDireccion
    // Función: Busca una dirección con MyGeocoder.
    //***************************************************************************************///
    private class ObtenerDireccion extends AsyncTask<String, List<Address>, Boolean> {
        /**
         * Geocodes the query on a worker thread and keeps only results whose first address line,
         * split on ", ", has at least two parts and ends with "Argentina" or "EE. UU.". For
         * example, "A, B, Argentina" is kept and "A" alone is dropped.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            String direccion = params[0].toString();
            MyGeocoder mygeocoder = new MyGeocoder(ReservaAvanzada2.this);
            List<Address> direcciones = mygeocoder.ObtenerLatLng(direccion);
            List<Address> direcciones2 = new ArrayList<Address>();
            // Nos quedamos solamente las direcciones de Argentina o de USA
            for (int i=0; i<direcciones.size(); i++) {
                String[] partes_dir = direcciones.get(i).getAddressLine(0).split(", ");
                if (partes_dir.length >= 2) {
                    if (partes_dir[partes_dir.length - 1].equals("Argentina") == true || partes_dir[partes_dir.length - 1].equals("EE. UU.")) {
                        direcciones2.add(direcciones.get(i));
                    }
                }
            }
            // No surviving match returns false, which leaves the destination unvalidated and shows
            // no dialog.
            if (direcciones2.isEmpty()) {
                return false;
            }
            // Publishing before returning puts the list into the direcciones field on the UI
            // thread before onPostExecute opens the dialog that reads it.
            publishProgress(direcciones2);
            return true;
        }

        protected void onProgressUpdate(List<Address>... values) {
            // Writes the activity field, not the local list of the same name in doInBackground.
            direcciones = values[0];
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            actualizarTarifas();
            if (!result) EstadoDestino = 0;
            else CreateDialogSelDestino().show();
        }
    }
    //***************************************************************************************///
    // Clase: ListarEmpresas
    // Función: Arma el listado de las empresas disponibles para esa zona. Utiliza un
    // procedimiento remoto.
    //***************************************************************************************///
    private class ListarEmpresas extends AsyncTask<String, Empresa[], Boolean> {

        /**
         * PUTs the locality, URL-encoded as ISO-8859-1, with the origin coordinates, using
         * 40-second socket and connection timeouts. The reply is either an error object or an
         * array of companies.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL() + "/usuario/reserva_avanzada/listado_empresas_v2.php");
                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout", 40000);
                httpPut.getParams().setParameter("http.connection.timeout", 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("Localidad", URLEncoder.encode(params[0].toString(), "ISO-8859-1"));
                dato.put("Latitud", LatitudOrigen);
                dato.put("Longitud", LongitudOrigen);
                dato.put("App","RemisLibre");

                HttpResponse resp_http;
                StringEntity entity;
                JSONArray respJSON;
                JSONObject respJSON2;
                String respStr;

                entity = new StringEntity(dato.toString());
                httpPut.setEntity(entity);
                resp_http = httpClient.execute(httpPut);
                respStr = EntityUtils.toString(resp_http.getEntity());
                // A JSON array does not parse as a JSONObject; the JSONException is ignored, and
                // parsing continues as an array. Only an object with "error" means no companies.
                try {
                    respJSON2 = new JSONObject(respStr);
                    if (respJSON2.has("error")) {
                        return false;
                    }
                } catch (JSONException ex) { }
                respJSON = new JSONArray(respStr);
                // Each array element must contain nombre, votos, puntaje, id, bajada, ficha,
                // metros and costo_tiempo. A missing key fails the whole list through the outer
                // catch. Names are URL-decoded as ISO-8859-1.
                Empresa[] empresas = new Empresa[respJSON.length()];
                for (int i = 0; i < respJSON.length(); i++) {
                    JSONObject obj = respJSON.getJSONObject(i);
                    empresas[i] = new Empresa(URLDecoder.decode(obj.getString("nombre"), "ISO-8859-1"), obj.getInt("votos"), obj.getDouble("puntaje"), obj.getInt("id"), obj.getDouble("bajada"),
                        obj.getDouble("ficha"), obj.getInt("metros"), obj.getDouble("costo_tiempo"));
                }
                publishProgress(empresas);
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
            return true;
        }

        protected void onProgressUpdate(Empresa[]... values) {
            // The spinner stays hidden while the adapter is swapped in, and onPostExecute shows it
            // again.
            ListadoEmpresas adaptador = new ListadoEmpresas(ReservaAvanzada2.this, values[0]);
            Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
            cmbOpcionesEmpresas.setVisibility(View.INVISIBLE);
            cmbOpcionesEmpresas.setAdapter(adaptador);
        }

        @Override
        protected void onPreExecute() {
            // Shows the blocking progress dialog and hides the loading layout.
            procesar = ProgressDialog.show(ReservaAvanzada2.this, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
            findViewById(R.id.layoutOpcionesEmpresasLoading).setVisibility(View.INVISIBLE);


        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The spinner is shown again on success and on failure alike, and the dialog is
            // dismissed. A failure adds a no-companies toast.
            findViewById(R.id.layoutOpcionesEmpresasLoading).setVisibility(View.INVISIBLE);
            findViewById(R.id.CmbOpcionesEmpresas).setVisibility(View.VISIBLE);
            procesar.dismiss();
            if (!result) {
                Toast.makeText(ReservaAvanzada2.this, getString(R.string.there_isnot_company), Toast.LENGTH_LONG).show();
            }
        }
    }

    //***************************************************************************************///
    // Clase: Peticion
    // Función: Crea la reserva y espera la asignación de un vehículo.
    //***************************************************************************************///
    private class Peticion extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject respJSON;
            JSONObject dato_enviar;

            try {
                dato_enviar = new JSONObject(params[0].toString());
            } catch (JSONException e1) {
                Log.e("JSONObjectWebService", "Error!", e1);
                return false;
            }

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(config.getURL() + "/usuario/reserva_avanzada/ingresa_reserva.php");
                httpPost.setHeader("content-type", "application/json");
                httpPost.getParams().setParameter("http.socket.timeout", 40000);
                httpPost.getParams().setParameter("http.connection.timeout", 40000);

                StringEntity entity;
                HttpResponse resp_http;
                Boolean ok;
                String respStr;

                entity = new StringEntity(dato_enviar.toString());
                httpPost.setEntity(entity);
                resp_http = httpClient.execute(httpPost);
                respStr = EntityUtils.toString(resp_http.getEntity());
                respJSON = new JSONObject(respStr);
                // The reply is published in both branches, so that on failure onPostExecute can
                // still read the server's "error" text from jsonReserva.
                ok = respJSON.has("OK");
                if (ok) {
                    publishProgress(respJSON);
                } else {
                    publishProgress(respJSON);
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
            return true;
        }

        protected void onProgressUpdate(JSONObject... values) {
            jsonReserva = values[0];
        }

        @Override
        protected void onPreExecute() {
            // Cleared first, so a failure before any reply leaves jsonReserva null, and the error
            // toast falls back to the generic message.
            jsonReserva = null;
            procesar = ProgressDialog.show(ReservaAvanzada2.this, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                try {
                    // The reply must contain idViaje, idVehiculo and the three remaining-id keys.
                    // A missing key lands in the JSONException branch and shows a generic error.
                    idViaje = jsonReserva.getString("idViaje");
                    idVehiculo  = jsonReserva.getString("idVehiculo");
                    intentFilter = new IntentFilter();
                    intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                    intentFilter.addAction("GCM");
                    // Unregistering first prevents a double registration on top of the one made in
                    // onResume. The filter gets the highest priority and the "GCM" action.
                    LocalBroadcastManager.getInstance(ReservaAvanzada2.this).unregisterReceiver(intentReceiver);
                    LocalBroadcastManager.getInstance(ReservaAvanzada2.this).registerReceiver(intentReceiver, intentFilter);
                    // The indeterminate dialog is replaced by one that cannot be dismissed by back
                    // or outside taps. Its only way out is the cancel-trip button, which stops
                    // listening and cancels the booking.
                    procesar.dismiss();
                    procesar = new ProgressDialog(ReservaAvanzada2.this);
                    procesar.setTitle(getString(R.string.processing_booking));
                    procesar.setMessage(getString(R.string.waiting_vehicle_dialog));
                    procesar.setIndeterminate(true);
                    procesar.setCancelable(false);
                    procesar.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.cancel_trip), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    LocalBroadcastManager.getInstance(ReservaAvanzada2.this).unregisterReceiver(intentReceiver);
                                    new CancelarViaje().execute(idViaje, idVehiculo);
                                }
                            });
                    procesar.show();

                    idGCMFaltantes = jsonReserva.getString("IdGCMCercanosFaltantes");
                    idFaltantes = jsonReserva.getString("IdCercanosFaltantes");
                    idGCMPasajero = jsonReserva.getString("IdGCMPasajero");
                    // Waits 25 s for a driver; ticks every second but does nothing per tick. On
                    // finish, an empty remaining list cancels the trip; otherwise the trip, the
                    // remaining ids and the passenger id are posted to Reasignar.
                    timerDelegar = new CountDownTimer(25000,1000){
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish(){
                            try {
                                if (idFaltantes.equals("")) {
                                    new CancelarViaje().execute(idViaje, idVehiculo);
                                }else{
                                    try {
                                        JSONObject dato = new JSONObject();
                                        dato.put("Clave", "CLAVE_PLACEHOLDER");
                                        dato.put("IdViaje",idViaje);
                                        dato.put("IdCercanos_faltantes",idFaltantes);
                                        dato.put("IdGCMCercanos_faltantes",idGCMFaltantes);
                                        dato.put("IdGCMPasajero",idGCMPasajero);
                                        Reasignar r = new Reasignar();
                                        r.execute(dato.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception ex){
                                Log.e("ReservaAvanzada2", ex.toString());
                            }
                        }
                    }.start();
                }
                catch (JSONException ex) {
                    procesar.dismiss();
                    Toast.makeText(ReservaAvanzada2.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                }
            } else {
                procesar.dismiss();
                try {
                    // The server's "error" message is URL-encoded in ISO-8859-1. If no reply
                    // arrived, or it is absent or cannot be decoded, a generic message is shown
                    // instead.
                    Toast.makeText(ReservaAvanzada2.this, URLDecoder.decode(jsonReserva.getString("error"), "ISO-8859-1"), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(ReservaAvanzada2.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    private class CancelarViaje extends AsyncTask<String, Void, Boolean> {

        /**
         * PUTs the trip id and vehicle id (params 0 and 1) with 40-second timeouts. It returns
         * true only when the reply has "OK"; network or parse failures return false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL() + "/usuario/chofer_asignado/cancelar_viaje.php?");

                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout", 40000);
                httpPut.getParams().setParameter("http.connection.timeout", 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_PLACEHOLDER");
                dato.put("IdViaje", params[0]);
                dato.put("IdVehiculo",params[1]);

                HttpResponse resp_http;
                StringEntity entity;
                JSONObject respJSON;
                Boolean ok;
                String respStr;

                entity = new StringEntity(dato.toString());
                httpPut.setEntity(entity);
                resp_http = httpClient.execute(httpPut);
                respStr = EntityUtils.toString(resp_http.getEntity());
                respJSON = new JSONObject(respStr);
                ok = respJSON.has("OK");
                if (ok)
                    return true;
                else
                    return false;

            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
        }

        protected void onProgressUpdate(Void... values) { }

        @Override
        protected void onPreExecute() {
            // Closes the waiting dialog, if it is still up, before showing the cancelling dialog.
            if (procesar.isShowing()) procesar.dismiss();
            procesar = ProgressDialog.show(ReservaAvanzada2.this, getString(R.string.canceling_trip), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The countdown is stopped whatever the outcome, so a failed cancel does not lead to
            // more reassignment rounds.
            if (timerDelegar!=null){
                timerDelegar.cancel();
            }
            if (result) {
                procesar.dismiss();
                Toast.makeText(ReservaAvanzada2.this, getString(R.string.trip_canceled), Toast.LENGTH_LONG).show();
            } else {
                procesar.dismiss();
                Toast.makeText(ReservaAvanzada2.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class ObtenerImgConductor extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut httpPut = new HttpPut(config.getURL() + "/usuario/reserva/obtener_imagen_conductor.php?");

                httpPut.setHeader("content-type", "application/json");
                httpPut.getParams().setParameter("http.socket.timeout", 20000);
                httpPut.getParams().setParameter("http.connection.timeout", 20000);

                JSONObject json = new JSONObject();
                json.put("Clave", "CLAVE_PLACEHOLDER");
                json.put("Id", params[0]);

                HttpResponse resp_http;
                StringEntity entity;

                entity = new StringEntity(json.toString());
                httpPut.setEntity(entity);
                resp_http = httpClient.execute(httpPut);
                try {
                    byte[] responses = EntityUtils.toByteArray(resp_http.getEntity());
                    publishProgress(Arrays.toString(responses));
                } catch (Exception ex) {
                    publishProgress("[]");
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                publishProgress("[]");
            }
            return true;
        }

        protected void onProgressUpdate(String... values) {
            imagen = values[0];
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(ReservaAvanzada2.this, getString(R.string.dialog_procesando_tit), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Builds the extras for ChoferAsignado from the accepted-trip JSON. If any listed key
            // is missing, or idViaje is not an integer, the generic error toast is shown and this
            // screen stays open.
            procesar.dismiss();

            try {
                jsonReserva.put("foto", imagen);

                Intent intent = new Intent(ReservaAvanzada2.this, ChoferAsignado.class);
                Bundle b = new Bundle();
                b.putInt("IdViaje", Integer.valueOf(idViaje));
                b.putInt("IdVehiculo", jsonReserva.getInt("idVehiculo"));
                b.putString("IdGcmVehiculo", jsonReserva.getString("idGcmVehiculo"));
                b.putString("Nombre", jsonReserva.getString("nombre"));
                b.putString("Apellido", jsonReserva.getString("apellido"));
                b.putDouble("Calificacion", jsonReserva.getDouble("calificacion"));
                b.putString("Imagen", jsonReserva.getString("foto"));
                b.putString("Empresa", jsonReserva.getString("empresa"));
                b.putDouble("Bajada", jsonReserva.getDouble("bajada"));
                b.putDouble("Ficha", jsonReserva.getDouble("ficha"));
                b.putInt("Metros", jsonReserva.getInt("metros"));
                b.putDouble("CostoTiempo", jsonReserva.getDouble("costotiempo"));
                b.putDouble("LatitudVehiculo", jsonReserva.getDouble("latitudVehiculo"));
                b.putDouble("LongitudVehiculo", jsonReserva.getDouble("longitudVehiculo"));
                b.putDouble("LatitudOrigen", jsonReserva.getDouble("latitudOrigen"));
                b.putDouble("LongitudOrigen", jsonReserva.getDouble("longitudOrigen"));
                b.putString("DirOrigen", jsonReserva.getString("dirOrigen"));
                // Destination extras are added only when the destination was validated here, so
                // ChoferAsignado should check EstadoDestino before reading them.
                b.putInt("EstadoDestino", EstadoDestino);
                if (EstadoDestino == 1) {
                    b.putString("DirDestino", jsonReserva.getString("dirDestino"));
                    b.putDouble("LatitudDestino", jsonReserva.getDouble("latitudDestino"));
                    b.putDouble("LongitudDestino", jsonReserva.getDouble("longitudDestino"));
                }
                b.putString("Patente", jsonReserva.getString("patente"));
                b.putString("Matricula", jsonReserva.getString("matricula"));
                b.putString("Marca", jsonReserva.getString("marca"));
                b.putString("Modelo", jsonReserva.getString("modelo"));
                b.putString("Registro", jsonReserva.getString("registro"));
                intent.putExtras(b);
                startActivity(intent);


                Toast.makeText(ReservaAvanzada2.this, getString(R.string.vechile_assigned), Toast.LENGTH_LONG).show();
                // Finishing means back from the next screen does not return to the finished
                // booking form.
                finish();
            } catch (Exception ex) {
                Toast.makeText(ReservaAvanzada2.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Autocomplete adapter and Places client, both created in AutocompletarDestino.
     */
    PlaceAutocompleteAdapter mAdapter;
    GoogleApiClient mGoogleApiClient;
    private class Reasignar extends AsyncTask<String, JSONObject, Boolean> {

        /**
         * Posts the trip id and the remaining-driver ids to the reassignment endpoint with
         * 40-second timeouts. Success means the reply has "OK"; the reply is kept in jsonReasignar
         * either way.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject respJSON;
            JSONObject dato_enviar;

            try {
                dato_enviar = new JSONObject(params[0].toString());
            } catch (JSONException e1) {
                Log.e("JSONObjectWebService", "Error!", e1);
                return false;
            }

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(config.getURL() + "/usuario/reserva_avanzada/reasignar.php");
                httpPost.setHeader("content-type", "application/json");
                httpPost.getParams().setParameter("http.socket.timeout", 40000);
                httpPost.getParams().setParameter("http.connection.timeout", 40000);

                StringEntity entity;
                HttpResponse resp_http;
                Boolean ok;
                String respStr;

                entity = new StringEntity(dato_enviar.toString());
                httpPost.setEntity(entity);
                resp_http = httpClient.execute(httpPost);
                respStr = EntityUtils.toString(resp_http.getEntity());
                respJSON = new JSONObject(respStr);
                jsonReasignar= respJSON;
                ok = respJSON.has("OK");
                if (ok) {
                    publishProgress(respJSON);
                } else {
                    publishProgress(respJSON);
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
            return true;
        }

        protected void onProgressUpdate(JSONObject... values) {
            jsonReasignar = values[0];
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The countdown restarts whatever the result, so the next round waits another 25 s. If
            // the new idFaltantes is empty, that round ends by cancelling; a failed round (no
            // reply, or an error) leaves nobody to offer the trip to.
            timerDelegar.start();
            // On failure the remaining list is emptied, so the countdown just restarted will
            // cancel the trip when it ends.
            if (!result) {
                idFaltantes = "";
                return;
            }
            try {
                // The next remaining ids come from keys without underscores, unlike the
                // ViajeDelegado message.
                idGCMFaltantes = jsonReasignar.getString("IdGCMCercanosFaltantes");
                idFaltantes = jsonReasignar.getString("IdCercanosFaltantes");
                idGCMPasajero = jsonReasignar.getString("IdGCMPasajero");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (result) { }
        }
    }

    private class ReasignarViaje extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject respJSON;
            JSONObject dato_enviar;

            try {
                dato_enviar = new JSONObject(params[0].toString());
            } catch (JSONException e1) {
                Log.e("JSONObjectWebService", "Error!", e1);
                return false;
            }

            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(config.getURL() + "/usuario/reserva_avanzada/reasignar_viaje.php");
                httpPost.setHeader("content-type", "application/json");
                httpPost.getParams().setParameter("http.socket.timeout", 40000);
                httpPost.getParams().setParameter("http.connection.timeout", 40000);

                StringEntity entity;
                HttpResponse resp_http;
                Boolean ok;
                String respStr;

                entity = new StringEntity(dato_enviar.toString());
                httpPost.setEntity(entity);
                resp_http = httpClient.execute(httpPost);
                respStr = EntityUtils.toString(resp_http.getEntity());
                respJSON = new JSONObject(respStr);
                ok = respJSON.has("OK");
                if (ok) {
                    publishProgress(respJSON);
                } else {
                    publishProgress(respJSON);
                    return false;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
            return true;
        }

        protected void onProgressUpdate(JSONObject... values) {
            jsonReserva = values[0];
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() { }

        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {

            }
        }

    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            item.getPrimaryText(null);
            PendingResult<PlaceBuffer> placeResult  = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                places.release();
                return;
            }

            final Place place = places.get(0);
            DirDestino=place.getName().toString();
            LatitudDestino=place.getLatLng().latitude;
            LongitudDestino=place.getLatLng().longitude;
            EstadoDestino=1;
            actualizarTarifas();
            places.release();
        }
    };

    public Dialog CreateDialogSelDestino(){
        // Each row reads "first address part, locality", so "A, B, Argentina" with locality B
        // shows "A, B". The method expects direcciones to be filled by ObtenerDireccion first.
        String []items;
        items = new String[direcciones.size()];
        for (int i=0; i<direcciones.size(); i++) {
            items[i] = direcciones.get(i).getAddressLine(0).split(", ")[0] + ", " + direcciones.get(i).getLocality();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.destination_address))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item){
                        EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);
                        DirDestino = direcciones.get(item).getAddressLine(0).split(", ")[0];
                        // setText fires the destination watcher, which sets EstadoDestino to 0.
                        // The state is therefore set to 1 on a later line, after the text change.
                        textPosDestino.setText(DirDestino);
                        LatitudDestino = direcciones.get(item).getLatitude();
                        LongitudDestino = direcciones.get(item).getLongitude();
                        EstadoDestino = 1;
                        actualizarTarifas();
                    }
                });

        return builder.create();

    }
    public void AutocompletarDestino(){
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle
        // and sends connection failures to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addApi(Places.GEO_DATA_API)
                .build();

        AutoCompleteTextView texDestino =(AutoCompleteTextView) findViewById(R.id.TextPosDestino);
        texDestino.setOnItemClickListener(mAutocompleteClickListener);

        LatLngBounds BOUNDS_USA;
        // The bounds are given as the south-west and north-east corners. Predictions are biased
        // toward this box, with no type filter.
        BOUNDS_USA = new LatLngBounds(new LatLng(32.6393, -117.004304), new LatLng(44.901184, -67.322540));
        mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, BOUNDS_USA,null);
        texDestino.setAdapter(mAdapter);
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only the numeric error code is shown to the user.
        Toast.makeText(this,"Error " + connectionResult.getErrorCode(),Toast.LENGTH_SHORT).show();
    }

    // Recalcula la tarifa de cada empresa según la distancia entre origen y destino
    private void actualizarTarifas() {
        int  distancia;

        // -1 means no distance is known. It is kept unless the destination is validated and
        // neither origin coordinate is exactly 0.
        distancia = -1;
        if (EstadoDestino == 1 && LongitudOrigen != 0. && LatitudOrigen != 0.) {
            // The radius is in metres, so the distance comes out in metres.
            final int RADIO_TIERRA = 6370947;
            double Latitud_Origen, Longitud_Origen;
            double Latitud_Destino, Longitud_Destino;

            Latitud_Origen = (LatitudOrigen * Math.PI) / 180.0;
            Latitud_Destino = (LatitudDestino * Math.PI) / 180.0;
            Longitud_Origen = (LongitudOrigen * Math.PI) / 180.0;
            Longitud_Destino = (LongitudDestino * Math.PI) / 180.0;

            // Spherical law of cosines on radians. For example, two points on one meridian 0.001
            // rad apart give acos(cos 0.001) = 0.001, and 0.001 × 6370947 = 6370 m after
            // truncation.
            double distancia_angular = Math.acos(Math.sin(Latitud_Origen) * Math.sin(Latitud_Destino) + Math.cos(Latitud_Origen) * Math.cos(Latitud_Destino)
                    * Math.cos(Longitud_Origen - Longitud_Destino));
            distancia = (int) (distancia_angular * RADIO_TIERRA);
        }

        Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
        SpinnerAdapter adaptador = cmbOpcionesEmpresas.getAdapter();
        // No adapter means the company list has not arrived, so nothing is updated. Each item must
        // be an Empresa, and the adapter a BaseAdapter, for the refresh.
        if (adaptador != null) {
            for (int i=0; i<adaptador.getCount(); i++) {
                Empresa empresa = (Empresa) adaptador.getItem(i);
                empresa.actualizarTarifa(distancia);
            }
            ((BaseAdapter)adaptador).notifyDataSetChanged();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    /**
     * One company's tariff data from the server, with the last fare computed for the current
     * distance.
     */
    public static class Empresa {
        private String nombre;
        private int votos;
        private double puntaje;
        private int idEmpresa;
        private double bajada;
        private double ficha;
        private int metros;
        private double costotiempo;
        /**
         * Last computed fare. -1 means no fare, either before any computation or when the distance
         * or metre step is not positive.
         */
        private float mTarifa;
        private float distancia;

        public Empresa(String n, int v, double p, int idE, double b, double f, int m, double c) {
            nombre = n;
            votos = v;
            puntaje = p;
            idEmpresa = idE;
            bajada = b;
            ficha = f;
            metros = m;
            mTarifa = -1;
            distancia = 0;
            costotiempo=c;
        }

        public String getNombre() { return this.nombre; }
        public int getVotos() { return this.votos; }
        public double getPuntaje() { return this.puntaje; }
        public int getIdEmpresa() { return this.idEmpresa; };
        public double getBajada() { return this.bajada; }
        public double getFicha() { return this.ficha; }
        public int getMetros() { return this.metros; }
        public double getCostoTiempo(){return this.costotiempo;}
        /**
         * The fare is the base price plus one step price per whole metre step. For example, bajada
         * 30, metros 100, ficha 2 and 1250 m give 12 whole steps, so 30 + 24 = 54. The distance is
         * stored only when a fare is computed; otherwise the old one is kept.
         */
        public void actualizarTarifa(float distancia) {
            if (distancia > 0 && getMetros() > 0) {
                mTarifa = (float) (getBajada() + (((int)(distancia / getMetros())) * getFicha()));
                this.distancia = distancia;
            } else {
                mTarifa = -1;
            }
        }
        public float getTarifa() { return this.mTarifa; }
        public float getDistancia() { return this.distancia; }
    }
}
