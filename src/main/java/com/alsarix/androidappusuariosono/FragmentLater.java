/*
 * Shows the signed-in user's bookings from a web server in a list, and lets the user open, delete,
 * edit or add a booking. refresh() starts a Webservice task that fetches the list for the user id
 * from Config, parses it into Reserva rows and hands them to ListadoResevasAdapter. Tapping a row
 * stores its id and runs VerViaje, which loads the detail into datosViaje and opens a dialog. From
 * that dialog, Delete goes through eliminarviaje and EliminarViaje and then refreshes the list,
 * and Edit calls createviaje(false) to build its extras from the same datosViaje. The context
 * comes from onAttach and config from onActivityCreated, and both must be set before any task or
 * refresh runs.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLater extends Fragment  {

	public static final String TAG = "CQV-FragmentLater";
	private ListView listadoViajes;
	private ProgressBar progressBar;
	/**
	 * The host activity, cast to MyListener in onAttach. It stays null when the context is not an
	 * Activity or does not implement the interface. createviaje calls getData() on it in both
	 * branches.
	 */
	private MyListener mlistener;
	private View view;
	/**
	 * The last JSON object published by a task. VerViaje's result is read by its own onPostExecute
	 * and by createviaje(false). EliminarViaje's onProgressUpdate also writes here.
	 */
	private JSONObject datosViaje ;
	/**
	 * Set on each list tap and reused afterwards as the id to view, the id to delete and the
	 * IdViaje extra for an update.
	 */
	private int idViajeSeleccionado;
	/**
	 * Indeterminate progress dialog. VerViaje and EliminarViaje each show it in onPreExecute and
	 * dismiss it in onPostExecute.
	 */
	private ProgressDialog procesar;
	private TextView txtstatus;
	/**
	 * The application object cast to Config. It supplies the server base URL and the user id.
	 * refresh() dereferences it, so it must be assigned before the first refresh.
	 */
	private Config config;
	/**
	 * Stored on attach and used for every dialog, toast, adapter and Intent in this class.
	 */
	private Context context;
	private Intent intent;

    // Reloads the booking list whenever an Intent with the action "LATER" is broadcast.
    private BroadcastReceiver mOnActivityResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

	/**
	 * Resolves the listener and stores the context. A host that does not implement MyListener only
	 * logs the ClassCastException and leaves mlistener null.
	 */
	public void onAttach(Context context) {
		super.onAttach(context);

		mlistener = null;
		try {
			if (context instanceof Activity) {
				Activity activity = (Activity)context;
				mlistener = (MyListener)activity;
			}
		} catch (ClassCastException e) {
			Log.e(TAG, e.toString());
		}
        // Stored even when the listener lookup failed.
        this.context = context;
	}

	public FragmentLater() {  }
	
	public static FragmentLater newInstance() {
		FragmentLater fragment = new FragmentLater();		
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  

		// The receiver is registered per fragment instance on the local broadcast bus, until
		// onDestroy. Any "LATER" broadcast reloads the list through refresh().
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mOnActivityResultReceiver,
				new IntentFilter("LATER"));
	}

	@Override
	public void onDestroy() {
		// Unregistered before super.onDestroy so the receiver added in onCreate stops calling
		// refresh() on a destroyed fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mOnActivityResultReceiver);
		super.onDestroy();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_later, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() returns the view built in onCreateView. If it is null, no widgets are found,
		// no listeners are bound and no refresh starts.
		view = getView();
		if (view != null){

			listadoViajes = (ListView)view.findViewById(R.id.listViewLater);
			progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
			txtstatus = (TextView)view.findViewById(R.id.txtStatus);
			FloatingActionButton add = (FloatingActionButton) view.findViewById(R.id.btnAgregar);
			FloatingActionButton refresh = (FloatingActionButton) view.findViewById(R.id.btnRefresh);

			add.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createviaje(true);
				}
			});

            // Assigned before refresh() below, because Webservice is started with config.getId().
            config = (Config) getActivity().getApplicationContext();

            refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });

            // First load of the list when the fragment's views are ready.
            refresh();

			ListView listado = (ListView)view.findViewById(R.id.listViewLater);

			listado.setOnItemClickListener(new AdapterView.OnItemClickListener() {						
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
										int position, long id) {
					// Each adapter item is a Reserva built by Webservice, so the cast depends on
					// ListadoResevasAdapter returning those objects from getItem.
					Reserva reserva = (Reserva) parent.getAdapter().getItem(position);
					idViajeSeleccionado = reserva.getIdViaje();
                    VerViaje datos = new VerViaje();
					// A new VerViaje for every tap, because an AsyncTask instance can run only
					// once.
					datos.execute(Integer.toString(idViajeSeleccionado));
				}
			});						
		}
	}

	/**
	 * Builds the extras for AgregarReservaDialog. With create true, the pickup point comes from
	 * the host's getData() object. With create false, the fields come from the booking detail last
	 * loaded into datosViaje, and "IdViaje" is added so the screen updates that booking.
	 */
	public void createviaje (boolean create) {

		intent = new Intent(context, AgregarReservaDialog.class);

        JSONObject json = mlistener.getData();

		if (create) {
			try {
				// Only JSONException is caught. A missing key falls back to the defaults below,
				// but the casts require that the host stored latitud and longitud as Double and
				// the two text fields as String.
				intent.putExtra("Latitud", (double) json.get("latitud"));
				intent.putExtra("Longitud", (double) json.get("longitud"));
				intent.putExtra("Direccion", (String) json.get("direccion"));
                intent.putExtra("Localidad", (String) json.get("localidad"));
			} catch (JSONException e) {
				intent.putExtra("Latitud", 0);
				intent.putExtra("Longitud", 0);
				intent.putExtra("Direccion", "");
                intent.putExtra("Localidad", "");
			}
			intent.putExtra("Accion", "Create");
		} else {
			try {
                // The detail response holds coordinates as strings and text fields URL-encoded.
                // For example, "Calle%201" decodes to "Calle 1" under ISO-8859-1.
                intent.putExtra("Latitud", Double.parseDouble((String)datosViaje.get("latitud_origen")));
                intent.putExtra("Longitud", Double.parseDouble((String)datosViaje.get("longitud_origen")));
                intent.putExtra("Direccion", URLDecoder.decode((String)datosViaje.get("dir_origen"), "ISO-8859-1"));
                intent.putExtra("Localidad", URLDecoder.decode((String)datosViaje.get("localidad"), "ISO-8859-1"));
                intent.putExtra("Dir_destino", URLDecoder.decode((String)datosViaje.get("dir_destino"), "ISO-8859-1"));
                intent.putExtra("Fecha", (String)datosViaje.get("fecha"));
                intent.putExtra("Hora", (String)datosViaje.get("hora"));
                intent.putExtra("Observaciones", URLDecoder.decode((String)datosViaje.get("observaciones"), "ISO-8859-1"));
                intent.putExtra("IdViaje", idViajeSeleccionado);
			} catch (JSONException | UnsupportedEncodingException e) {
                intent.putExtra("Latitud", 0);
                intent.putExtra("Longitud", 0);
                intent.putExtra("Direccion", "");
                intent.putExtra("Dir_destino", "");
                intent.putExtra("Localidad", "");
                intent.putExtra("Fecha", "0000-00-00");
                intent.putExtra("Hora", "00:00:00");
                intent.putExtra("Observaciones", "");
                intent.putExtra("IdViaje", idViajeSeleccionado);
			}
			// "Accion" tells the started screen whether this is a new booking ("Create") or a
			// change to an existing one ("Update").
			intent.putExtra("Accion", "Update");
		}
		startActivity(intent);
	}

	/**
	 * Starts a new Webservice task each time, because an AsyncTask runs only once. The user id is
	 * sent as a decimal string in the query.
	 */
	public void refresh () {
        Webservice listadoReservas = new Webservice();
        listadoReservas.execute(String.valueOf(config.getId()));
    }

    /**
     * Asks for confirmation first. idviaje is final so the positive-button listener can capture
     * it.
     */
    public void eliminarviaje (final int idviaje) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.delete_booking));
		builder.setMessage(getString(R.string.delete_booking_query));
		builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
                EliminarViaje datos = new EliminarViaje();
                // Request body for the booking endpoint: a key, an API version, the booking id and
                // the action "Delete".
                JSONObject json = new JSONObject();

    			try {
					json.put("Clave", "YOUR_API_KEY");
					json.put("Version", "1.1");
					json.put("IdViaje", idviaje);
                    json.put("Accion", "Delete");
                    // Execute sits inside the try, so if building the JSON fails, nothing is sent
                    // and the error is only logged.
                    datos.execute(json.toString());
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		});
		builder.show();
	}

    /**
     * Reorders a dash-separated date from year-month-day to day/month/year, for example
     * "YYYY-MM-DD" to "DD/MM/YYYY". Input with fewer than three parts throws
     * ArrayIndexOutOfBoundsException. Parts beyond the third are ignored.
     */
    public String formatoFecha (String fecha) {
        String [] compFecha = fecha.split("-");
        return compFecha[2] + "/" + compFecha[1] + "/" + compFecha[0];
    }
	
	/**
	 * Toda app que quiera utilizar este fragment debe implementar esta interfaz. Dos funciones.
	 */
	public interface MyListener {
		/**
		 * Obtengo los datos de entrada en la activity de esta app para que los utilice el fragment, por ejemplo
		 * JSONObject obj = mMyListener.getData();
		 */
		public JSONObject getData();
		
		/**
		 * Si se quisiera setear algun resultado final en la activity de esta app se utiliza. 
		 * Por ejemplo para cerrar la activity y obtener un resultado final 
		 * JSONObject obj = new JSONObject(); mMyListener.setData(obj);
		 */
		public void setData(JSONObject json);
	}

	/**
	 * One row of the bookings list. Only the id, origin address and formatted date-time are set,
	 * by the constructor. dirDestino, observaciones and empresa are never assigned here, so their
	 * getters return null.
	 */
	public class Reserva {
		
		private int idViaje;
		private String dirOrigen;
		private String dirDestino;
		private String fechaHora;
		private String observaciones;
		private String empresa;
		
		/**
		 * fecha is the already-combined text shown in the row, day/month/year followed by the
		 * time.
		 */
		public Reserva (int id, String dorigen, String fecha){
			idViaje = id;
			dirOrigen = dorigen;
			fechaHora = fecha;

		}
		
		public int getIdViaje(){
			return idViaje;
		}
		
		public String getDirOrigen(){
			return dirOrigen;
		}
		
        public String getDirDestino(){
            return dirDestino;
        }
		
		public String getFecha(){
			return fechaHora;
		}
		
		public String getObs(){
			return observaciones;
		}
		
		public String getEmpresa(){
			return empresa;
		}
		
	}

    /**
     * Background fetch of the bookings list. The progress type Reserva[] carries the whole parsed
     * list to the UI thread in a single publishProgress call. The Boolean result reports success.
     */
    private class Webservice extends AsyncTask<String, Reserva[], Boolean > {

        @Override
        protected Boolean doInBackground(String... param) {
            boolean b = true;

            try {
                org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
                HttpGet get1 = new HttpGet(config.getURL() + "/usuario/historial/listado_reservas.php?Clave=YOUR_API_KEY&Id=" + param[0].toString());
                get1.setHeader("content-type", "application/json");
                // Both the socket read timeout and the connection timeout are 40000 ms.
                get1.getParams().setParameter("http.socket.timeout", 40000);
                get1.getParams().setParameter("http.connection.timeout", 40000);

                HttpResponse resp = httpclient.execute(get1);
                String respStr = EntityUtils.toString(resp.getEntity());

                // A JSON object with an "error" key means the server rejected the request
                try {
                    // This probe lets processing continue when the body is a JSON array, because
                    // the JSONObject constructor throws and the catch swallows it. An object
                    // without "error" also passes, and then fails in the JSONArray constructor,
                    // which the outer catch turns into false.
                    JSONObject respJSON2 = new JSONObject(respStr);
                    boolean error = respJSON2.has("error");
                    if (error) return false;
                }
                catch (Exception e2) { }

                JSONArray respJSON = new JSONArray(respStr);
                String dir;
                String fecha;
                // Each array element must have "direccion", "fecha", "hora" and "id". A missing
                // key throws and fails the whole task.
                Reserva [] reserva = new Reserva[respJSON.length()];
                for (int i = 0; i < respJSON.length(); i++) {
                    JSONObject obj = respJSON.getJSONObject(i);
                    try {
                        // ISO-8859-1 is always supported, so the fallback to the raw string is
                        // there only to satisfy the checked exception.
                        dir = URLDecoder.decode(obj.getString("direccion"), "ISO-8859-1");
                    }
                    catch (UnsupportedEncodingException e) {
                        dir = obj.getString("direccion");
                    }
                    // For example, fecha "YYYY-MM-DD" and hora "hh:mm:ss" become "DD/MM/YYYY
                    // hh:mm:ss".
                    fecha = formatoFecha(obj.getString("fecha")) + " " + obj.getString("hora");
                    int id = obj.getInt("id");
                    reserva [i] = new Reserva (id, dir, fecha);
                }
                // Published only after every element has parsed. On failure, nothing is published
                // and the list keeps its previous adapter.
                publishProgress(reserva);
            }
            catch(Exception ex){
                Log.e("ServicioRest","Error!", ex);
                b = false;
            }
            return b;
        }

        @Override
        protected void onProgressUpdate(Reserva []... valores) {
            // Replaces the adapter on each successful load. valores[0] is the single array
            // published above.
            ListadoResevasAdapter adaptador = new ListadoResevasAdapter(context, valores[0]);
            listadoViajes.setAdapter(adaptador);
        }

        @Override
        protected void onPreExecute() {
            // The list is hidden while the request is in flight and shown again in onPostExecute
            // whatever the result.
            listadoViajes.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);
            listadoViajes.setVisibility(View.VISIBLE);
            txtstatus.setVisibility(View.GONE);

            if (!result) {
                // On failure, a toast appears, but the list still shows whatever adapter it had
                // before.
                Toast.makeText(context, context.getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }

            // ListView.getCount() is zero both after an empty server array and when no adapter has
            // been set yet, so the empty-status text covers both cases.
            if (listadoViajes.getCount() == 0) {
                txtstatus.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onCancelled() {}
    }

	/**
	 * Sends the delete request. param[0] is the JSON body built in eliminarviaje. The response
	 * must be a JSON object, and one with an "error" key counts as failure.
	 */
	private class EliminarViaje extends AsyncTask<String, JSONObject, Boolean> {

		@Override
		protected Boolean doInBackground(String... param) {
			boolean b = true;
			
			try {					
				org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
				HttpPost post = new HttpPost(config.getURL() + "/usuario/historial/abm_reserva.php");
				
				post.setHeader("content-type", "application/json");
				post.getParams().setParameter("http.socket.timeout", 40000);
			    post.getParams().setParameter("http.connection.timeout", 40000);
				
				StringEntity entity = new StringEntity(param[0].toString());
				post.setEntity(entity);
				 
				HttpResponse resp = httpclient.execute(post);
			    String respStr = EntityUtils.toString(resp.getEntity());
			    
				Log.e(TAG, "RESPUESTA: " + respStr);
		   					
			    // A body that is not a JSON object throws here and the outer catch returns false.
			    JSONObject respJSON = new JSONObject(respStr); 				    
			    
			    boolean error = respJSON.has("error");
			    if (error) b = false;
			    else {
			    	publishProgress(respJSON);				    
			    }
			}
			catch(Exception ex){
				Log.e("ServicioRest","Error!", ex);
				b = false;
			}

			return b;
		}
		
		@Override
		protected void onProgressUpdate (JSONObject... progreso) {
			
			datosViaje = progreso[0];		
		}
		
		@Override
		protected void onPreExecute() {
			// The final true makes the dialog indeterminate. The title and message are string
			// resources.
			procesar = ProgressDialog.show(context, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			procesar.dismiss();					
			
			// After a successful delete, the list is reloaded so the removed booking disappears.
			if (result) {
				Toast.makeText(context, getString(R.string.trip_canceled), Toast.LENGTH_LONG).show();
                refresh();
			} else {
				Toast.makeText(context, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }				
		}

		@Override
		protected void onCancelled() {
		}
	}

    /**
     * Loads one booking's detail. param[0] is the booking id as a string. On success the object is
     * kept in datosViaje and shown in a dialog whose buttons lead to delete or edit.
     */
    private class VerViaje extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(String... param) {
            boolean b = true;

            try {
                org.apache.http.client.HttpClient httpclient = new DefaultHttpClient();
                HttpGet get1 = new HttpGet(config.getURL() + "/usuario/historial/ver_viaje.php?Clave=YOUR_API_KEY&Id=" + param[0].toString());
                get1.setHeader("content-type", "application/json");
                get1.getParams().setParameter("http.socket.timeout", 40000);
                get1.getParams().setParameter("http.connection.timeout", 40000);

                HttpResponse resp = httpclient.execute(get1);
                String respStr = EntityUtils.toString(resp.getEntity());

                Log.e(TAG, "RESPUESTA: " + respStr);

                // The detail must be a JSON object. An "error" key makes the task return false,
                // which shows the error toast.
                JSONObject respJSON = new JSONObject(respStr);

                boolean error = respJSON.has("error");
                if (error) b = false;
                else {
                    publishProgress(respJSON);
                }
            }
            catch(Exception ex){
                Log.e("ServicioRest","Error!", ex);
                b = false;
            }

            return b;
        }

        @Override
        protected void onProgressUpdate (JSONObject... progreso) {
            datosViaje = progreso[0];
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(context, getString(R.string.processing_booking), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();

            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.booking_information));

                StringBuilder mensaje = new StringBuilder();
                try {
                    // The message lists date and time, pickup, destination, optional company and
                    // driver, cost, distance and optional ratings, each block ending in a blank
                    // line.
                    mensaje.append(getString(R.string.texto_fecha) + formatoFecha(datosViaje.getString("fecha")) + " " + datosViaje.getString("hora") + "\n\n");
                    mensaje.append(getString(R.string.pickup_location) + URLDecoder.decode(datosViaje.getString("dir_origen"), "ISO-8859-1") + "\n\n");
                    mensaje.append(getString(R.string.destination_address) +
                            URLDecoder.decode(datosViaje.getString("dir_destino").equals("") ? getString(R.string.not_defined) : datosViaje.getString("dir_destino"), "ISO-8859-1") + "\n\n");

                    // Company and driver name appear only when the response includes "empresa",
                    // and then "apellido" and "nombre" must be present too.
                    if (datosViaje.has("empresa")) {
                        mensaje.append(getString(R.string.texto_empresa) + URLDecoder.decode(datosViaje.getString("empresa"), "ISO-8859-1") + "\n\n");
                        mensaje.append(getString(R.string.driver) + URLDecoder.decode(datosViaje.getString("apellido"), "ISO-8859-1") + ", " + URLDecoder.decode(datosViaje.getString("nombre"), "ISO-8859-1") + "\n\n");
                    }

                    mensaje.append(getString(R.string.cost) + datosViaje.getString("tarifa") + "\n\n");
                    mensaje.append(getString(R.string.distance) + datosViaje.getString("distancia") + " mts." + "\n\n");

                    // Ratings and remarks appear only when "puntaje_conductor" is present. That
                    // block also reads obs_conductor, puntaje_vehiculo and obs_vehiculo.
                    if (datosViaje.has("puntaje_conductor")) {
                        mensaje.append(getString(R.string.rating_driver) + datosViaje.getString("puntaje_conductor") + getString(R.string.stars) + "\n");
                        mensaje.append(getString(R.string.obs_driver) + URLDecoder.decode(datosViaje.getString("obs_conductor"), "ISO-8859-1") + "\n\n");
                        mensaje.append(getString(R.string.rating_car) + datosViaje.getString("puntaje_vehiculo") + getString(R.string.stars) + "\n\n");
                        mensaje.append(getString(R.string.obs_car) + URLDecoder.decode( datosViaje.getString("obs_vehiculo"), "ISO-8859-1" ) + "\n\n");
                    }

                }
                catch (JSONException e) { }
                catch(UnsupportedEncodingException e) { }

                // A missing key or decode error stops the appending early, and the dialog shows
                // whatever text was built up to that point.
                builder.setMessage(mensaje);
                builder.setNeutralButton(getString(R.string.back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens the confirmation dialog for the booking whose detail is being
                        // shown.
                        eliminarviaje(idViajeSeleccionado);
                    }
                });
                builder.setPositiveButton(getString(R.string.edit), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Edits the booking just loaded, building the edit screen's extras from
                        // this task's datosViaje.
                        createviaje(false);
                    }
                });
                builder.show();
            } else {
                Toast.makeText(context, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
