/*
 * Shows the passenger the vehicle assigned to a trip and follows it until it arrives, the trip is
 * cancelled, or another vehicle takes it over. onCreate reads trip, fare and driver data from the
 * launching extras and draws both positions on a map. It then starts ActualizaCoordenadas, which
 * polls the server every ten seconds and opens VehiculoLlego once the vehicle is within 50 metres.
 * A broadcast receiver on the "GCM" action handles pushed messages by their title: a driver
 * message, an acceptance, a delegation, a system cancellation or payment details. Each server call
 * runs in its own AsyncTask that sends a JSON body to a path under config.getURL(), and the
 * receiver and dialogs overwrite shared fields such as the trip and vehicle ids and the timers
 * that these tasks later read.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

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

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * When another vehicle accepts, ObtenerImgConductor finishes this instance and starts a new
 * ChoferAsignado with that vehicle's extras, so the fields below are rebuilt from the intent in
 * onCreate rather than updated in place.
 */
public class ChoferAsignado extends AppCompatActivity {
    public GoogleMap mapa;
    private Config config;
    private ActualizaCoordenadas actualizar;
    public Marker posicionUsuario;
	public Marker posicionVehiculo;
    /**
     * Straight-line metres between the pickup point and the vehicle. onCreate computes it first,
     * and each poll replaces it with the server's "Distancia" value; it drives both the labels and
     * the camera zoom.
     */
    public int distancia;
    double LatitudOrigen,LongitudOrigen,LatitudDestino,LongitudDestino;
    double LatitudVehiculo,LongitudVehiculo;
    /**
     * idViaje is overwritten by delegation messages. dist_estimada is the origin-to-destination
     * distance used only for the fare estimate.
     */
    public int idViaje,dist_estimada;
    int IdVehiculo;
    /**
     * imagen holds the driver photo as the text Arrays.toString gives for a byte array, for
     * example "[12, -3, 7]", or "[]" when there is none. onCreate parses it back into bytes, and
     * it is forwarded unchanged to VehiculoLlego.
     */
    public String IdGcmVehiculo, imagen;
    public double costo_estimado;
    /**
     * Several tasks and dialogs share procesar, and each one that shows a dialog replaces the
     * earlier reference, so only the most recently shown progress dialog can be dismissed through
     * it.
     */
    ProgressDialog procesar;
	private AlertDialog builder_noti;
	private View viewMensaje;
    private boolean hellegado;
    String dirOrigen,dirDestino;
    public String patente,marca,modelo,matricula,nombre,apellido,empresa,registro;
    public double calificacion;
    /**
     * Fare parameters from the extras: in the onCreate estimate, bajada is added once and ficha is
     * added once per whole block of metros metres.
     */
    double bajada,ficha;
    int metros;
    double costotiempo;
    /**
     * False until the first "ViajeDelegado" message arrives. That first message opens the waiting
     * dialog with its two-minute timer, while later ones only restart a shorter timer.
     */
    boolean delegado = false;
    /**
     * Countdown that cancels or reassigns the trip if no vehicle accepts in time. It is kept in a
     * field so that an acceptance, a system cancellation, a further delegation or the dialog's
     * cancel button can stop it.
     */
    private CountDownTimer timerDelegar;
    public int tiempoEspera;
    /**
     * Copied from the extras; only the value 1 makes ObtenerImgConductor forward the destination
     * address and coordinates to the relaunched screen.
     */
    private int EstadoDestino;
    /**
     * Trip data of the accepting vehicle, set from the "ViajeAceptado" payload and replaced by any
     * Reasignar reply; ObtenerImgConductor reads it to build the relaunch extras.
     */
    JSONObject jsonReserva = null;
    IntentFilter intentFilter;
    /**
     * Receives the pushed messages registered in onCreate. The extras carry a "titulo" that
     * selects the handling and a "mensaje" holding JSON text. Only "ViajeAceptado" is exclusive:
     * when it matches, the delegation, cancellation and "Detalle" checks are skipped.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            // An intent whose extras bundle is empty is ignored.
            if(!extras.isEmpty()){
                String titulo = extras.getString("titulo");
                if (titulo.equals("MensajeVehiculoLlego")) {
		        	// El vehículo avisó que llegó. Se muestra su mensaje con la opción de responderle
                	hellegado = true;
                	String msj = "";
                	try{ 
                        JSONObject mensaje = new JSONObject(extras.getString("mensaje"));
                		// The driver's text arrives URL-encoded in ISO-8859-1 inside the "msj"
                		// field; if the payload fails to parse or decode, the error is logged and
                		// no dialog is shown.
                		msj = URLDecoder.decode(mensaje.getString("msj"),"ISO-8859-1");
                	}catch(Exception e){ 
                		Log.e("Navegando","MensajeYaVoy "+e.toString());
                		return;
                	}
		        	// Closing any earlier notification and progress dialog first keeps a single
		        	// notification on screen when several messages arrive in a row.
		        	if(builder_noti != null)
		        		builder_noti.cancel();
		        	if(procesar != null)
		        		procesar.cancel();
    	            AlertDialog.Builder builder = new AlertDialog.Builder(ChoferAsignado.this);
    	            builder.setTitle(getString(R.string.notification));
    	            builder.setMessage(msj);
					// Reply opens the message dialog, whose send button stops position polling and
					// runs YaVoy.
					builder.setPositiveButton(getString(R.string.reply), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							crearDialogoEnviarMensaje().show();
							dialog.cancel();
						}
					});
    	            builder.setNegativeButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
    	                    dialog.cancel();
    	               }
    	            });
    	            builder_noti = builder.create();
    	            builder_noti.show();
                }
        		if (titulo.equals("ViajeAceptado")) {
                    Log.i("ChoferAsignado", "ViajeAceptado");
		            try{
		                if(procesar!=null)
		                	procesar.dismiss();
		                // The waiting countdown is stopped before the accepted data is loaded, so
		                // it cannot cancel or reassign the trip that was just taken. Any exception
		                // in this block, including a malformed payload, is silently dropped.
		                timerDelegar.cancel();
                        jsonReserva = new JSONObject(extras.getString("mensaje"));
                        ObtenerImgConductor verimg = new ObtenerImgConductor();
                        // The photo is fetched by driver id; when the download ends,
                        // ObtenerImgConductor relaunches this screen with the accepted vehicle's
                        // data.
                        verimg.execute(jsonReserva.getString("idConductor"));
		            }catch(Exception ex){}		        		
        		}else{
            		// First delegation only: polling for the old vehicle stops and the waiting
            		// dialog opens. The flag is set before parsing, so a repeated first message
            		// cannot open a second dialog even when its payload fails to parse.
            		if(titulo.equals("ViajeDelegado") && delegado == false){
            			delegado = true;
                        //Cancelo la tarea de Actualizar las coordenadas
                        if (actualizar != null)
                            actualizar.cancel(true);
            			//Obtengo los datos del vehiculo delegado
    		            try{
    		            	//Cargo los datos en JSON
    		            	JSONObject delegado = new JSONObject(extras.getString("mensaje"));
    		            	// The vehicle and trip ids from the payload replace the current ones,
    		            	// so later cancellations are sent for the new pair.
    		            	IdVehiculo = delegado.getInt("IdVehiculo");
    		            	idViaje = delegado.getInt("IdViaje");
    		            	crearDialogoViajeDelegado();
    		            }catch(Exception ex){
    	    				Log.e("ChoferAsignado",ex.toString()); 		            	
    		            	return;
    		            }    		            
        			}
            		else if(titulo.equals("ViajeDelegado") && delegado == true){
		        		try{
		        	    	//Cargo los datos en JSON
		        	    	JSONObject delegado = new JSONObject(extras.getString("mensaje"));
		        	    	// Later delegations also list the nearby vehicles still to be tried,
		        	    	// both by id and by push id, plus the passenger's push id; these are
		        	    	// captured as finals for the countdown below.
		        	    	final int idVehiculo = delegado.getInt("IdVehiculo");
		        	    	idViaje = delegado.getInt("IdViaje");
		        	    	final String idGCMFaltantes = delegado.getString("IdGCMCercanos_faltantes");
		        	    	final String idFaltantes = delegado.getString("IdCercanos_faltantes");
		        	    	final String idGCMPasajero = delegado.getString("IdGCMPasajero");
		    	            // The previous countdown is replaced by a 20-second one. If it runs
		    	            // out and the remaining-id list is the empty string, the trip is
		    	            // cancelled for the delegated vehicle; otherwise Reasignar sends the
		    	            // remaining candidates to the server.
		    	            timerDelegar.cancel();
		    	            timerDelegar = new CountDownTimer (20000,1000) {
						    public void onTick(long millisUntilFinished) {
						    }
						    public void onFinish() {
						    	if(idFaltantes.equals("")){
						    		CancelarViaje cancelacion = new CancelarViaje();
						    		cancelacion.execute(idViaje,idVehiculo);
						    	}else {
						    		try {
						    			// The request body repeats the trip id and both candidate
						    			// lists exactly as they were received in the delegation
						    			// payload.
						    			JSONObject dato = new JSONObject();
						    			dato.put("Clave", "YOUR_SERVICE_KEY");
						    			dato.put("IdViaje", idViaje);
						    			dato.put("IdCercanos_faltantes",idFaltantes);
						    			dato.put("IdGCMCercanos_faltantes",idGCMFaltantes);
						    			dato.put("IdGCMPasajero",idGCMPasajero);
						    			Reasignar reasignar = new Reasignar();
						    			reasignar.execute(dato.toString());
						    		} catch (JSONException e) {
						    			e.printStackTrace();
						    		}						    		
						    	}							    	
	    			        }
			    	     };
			    	     timerDelegar.start();
				    }catch(Exception ex){
						Log.e("ReservaAvanzada2",ex.toString());
						return;
				    }            			
        		}
        		if (titulo.equals("ViajeCanceladoSistema")) {
                    Log.i("ChoferAsignado", "ViajeCanceladoSistema");
		            // A system cancellation stops the waiting countdown and the polling before the
		            // trip is cancelled on the server, so neither can fire afterwards.
		            if(timerDelegar != null)
		            	timerDelegar.cancel();
                    //Cancelo la tarea de Actualizar las coordenadas
                    if (actualizar != null)
                        actualizar.cancel(true);
    	    		CancelarViaje cancelacion = new CancelarViaje();
    	    		cancelacion.execute(idViaje,IdVehiculo);
        		}
                if (titulo.equals("Detalle")) {
                    try {
                        // "Detalle" carries a "Detalles" object that is handed to
                        // iniciarDetallePago; a payload that is not valid JSON is ignored.
                        JSONObject json = new JSONObject(extras.getString("mensaje"));
                        iniciarDetallePago((JSONObject) json.get("Detalles"));
                    } catch (JSONException e) {
                    }
                }
        	}
        }
        }
	};

    /**
     * Downloads the accepted driver's photo and then replaces this screen with a new
     * ChoferAsignado for the accepted vehicle. The bytes travel as text through publishProgress,
     * and onProgressUpdate stores them in imagen on the UI thread before onPostExecute builds the
     * extras.
     */
    private class ObtenerImgConductor extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean resul = true;
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse resp = null;
            try {
                // HTTP PUT with a JSON body holding the driver id from params[0].
                HttpPut put = new HttpPut(config.getURL() + "/usuario/reserva/obtener_imagen_conductor.php?");
                put.setHeader("content-type", "application/json");
                // Socket and connection timeouts are 20 seconds here, half those of the other
                // requests in this class.
                put.getParams().setParameter("http.socket.timeout", 20000);
                put.getParams().setParameter("http.connection.timeout", 20000);

                JSONObject img = new JSONObject();
                img.put("Clave", "YOUR_SERVICE_KEY");
                img.put("Id", params[0]);

                StringEntity entity = new StringEntity(img.toString());
                put.setEntity(entity);

                resp = httpClient.execute(put);

                try {
                    // Arrays.toString turns the body into text such as "[-1, 40, 0]", the format
                    // that onCreate parses back. Any failure, whether reading the body or
                    // connecting, publishes "[]" so the relaunch still goes ahead without a photo;
                    // the result is true on every path.
                    byte[] imagen = EntityUtils.toByteArray(resp.getEntity());
                    publishProgress(Arrays.toString(imagen));
                } catch (Exception e) {
                    publishProgress("[]");
                    resul = true;
                }
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                publishProgress("[]");
                resul = true;
            }
            return resul;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            imagen = values[0];
        }

        @Override
        protected void onPreExecute() {
            //Inicializo el dialogo
            procesar = ProgressDialog.show(ChoferAsignado.this, getString(R.string.dialog_procesando_tit ), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();

            // Each key read below must be present in the accepted-trip JSON. A missing one aborts
            // the relaunch and shows the error toast instead, leaving this screen open.
            try {
                jsonReserva.put("foto", imagen);
                Intent intent= new Intent(ChoferAsignado.this, ChoferAsignado.class);

                Bundle b = new Bundle();

                b.putInt("IdViaje",idViaje);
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
                b.putInt("EstadoDestino",EstadoDestino);
                // Destination fields are forwarded only when EstadoDestino is 1. Otherwise the new
                // screen reads zero coordinates and a null address, which onCreate treats as no
                // destination: a $0.00 estimate and "No definido".
                if(EstadoDestino == 1) {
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

                Toast.makeText(ChoferAsignado.this, getString(R.string.vechile_assigned), Toast.LENGTH_LONG).show();
                finish();
                startActivity(intent);
            }catch (Exception e){
                Toast.makeText(ChoferAsignado.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the nearby-vehicle candidates still to be tried for a delegated trip once its
     * 20-second countdown ends.
     */
    private class Reasignar extends AsyncTask<String, JSONObject, Boolean> {
	    @Override
		protected Boolean doInBackground(String... params) {
			boolean resul = true;
	        JSONObject dato_enviar = null;
	        try {
	        	// params[0] is the JSON text built in the countdown; if it does not parse, no
	        	// request is made and the result is false.
	        	dato_enviar = new JSONObject(params[0].toString());
	        } catch (JSONException e1) {
	        	Log.e("JSONObjectWebService", "Error!", e1);
	        	resul = false;
	        	return resul;
	        }
			HttpClient httpClient = new DefaultHttpClient();
			HttpResponse resp = null;
	        try {
	        	HttpPost post = new HttpPost(config.getURL() + "/usuario/reserva_avanzada/reasignar.php");
	            post.setHeader("content-type", "application/json");
	            post.getParams().setParameter("http.socket.timeout", 40000); 
	            post.getParams().setParameter("http.connection.timeout", 40000);

	            StringEntity entity = new StringEntity(dato_enviar.toString());
	            post.setEntity(entity);
	            
	            resp = httpClient.execute(post);
	            String respStr = EntityUtils.toString(resp.getEntity());
	            JSONObject respJSON = new JSONObject(respStr);
	            // The parsed reply replaces jsonReserva whether or not it has "OK"; a failed
	            // request or a reply that is not JSON leaves jsonReserva unchanged.
	            boolean ok = respJSON.has("OK");
	            if (ok){
		            publishProgress(respJSON);
	            	resul = true;
	            }else { 
		            publishProgress(respJSON);
	            	resul = false;
	            }
	        }catch (Exception ex) {
	        	Log.e("ServicioRest", "Error!", ex);
	        	resul = false;
	        }
	        return resul;
	    }
	    @Override
	    protected void onProgressUpdate(JSONObject... values) {
	    	jsonReserva = values[0];
	    }
	    @Override
	    protected void onPreExecute() {
	    }
	    @Override
	    protected void onPostExecute(Boolean result) {
	        if (result) {	        	
	        }
	    }
	    @Override
	    protected void onCancelled() {
	    }
	}
    /**
     * Below 1000 the value is shown in whole metres, so 850 gives "850 mts". Otherwise it is shown
     * in kilometres with two decimals, so 1500 gives "1.50 kms", with the decimal separator of the
     * default locale.
     */
    public String formato_distancia(int metros){
		return (metros < 1000 ? metros + " mts" : String.format("%.2f", ((double)metros)/ 1000)+" kms");
    }

    /**
     * Splits seconds into hours, minutes and seconds, dropping the hours under one hour and the
     * minutes under one minute. For 3725, min_aux is 62 and seg is 5, then hs is 1 and min is 2,
     * giving "1 hs 2 min 5 seg". 125 gives "2 min 5 seg", and 45 gives "45 seg".
     */
    public String formato_tiempo(int espera){
    	//Tiempo de Espera
        int min_aux = espera / 60;
        int seg = espera - (min_aux * 60);
        String texto_espera;
        if(min_aux >= 60){
	        int hs = min_aux / 60;
	        int min = min_aux - (hs * 60);
	        texto_espera = hs + " hs " + min + " min " + seg + " seg";
        }else
        	if(min_aux == 0)
        		texto_espera = seg + " seg";
        	else
        		texto_espera = min_aux + " min " + seg + " seg";
        
        return texto_espera;
    }
    /**
     * Estimates arrival time from distance at a constant 8 m/s; the int cast truncates, so 1000
     * metres give 125 seconds, shown as "2 min 5 seg".
     */
    public String calcular_espera(int distancia){
		float velocidad;
		velocidad = 8; //m/s
		int espera = (int) (distancia / velocidad);

		return formato_tiempo(espera);
	}

	/**
	 * Picks a zoom band from the distance so both markers fit, for example 750 metres falls under
	 * 1000 and gives zoom 15. Distances of 50000 metres or more match no band and keep zoom 0, the
	 * widest view. The camera is animated with bearing 0, so north is up.
	 */
	public void ubicarCamara(LatLng ubicacion, int distancia){
    	int zoom = 0;
    	if(distancia < 50)
    		zoom = 19;
    	else
    		if(distancia < 100)
    			zoom = 18;
    		else
    			if(distancia < 200)
    				zoom = 17;
    			else
    				if(distancia < 500)
    					zoom = 16;
    				else
    					if(distancia < 1000)
    						zoom = 15;
    					else
    						if(distancia < 2000)
    							zoom = 14;
    						else
    							if(distancia < 4000)
    								zoom = 13;
    							else
    								if(distancia < 5000)
    									zoom = 12;
    								else
    									if(distancia < 10000)
    										zoom = 11;
    									else
    										if(distancia < 20000)
    											zoom = 10;
    										else
    											if(distancia < 50000)
    												zoom = 9;
    	
    	CameraPosition camPos = new CameraPosition.Builder().target(ubicacion).zoom(zoom).bearing(0).build();
    	CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(camPos);
    	mapa.animateCamera(camUpd3);
	}

    /**
     * Polls the server with the pickup coordinates and vehicle id until the vehicle is within 50
     * metres. The parameters are latitude, longitude and vehicle id as Doubles; the caller also
     * passes the trip id as a fourth value.
     */
    private class ActualizaCoordenadas extends AsyncTask<Double, JSONObject, Boolean> {
        @Override
        protected Boolean doInBackground(Double... params) {
            boolean resul = true;
    	    double Latitud = params[0];
    	    double Longitud = params[1];
    	    // This local shadows the int field of the same name and holds the vehicle id as a
    	    // double.
    	    double IdVehiculo = params[2];
    	    JSONObject respJSON = null;
    	    HttpClient httpClient = null;
    	    HttpResponse resp = null;
    	    // The loop has no round limit; it ends only when the task is cancelled or the vehicle
    	    // is close enough.
    	    while(true) {
                try {
                	//10 segundos
                    Thread.sleep(10000);
                    // Cancellation is checked only right after each sleep. An interrupt from
                    // cancel(true) lands in the catch below, and the loop sleeps once more before
                    // it sees the flag.
                    if(isCancelled()){
                    	resul = false;
                        break;
                    }
                    	
                    httpClient = new DefaultHttpClient();
                    HttpPut put = new HttpPut(config.getURL()+"/usuario/chofer_asignado/actualizar_posicion.php");

                    put.setHeader("content-type", "application/json");
                    put.getParams().setParameter("http.socket.timeout", 40000);
                    put.getParams().setParameter("http.connection.timeout", 40000);

                    JSONObject dato = new JSONObject();
                    dato.put("Clave", "YOUR_SERVICE_KEY");
                    dato.put("LatitudUsuario", Latitud);
                    dato.put("LongitudUsuario", Longitud);
                    dato.put("IdVehiculo", IdVehiculo);

                    StringEntity entity = new StringEntity(dato.toString());
                    put.setEntity(entity);

                    resp = httpClient.execute(put);
                    String respStr = EntityUtils.toString(resp.getEntity());
                    // Connection failures and replies that are not JSON fall into the catch and
                    // are retried on the next round, as are replies with an "error" key.
                    respJSON = new JSONObject(respStr);
                    
                    if (respJSON.has("error"))
    	                continue;
                    
                    // 50 metres is the arrival threshold: farther readings update the screen and
                    // polling continues, while 50 or closer ends the task with true. A reply
                    // without "Distancia" throws and is retried.
                    if(respJSON.getInt("Distancia") > 50){
                        publishProgress(respJSON);
                        continue;
                    }
                    resul = true;
                    break;
                } catch (Exception ex) {
                    Log.e("ServicioRest", "Error!", ex);
                }
	        }
            return resul;
        }
        @Override
        protected void onProgressUpdate(JSONObject... values) {
            // Runs on the UI thread for each far-away reading. It stores the vehicle position in
            // the fields later forwarded to VehiculoLlego, refreshes the labels, moves the vehicle
            // marker and recentres the camera. A missing key stops the update at that point.
            try {  
            	LatitudVehiculo = values[0].getDouble("Latitud");
            	LongitudVehiculo = values[0].getDouble("Longitud");

            	TextView textDistancia = (TextView)findViewById(R.id.distancia);
        		TextView textTiempo = (TextView)findViewById(R.id.tiempo);

        	    distancia = values[0].getInt("Distancia");
                textDistancia.setText(formato_distancia(distancia));
        		textTiempo.setText(calcular_espera(distancia));
            	//Actualizo el marcador con la nueva ubicación.
            	posicionVehiculo.setPosition(new LatLng(LatitudVehiculo, LongitudVehiculo));
        	    //Reubico en el mapa el usuario y el vehículo asignado
        	    ubicarCamara(new LatLng((LatitudOrigen+LatitudVehiculo)/2,(LongitudOrigen+LongitudVehiculo)/2),distancia);
            } catch (JSONException e) {
            }
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Boolean result) {
        	// True means the vehicle came within 50 metres, so the same extras as the manual
        	// confirm dialog go to VehiculoLlego and this screen closes. On false the phone
        	// vibrates for one second, plays the cancellation tone and returns to Reservar.
        	if (result){
                if(actualizar!=null)
                	actualizar.cancel(true);
                Intent intent = new Intent(ChoferAsignado.this, VehiculoLlego.class);

                Bundle b = new Bundle();
                b.putInt("IdViaje",idViaje);
                b.putInt("IdVehiculo",IdVehiculo);
                b.putString("IdGcmVehiculo",IdGcmVehiculo);
                b.putDouble("LatitudVehiculo", LatitudVehiculo);
                b.putDouble("LongitudVehiculo", LongitudVehiculo);
                b.putDouble("LatitudOrigen", LatitudOrigen);
                b.putDouble("LongitudOrigen", LongitudOrigen);
                b.putDouble("LatitudDestino", LatitudDestino);
                b.putDouble("LongitudDestino", LongitudDestino);
                b.putString("DirOrigen", dirOrigen);
                b.putString("DirDestino", dirDestino);
                b.putDouble("Bajada", bajada);
                b.putDouble("Ficha", ficha);
                b.putInt("Metros", metros);
                b.putDouble("CostoTiempo", costotiempo);
                b.putString("Patente", patente);
                b.putString("Marca", marca);
                b.putString("Modelo", modelo);
                b.putString("Matricula", matricula);
                b.putString("Registro", registro);
                b.putString("Nombre", nombre);
                b.putString("Apellido", apellido);
                b.putDouble("Calificacion", calificacion);
                b.putString("Imagen", imagen);
                b.putString("Empresa", empresa);

                intent.putExtras(b);
                startActivity(intent);
            	Toast.makeText(ChoferAsignado.this,getString(R.string.vechicle_arrived), Toast.LENGTH_LONG).show();
                finish();
        	}else{
        		//Alarma Sonido
                Vibrator   v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if(v!=null)
                	v.vibrate(1 * 1000);
                
                MediaPlayer tono = null;	       	
                tono = MediaPlayer.create(ChoferAsignado.this, R.raw.cancelado);
                
                if(tono!=null){
                	tono.start();
                	tono.start();
                }	
                
                Intent intent = new Intent(ChoferAsignado.this, Reservar.class);
                startActivity(intent);
            	Toast.makeText(ChoferAsignado.this, getString(R.string.no_cars_near), Toast.LENGTH_LONG).show();
                finish();
        	}
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Sends the passenger's reply to the vehicle for the current trip and vehicle ids, using
     * HttpURLConnection with 40-second connect and read timeouts. It reads the whole reply line by
     * line, and an "OK" key means success.
     */
    private class YaVoy extends AsyncTask<String, Double, Boolean> {
	    @Override
		protected Boolean doInBackground(String... params) {
			boolean resul = true;
	        HttpURLConnection connection = null;
	        try {
	        	URL url = new URL(config.getURL()+"/usuario/vehiculo_llego/ya_voy.php");
	        	connection = (HttpURLConnection) url.openConnection();
	        	connection.setConnectTimeout(40000);
	        	connection.setReadTimeout(40000);
	        	connection.setRequestProperty("Content-Type","application/json");
	        	connection.setRequestMethod("POST");
	        	connection.setDoInput(true);
	        	connection.setDoOutput(true);
	        	connection.connect();
                
	        	JSONObject dato = new JSONObject();
                dato.put("Clave", "YOUR_SERVICE_KEY");
	        	dato.put("IdViaje", idViaje);
	        	dato.put("IdVehiculo", IdVehiculo);
	        	// The text is URL-encoded in ISO-8859-1, the same encoding the receiver uses to
	        	// decode incoming driver messages.
	        	dato.put("Mensaje", URLEncoder.encode(params[0],"ISO-8859-1"));
	        	
	        	DataOutputStream wr = new DataOutputStream(connection.getOutputStream ());
	        	// writeBytes keeps only the low byte of each char, so the body must be ASCII;
	        	// URL-encoding the message and using only numbers for the other fields keeps it
	        	// so.
	        	wr.writeBytes(dato.toString());
	        	wr.flush ();
	        	wr.close ();

	        	InputStream is = new BufferedInputStream(connection.getInputStream());
        		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        	    StringBuilder respStr = new StringBuilder();
        	    String line = "";
        	    while ((line = reader.readLine()) != null)
        	    	respStr = respStr.append(line+"\n");
        	    reader.close();
        	    JSONObject respJSON = new JSONObject(respStr.toString());
	        	
	            boolean ok = respJSON.has("OK");
	            if (ok)
	            	resul = true;
	            else
	            	resul = false;
	        }catch (Exception ex) {
	        	Log.e("ServicioRest", "Error!", ex);
	        	resul = false;
	        }finally {
	        	// disconnect runs in finally, so the connection is released whether the request
	        	// succeeded or threw.
	        	if (connection != null)
	        		connection.disconnect();
	        }
	        return resul;
	    }
	    @Override
	    protected void onProgressUpdate(Double... values) {
	    }
	    @Override
	    protected void onPreExecute() {
	        procesar = ProgressDialog.show(ChoferAsignado.this, getString(R.string.dialog_procesando_tit ), getString(R.string.dialog_procesando_msj), true);
	    }
	    @Override
	    protected void onPostExecute(Boolean result) {
	        procesar.dismiss();
	        if (result)
		    	Toast.makeText(ChoferAsignado.this,getString(R.string.sent_message), Toast.LENGTH_LONG).show();
	        else
		    	Toast.makeText(ChoferAsignado.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();

            // Polling was stopped before the reply was sent, so it is restarted here from the
            // pickup coordinates and current ids whatever the outcome.
            actualizar = new ActualizaCoordenadas();
            actualizar.execute(LatitudOrigen,LongitudOrigen,Double.valueOf(IdVehiculo),Double.valueOf(idViaje));
	    }
	    @Override
	    protected void onCancelled() {
	    }
	}
    
    /**
     * Cancels the trip on the server for the trip id in params[0] and the vehicle id in params[1].
     * Every caller passes idViaje and IdVehiculo as they stand at call time, except the 20-second
     * delegation countdown, which passes the delegated vehicle's id.
     */
    private class CancelarViaje extends AsyncTask<Integer, Void, Boolean>{
	    @Override
		protected Boolean doInBackground(Integer... params) {
			boolean resul = true;
	        HttpClient httpClient = new DefaultHttpClient();
	        HttpResponse resp = null;
	        try {
	        	HttpPut put = new HttpPut(config.getURL()+"/usuario/chofer_asignado/cancelar_viaje.php?");
	            put.setHeader("content-type", "application/json");
	            put.getParams().setParameter("http.socket.timeout", 40000); 
	            put.getParams().setParameter("http.connection.timeout", 40000);

	            JSONObject dato = new JSONObject();
                dato.put("Clave", "YOUR_SERVICE_KEY");
	            dato.put("IdViaje", params[0]);
	            dato.put("IdVehiculo", params[1]);
	            // penaliza is read when the body is built, so a cancellation made after 280
	            // seconds on this screen is sent as penalised.
	            dato.put("Penaliza", penaliza);

	            StringEntity entity = new StringEntity(dato.toString());
	            put.setEntity(entity);
	            
	            resp = httpClient.execute(put);
	            String respStr = EntityUtils.toString(resp.getEntity());
	            JSONObject respJSON = new JSONObject(respStr);
	            boolean ok = respJSON.has("OK");
	            if (ok)
	            	resul = true;
	            else
	            	resul = false;
	        }catch (Exception ex) {
	        	Log.e("ServicioRest", "Error!", ex);
	        	resul = false;
	        }
	        return resul;
	    }
	    @Override
	    protected void onProgressUpdate(Void... values) {
	    }
	    @Override
	    protected void onPreExecute() {
	        procesar = ProgressDialog.show(ChoferAsignado.this, getString(R.string.dialog_procesando_tit), getString(R.string.dialog_procesando_msj), false);
	    }
	    @Override
	    protected void onPostExecute(Boolean result) {
	        procesar.dismiss();
            // On failure only an error toast is shown; nothing else changes and this screen stays
            // open.
            if (!result) {
                Toast.makeText(ChoferAsignado.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                return;
            }

            //Alarma Sonido
            Vibrator   v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            if(v!=null)
                v.vibrate(1 * 1000);

            MediaPlayer tono = null;
            tono = MediaPlayer.create(ChoferAsignado.this, R.raw.cancelado);

            if(tono != null){
                // The player is released once the tone finishes, since no reference to it is kept.
                tono.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                tono.start();
                tono.start();
            }

            // When penalised, the screen stays open after a successful cancellation; otherwise the
            // passenger goes back to Reservar and this screen closes.
            if(!penaliza) {
                Intent intent = new Intent(ChoferAsignado.this, Reservar.class);
                startActivity(intent);

                Toast.makeText(ChoferAsignado.this, getString(R.string.trip_canceled), Toast.LENGTH_LONG).show();
                finish();
            }
	    }
	    @Override
	    protected void onCancelled() {
	    }
	}

	/**
	 * Builds the reply dialog. Empty text only shows a toast and leaves polling running; non-empty
	 * text stops polling, which YaVoy restarts when it finishes, and sends the message.
	 */
	public Dialog crearDialogoEnviarMensaje() {  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The inflated view is kept in a field so the positive button's listener can find the text
		// box in it.
		viewMensaje = getLayoutInflater().inflate(R.layout.dialogo_enviar_mensaje, null);
		builder.setView(viewMensaje);
		builder.setTitle(getString(R.string.dialog_mensaje_tit));
        builder.setPositiveButton(getString(R.string.dialog_mensaje_aceptar), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.i("Dialogos", "Confirmación Aceptada.");
				EditText textContenido = (EditText) viewMensaje.findViewById(R.id.TextContenido);
				String texto = textContenido.getText().toString();
				if (texto.equals("")) {
					Toast.makeText(ChoferAsignado.this, getString(R.string.dialog_mensaje_vacio), Toast.LENGTH_LONG).show();
				} else {
                    if (actualizar != null)
                        actualizar.cancel(true);
					YaVoy yavoy = new YaVoy();
					yavoy.execute(texto);
					dialog.cancel();
				}
			}
		});
        builder.setNegativeButton(getString(R.string.dialog_mensaje_cancelar), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();  
            }  
        });
        return builder.create();  
	}
    /**
     * Shows a non-cancelable waiting dialog while the server offers the trip to another vehicle.
     * Its button cancels the trip at once and stops the countdown; a later acceptance or
     * delegation message also stops or replaces that countdown.
     */
    public void crearDialogoViajeDelegado (){
        //Inicializo el dialogo
        procesar = new ProgressDialog(this);
        procesar.setTitle(getString(R.string.dialog_procesando_tit ));
        procesar.setMessage(getString(R.string.delegated_trip));
        procesar.setIndeterminate(true);
        procesar.setCancelable(false);
        procesar.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel_trip), new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        		dialog.cancel();
        		CancelarViaje cancelacion = new CancelarViaje();
        		cancelacion.execute(idViaje,IdVehiculo);
        		procesar.dismiss();
        		timerDelegar.cancel();
        	}
        });
        procesar.show();
        // Two minutes, 120000 ms, with ticks ignored: when it ends, the dialog is closed and the
        // trip is cancelled for the current ids.
        timerDelegar = new CountDownTimer (120000,1000) {
        	public void onTick(long millisUntilFinished) {
        	}
			public void onFinish() {
				procesar.dismiss();
	    		CancelarViaje cancelacion = new CancelarViaje();
	    		cancelacion.execute(idViaje,IdVehiculo);
	        }
        };
        timerDelegar.start();
    }
    
    /**
     * Confirmation used by both the cancel button and the back key. Accepting stops polling before
     * CancelarViaje runs, so a late arrival reading cannot open VehiculoLlego after the
     * cancellation.
     */
    public Dialog crearDialogoCancelacion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.cancel_trip_dialog));
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Aceptada.");
                //Cancelo la tarea de Actualizar las coordenadas
                if (actualizar != null)
                    actualizar.cancel(true);
                dialog.cancel();
	    		CancelarViaje cancelacion = new CancelarViaje();
	    		cancelacion.execute(idViaje,IdVehiculo);
            }  
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Cancelada.");
                dialog.cancel();  
            }  
        });
        return builder.create();  
	}
    /**
     * Lets the passenger confirm arrival without waiting for the 50-metre check. The extras must
     * match those built in ActualizaCoordenadas.onPostExecute, since both paths open
     * VehiculoLlego.
     */
    public Dialog crearDialogoContinuar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.confirm_car_arrived));
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Aceptada.");
                //Cancelo la tarea de Actualizar las coordenadas
                if (actualizar != null)
                    actualizar.cancel(true);

                // Polling was cancelled just above, so the vehicle position forwarded here is the
                // last one received.
                Intent intent= new Intent(ChoferAsignado.this, VehiculoLlego.class);

                Bundle b = new Bundle();
                b.putInt("IdViaje",idViaje);
                b.putInt("IdVehiculo",IdVehiculo);
                b.putString("IdGcmVehiculo",IdGcmVehiculo);
                b.putDouble("LatitudVehiculo", LatitudVehiculo);
                b.putDouble("LongitudVehiculo", LongitudVehiculo);
                b.putDouble("LatitudOrigen", LatitudOrigen);
                b.putDouble("LongitudOrigen", LongitudOrigen);
                b.putDouble("LatitudDestino", LatitudDestino);
                b.putDouble("LongitudDestino", LongitudDestino);
                b.putString("DirOrigen", dirOrigen);
                b.putString("DirDestino", dirDestino);
                b.putDouble("Bajada", bajada);
                b.putDouble("Ficha", ficha);
                b.putInt("Metros", metros);
                b.putDouble("CostoTiempo", costotiempo);
                b.putString("Patente", patente);
                b.putString("Marca", marca);
                b.putString("Modelo", modelo);
                b.putString("Matricula", matricula);
                b.putString("Registro", registro);
                b.putString("Nombre", nombre);
                b.putString("Apellido", apellido);
                b.putDouble("Calificacion", calificacion);
                b.putString("Imagen", imagen);
                b.putString("Empresa", empresa);

                intent.putExtras(b);
                startActivity(intent);
                finish();

                dialog.cancel();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int id) {
                Log.i("DialogosRA", "Confirmación Cancelada.");

                dialog.cancel();  
            }  
        });
        return builder.create();  
	}
	@Override  
    public boolean onKeyUp(int keyCode, KeyEvent event){  
        // Back opens the cancellation confirmation; super is not called, so the default back
        // handling that finishes the activity does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Dialog confCancel = crearDialogoCancelacion();
            confCancel.show();  
        }  
        return false;  
    }
    /**
     * Becomes true 280 seconds after this screen is created; CancelarViaje sends it and, when it
     * is true, keeps the screen open after cancelling.
     */
    boolean penaliza;
    Timer timer;
    checkPenaliza task;
    /**
     * Runs on the Timer's own thread, so the flag is set through runOnUiThread, the thread where
     * the dialogs and tasks that start cancellations read it.
     */
    class checkPenaliza extends TimerTask {
        public void run() {
            runOnUiThread(new Runnable(){
                public void run() {
                    penaliza = true;
                }
            });
        }
    };
	/**
	 * Restores all trip data from the launching extras, draws the screen and starts polling. The
	 * map must be obtained before the markers and ubicarCamara use it, and IdVehiculo must be read
	 * from the extras before ActualizaCoordenadas is started with it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chofer_asignado);

        //Inicializo el temporizador para penalizar la cancelación del viaje
        penaliza = false;
        // The count starts when this screen is created, so a relaunch after a new acceptance
        // starts a fresh 280 seconds.
        timer = new Timer();
        task = new checkPenaliza();
        //Pasados 280 segundos la cancelación del viaje pasa a penalizarse
        timer.schedule(task, 280000);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);

        intentFilter = new IntentFilter();

        //Broadcast Intent
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("GCM");
        registerReceiver(intentReceiver,intentFilter, Manifest.permission.C2D_MESSAGE, null);

        config = (Config) getApplicationContext();
        // The open flag on the application object is set here and in onResume and cleared in
        // onDestroy.
        config.setOpen(true);
		 
		Button btnCancelar = (Button) findViewById(R.id.BtnCancelarViaje);
        Button btnContinuar = (Button) findViewById(R.id.BtnContinuarViaje);
		 
		TextView textDirOrigen = (TextView)findViewById(R.id.dirOrigen);
		TextView textDirDestino = (TextView)findViewById(R.id.dirDestino);
		TextView textCostoAprox = (TextView)findViewById(R.id.costoAprox);
		TextView textNombreChofer = (TextView)findViewById(R.id.textNombreChofer);
		TextView textNombreEmpresa = (TextView)findViewById(R.id.textNombreEmpresa);
		TextView textDistancia = (TextView)findViewById(R.id.distancia);
		TextView textTiempo = (TextView)findViewById(R.id.tiempo);
        ImageView foto = (ImageView) findViewById(R.id.FotoCond);
        RatingBar ratingChofer = (RatingBar)findViewById(R.id.ratingChofer);

        //Obtenemos una referencia al mapa.
        mapa = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        //Recupero los datos enviados
        Bundle bundle = this.getIntent().getExtras();
        idViaje = bundle.getInt("idViaje");
        dirOrigen = bundle.getString("DirOrigen");
        dirDestino = bundle.getString("DirDestino");
        nombre = bundle.getString("Nombre");
        apellido = bundle.getString("Apellido");
        calificacion = bundle.getDouble("Calificacion");
        empresa = bundle.getString("Empresa");
        metros = bundle.getInt("Metros");
        bajada = bundle.getDouble("Bajada");
        ficha = bundle.getDouble("Ficha");
        costotiempo = bundle.getDouble("CostoTiempo");
        LatitudDestino = bundle.getDouble("LatitudDestino");
        LongitudDestino = bundle.getDouble("LongitudDestino");
        LatitudOrigen = bundle.getDouble("LatitudOrigen");
        LongitudOrigen = bundle.getDouble("LongitudOrigen");
        LatitudVehiculo = bundle.getDouble("LatitudVehiculo");
        LongitudVehiculo = bundle.getDouble("LongitudVehiculo");
        EstadoDestino=0;
        EstadoDestino=bundle.getInt("EstadoDestino");

        // Zero destination coordinates mean no destination was given, so no fare estimate is made
        // and $0.00 is shown.
        if (LatitudDestino == 0 && LongitudDestino == 0){
            //Precio taxi
            costo_estimado = 0;
        }else{
            //Distancia lineal
            double radioTierra = 6370947; //en metros
            double latOri = LatitudOrigen * Math.PI / 180;
            double longOri = LongitudOrigen * Math.PI / 180;
            double latDes = LatitudDestino * Math.PI / 180;
            double longDes = LongitudDestino * Math.PI / 180;

            // Great-circle distance by the spherical law of cosines on an Earth radius of 6370947
            // m: c is the central angle in radians, and radius times c is the arc length in
            // metres.
            double c = Math.acos(Math.sin(latOri) * Math.sin(latDes) +
            Math.cos(latOri) * Math.cos(latDes) * Math.cos(longOri - longDes));
			dist_estimada = (int) (radioTierra * c);

            //Precio taxi
            if(metros != 0 && bajada != 0 && ficha != 0){
                // dist_estimada/metros is integer division, so only whole blocks count. For 2500 m
                // with metros 200, bajada 30 and ficha 2, the blocks are 12 and the estimate is 30
                // + 12 × 2 = 54. Any zero parameter gives 0, which also avoids a division by zero.
                costo_estimado = (bajada + ((dist_estimada/metros)*ficha));
            }else{
                costo_estimado = 0;
            }
        }
        //Muestro los datos recuperados

        //Decodifico la dirección y la muestro
        try {
            // Addresses and names arrive URL-encoded in ISO-8859-1; a null destination address is
            // shown as "No definido".
            textDirOrigen.setText(URLDecoder.decode(dirOrigen, "ISO-8859-1"));
            if(dirDestino!=null) {
                textDirDestino.setText(URLDecoder.decode(dirDestino, "ISO-8859-1"));
            }else {
                textDirDestino.setText("No definido");
            }
            textNombreChofer.setText(URLDecoder.decode(nombre, "ISO-8859-1")+" "+URLDecoder.decode(apellido, "ISO-8859-1"));
            textNombreEmpresa.setText(URLDecoder.decode(empresa, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            textDirOrigen.setText(dirDestino);
            if(dirDestino!=null) {
                textDirDestino.setText(dirDestino);
            }else {
                textDirDestino.setText("No definido");
            }
            textNombreChofer.setText(nombre+" "+apellido);
            textNombreEmpresa.setText(empresa);
            Log.e("utf8", "conversion", e);
        }
        // Formatted with two decimals in the default locale.
        textCostoAprox.setText("$" + String.format("%.2f", costo_estimado));
        ratingChofer.setRating((float)(calificacion));

        //Muestro la foto del chofer
        imagen = bundle.getString("Imagen");

        // The photo text must be "[]" or in the Arrays.toString form. Stripping the brackets of
        // "[12, -3]" gives "12, -3", which splits into "12" and " -3"; each is trimmed and parsed
        // as a signed byte.
        if (imagen != null && !imagen.equals("[]")) {
            //Elimino los caracteres especiales de inicio y fin del string.
            String[] valores = imagen.substring(1, imagen.length() - 1).split(",");
            //Creo y lleno el array de byte
            byte[] bytes = new byte[valores.length];
            for (int i = 0, len = bytes.length; i < len; i++) {
                bytes[i] = Byte.valueOf(valores[i].trim());
            }
            //Creo y lleno un bitmap con el array de byte creado previamente
            Bitmap img2 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            //Muestro la imagen
            foto.setImageBitmap(img2);
        }


        final UiSettings set = mapa.getUiSettings();
        set.setZoomControlsEnabled(false);
        set.setMyLocationButtonEnabled(false);

	    //Ubico en el mapa el usuario y el vehículo asignado
        //Distancia lineal
        double radioTierra = 6370947; //en metros
        double latOri = LatitudOrigen * Math.PI / 180;
        double longOri = LongitudOrigen * Math.PI / 180;
        double latVeh = LatitudVehiculo * Math.PI / 180;
        double longVeh = LongitudVehiculo * Math.PI / 180;

        double c = Math.acos(Math.sin(latOri) * Math.sin(latVeh) +
                Math.cos(latOri) * Math.cos(latVeh) * Math.cos(longOri - longVeh));
        // Initial pickup-to-vehicle distance, using the same formula as the fare estimate; polling
        // later replaces it with the server's value.
        distancia = (int) (radioTierra * c);
        
        textDistancia.setText(formato_distancia(distancia));
		textTiempo.setText(calcular_espera(distancia));

        // Both markers are kept in fields: polling moves the vehicle marker, while the passenger
        // marker stays at the pickup point.
        posicionUsuario = mapa.addMarker(new MarkerOptions() 
        	.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_pasajero))
        	.position(new LatLng(LatitudOrigen,LongitudOrigen)));
		posicionVehiculo = mapa.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_vehiculo))
			.position(new LatLng(LatitudVehiculo, LongitudVehiculo)));
        
        // The camera centres on the plain average of the two coordinates and zooms according to
        // their distance.
        ubicarCamara(new LatLng((LatitudOrigen+LatitudVehiculo)/2,(LongitudOrigen+LongitudVehiculo)/2),distancia);

        IdVehiculo = bundle.getInt("IdVehiculo");
        IdGcmVehiculo = bundle.getString("IdGcmVehiculo");

        patente = bundle.getString("Patente");
        marca = bundle.getString("Marca");
        modelo = bundle.getString("Modelo");
        registro = bundle.getString("Registro");
        matricula = bundle.getString("Matricula");

        // This read of "IdViaje" overwrites the "idViaje" value read above, so the capitalised key
        // supplies the trip id; it is also the key ObtenerImgConductor sets on relaunch.
        idViaje = bundle.getInt("IdViaje");
        actualizar = new ActualizaCoordenadas();
        // The task takes Double parameters, so the integer ids are boxed as doubles.
        actualizar.execute(LatitudOrigen,LongitudOrigen,Double.valueOf(IdVehiculo),Double.valueOf(idViaje));
        
		btnCancelar.setOnClickListener(new View.OnClickListener() {
		    @Override
            public void onClick(View v) {
                Dialog confCancel = crearDialogoCancelacion();
                confCancel.show();
            }
	    });
        btnContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog confContinuar = crearDialogoContinuar();
                confContinuar.show();
            }
        });
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chofer_asignado, menu);
		return true;
	}
	@Override
    protected void onResume() {
        super.onResume();
		config.setOpen(true);
	}
	@Override
    protected void onPause() {
        super.onPause();
	}
	@Override  
    public void onDestroy(){  
        super.onDestroy();
        // Reverses onCreate: it clears the open flag, unregisters the receiver and cancels the
        // penalty timer so its task cannot run after the screen is gone.
        config.setOpen(false);
		unregisterReceiver(intentReceiver);
        timer.cancel();
    }

    /**
     * Opens DetallePago with the payment fields of the "Detalles" object, the "Error" field under
     * the extra name "Detalles", and the current trip id. A missing key stops filling extras at
     * that point, but the activity still starts with whatever was added.
     */
    public void iniciarDetallePago(JSONObject json2){
        Intent intent2= new Intent(ChoferAsignado.this, DetallePago.class);
        try {
            intent2.putExtra("Fecha_ini", json2.getString("Fecha_ini"));
            intent2.putExtra("Fecha_fin", json2.getString("Fecha_fin"));
            intent2.putExtra("Costo", json2.getString("Costo"));
            intent2.putExtra("Descuento", json2.getString("Descuento"));
            intent2.putExtra("Total", json2.getString("Total"));
            intent2.putExtra("Transaccion", json2.getString("Transaccion"));
            intent2.putExtra("Detalles", json2.getString("Error"));
            intent2.putExtra("IdViaje", idViaje);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent2);

        // Seguimiento and VehiculoLlego are then finished through their static instance references
        // when these are set, so those screens do not stay behind the payment details; any
        // exception is ignored.
        try{
            if(Seguimiento.instance != null)
                //Cerrando actividad Seguimiento
                Seguimiento.instance.finish();
            if(VehiculoLlego.instance != null)
                //Cerrando actividad VehiculoLlego
                VehiculoLlego.instance.finish();
        }catch (Exception e){}
    }
}
