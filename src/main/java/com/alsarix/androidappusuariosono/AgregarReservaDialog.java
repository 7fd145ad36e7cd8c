/*
 * Runs a full-screen form for booking a taxi trip, or updating one, from an origin address passed
 * in the intent. On start it loads the locality's companies into a spinner through ListarEmpresas
 * and attaches Places suggestions to both address fields. Origin and destination each count as
 * validated only after a geocoder match or a Places suggestion is picked. Each such pick
 * recomputes every company's fare from the straight-line distance. Confirm checks the origin,
 * destination, company and date in that order, builds a JSON request and hands it to Peticion,
 * which posts it. On success Peticion broadcasts "LATER" and closes the activity.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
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
 * Implements the date and time picker callbacks so the date field chains one picker into the
 * other, and the connection-failure listener for the Places client built in AutocompletarDestino.
 */
public class AgregarReservaDialog extends Activity implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds the trip date and time as text in the form "date;time"; its raw text is sent as Date,
     * and an empty field blocks confirmation.
     */
    private TextView date;
    /**
     * Date part set by onDateSet, already ending in ';', waiting for onTimeSet to append the time.
     */
    private String fecha;
    /**
     * DirOrigen is read again from the origin field on confirm. DirDestino is set only by a
     * geocoder or Places pick and is sent only while EstadoDestino is 1. Localidad comes from the
     * intent and feeds the company query and the origin geocoding query.
     */
    String Localidad, DirDestino, DirOrigen, imagen = "[]", idViaje,
            idUsuario;
    private Config config;
    ProgressDialog procesar;
    /**
     * Origin coordinates start from the intent and are replaced on validation; destination
     * coordinates mean something only while EstadoDestino is 1. A zero origin latitude or
     * longitude makes actualizarTarifas skip the distance.
     */
    double LatitudOrigen, LongitudOrigen, LatitudDestino, LongitudDestino;
    /**
     * Latest filtered geocoder matches, set on the UI thread by ObtenerDireccion.onProgressUpdate
     * and read by CreateDialogSelDestino and its click handler.
     */
    List<Address> direcciones;
    /**
     * The value "Update" prefills the form from the extras; the value is also sent unchanged as
     * Accion.
     */
    private String accion;
    /**
     * Trip id sent as IdViaje; stays 0 unless accion is "Update".
     */
    private int bun_IdViaje;
    int idEmpresa;
    /**
     * Spinner selection; confirm reads it again from the spinner, so the listener's value matters
     * only between selections.
     */
    ReservaAvanzada2.Empresa elegida;
    /**
     * Last server reply published by Peticion; on failure onPostExecute reads its "error" value.
     * Null until a reply has been parsed.
     */
    JSONObject jsonReserva;
    /**
     * 0 means the address is not validated; 1 means coordinates were taken from a geocoder result
     * or a place pick. Any edit to the field's text resets it to 0.
     */
    int EstadoOrigen, EstadoDestino; //0 no, 1 si esta validada

    /**
     * Releasing the back key closes the activity; false is returned for every key, back included.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_reserva_dialog);

        // The application object is the Config instance that supplies the user id and the server
        // base URL.
        config = ((Config) getApplicationContext());
        idUsuario = String.valueOf(config.getId());
        jsonReserva = null;
        EstadoDestino = 0;
        EstadoOrigen = 0;
        bun_IdViaje = 0;
        Button btnConfirmar = (Button) findViewById(R.id.BtnConfirmar);
        Button btnCancelar = (Button) findViewById(R.id.BtnCancelar);
        AutoCompleteTextView textPosDestino = (AutoCompleteTextView)
                findViewById(R.id.TextPosDestino);
        TextView textDireccion = (TextView) findViewById(R.id.TextDireccionOrigen);
        Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
        EditText txtobs = (EditText) findViewById(R.id.TextObservaciones);
        date = (EditText) findViewById(R.id.date);

        // The extras are required: a missing bundle or Accion makes the lines below throw, while a
        // missing coordinate reads as 0.
        Bundle bundle = this.getIntent().getExtras();
        LatitudOrigen = bundle.getDouble("Latitud");
        LongitudOrigen = bundle.getDouble("Longitud");
        DirOrigen = bundle.getString("Direccion");
        Localidad = bundle.getString("Localidad");
        accion = bundle.getString("Accion");
        // In update mode the texts are set before the watchers are attached and EstadoDestino
        // stays 0, so a prefilled destination has to be validated again. Fecha and Hora are joined
        // with ';' to match the picker's output.
        if (accion.equals("Update")) {
                /*Se obtienen los parametros desde el intent.*/
            textPosDestino.setText(bundle.getString("Dir_destino"));
            txtobs.setText(bundle.getString("Observaciones"));
            date.setText(bundle.getString("Fecha") + ";" + bundle.getString("Hora"));
            bun_IdViaje = bundle.getInt("IdViaje");
        }

        // The origin field shows the address plus the locality; EstadoOrigen starts at 0, so the
        // first confirm always geocodes this text.
        textDireccion.setText(DirOrigen + ", " + Localidad);
            /*Buscar Empresas de taxi en la localiadad que se ingreso*/
        new ListarEmpresas().execute(Localidad);
        cmbOpcionesEmpresas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long arg) {
                    /*Obtenemos la empresa elegida*/
                elegida = (ReservaAvanzada2.Empresa) adapter.getAdapter().getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // AutocompletarDestino has to run first because it builds the mGoogleApiClient that
        // AutocompletarOrigen and onStart use.
        AutocompletarDestino();
        AutocompletarOrigen();

        // Text set from code fires these watchers as well, which is why the pick handlers set the
        // flag to 1 only after setting the field text.
        textDireccion.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EstadoOrigen = 0;
            }
        });

        textPosDestino.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EstadoDestino = 0;
            }
        });

                /*Confirmando el pedido de Reserva*/
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Onclick", "Entrado");
                    /*Verificando si el usuario ingreso o no una direccion de origen*/
                AutoCompleteTextView textOrigen = (AutoCompleteTextView) findViewById(R.id.TextDireccionOrigen);
                // The origin text is read fresh here, so the address sent is whatever the field
                // shows, not the place name stored by a Places pick.
                DirOrigen = textOrigen.getText().toString();
                if (DirOrigen.isEmpty()) {
                    Toast.makeText(AgregarReservaDialog.this,
                            getString(R.string.check_pickup_location), Toast.LENGTH_LONG).show();
                } else {
                    // Confirm can take several presses: an unvalidated origin starts a geocoder
                    // lookup and this click stops there; the user picks a match and presses again.
                    if (EstadoOrigen == 0) {
                        Log.e("Onclick", "Entrado 1");
                        buscarDireccionOrigen();
                    } else {
                        Log.e("Onclick", "Entrado 2");

                        // A typed destination not yet validated is looked up and its matches
                        // offered, as for the origin; it is sent only once one is picked.
                        if (EstadoDestino == 0) {
                            Log.e("Onclick", "Entrado 3");
                            buscarDireccionDestino();
                        }

                        Log.e("Onclick", "Entrado 4");
                        Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
                        elegida = (ReservaAvanzada2.Empresa) cmbOpcionesEmpresas.getSelectedItem();

                        // A company id of 0 is rejected in the same way as an empty selection.
                        if (elegida != null && elegida.getIdEmpresa() != 0) {
                            idEmpresa = elegida.getIdEmpresa();


                            if (date.length() == 0) {
                                Toast.makeText(AgregarReservaDialog.this,
                                        getString(R.string.select_date),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                try {

                                    float distancia;
                                    float tarifa;

                                    // Text values are URL-encoded as ISO-8859-1 inside the JSON;
                                    // ListarEmpresas decodes company names the same way.
                                    JSONObject dato = new JSONObject();
                                    dato.put("Clave", "CLAVE_APP_PLACEHOLDER");
                                    dato.put("Version", "1.1");
                                    dato.put("IdEmpresa", idEmpresa);
                                    dato.put("IdUsuario", idUsuario);
                                    // Localidad is emptied before it is encoded, so the request's
                                    // Localidad is empty and any later origin lookup in this
                                    // activity appends an empty locality.
                                    Localidad = "";
                                    distancia = elegida.getDistancia();
                                    // A fare of -1 is sent as 0; the int cast then truncates, so
                                    // 152.9 is sent as 152.
                                    tarifa = elegida.getTarifa() == -1 ? 0 : elegida.getTarifa();
                                    dato.put("DirOrigen", URLEncoder.encode(DirOrigen, "ISO-8859-1"));
                                    dato.put("LatitudOrigen", LatitudOrigen);
                                    dato.put("LongitudOrigen", LongitudOrigen);
                                    dato.put("Localidad", URLEncoder.encode(Localidad, "ISO-8859-1"));
                                    dato.put("Date", date.getText().toString());
                                    dato.put("Distancia", distancia);
                                    dato.put("Tarifa", (int) tarifa);
                                    dato.put("Accion", accion);
                                    dato.put("IdViaje", bun_IdViaje);

                                    EditText textPosDestino = (EditText)
                                            findViewById(R.id.TextPosDestino);

                                    // With an empty destination field this block is skipped and
                                    // the request carries no destination keys at all.
                                    if (!textPosDestino.getText().toString().isEmpty()) {

                                        // Right after buscarDireccionDestino has started its
                                        // asynchronous lookup the flag is still 0, so this click
                                        // ends here without sending.
                                        if (EstadoDestino == 0) {
                                            Toast.makeText(AgregarReservaDialog.this,
                                                    getString(R.string.invalid_address),
                                                    Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        dato.put("DirDestino", URLEncoder.encode(DirDestino, "ISO-8859-1"));
                                        dato.put("LatitudDestino", LatitudDestino);
                                        dato.put("LongitudDestino", LongitudDestino);
                                    }
                                    dato.put("Observaciones",URLEncoder.encode(((EditText)findViewById(R.id.TextObservaciones)).getText().toString(),"ISO-8859-1"));
                                    // Peticion receives the JSON as a string and parses it again
                                    // on its background thread.
                                    new Peticion().execute(dato.toString());
                                } catch (Exception ex) {
                                    Log.e("JSONerror", "Error!", ex);
                                    Toast.makeText(AgregarReservaDialog.this, getString(R.string.mapatermico_error),
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                        } else {
                            Toast.makeText(AgregarReservaDialog.this,
                                    getString(R.string.select_company),
                                    Toast.LENGTH_LONG).show();
                        }


                    }
                }

            }
        });

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date; choosing a date opens the time picker through
                // onDateSet.
                Calendar now = Calendar.getInstance();
                final DatePickerDialog dpd = DatePickerDialog.newInstance(
                        AgregarReservaDialog.this,
                        now.get(Calendar.YEAR),
                        now.get(Calendar.MONTH),
                        now.get(Calendar.DAY_OF_MONTH)
                );
                dpd.show(getFragmentManager(), "Datepickerdialog");
            }
        });
    }

    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        // monthOfYear is zero-based, hence the +1. Month and day are not zero-padded, so month 0,
        // day 7 gives "Y-1-7;".
        fecha = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth + ";";
        Calendar now = Calendar.getInstance();
        // The last argument turns on 24-hour mode, which matches the HH:mm:ss string built in
        // onTimeSet.
        final TimePickerDialog tpd = TimePickerDialog.newInstance(
                AgregarReservaDialog.this,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND),
                true
        );
        tpd.show(getFragmentManager(), "Timepickerdialog");
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Each part gets a '0' prefix, which is dropped if the result has three characters: 5
        // becomes "05" and stays, while 14 becomes "014" and is cut to "14".
        String h = "0" + hourOfDay;
        String m = "0" + minute;
        String s = "0" + second;

        if (h.length() == 3) {
            h = h.substring(1);
        }

        if (m.length() == 3) {
            m = m.substring(1);
        }

        if (s.length() == 3) {
            s = s.substring(1);
        }

        String time = h + ":" + m + ":" + s;
        // Yields text such as "Y-M-D;09:05:00", the same "date;time" shape used in update mode.
        date.setText(fecha + time);

    }

    /**
     * Builds a choice list from direcciones, each entry being the first comma part of the first
     * address line plus the locality. dest "destino" fills the destination and any other value
     * fills the origin. direcciones must be non-null.
     */
    public Dialog CreateDialogSelDestino(final String dest) {
        final String[] items = new String[direcciones.size()];

        for (int i = 0; i < direcciones.size(); i++) {
            items[i] = direcciones.get(i).getAddressLine(0).split(", ")[0] +
                    ", " + direcciones.get(i).getLocality();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (dest.equals("destino")) {
                            EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);

                            DirDestino = direcciones.get(item).getAddressLine(0).split(", ")[0];
                            // setText comes before the flag is set to 1 because the field's
                            // TextWatcher resets the flag on every text change.
                            textPosDestino.setText(DirDestino);
                            LatitudDestino = direcciones.get(item).getLatitude();
                            LongitudDestino = direcciones.get(item).getLongitude();
                            EstadoDestino = 1;
                        } else {
                            EditText textPosOrigen = (EditText) findViewById(R.id.TextDireccionOrigen);

                            DirOrigen = direcciones.get(item).getAddressLine(0).split(", ")[0];
                            textPosOrigen.setText(DirOrigen);
                            LatitudOrigen = direcciones.get(item).getLatitude();
                            LongitudOrigen = direcciones.get(item).getLongitude();
                            EstadoOrigen = 1;
                        }
                        // A pick changes one endpoint, so every company's fare is recomputed.
                        actualizarTarifas();
                    }
                });

        return builder.create();
    }

    /**
     * Posts the booking JSON to the reserva endpoint. A reply counts as success only if it has an
     * "OK" key; any reply that parses is published so the failure path can show its "error".
     */
    private class Peticion extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            JSONObject dato_enviar;

            try {
                dato_enviar = new JSONObject(params[0].toString());
            } catch (JSONException e1) {
                Log.e("JSONObjectWebService", "Error!", e1);
                return false;
            }

            try {
                HttpClient httpClient;
                httpClient = new DefaultHttpClient();
                HttpPost post;
                post = new HttpPost(config.getURL() + "/usuario/historial/abm_reserva.php");
                post.setHeader("content-type", "application/json");
                // Socket and connection timeouts are in milliseconds, so 40000 is 40 seconds each.
                post.getParams().setParameter("http.socket.timeout", 40000);
                post.getParams().setParameter("http.connection.timeout", 40000);

                StringEntity entity = new StringEntity(dato_enviar.toString());
                post.setEntity(entity);

                /*ejecutando el webservice*/
                HttpResponse resp = httpClient.execute(post);

                /*Obteniendo el resultado de la ejecucion*/
                String respStr = EntityUtils.toString(resp.getEntity());
                JSONObject respJSON = new JSONObject(respStr);

                /*Si la ejecucion fue satisfactoria se procesa la respuesta
                * para cargar el objeto respectivo*/
                boolean ok = respJSON.has("OK");

                // Both branches publish the reply, so jsonReserva is set on the UI thread before
                // onPostExecute reads it.
                if (ok) {
                    publishProgress(respJSON);
                    return true;
                } else {
                    publishProgress(respJSON);
                    return false;
                }
            } catch (Exception ex) {
                // Network or parse failures return false without publishing anything.
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(JSONObject... values) {
            jsonReserva = values[0];
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(
                    AgregarReservaDialog.this,
                    getString(R.string.processing_booking),
                    getString(R.string.dialog_procesando_msj),
                    true
            );
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog is dismissed first in both outcomes.
            procesar.dismiss();
            if (result) {
                // The local broadcast "LATER" reaches in-app receivers registered for it before
                // this activity finishes.
                LocalBroadcastManager.getInstance(AgregarReservaDialog.this).sendBroadcast(new Intent("LATER"));
                Toast.makeText(AgregarReservaDialog.this, getString(R.string.booking_ok), Toast.LENGTH_LONG).show();
                finish();
            } else {
                try {
                    // If nothing was published, jsonReserva is null or left over from an earlier
                    // attempt. A null value or a missing "error" key throws, and the catch shows
                    // the generic message.
                    Toast.makeText(AgregarReservaDialog.this,
                            jsonReserva.getString("error"),
                            Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e("ServicioRest", e.toString());
                    Toast.makeText(AgregarReservaDialog.this,
                            getString(R.string.mapatermico_error),
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }


    /**
     * Distance -1 means unknown and is still passed to every company. A real distance is computed
     * only when the destination is validated and both origin coordinates are non-zero.
     */
    private void actualizarTarifas() {
        int distancia = -1;

        if (EstadoDestino == 1 && LongitudOrigen != 0 && LatitudOrigen != 0) {
            double latOriRadianes = LatitudOrigen * Math.PI / 180;
            double longOriRadianes = LongitudOrigen * Math.PI / 180;
            double latDesRadianes = LatitudDestino * Math.PI / 180;
            double longDesRadianes = LongitudDestino * Math.PI / 180;

            // distancia sobre la esfera terrestre, en metros
            double d = Math.acos(
                    Math.sin(latOriRadianes) * Math.sin(latDesRadianes) +
                            Math.cos(latOriRadianes) * Math.cos(latDesRadianes) * Math.cos(longOriRadianes - longDesRadianes));
            // Spherical law of cosines: d is the central angle in radians and 6370947 the radius
            // in meters, so d = 0.001 gives 6370 m. The cast truncates to whole meters.
            distancia = (int) (6370947.0 * d);
        }

        Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
        SpinnerAdapter adapter = cmbOpcionesEmpresas.getAdapter();

        // Null until ListarEmpresas has delivered its list, in which case no fare is touched.
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                ReservaAvanzada2.Empresa empresa = (ReservaAvanzada2.Empresa) adapter.getItem(i);
                empresa.actualizarTarifa(distancia);
            }
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    /**
     * Takes the query text and a target, "origen" or "destino", which onPostExecute uses to pick
     * the field to fill or reset.
     */
    private class ObtenerDireccion extends AsyncTask<String, List<Address>, Boolean> {
        private String destino;

        @Override
        protected Boolean doInBackground(String... params) {
            String direccion = params[0].toString();
            destino = params[1];

            MyGeocoder mygeocoder = new MyGeocoder(AgregarReservaDialog.this);
            // Only matches whose first address line has at least two comma parts, with "Argentina"
            // as the last part, are kept.
            List<Address> direcciones = mygeocoder.ObtenerLatLng(direccion);
            List<Address> direcciones2 = new ArrayList<Address>();

            for (int i = 0; i < direcciones.size(); i++) {
                String[] partes_dir = direcciones.get(i).getAddressLine(0).split(", ");
                if (partes_dir.length >= 2 && partes_dir[partes_dir.length - 1].equals("Argentina")) {
                    direcciones2.add(direcciones.get(i));
                }
            }

            // When no match is kept, false is returned without publishing, so direcciones keeps
            // its previous value.
            if (direcciones2.isEmpty())
                return false;
            else {
                publishProgress(direcciones2);
                return true;
            }
        }

        @Override
        protected void onProgressUpdate(List<Address>... values) {
            direcciones = values[0];
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(
                    AgregarReservaDialog.this,
                    getString(R.string.search_address),
                    getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            // Fares are recomputed with the flags as they stand, before any new pick is made.
            actualizarTarifas();
            if (result) {
                Dialog sel;
                sel = CreateDialogSelDestino(destino);
                sel.show();
            } else {
                // A failed lookup leaves the target field unvalidated.
                if (destino.equals("destino")) {
                    EstadoDestino = 0;
                } else {
                    EstadoOrigen = 0;
                }

                Toast.makeText(AgregarReservaDialog.this,
                        getString(R.string.address_not_found),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * The query is the field text plus ", " and Localidad. With an empty field or an origin that
     * is already valid, only the fares are refreshed.
     */
    private void buscarDireccionOrigen() {
        EditText textDireccion = (EditText) findViewById(R.id.TextDireccionOrigen);

        if (!textDireccion.getText().toString().isEmpty() && EstadoOrigen == 0) {
            String queryStr = textDireccion.getText().toString() + ", " + this.Localidad;
            ObtenerDireccion busqueda = new ObtenerDireccion();

            busqueda.execute(queryStr, "origen");
        } else {
            actualizarTarifas();
        }
    }

    /**
     * Same as the origin lookup, but the query suffix is the text of the TextCiudadDestino field
     * instead of Localidad.
     */
    private void buscarDireccionDestino() {

        EditText textPosDestino = (EditText) findViewById(R.id.TextPosDestino);
        EditText textCiudadDestino = (EditText) findViewById(R.id.TextCiudadDestino);

        if (!textPosDestino.getText().toString().isEmpty() && EstadoDestino == 0) {
            String queryStr = textPosDestino.getText().toString() + ", " +
                    textCiudadDestino.getText().toString();
            ObtenerDireccion busqueda = new ObtenerDireccion();

            busqueda.execute(queryStr, "destino");
        } else {
            actualizarTarifas();
        }
    }

    /**
     * Sends a PUT with the locality and origin coordinates, and turns a JSON array reply into
     * Empresa objects for the spinner.
     */
    private class ListarEmpresas extends AsyncTask<String, ReservaAvanzada2.Empresa[], Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpClient httpClient;
                httpClient = new DefaultHttpClient();
                HttpPut put;
                put = new HttpPut(config.getURL() + "/usuario/reserva_avanzada/listado_empresas_v2.php");
                put.setHeader("content-type", "application/json");
                put.getParams().setParameter("http.socket.timeout", 40000);
                put.getParams().setParameter("http.connection.timeout", 40000);

                JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_APP_PLACEHOLDER");
                dato.put("Localidad", URLEncoder.encode(params[0].toString(), "ISO-8859-1"));
                dato.put("Latitud", LatitudOrigen);
                dato.put("Longitud", LongitudOrigen);

                StringEntity entity = new StringEntity(dato.toString());
                put.setEntity(entity);

                JSONObject respJSON2;
                JSONArray respJSON;
                HttpResponse resp = httpClient.execute(put);
                String respStr = EntityUtils.toString(resp.getEntity());

                // la respuesta es un objeto con "error" o un arreglo de empresas
                try {
                    // An array reply fails the object parse and falls through the empty catch to
                    // the array parse. An object without "error" instead fails the array parse
                    // below and ends as a failure.
                    respJSON2 = new JSONObject(respStr);
                    if (respJSON2.has("error"))
                        return false;
                } catch (JSONException e) {
                }

                respJSON = new JSONArray(respStr);
                ReservaAvanzada2.Empresa[] empresas = new ReservaAvanzada2.Empresa[respJSON.length()];
                for (int i = 0; i < respJSON.length(); i++) {
                    JSONObject obj = respJSON.getJSONObject(i);
                    // The name is URL-decoded as ISO-8859-1; a missing key in any entry throws and
                    // fails the whole list.
                    empresas[i] = new ReservaAvanzada2.Empresa(
                            URLDecoder.decode(obj.getString("nombre"), "ISO-8859-1"),
                            obj.getInt("votos"),
                            obj.getDouble("puntaje"),
                            obj.getInt("id"),
                            obj.getDouble("bajada"),
                            obj.getDouble("ficha"),
                            obj.getInt("metros"),
                            obj.getDouble("costo_tiempo"));


                }
                publishProgress(empresas);
                return true;
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(ReservaAvanzada2.Empresa[]... values) {
            // Runs on the UI thread, so the spinner can be given its adapter here.
            ListadoEmpresas adaptador = new ListadoEmpresas(AgregarReservaDialog.this, values[0]);
            Spinner cmbOpcionesEmpresas = (Spinner) findViewById(R.id.CmbOpcionesEmpresas);
            cmbOpcionesEmpresas.setAdapter(adaptador);
        }

        @Override
        protected void onPreExecute() {
            // The loading overlay stays visible until onPostExecute hides it, whatever the
            // outcome.
            FrameLayout layoutLoad = (FrameLayout) findViewById(R.id.layoutOpcionesEmpresasLoading);
            layoutLoad.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            FrameLayout layoutLoad = (FrameLayout) findViewById(R.id.layoutOpcionesEmpresasLoading);
            layoutLoad.setVisibility(View.GONE);

            // Any failure, whether a network error, an "error" reply or a bad entry, shows the
            // same no-company message.
            if (!result) {
                Toast.makeText(AgregarReservaDialog.this,
                        getString(R.string.there_isnot_company),
                        Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Builds the shared Places client, connected in onStart, and gives the destination field a
     * suggestion adapter; picks go through mAutocompleteClickListener.
     */
    public void AutocompletarDestino() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Places.GEO_DATA_API)
                .build();

        final AutoCompleteTextView texDestino = (AutoCompleteTextView)
                findViewById(R.id.TextPosDestino);

        texDestino.setOnItemClickListener(mAutocompleteClickListener);

        // Both fields pass these same bounds and a null filter to their adapters.
        LatLngBounds BOUNDS_USA = new LatLngBounds(
                new LatLng(32.6393, -117.004304), new LatLng(44.901184,
                -67.32254));

        mAdapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient,
                BOUNDS_USA, null);

        texDestino.setAdapter(mAdapter);
    }

    /**
     * Reuses the client built in AutocompletarDestino; origin picks go through
     * mAutocompleteClickListener2.
     */
    public void AutocompletarOrigen() {

        final AutoCompleteTextView texOrigen = (AutoCompleteTextView) findViewById(R.id.TextDireccionOrigen);

        texOrigen.setOnItemClickListener(mAutocompleteClickListener2);

        LatLngBounds BOUNDS_USA = new LatLngBounds(
                new LatLng(32.6393, -117.004304), new LatLng(44.901184,
                -67.32254));

        mAdapter2 = new PlaceAutocompleteAdapter(this, mGoogleApiClient,
                BOUNDS_USA, null);

        texOrigen.setAdapter(mAdapter2);

    }

    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Only the place id is used; the details are fetched asynchronously and handled by
            // mUpdatePlaceDetailsCallback.
            final AutocompletePrediction item = mAdapter.getItem(position);
            final String placeId = item.getPlaceId();
            item.getPrimaryText(null);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
        }
    };

    /**
     * On success the first place fills the destination name and coordinates and marks it valid.
     * The buffer is released on both paths, as PlaceBuffer requires.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }

            final Place place = places.get(0);

            DirDestino = place.getName().toString();
            LatitudDestino = place.getLatLng().latitude;
            LongitudDestino = place.getLatLng().longitude;
            EstadoDestino = 1;
            actualizarTarifas();
            places.release();
        }
    };

    private AdapterView.OnItemClickListener mAutocompleteClickListener2
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Mirrors the destination listener, with mAdapter2 and mUpdatePlaceDetailsCallback2.
            final AutocompletePrediction item = mAdapter2.getItem(position);
            final String placeId = item.getPlaceId();
            item.getPrimaryText(null);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback2);
        }
    };

    /**
     * Fills the origin from the place. DirOrigen gets the place name, but confirm replaces it with
     * the field text.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback2
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }

            final Place place = places.get(0);
            DirOrigen = place.getName().toString();
            LatitudOrigen = place.getLatLng().latitude;
            LongitudOrigen = place.getLatLng().longitude;
            EstadoOrigen = 1;
            actualizarTarifas();
            places.release();

        }
    };

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Shows only the numeric error code from the Places client.
        Toast.makeText(this, "Error " + connectionResult.getErrorCode(),
                Toast.LENGTH_SHORT).show();

    }

    PlaceAutocompleteAdapter mAdapter, mAdapter2;
    GoogleApiClient mGoogleApiClient;

    /**
     * The client is connected here and disconnected in onStop, so place lookups work only while
     * the activity is started. mGoogleApiClient is non-null here only because onCreate called
     * AutocompletarDestino.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

}
