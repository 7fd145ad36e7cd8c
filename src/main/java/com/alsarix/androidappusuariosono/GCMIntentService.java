/*
 * Handles Firebase push messages, reading the first data value as a title and the second as the
 * message text. When the title is "ViajeAceptado" and config.isOpen() is false, it parses the
 * message as trip JSON, vibrates, plays a sound and shows a system-alert dialog. Otherwise it
 * rebroadcasts title and message as intents. The dialog's accept button runs ObtenerImgConductor,
 * which fetches the driver's image and then opens ChoferAsignado with the trip fields. Its reject
 * button runs CancelarViaje, which asks the server to cancel the trip and reports the result with
 * a toast. Both tasks take the server base URL from the Config application object.
 */
package com.alsarix.androidappusuariosono;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends FirebaseMessagingService {
	/**
	 * Latest accepted-trip JSON, written in onMessageReceived just before createdialog runs on the
	 * same thread.
	 */
	private JSONObject jsonReserva;
	private  static String TAG = "GCMIntentService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		remoteMessage.getFrom();
		// Values are read by position in the map's iteration order, so the payload must hold at
		// least two values, or the array index throws.
		Map data = remoteMessage.getData();
		Log.i("OnMessageReceive","Entro");
		Log.i("OnMessageReceive",data.values().toArray()[0].toString());
		// The application object must be a Config, whose isOpen() decides between the dialog path
		// and the broadcast path.
		Config config = (Config) getApplicationContext();
		// Example: values ["ViajeAceptado", "{...}"] with isOpen() false show the dialog; any
		// other first value, or isOpen() true, goes to the broadcast branch.
		if (data.values().toArray()[0].toString().equals("ViajeAceptado") && !config.isOpen()) {
			try {
				// Stored in a field for createdialog, which hands it to its own dialog's buttons, so
				// a newer accepted-trip message does not change the trip an older dialog acts on.
				jsonReserva = new JSONObject(data.values().toArray()[1].toString());
				Bundle b = new Bundle();
				b.putString("titulo",data.values().toArray()[0].toString());
				b.putString("mensaje",data.values().toArray()[1].toString());
				createdialog(b);
			} catch (JSONException ex1) {
				Log.e(TAG, ex1.toString());
			}
		} else {
			Intent bi = new Intent();
			bi.setAction("GCM");
			bi.putExtra("titulo",data.values().toArray()[0].toString());
			bi.putExtra("mensaje",data.values().toArray()[1].toString());
			// Setting the package limits the global broadcast to receivers in this app.
			bi.setPackage(getPackageName());
			sendBroadcast(bi);
			// The local copy is made before the action changes below, so local receivers get
			// action "GCM".
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(bi));
			// The same intent is sent again under another action, so receivers registered for
			// either action get the title and message.
			bi.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
			sendBroadcast(bi);
		}
	}

	public void createdialog(Bundle b) {
		// The field is copied into a final local so the button listeners keep this trip even if
		// the field is later overwritten.
		final JSONObject reserva = jsonReserva;
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (v != null) {
			v.vibrate(1000);
		}
		MediaPlayer mp;
		// create returns null when the sound cannot be prepared, in which case the sound is
		// skipped; the completion listener releases the player once playback ends.
		mp = MediaPlayer.create(this, R.raw.notificacion);
		if (mp != null) {
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mp.start();
			mp.start();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
		builder.setMessage(getString(R.string.dialog_aceptado_mjs)).setTitle(getString(R.string.dialog_aceptado_tit))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.dialog_aceptado_afirmativo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The trip JSON goes to the task's constructor and the driver id is
							// its only parameter; a missing "idConductor" key closes the dialog
							// instead.
							new ObtenerImgConductor(reserva).execute(reserva.getString("idConductor"));
						} catch (JSONException ex) {
							Log.e(TAG, ex.toString());
							dialog.dismiss();
						}
					}
				})
				.setNegativeButton(getString(R.string.dialog_aceptado_negativo), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Argument order must match CancelarViaje: trip id first, vehicle id
							// second.
							new CancelarViaje().execute(reserva.getString("IdViaje"), reserva.getString("idVehiculo"));
						} catch (JSONException ex) {
							Log.e(TAG, ex.toString());
						}
					}
				});
		// This catch only covers creating and starting the thread; exceptions inside run() are
		// raised on the new thread instead.
		try {
			// The service has no UI thread, so the dialog is shown as a system alert on its own looper thread
			new Thread() {
				public void run() {
					// Looper.prepare() must come before builder.create(), because a dialog needs a
					// Looper on the thread that builds it. Looper.loop() then blocks to deliver
					// the dialog's events, so this thread lives until its looper is quit, which the
					// dialog does when it is dismissed.
					Looper.prepare();
					AlertDialog ad = builder.create();
					ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							Looper.myLooper().quit();
						}
					});
					// A system-alert window lets the dialog appear from a service without any
					// activity; Android requires the overlay permission for this type.
					ad.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					ad.show();
					Looper.loop();
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void iniactivity(Intent i) {
		// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-activity context
		// such as this service.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
	}

	/**
	 * Sends a cancel request for params [trip id, vehicle id] and yields true only when the
	 * server's JSON reply has an "OK" key.
	 */
	private class CancelarViaje extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog procesar;

		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean b;
			try {
				Config config = (Config) getApplicationContext();
				final HttpClient httpClient = new DefaultHttpClient();
				final HttpPut request = new HttpPut(config.getURL() + "/usuario/chofer_asignado/cancelar_viaje.php?");
				request.setHeader("content-type", "application/json");
				// Both socket and connect timeouts are 40 seconds, double those used by
				// ObtenerImgConductor.
				request.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 40000);
				request.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 40000);
				JSONObject dato = new JSONObject();
				dato.put("Clave", "API_KEY_PLACEHOLDER");
				dato.put("IdViaje", params[0]);
				dato.put("IdVehiculo", params[1]);
				final StringEntity entity = new StringEntity(dato.toString());
				request.setEntity(entity);
				final HttpResponse response = httpClient.execute(request);
				final String res = EntityUtils.toString(response.getEntity());
				httpClient.getConnectionManager().shutdown();
				JSONObject json = new JSONObject(res);
				// Only the presence of "OK" counts, not its value; a non-JSON reply throws and
				// falls into the catch, giving false.
				if (json.has("OK")) {
					b = true;
				} else {
					b = false;
				}
			} catch (Exception ex) {
				// Any network, encoding or parse failure is reported as an unsuccessful cancel.
				Log.e("ServicioRest", "Error!", ex);
				b = false;
			}
			return b;

		}

		protected void onProgressUpdate(Void... progress) {
		}

		/**
		 * Runs on the main thread: on failure it shows the error toast; on success it vibrates,
		 * plays the cancel sound and shows the cancelled toast.
		 */
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(GCMIntentService.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
				return;
			}
			Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (v != null) {
				v.vibrate(1000);
			}
			MediaPlayer mp;
			mp = MediaPlayer.create(GCMIntentService.this, R.raw.cancelado);
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.start();
				mp.start();
			}
			Toast.makeText(GCMIntentService.this, getString(R.string.booking_canceled), Toast.LENGTH_LONG).show();
		}

		protected void onCancelled() {
		}
	}

	/**
	 * Fetches the driver image for the id in params[0], then opens ChoferAsignado with the trip
	 * data; it always returns true, so onPostExecute always runs.
	 */
	private class ObtenerImgConductor extends AsyncTask<String, String, Boolean> {
		private ProgressDialog procesar;
		/**
		 * Holds the image as the text of a byte array, where "[]" means no image.
		 */
		private String imagen = "[]";
		private final JSONObject jsonReserva;

		ObtenerImgConductor(JSONObject jsonReserva) {
			this.jsonReserva = jsonReserva;
		}

		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Config config = (Config) getApplicationContext();
				final HttpClient httpClient = new DefaultHttpClient();
				final HttpPut request = new HttpPut(config.getURL() + "/usuario/reserva/obtener_imagen_conductor.php?");
				request.setHeader("content-type", "application/json");
				request.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 20000);
				request.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20000);
				JSONObject img = new JSONObject();
				img.put("Clave", "API_KEY_PLACEHOLDER");
				img.put("Id", params[0]);
				final StringEntity entity = new StringEntity(img.toString());
				request.setEntity(entity);
				final HttpResponse response = httpClient.execute(request);
				try {
					// The whole response body is kept as Arrays.toString text; for example bytes
					// {1, -2} become "[1, -2]".
					byte[] imagen = EntityUtils.toByteArray(response.getEntity());
					publishProgress(Arrays.toString(imagen));
				} catch (Exception ex) {
					// Failing to read the body still publishes "[]", so the activity launches
					// without an image.
					publishProgress("[]");
				}
				httpClient.getConnectionManager().shutdown();

			} catch (Exception ex) {
				Log.e("ServicioRest", "Error!", ex);
				publishProgress("[]");
			}
			return true;
		}

		/**
		 * Progress updates are delivered on the main thread before onPostExecute, so imagen holds
		 * the last published value when the activity is launched.
		 */
		protected void onProgressUpdate(String... progress) {
			imagen = progress[0];
		}

		protected void onPostExecute(Boolean result) {
			try {
				// The image text is stored under "foto" so it can be read back below along with
				// the other trip fields.
				jsonReserva.put("foto", imagen);
				Intent i = new Intent(GCMIntentService.this, ChoferAsignado.class);
				Bundle b = new Bundle();
				// Each key must be present with a convertible type; any missing or malformed field
				// throws, so no activity starts and the driver-error toast is shown instead.
				b.putInt("IdViaje", jsonReserva.getInt("IdViaje"));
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
				b.putString("DirDestino", jsonReserva.getString("dirDestino"));
				b.putDouble("LatitudDestino", jsonReserva.getDouble("latitudDestino"));
				b.putDouble("LongitudDestino", jsonReserva.getDouble("longitudDestino"));
				b.putString("Patente", jsonReserva.getString("patente"));
				b.putString("Matricula", jsonReserva.getString("matricula"));
				b.putString("Marca", jsonReserva.getString("marca"));
				b.putString("Modelo", jsonReserva.getString("modelo"));
				b.putString("Registro", jsonReserva.getString("registro"));
				i.putExtras(b);
				// Starting the activity from this service goes through iniactivity, which adds the
				// new-task flag.
				iniactivity(i);
				Toast.makeText(GCMIntentService.this, getString(R.string.vechile_assigned), Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				Log.e(TAG, ex.toString());
				Toast.makeText(GCMIntentService.this, getString(R.string.error_get_driver), Toast.LENGTH_LONG).show();
			}
		}
	}
}
