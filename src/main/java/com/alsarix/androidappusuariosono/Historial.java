/*
 * Shows the signed-in user's trip history and the details of one trip, both fetched over HTTP.
 * onCreate starts Webservice with the user id from Config; it downloads a JSON array, turns each
 * element into a Viaje and hands the array to a ListadoViajes adapter on the list. Tapping a row
 * starts VerViaje with that row's trip id; its background step passes the JSON object through
 * publishProgress into the datosViaje field, and onPostExecute then reads that field to fill an
 * alert dialog. The procesar field holds the progress dialog that VerViaje opens before the
 * request and dismisses afterwards.
 */
package com.alsarix.androidappusuariosono;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Historial extends AppCompatActivity
{
    ProgressDialog procesar;
    JSONObject datosViaje;

    /**
     * Reverses the three dash-separated parts and joins them with slashes, so "yyyy-mm-dd" becomes
     * "dd/mm/yyyy". Parts after the third are dropped, and input with fewer than three parts
     * throws ArrayIndexOutOfBoundsException.
     */
    String formatoFecha(String fecha)
    {
        String[] compFecha = fecha.split("-");
        return (compFecha[2] + "/" + compFecha[1] + "/" + compFecha[0]);
    }

    /**
     * Returns false for every key, so the key-up is never reported as consumed.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Acción al presionar BACK(Volver)
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
        }
        return false;
    }

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historial);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is null-checked here before the up arrow is enabled.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

		Config config = (Config)getApplicationContext();
		Webservice listadoViajes = new Webservice();
		// The id is sent as its decimal string and becomes the Id query parameter of the listing
		// request.
		listadoViajes.execute(String.valueOf(config.getId()));

		ListView listado = (ListView) findViewById(R.id.listViewHistorial);
		listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                // The adapter is the ListadoViajes that Webservice.onProgressUpdate installs, so
                // each item is a Viaje.
                Viaje itemSeleccionado = (Viaje) parent.getAdapter().getItem(pos);
                int idViajeSeleccionado = itemSeleccionado.getIdViaje();

                //Al ser un evento se debe crear un hilo auxiliar para ejecutar en paralelo
                VerViaje datos = new VerViaje();
                datos.execute(Integer.toString(idViajeSeleccionado));
            }
        });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.historial, menu);
		return true;
	}

    /*ASINCRONO SELECCION DE LOS DATOS DEL VIAJE */
    private class VerViaje extends AsyncTask<String, JSONObject, Boolean>
    {
        /**
         * Returns true only when the body parses as a JSON object with no "error" key; any
         * network, parse or other exception is logged and yields false.
         */
        protected Boolean doInBackground(String... params)
        {
            boolean resul = false;
            try{
                //OPCIONES/CABECERAS
                Config config = (Config)getApplicationContext(); //Obtener Clave disponible globalmente
                HttpClient httpClient = new DefaultHttpClient();
                // params[0] is the trip id taken from the tapped Viaje.
                HttpGet get = new HttpGet(config.getURL()+"/usuario/historial/ver_viaje.php?Clave=CLAVE_SERVICIO&Id="+params[0].toString());
                get.setHeader("content-type", "application/json");
                // Both timeouts are in milliseconds, so a stalled connect or read fails after 40
                // seconds.
                get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); //40 s timeout de socket
                get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);//40 s timeout de conexion
                //OPCIONES/CABECERAS
                HttpResponse resp = httpClient.execute(get);
                String respStr = EntityUtils.toString(resp.getEntity());
                // The connection manager is shut down only after the body is fully read into
                // respStr.
                httpClient.getConnectionManager().shutdown();
                JSONObject respJSON = new JSONObject(respStr);
                boolean errorCtrl = respJSON.has("error");
                // A reply containing an "error" key returns false without publishing, so
                // datosViaje keeps its previous value and the error toast is shown.
                if(errorCtrl) {
                    return false;
                }
                // The object reaches onProgressUpdate on the UI thread before onPostExecute runs,
                // which is why datosViaje is ready when the dialog is built.
                publishProgress(respJSON);
                resul = true;
            }catch(Exception ex){
                Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }
            return resul;
        }

        protected void onProgressUpdate(JSONObject... progreso) {
            datosViaje = progreso[0];
        }

        protected void onPreExecute() {
            procesar = ProgressDialog.show(Historial.this,  getString(R.string.processing_booking),
                    getString(R.string.dialog_procesando_msj), true);
        }

        /**
         * On success builds the detail text from datosViaje; on failure shows the error toast and
         * leaves the activity open.
         */
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if(result){
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Historial.this);
                builder.setTitle(getString(R.string.booking_information));
                StringBuilder mensaje = new StringBuilder();
                try
                {
                    // If any requested key is missing, getString throws JSONException, the
                    // remaining lines are skipped and the dialog shows only the text appended so
                    // far.
                    mensaje.append(getString(R.string.texto_fecha) + formatoFecha(datosViaje.getString("fecha")) + " " + datosViaje.getString("hora") + "\n\n");
                    // Text fields arrive URL-encoded and are decoded as ISO-8859-1.
                    mensaje.append(getString(R.string.pickup_location) + URLDecoder.decode(datosViaje.getString("dir_origen"),"ISO-8859-1") + "\n\n");
                    mensaje.append(getString(R.string.destination_address) +
                            URLDecoder.decode((datosViaje.getString("dir_destino").equals("") ? "No definido": datosViaje.getString("dir_destino")),"ISO-8859-1") + "\n\n");
                    // Company and driver lines appear only when the reply has an "empresa" key;
                    // the driver is shown as "apellido, nombre".
                    if(datosViaje.has("empresa"))
                    {
                        mensaje.append(getString(R.string.texto_empresa) + URLDecoder.decode(datosViaje.getString("empresa"),"ISO-8859-1") + "\n\n");
                        mensaje.append(getString(R.string.driver) + URLDecoder.decode(datosViaje.getString("apellido"),"ISO-8859-1") + ", "
                                + URLDecoder.decode(datosViaje.getString("nombre"),"ISO-8859-1") + "\n\n");
                    }
                    mensaje.append(getString(R.string.cost) + datosViaje.getString("tarifa") + "\n\n");
                    mensaje.append(getString(R.string.distance) + datosViaje.getString("distancia") + " mts.\n\n");
                    // The four rating lines are added only when "puntaje_conductor" is present.
                    if(datosViaje.has("puntaje_conductor"))
                    {
                        mensaje.append(getString(R.string.rating_driver) + datosViaje.getString("puntaje_conductor") + " estrellas \n");
                        mensaje.append(getString(R.string.obs_driver) + URLDecoder.decode(datosViaje.getString("obs_conductor"),"ISO-8859-1") + "\n\n");
                        mensaje.append(getString(R.string.rating_car) + datosViaje.getString("puntaje_vehiculo") + " estrellas \n\n");
                        mensaje.append(getString(R.string.obs_car) + URLDecoder.decode(datosViaje.getString("obs_vehiculo"),"ISO-8859-1") + "\n\n");
                    }
                }
                catch (JSONException e){}
                catch (UnsupportedEncodingException e){}
                builder.setMessage(mensaje);
                builder.setPositiveButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.show();
            }else{
                Toast.makeText(Historial.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }

        protected void onCancelled() {
        }
    }

    /*ASINCRONO SELECCION DE LOS VIAJES DEL CLIENTE*/
    private class Webservice extends AsyncTask<String, Viaje[], Boolean>
	{
        /**
         * Returns false when the body is a JSON object with an "error" key, when it is not a JSON
         * array, or on any exception; otherwise publishes the trips and returns true.
         */
        protected Boolean doInBackground(String... params)
		{
			boolean resul = false;
			try
			{
				//OPCIONES/CABECERAS
				Config config = (Config)getApplicationContext(); //Obtener Clave disponible globalmente
				HttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(config.getURL()+"/usuario/historial/listado_viajes.php?Clave=CLAVE_SERVICIO&Id="+params[0].toString());
				get.setHeader("content-type", "application/json");
				get.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 40000); //40 s timeout de socket
				get.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 40000);//40 s timeout de conexion
				//OPCIONES/CABECERAS
				HttpResponse resp = httpClient.execute(get);
				String respStr = EntityUtils.toString(resp.getEntity());
				httpClient.getConnectionManager().shutdown();

                //Verificar si hubo error en la consulta
                try
                {
                    JSONObject respJSON2 = new JSONObject(respStr);
                    boolean errorCtrl = respJSON2.has("error");
                    if(errorCtrl) {
                        return false;
                    }
                }catch(Exception ex)
                {}

				// An object body without "error" makes this constructor throw, so the outer catch
				// returns false.
				JSONArray respJSON = new JSONArray(respStr);
                Viaje[] misViajes = new Viaje[respJSON.length()];
				for(int i=0; i < respJSON.length(); i++)
				{
					JSONObject obj = respJSON.getJSONObject(i);
                    String dir;
                    try
                    {
                        // If ISO-8859-1 is unsupported, the raw encoded address is kept.
                        dir = URLDecoder.decode(obj.getString("direccion"),"ISO-8859-1");
                    }catch(UnsupportedEncodingException e){
                        dir = obj.getString("direccion");
                    }
					// For example, fecha "yyyy-mm-dd" with hora "hh:mm" gives "dd/mm/yyyy hh:mm".
					String fecha = formatoFecha(obj.getString("fecha")) + " " + obj.getString("hora");
                    // A missing or non-numeric "id" throws JSONException and fails the whole
                    // listing.
                    int id = obj.getInt("id");
					misViajes[i] = new Viaje(id, dir, fecha);
				}
                publishProgress(misViajes);
                resul = true;
            }catch(Exception ex){
				Log.e("ServicioRest", "Error!", ex);
                resul = false;
            }
            return resul;
		}

		/**
		 * Runs on the UI thread; a new adapter replaces any earlier one each time the array is
		 * published.
		 */
		protected void onProgressUpdate(Viaje[]... progreso)
		{
			//Se obtiene el primer objeto enviado en la variable progreso
			ListadoViajes adaptador =  new ListadoViajes(Historial.this, progreso[0]);
			ListView listadoViajes = (ListView) findViewById(R.id.listViewHistorial);
			listadoViajes.setAdapter(adaptador);
		}

		/**
		 * Hides the list and shows the spinner until onPostExecute reverses both.
		 */
		protected void onPreExecute()
		{
            //Importante ocultar lista/tabla y progressbar circulo
            ListView listadoViajes = (ListView) findViewById(R.id.listViewHistorial);
            listadoViajes.setVisibility(View.GONE);

			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
		}

		protected void onPostExecute(Boolean result)
		{
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
            //Mostrar listadoViajes
            ListView listadoViajes = (ListView) findViewById(R.id.listViewHistorial);
            listadoViajes.setVisibility(View.VISIBLE);

            // A failed listing closes the activity after the toast, so the user never sees an
            // empty history.
            if(!result)
            {
                Toast.makeText(Historial.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                finish(); //Cerrar la ventana actual
            }
		}

		protected void onCancelled() {	}
    }

	/**
	 * Holds one listing row: the numeric trip id used to request its details, the decoded origin
	 * address, and the already formatted "dd/mm/yyyy hora" text.
	 */
	public class Viaje
	{
        private int idViaje; //Id numerico
        private String dirOrigen;
        private String fechaHora;

		public Viaje(int id, String dir, String fecha) {
            idViaje = id;
			dirOrigen = dir;
			fechaHora = fecha;
        }
		
		public String getFecha(){
			return fechaHora;
		}
		
		public String getDir(){
			return dirOrigen;
		}

        public int getIdViaje(){ return idViaje; }
	}
}
