/*
 * Tracks a trip in progress for the passenger: it shows the vehicle on a map, keeps the fare and
 * the distance travelled updated from the server, and lets the passenger end the trip. onCreate
 * reads the trip data from the launching intent's extras, registers a receiver for an app-specific
 * action, places the markers, draws the route when there is a destination, centres the camera and
 * starts location updates. Each accepted location fix moves the vehicle marker through
 * ubicarCamara and starts a ConsultarViaje task, whose reply updates costo and recorrido, which
 * refreshData then shows. Ending the trip, card nonces and card errors are all sent as broadcasts
 * on that same action, and a "titulo" extra names the kind of message. onDestroy removes the
 * location updates and unregisters the receiver.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Seguimiento extends AppCompatActivity implements PaymentMethodNonceCreatedListener, BraintreeCancelListener, BraintreeErrorListener{

    LocationManager locManager;
    LocationListener locListener;
    /**
     * Previous vehicle fix, copied from LatitudVehiculo/LongitudVehiculo just before each accepted
     * fix replaces them.
     */
    public double LatitudAnterior =0;
    public double LongitudAnterior =0;
    private String IdGcmVehiculo;
    /**
     * Static reference to the live activity, set in onCreate.
     */
    public static Activity instance;
    private String TAG = "Seguimiento";
    /**
     * Set once a GPS fix is accepted, and network fixes are ignored while it is set. It is cleared
     * when GPS is disabled or reports a status other than AVAILABLE.
     */
    boolean gpsOn;
    /**
     * Starting fare from the "Bajada" extra; costo starts at this value until the server reports a
     * cost.
     */
    double bajada;
    double ficha;
    /**
     * Current fare, shown with two decimals; it is replaced by the server's "Costo" after each
     * successful query.
     */
    double costo;
    /**
     * Distance travelled in metres as reported by the server's "Recorrido"; 0 until the first
     * reply.
     */
    int recorrido;
    //datos del viaje
    int idViaje;
    int metros;
    //JSON para almacenar puntos de la ruta
    JSONArray puntos_ruta;

    //Mapa
    public GoogleMap mapa;
    /**
     * Vehicle marker created in onCreate; it must exist before ubicarCamara or the location
     * listener run, because both move it.
     */
    public Marker posicionVehiculo;
    /**
     * A destination of exactly 0.0, 0.0 means the trip has none, and ubicarCamara and onCreate
     * branch on that.
     */
    public double LatitudDestino;
    public double LongitudDestino;
    public double LatitudVehiculo;
    public double LongitudVehiculo;
    /**
     * Straight-line distance in metres from the vehicle to the destination, recomputed by
     * ubicarCamara only when a destination exists.
     */
    public int distancia;
    int IdVehiculo;
    private BroadcastReceiver receiver;

    /**
     * Below 1000 the value is shown as whole metres, otherwise as kilometres with two decimals in
     * the default locale: 999 gives "999 mts" and 1500 gives "1.50 kms".
     */
    public String formato_distancia(int metros){
        if(metros<1000) return metros +" mts";
        else{
            return String.format("%.2f", (metros/1000.0)) +" kms";
        }
    }

    /**
     * Looks the views up again on each call and writes costo and recorrido in the same format
     * onCreate uses at start.
     */
    public void refreshData(){
        TextView Dcosto = (TextView) findViewById(R.id.costo);
        TextView Ddist = (TextView) findViewById(R.id.distancia);
        Dcosto.setText("$ "+String.format("%.2f",costo));
        Ddist.setText(formato_distancia(recorrido));
    }

    //actualiza la posicion en el mapa
    public void ubicarCamara(){
        // With no destination the camera just follows the vehicle at zoom 16. Otherwise it centres
        // on the midpoint between vehicle and destination, with a zoom chosen from their distance.
        if(LatitudDestino==0.0 && LongitudDestino==0.0){
            //Camara en Latitud y Longitud del vehiculo
            CameraUpdate camUpd3 = CameraUpdateFactory
                    .newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng(LatitudVehiculo, LongitudVehiculo))
                            .zoom(16)
                            .bearing(0).build());
            mapa.animateCamera(camUpd3);
            //Posicion del vehiculo
            posicionVehiculo.setPosition(new LatLng(LatitudVehiculo, LongitudVehiculo));
        }
        else{
            // Earth radius in kilometres; this is why the result below is multiplied by 1000 to
            // get metres.
            double radio_tierra = 6370.947;
            double gradosRadLatDes = LatitudDestino * Math.PI / 180;
            double gradosRadLonDes = LongitudDestino * Math.PI / 180;
            double gradosRadLatVeh = LatitudVehiculo * Math.PI / 180;
            double gradosRadLonVeh = LongitudVehiculo * Math.PI / 180;
            // Central angle between the two points in radians, from the spherical law of cosines.
            double distancia_angular = Math.acos(Math.sin(gradosRadLatDes) * Math.sin(gradosRadLatVeh) + Math.cos(gradosRadLatDes) * Math.cos(gradosRadLatVeh) * Math.cos((gradosRadLonDes - gradosRadLonVeh)));
            // The cast truncates toward zero, so 749.9 m becomes 749.
            distancia = (int)(radio_tierra*distancia_angular*1000); //en metros
            int zoom=0;
            // Picks the first band the distance falls under: 750 m fails the checks for 50, 100,
            // 200 and 500 and gives zoom 15. Any distance of 50000 m or more matches no band and
            // leaves zoom at 0.
            if(distancia<50) zoom=19;
            else if(distancia<100) zoom=18;
            else if(distancia<200) zoom=17;
            else if(distancia<500) zoom=16;
            else if(distancia<1000) zoom=15;
            else if(distancia<2000) zoom=14;
            else if(distancia<4000) zoom=13;
            else if(distancia<5000) zoom=12;
            else if(distancia<10000) zoom=11;
            else if(distancia<20000) zoom=10;
            else if(distancia<50000) zoom=9;

            //Camara centrada entre el punto de origen y destino
            CameraUpdate camUpd3 = CameraUpdateFactory
                    .newCameraPosition(new CameraPosition.Builder()
                            .target(new LatLng((LatitudDestino+LatitudVehiculo)/2, (LongitudDestino+LongitudVehiculo)/2))
                            .zoom(zoom)
                            .bearing(0).build());
            mapa.animateCamera(camUpd3);
            //Posicion del vehiculo
            posicionVehiculo.setPosition(new LatLng(LatitudVehiculo, LongitudVehiculo));
        }
    }

    //inicia la escucha de ubicacion y actualiza la posicion del vehiculo en el mapa
    public void actualizarPosicion(){
        //Listener para Geolocalización
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either last-known location may be null. The listener ignores null, so seeding the
        // position with them is harmless when none is cached.
        Location location_gps = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); //apunta a las coordenadas del presente recurso (GPS)
        Location location_net = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); //(NETWORK)
        locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Fixes with a reported accuracy of 100 m or worse are discarded entirely.
                if(location!=null && location.getAccuracy() < 100) {
                    String proveedor = location.getProvider();
                    if (proveedor.equals(LocationManager.GPS_PROVIDER)) gpsOn=true;
                    // Once GPS has produced a fix, network fixes are skipped so they cannot
                    // overwrite the finer GPS position. A GPS fix itself is always taken.
                    if (!(gpsOn && proveedor.equals(LocationManager.NETWORK_PROVIDER))) {
                        //asignar posicion anterior y nueva
                        LatitudAnterior = LatitudVehiculo;
                        LongitudAnterior = LongitudVehiculo;
                        LatitudVehiculo = location.getLatitude();
                        LongitudVehiculo = location.getLongitude();
                        //ubicar camara en el mapa y posiciones del vehiculo y destino
                        ubicarCamara();
                        // Every accepted fix starts a new server query, so the fare is refreshed
                        // at the rate fixes arrive.
                        new ConsultarViaje().execute();
                    }
                }
            }
            // Disabling GPS clears gpsOn so that network fixes are accepted again; either provider
            // being off also prompts the user to turn it on.
            public void onProviderDisabled(String proveedor) {
                if(proveedor.equals(LocationManager.GPS_PROVIDER)){
                    gpsOn=false;
                    Toast.makeText(Seguimiento.this, getString(R.string.turnOn_gps), Toast.LENGTH_LONG).show();
                }
                if(proveedor.equals(LocationManager.NETWORK_PROVIDER)){
                    Toast.makeText(Seguimiento.this, getString(R.string.turnOn_redMovil), Toast.LENGTH_LONG).show();
                }
            }
            public void onProviderEnabled(String proveedor) {
                if(proveedor.equals(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(Seguimiento.this, getString(R.string.gps_enabled), Toast.LENGTH_SHORT).show();
                }
                if(proveedor.equals(LocationManager.NETWORK_PROVIDER)){
                    Toast.makeText(Seguimiento.this, getString(R.string.redMovil_enabled), Toast.LENGTH_SHORT).show();
                }
            }
            public void onStatusChanged(String proveedor, int status, Bundle extras) {
                // A GPS status other than AVAILABLE also clears gpsOn, letting network fixes back
                // in until GPS delivers again.
                if (proveedor.equals(LocationManager.GPS_PROVIDER) && status!=LocationProvider.AVAILABLE) {
                    gpsOn=false;
                }
            }
        };
        //Asignando posicion inicial para GPS y NETWORK
        locListener.onLocationChanged(location_net);
        // The network fix is fed before the GPS fix, so when both pass the checks the GPS one is
        // applied last and sets gpsOn. These direct calls run before updates are requested, and
        // each can start a ConsultarViaje.
        locListener.onLocationChanged(location_gps);
        //Se solicita actualizacion de la ubicacion
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, locListener);
        // Both providers report to the same listener with a 5000 ms minimum interval and no
        // minimum distance. The updates are removed when the end of the trip is accepted and in
        // onDestroy.
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, locListener);
    }

    /**
     * Builds a three-button dialog. Accept stops tracking and broadcasts a "CobroViajePasajero"
     * message for the trip, cancel only closes the dialog, and the neutral button goes straight to
     * the rating screen.
     */
    public Dialog crearDialogoFinalizacion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.dialog_finish_trip_message))
                .setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Termina el proceso
                        Log.i("DialogosRA", "Confirmaci\u00f3n Aceptada.");
                        // Stopping updates here also stops the per-fix server queries once the end
                        // of the trip is confirmed.
                        locManager.removeUpdates(locListener);

                        //Envia los datos de Idviaje | para indicar el viaje finalizado
                        Intent i= new Intent();
                        i.putExtra("titulo", "CobroViajePasajero");
                        i.putExtra("Nonce", "ok");
                        i.putExtra("IdViaje", idViaje);
                        i.putExtra("gcm_vehiculo",IdGcmVehiculo);
                        // This is the same action the receiver registered in onCreate listens for.
                        // setPackage below limits delivery to receivers in this app.
                        i.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
                        i.setPackage(getPackageName());
                        sendBroadcast(i);

                        dialog.cancel();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("DialogosRA", "Confirmaci\u00f3n Cancelada.");
                        //Cancela el proceso
                        dialog.cancel();
                    }
                })
                .setNeutralButton(getString(R.string.dialog_confirmar_pago_btn3), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("DialogosRA", "Confirmaci\u00f3n Forzada.");
                        //continua el proceso

                        Intent intent = new Intent(Seguimiento.this, Calificar.class);
                        Bundle b = new Bundle();
                        b.putInt("IdViaje",idViaje); //Your id
                        intent.putExtras(b); //Put your id to your next Intent
                        startActivity(intent);
                        // Finishing triggers onDestroy, which removes the location updates and
                        // unregisters the receiver.
                        finish();

                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Shows a toast when the back key is released and never calls super.onKeyUp, the method in
     * which Activity turns a back release into onBackPressed. It returns false for every key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            //Respecto a las componentes geograficas
            Toast.makeText(Seguimiento.this, getString(R.string.can_not_comeback), Toast.LENGTH_LONG).show();
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order below matters: extras are read before markers are placed, and posicionVehiculo
        // is created before ubicarCamara and actualizarPosicion, which both call setPosition on
        // it.
        setContentView(R.layout.activity_seguimiento);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);

        //Inicializo variables auxiliares
        gpsOn=false;

        instance=this;

        Button btnFinViaje= (Button) findViewById(R.id.BtnFinViaje);
        TextView Ddirorigen = (TextView) findViewById(R.id.dirOrigen);
        TextView Ddirdestino = (TextView) findViewById(R.id.dirDestino);
        TextView Dcosto = (TextView) findViewById(R.id.costo);
        TextView Ddist = (TextView) findViewById(R.id.distancia);

        //Mapa
        mapa = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        //Cargamos datos
        Bundle extras = getIntent().getExtras();
        // Assumes the launching intent carries extras; every trip value below comes from them.
        idViaje = extras.getInt("IdViaje");

        IntentFilter filter = new IntentFilter("com.com.alsarix.android_app_usuario.intent.action.GCM2");
        receiver = new GenerarPagoBroadcast();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver only accepts broadcasts from senders holding the app's own
        // Manifest.permission.C2D_MESSAGE permission.
        registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);

        metros = extras.getInt("Metros");
        bajada = extras.getDouble("Bajada");
        ficha = extras.getDouble("Ficha");

        //Refrescar el costo y la distancia
        costo = bajada;
        // Fare starts at the base amount and distance at zero; both are replaced only after a
        // successful ConsultarViaje.
        recorrido = 0;

        //Mostrar el costo y la distancia
        Dcosto.setText("$ " + String.format("%.2f", costo));
        Ddist.setText(formato_distancia(recorrido));

        //Obtener las coordenadas
        LatitudDestino = extras.getDouble("LatitudDestino");
        LongitudDestino = extras.getDouble("LongitudDestino");

        // The vehicle is placed at the trip origin until the first accepted location fix arrives.
        LatitudVehiculo = extras.getDouble("LatitudOrigen");
        LongitudVehiculo = extras.getDouble("LongitudOrigen");
        IdVehiculo = extras.getInt("IdVehiculo");
        IdGcmVehiculo = extras.getString("IdGcmVehiculo");

        //cargar puntos de inicio y destino

        try{
            // Addresses arrive URL-encoded and are decoded as ISO-8859-1; the catch below shows
            // them undecoded, and a missing destination shows the not_defined text.
            Ddirorigen.setText(java.net.URLDecoder.decode(extras.getString("DirOrigen"), "ISO-8859-1"));

            if(extras.getString("DirDestino")!=null)
                Ddirdestino.setText(java.net.URLDecoder.decode(extras.getString("DirDestino"), "ISO-8859-1"));
            else
                Ddirdestino.setText(getString(R.string.not_defined));

        } catch (UnsupportedEncodingException e) {
            //Setear los valores sin decodificarlos
            Ddirorigen.setText(extras.getString("DirOrigen"));

            if(extras.getString("DirDestino")!=null)
                Ddirdestino.setText(extras.getString("DirDestino"));
            else
                Ddirdestino.setText(getString(R.string.not_defined));

            Log.e("utf8", "conversion", e);
        }

        // Menu del mapa
        UiSettings set = mapa.getUiSettings();
        set.setZoomControlsEnabled(false);
        set.setMyLocationButtonEnabled(false);

        // The origin and destination markers and the route are only added when a destination
        // exists; the vehicle marker is always added.
        if(!(LatitudDestino==0.0 && LongitudDestino==0.0)){
            //Agregar marcador de origen desde el cual parte el servicio
            mapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_pasajero))
                    .position(new LatLng(LatitudVehiculo, LongitudVehiculo)));

            //Agregar marcador de destino al cual dirigirse
            mapa.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_llegada))
                    .position(new LatLng(LatitudDestino, LongitudDestino)));

            //dibujar ruta
            new DibujarRuta ().execute(LatitudVehiculo, LongitudVehiculo, LatitudDestino, LongitudDestino);

        }

        //Agregar marcador vehiculo
        posicionVehiculo = mapa.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
                .position(new LatLng(LatitudVehiculo, LongitudVehiculo)));

        // Positions the camera from the extras alone, before any location fix arrives.
        ubicarCamara();

        //Activar la lectura del GPS
        actualizarPosicion();

        //Pulsa boton de finalizacion
        btnFinViaje.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        //Enviar orden de finalizacion
                        crearDialogoFinalizacion().show();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.seguimiento, menu);

        return true;
    }

    //Braintree de pagos
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {

        // Forwards the card nonce as a "Nonce" broadcast for the trip and the vehicle's GCM id, on
        // the action the receiver listens for.
        Log.i(TAG,"CARD, MethodNonceCreated");

        String nonce= paymentMethodNonce.getNonce();

        Intent i= new Intent();
        i.putExtra("titulo", "Nonce");
        i.putExtra("Nonce", nonce);

        i.putExtra("gcm_vehiculo", IdGcmVehiculo);
        i.putExtra("IdViaje", idViaje);

        i.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    @Override
    public void onError(Exception error) {
        // Shows the most specific message it can find. An expirationMonth error under the
        // creditCard field is shown as is; any other error gets the generic card message. An
        // exception while reading the error gives the connection message instead.
        Log.e(TAG,"CARD, Error");

        try {
            if (error instanceof ErrorWithResponse) {
                ErrorWithResponse cardError = (ErrorWithResponse) error;
                BraintreeError cardErrors = cardError.errorFor("creditCard");

                if (cardErrors != null) {
                    // There is an issue with the credit card.
                    BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");
                    if (expirationMonthError != null) {
                        Log.e(TAG, expirationMonthError.getMessage());
                        createDialogError(expirationMonthError.getMessage());
                        return;
                    }
                }
            }
            createDialogError(getString(R.string.configpagos_card_error));
        }
        catch(Exception e){
            createDialogError(getString(R.string.configpagos_error_coneccion));
        }
    }

    @Override
    public void onCancel(int requestCode) {
        // Cancelling card entry is reported through the same error dialog, so it also ends with
        // the trip being cancelled.
        Log.e(TAG,"CARD, cancel");
        //Mostrar error
        createDialogError(getString(R.string.configpagos_error_cancel));
    }

    /**
     * Every error dialog, when accepted, broadcasts "CancelarViajeDirecto" for this trip, so each
     * card error path leads to the cancel message.
     */
    public void createDialogError(String msj){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error));
        builder.setMessage(msj)
                .setPositiveButton(
                        getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                                Intent i= new Intent();
                                i.putExtra("titulo", "CancelarViajeDirecto");
                                i.putExtra("IdViaje", idViaje);
                                i.putExtra("gcm_vehiculo", IdGcmVehiculo);
                                i.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
                                i.setPackage(getPackageName());
                                sendBroadcast(i);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onDestroy() {
        // locManager and locListener were set by actualizarPosicion during onCreate.
        super.onDestroy();
        //mata los servicios de geolocalizacion
        locManager.removeUpdates(locListener);
        unregisterReceiver(receiver);
    }

     /**
      * Asks the server for the trip's current cost and distance. doInBackground posts the trip id
      * as JSON, and a reply holding an "OK" key is handed to the main thread through
      * publishProgress. onPostExecute then copies "Costo" and "Recorrido" into the activity and
      * redraws them.
      */
     private class ConsultarViaje extends AsyncTask<Void,JSONObject,Boolean> {
        private JSONObject json;
        @Override
        protected Boolean doInBackground(Void... params) {

            boolean ret=false;
            HttpURLConnection urlConnection = null;

            try {
                // The application object is cast to Config, which supplies the base server URL.
                Config config = ((Config)getApplicationContext());

                URL url = new URL(config.getURL()+"/usuario/vehiculo_llego/consultar_viaje.php");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both the connect and read timeouts are 40 seconds.
                urlConnection.setConnectTimeout(40000);
                urlConnection.setReadTimeout(40000);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                //SE ABRE LA CONEXION
                urlConnection.connect();

                //DATOS DE POST
                JSONObject dato = new JSONObject();
                dato.put("Clave","CLAVE_API");
                dato.put("IdViaje",idViaje);

                //CARGAMOS PARAMETROS
                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes(dato.toString());
                wr.flush();
                wr.close();

                //SE RECIBE LA RESPUESTA
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder str = new StringBuilder();
                String line = null;

                //SE LEE LO RECIBIDO LINEA A LINEA
                while((line = reader.readLine()) != null){
                    str.append(line + "\n");
                }

                //PROCESO EL JSON
                JSONObject respJSON = new JSONObject(str.toString());
                // Only the presence of the "OK" key is checked; its value is not read.
                boolean ok = respJSON.has("OK");

                //SI EL JSON ENTREGO ALGO
                if(ok)
                {
                    // onProgressUpdate runs on the main thread before onPostExecute, so json is
                    // already set whenever the task returns true.
                    publishProgress(respJSON);
                    ret=true;
                }

            } catch (Exception e) {
                Log.e("ServicioRest","Error!", e);
            } finally {
                // The connection is closed in finally whether the request succeeded, failed or
                // threw.
                if (urlConnection != null) urlConnection.disconnect();
            }
            return ret;
        }

        protected void onProgressUpdate(JSONObject... val) {
                json=val[0];
        }

        protected void onPreExecute() {}

        protected void onPostExecute(final Boolean result) {
            // False covers network errors, unparseable replies and replies without "OK"; in all
            // these cases costo and recorrido keep their previous values.
            if(result)
            {
                try {
                    //costo y distancia
                    costo = json.getDouble("Costo");
                    recorrido = json.getInt("Recorrido");
                    refreshData();

                } catch (Exception e) {
                    Log.e("LlevarPasajero", e.toString());
                }
            }
        }
    }

    /**
     * Takes origin latitude, origin longitude, destination latitude and destination longitude in
     * that order. It asks the Google Directions API for alternative routes, keeps the steps of the
     * route whose first leg is shortest, and draws a blue polyline through the endpoints of those
     * steps.
     */
    private class DibujarRuta extends AsyncTask<Double,JSONArray,Boolean> {
        @Override
        protected Boolean doInBackground(Double... params) {
            String urlmaps;
            boolean ret=false;
            double latitudOri = params[0];
            double longitudOri = params[1];
            double latitudDes = params[2];
            double longitudDes = params[3];
            try {
                HttpClient httpClient = new DefaultHttpClient();

                urlmaps = "http://maps.googleapis.com/maps/api/directions/json?origin=";
                urlmaps += latitudOri + "," + longitudOri;
                urlmaps += "&destination=";
                urlmaps += latitudDes + "," + longitudDes;
                urlmaps += "&sensor=false&alternatives=true";

                HttpGet httpGet = new HttpGet(urlmaps);
                httpGet.setHeader("content-type", "application/json");
                // Socket and connection timeouts of 40000 ms are set as request parameters.
                httpGet.getParams().setParameter("http.socket.timeout", 40000);
                httpGet.getParams().setParameter("http.connection.timeout", 40000);
                HttpResponse resp = httpClient.execute(httpGet);
                String respStr = EntityUtils.toString(resp.getEntity());

                //PROCESAR EL DATO COMO JSONObject
                JSONObject respJSON = new JSONObject(respStr);

                //DIBUJAR LA RUTA
                JSONArray routes = respJSON.getJSONArray("routes");

                //Seleccionamos la ruta mas corta para recorrer
                int indiceMasCorto = 0;
                // Starting value for the minimum search: a route whose first leg is 999999 m or
                // longer never replaces it, so index 0 is kept if every route is that long.
                int distanciaMasCorto = 999999;

                for (int j = 0; j < routes.length(); j++) {
                    // Only the first leg's distance in metres is compared. With alternatives of
                    // 5200 and 4800 m, the second wins and indiceMasCorto becomes 1.
                    int distanciaRuta = routes.getJSONObject(j).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
                    if (distanciaMasCorto > distanciaRuta) {
                        indiceMasCorto = j;
                        distanciaMasCorto = distanciaRuta;
                    }
                }
                //Ruta a seguir
                JSONArray steps = routes.getJSONObject(indiceMasCorto).getJSONArray("legs").getJSONObject(0).getJSONArray("steps");

                //enviar los resultados al proceso de dibujar
                publishProgress(steps);
                ret = true;

            } catch (Exception e) {
                Log.e("ServicioRest", "Error!", e);
            }
            return ret;
        }

        /**
         * Stores the chosen steps in the activity field that onPostExecute draws from.
         */
        protected void onProgressUpdate(JSONArray... values) {
            //Recibir los puntos en el JSONArray puntos_ruta
            puntos_ruta = values[0];
        }

        protected void onPreExecute() {}

        /**
         * Each step adds its start and end points, so the line joins step endpoints rather than
         * following the road shape in between. If the request failed, puntos_ruta is null, the
         * exception is caught, and no line is drawn.
         */
        protected void onPostExecute(final Boolean result) {
            //Armar la ruta
            PolylineOptions ruta = new PolylineOptions();
            ruta.width(8);
            ruta.color(Color.BLUE);

            //Dibujar puntos en el mapa
            try{
                for(int i = 0; i< puntos_ruta.length(); i++) {
                    JSONObject paso = puntos_ruta.getJSONObject(i);
                    ruta.add(new LatLng(paso.getJSONObject("start_location").getDouble("lat"), paso.getJSONObject("start_location").getDouble("lng")));
                    ruta.add(new LatLng(paso.getJSONObject("end_location").getDouble("lat"), paso.getJSONObject("end_location").getDouble("lng")));
                }
                mapa.addPolyline(ruta);
            }
            catch(Exception e){}
        }

        protected void onCancelled() {}
    }

}
