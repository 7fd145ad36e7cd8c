/*
 * Handles push-message broadcasts, choosing an action by the "titulo" extra: it replies to the
 * vehicle's device through GCM (sometimes after asking for a tip), or opens the Calificar screen.
 * onReceive fills the fields idViaje, IdVehiculo, gcm_vehiculo and propina, and the background
 * tasks read those fields when they run, so each task must start only after they are set. The
 * payment path runs createDialogPago, then WebService "GetToken", then onAuthorizationFetched,
 * then getToken, which uses Braintree to tokenize a stored card or request a PayPal billing
 * agreement. Other WebService replies open the payment detail screen or Calificar, and both tasks
 * share one progress dialog field.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PayPalRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerarPagoBroadcast extends BroadcastReceiver {

	private static final String TAG = "GenerarPagoBroadcast";
	public static final String PROCESS_RESPONSE = "com.com.alsarix.android_app_usuario.intent.action.GCM2";

	/**
	 * Context from the latest onReceive call; every later callback, dialog and task uses it to
	 * show UI and start activities.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Only a bundle with at least one entry is processed; each titulo value matches at most
		// one of the branches below.
		if (!extras.isEmpty()) {
			this.context = context;
			// Config gives the base URL that createDialogPago needs.
			config = (Config) context.getApplicationContext();
			// Reset so that a branch that does not read an id (such as "Finalizar1") leaves 0
			// rather than a value from an earlier message.
			idViaje = 0;
			String titulo = extras.getString("titulo");

			// The reply is sent whether or not "mensaje" parses; if parsing fails before
			// gcm_vehiculo is read, the reply goes to whatever value the field already held.
			if (titulo.equals("CobroViaje")) {
				
				try {
					JSONObject data = new JSONObject(extras.getString("mensaje"));

					idViaje = data.getInt("IdViaje");
					gcm_vehiculo = data.getString("gcm_vehiculo");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Tip");
					builder.setMessage("Enter tip: ");

					EditText input = new EditText(context);
					builder.setView(input);
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					// Arguments are the Forzar value, the vehicle token and the Nonce value;
					// doInBackground reads the first and third, and takes the target token from
					// the gcm_vehiculo field.
					new sendGCM().execute("", gcm_vehiculo, "ok");
				} catch (Exception ex) {
					new sendGCM().execute("", gcm_vehiculo, "ok");
					Log.e(TAG, ex.toString());
				}
			}
			// Unlike "CobroViaje", this branch reads its values straight from the extras rather
			// than from a JSON "mensaje".
			if (titulo.equals("CobroViajePasajero")) {
				idViaje = extras.getInt("IdViaje");
				gcm_vehiculo = extras.getString("gcm_vehiculo");
				IdVehiculo = extras.getInt("IdVehiculo");
				
				new sendGCM().execute("", gcm_vehiculo, "ok");
			}
			if (titulo.equals("CancelarViaje")) {
				idViaje = extras.getInt("IdViaje");
				gcm_vehiculo = extras.getString("gcm_vehiculo");
				IdVehiculo = extras.getInt("IdVehiculo");
				// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
				// Activity.
				Intent i = new Intent(context, Calificar.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Bundle b = new Bundle();
				b.putInt("IdViaje", idViaje);
				i.putExtras(b);
				context.startActivity(i);
			}
			if (titulo.equals("CancelarViajeDirecto")) {
				idViaje = extras.getInt("IdViaje");
				gcm_vehiculo = extras.getString("gcm_vehiculo");
				// Sends "Forzar" in the Forzar field with an empty Nonce.
				new sendGCM().execute("Forzar", gcm_vehiculo, "");
			}
			if (titulo.equals("Finalizar1")) {

			}
			// Asks for a tip, and both buttons send the reply, so the vehicle is answered either
			// way.
			if (titulo.equals("Nonce")) {
				idViaje = extras.getInt("IdViaje");
				gcm_vehiculo = extras.getString("gcm_vehiculo");
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
		        builder.setTitle("Tip");
		        builder.setMessage("Enter tip: ");

		        final EditText input = new EditText(context);
		        builder.setView(input);
		        input.setInputType(InputType.TYPE_CLASS_NUMBER);

		        // Set up the buttons
		        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.cancel();
		            	// Empty or unparsable text gives a tip of 0. For example, "15" becomes 15,
		            	// while "99999999999" overflows int, so parseInt throws and the tip
		            	// becomes 0.
		            	if(!input.getText().toString().equals("")) {
		            		try {
		            			propina = Integer.parseInt(input.getText().toString());
		            		} catch (NumberFormatException e) {
		            			propina = 0;
		            		}
		            	} else
		            		propina = 0; 
		            	
		            	new sendGCM().execute("", gcm_vehiculo, "ok");
		            }
		        });
		        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.cancel();
		                propina = 0;
		                new sendGCM().execute("", gcm_vehiculo, "ok");
		            }
		        });

		        builder.create();
		        builder.show();
			}
			// "Detalles" is a JSON string nested inside the "mensaje" JSON, so it is parsed twice.
			// For example, {"Detalles":"{\"IdViaje\":7}"} yields IdViaje 7.
			if (titulo.equals("Detalle")) {
				try {
					JSONObject data = new JSONObject(extras.getString("mensaje"));
					data = new JSONObject(data.getString("Detalles"));
					idViaje = data.getInt("IdViaje");
					Intent i = new Intent(context, Calificar.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Bundle b = new Bundle();
					b.putInt("IdViaje", idViaje);
					i.putExtras(b);
					context.startActivity(i);
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}
			}
		}
	}

	/**
	 * Builds a confirmation dialog and requests a payment client token; WebService.onPostExecute
	 * then passes that token on to onAuthorizationFetched.
	 */
	public void createDialogPago() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		// set title
		alertDialogBuilder
				.setTitle(context.getString(R.string.dialog_confirmar_pago_tit));

		// set dialog message
		alertDialogBuilder
				.setMessage(
						context.getString(R.string.dialog_confirmar_pago_msj))
				.setNegativeButton(
						context.getString(
								R.string.dialog_cod_prom_afirmativo),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// if this button is clicked, close the dialog
								dialog.cancel();
							}
						});

		String path = config.getURL() + "/usuario/pagos/config.php";

		// Arguments map to the URL, "opcion", "CancelarPago" and "Nonce" in
		// WebService.doInBackground.
		new WebService().execute(path, "GetToken", "", "");

	}

	/**
	 * Requires the context to be an Activity: a failed cast is caught by the general handler and
	 * shown as a connection-error toast.
	 */
	protected void onAuthorizationFetched() {
		Toast.makeText(
				context,
				context.getString(R.string.configpagos_card_procesando_tit), Toast.LENGTH_LONG)
				.show();
		try {
			mBraintreeFragment = BraintreeFragment.newInstance(
					(Activity) context, mAuthorization);

			// mBraintreeFragment is ready to use!
			getToken();
		} catch (InvalidArgumentException e) {
			Log.e(TAG, e.toString());
			Toast.makeText(
					context,
					context.getString(R.string.configpagos_error_coneccion), Toast.LENGTH_LONG)
					.show();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
			Toast.makeText(
					context,
					context.getString(R.string.configpagos_error_coneccion), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Preference "paypal" chooses between the two routes. Otherwise the card number, the month
	 * ("Expiration") and the year ("Anio") come from the same preferences and default to "". The
	 * tokenize result is not handled in this method.
	 */
	public void getToken() {
		SharedPreferences pref = context.getSharedPreferences(
				"Tajeta",
				context.MODE_PRIVATE);
		if (pref.getBoolean("paypal", false)) {
			PayPalRequest request = new PayPalRequest();
			PayPal.requestBillingAgreement(mBraintreeFragment, request);
		} else {

			CardBuilder cardBuilder = new CardBuilder()
					.cardNumber(pref.getString("Number", ""))
					.expirationMonth(pref.getString("Expiration", ""))
					.expirationYear(pref.getString("Anio", ""));

			Card.tokenize(mBraintreeFragment, cardBuilder);

		}

	}

	/**
	 * Copies the payment fields into extras, placing the server's "Error" value under the
	 * "Detalles" extra. A missing required key throws and stops copying at that key, yet the
	 * activity is still started with the extras copied so far; an empty object starts it with
	 * none.
	 */
	public void iniciarDetallePago(JSONObject data) {
		Intent i = new Intent(context, DetallePago.class);

		try {
			i.putExtra("Fecha_ini", data.getString("Fecha_ini"));
			i.putExtra("Fecha_fin", data.getString("Fecha_fin"));
			i.putExtra("Costo", data.getString("Costo"));
			i.putExtra("Descuento", data.getString("Descuento"));
			i.putExtra("Total", data.getString("Total"));
			i.putExtra("Transaccion", data.getString("Transaccion"));
			i.putExtra("Detalles", data.getString("Error"));
			i.putExtra("IdViaje", data.getInt("IdViaje"));

			// Det1 to Det6 are optional and default to "" when absent.
			if (data.has("Det1"))
				i.putExtra("Det1", data.getString("Det1"));
			else
				i.putExtra("Det1", "");

			if (data.has("Det2"))
				i.putExtra("Det2", data.getString("Det2"));
			else
				i.putExtra("Det2", "");

			if (data.has("Det3"))
				i.putExtra("Det3", data.getString("Det3"));
			else
				i.putExtra("Det3", "");

			if (data.has("Det4"))
				i.putExtra("Det4", data.getString("Det4"));
			else
				i.putExtra("Det4", "");

			if (data.has("Det5"))
				i.putExtra("Det5", data.getString("Det5"));
			else
				i.putExtra("Det5", "");

			if (data.has("Det6"))
				i.putExtra("Det6", data.getString("Det6"));
			else
				i.putExtra("Det6", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		// Closes the Seguimiento and VehiculoLlego screens through their static instances once the
		// detail screen has been launched.
		try {
			if (Seguimiento.instance != null)
				Seguimiento.instance.finish();
			if (VehiculoLlego.instance != null)
				VehiculoLlego.instance.finish();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private ProgressDialog procesar;
	private JSONObject data;
	private int propina;
	private int IdVehiculo;
	private int idViaje;
	private String gcm_vehiculo;
	private String mAuthorization;
	private Config config;
	private BraintreeFragment mBraintreeFragment;

	/**
	 * POSTs a JSON request to params[0] and succeeds only when the reply JSON contains an "OK"
	 * key.
	 */
	private class WebService extends
			AsyncTask<String, JSONObject, Boolean> {
		private String opcion;

		@Override
		protected Boolean doInBackground(String... params) {

			boolean correcto = false;
			try {
				// Url de donde queremos obtener información
				URL url = new URL(params[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// Both timeouts are 40 seconds (1000 ms × 40).
				urlConnection.setConnectTimeout(1000 * 40);
				urlConnection.setReadTimeout(1000 * 40);
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.connect();

				JSONObject cred = new JSONObject();
				cred.put("Clave", "YOUR_WEB_SERVICE_KEY");
				cred.put("opcion", params[1]);
				cred.put("CancelarPago", params[2]);
				cred.put("IdViaje", idViaje);
				cred.put("Nonce", params[3]);
				cred.put("IdVehiculo", IdVehiculo);

				// Saved so that onPostExecute can choose how to handle the reply.
				opcion = params[1];

				// Envío de los datos del objeto JSON al servicio Web
				DataOutputStream printout;
				printout = new DataOutputStream(
						urlConnection.getOutputStream());
				printout.writeBytes(cred.toString());
				printout.flush();
				printout.close();

				// Conexión al Servicio Web
				InputStream in = new BufferedInputStream(
						urlConnection.getInputStream());

				// Preparación de la cadena de recepción de los datos
				// Construcción del JSON formado por Pares: nombre del campo y
				// valor
				// {campo: valor, campo2: valor2}
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;
				StringBuilder respStr = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					// The newline separators are harmless, because the JSON parser ignores
					// whitespace between tokens.
					respStr.append(line + "\n");
				}
				JSONObject respJSON = new JSONObject(respStr.toString());
				boolean ok = respJSON.has("OK");
				if (ok) {
					// AsyncTask delivers this progress update on the UI thread before
					// onPostExecute, so the data field is set by the time the reply is dispatched.
					publishProgress(respJSON);
					correcto = true;
				}
			} catch (Exception ex) {
				Log.e("ServicioRest", "Error!", ex);
			}
			return correcto;
		}

		@Override
		protected void onProgressUpdate(JSONObject... progress) {
			data = progress[0];
		}

		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(
					context,
					context.getString(R.string.dialog_procesando_tit),
					context.getString(R.string.dialog_procesando_msj), false);
		}

		@Override
		protected void onPostExecute(Boolean values) {
			procesar.dismiss();
			if (values) {
				// A reply without "Token" leaves the authorization as "", and
				// onAuthorizationFetched still runs with it.
				if (opcion.equals("GetToken")) {
					try {
						mAuthorization = data.getString("Token");

					} catch (JSONException e) {
						mAuthorization = "";
					}
					onAuthorizationFetched();
				} else if (opcion.equals("Fin")) {
					Intent i = new Intent(context, Calificar.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				} else {
					try {
						// If "Detalles" is missing, an empty object is passed, so the detail
						// screen opens without extras.
						iniciarDetallePago((JSONObject) data
								.get("Detalles"));
					} catch (JSONException e) {
						iniciarDetallePago(new JSONObject());
					}

				}
			} else {

				// Shown for network, HTTP or parse errors, and for replies that lack "OK".
				Toast.makeText(
						context,
						context.getString(R.string.configpagos_error_coneccion),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends a GCM downstream message to the vehicle's token; the message carries idViaje, the
	 * Forzar flag, the Nonce and propina under data.mensaje, with titulo "Forzar".
	 */
	private class sendGCM extends
			AsyncTask<String, JSONObject, Boolean> {
		
		
		@Override
		protected Boolean doInBackground(String... params) {

			boolean correcto = false;
			try {
				// The server key comes from resources and is sent in the "Authorization: key=..."
				// header.
				String apiKey = context.getString(R.string.GCM_KEY);

				// URL de envìo
				URL url = new URL("https://android.googleapis.com/gcm/send");

				// Establecemos la conexión
				HttpURLConnection cnx = (HttpURLConnection) url
						.openConnection();
				cnx.setConnectTimeout(1000 * 40);
				cnx.setReadTimeout(1000 * 40);
				cnx.setRequestProperty("Content-Type", "application/json");
				cnx.setRequestProperty("Authorization", "key=" + apiKey);
				cnx.setRequestMethod("POST");
				cnx.setDoInput(true);
				cnx.setDoOutput(true);
				cnx.connect();

				// JSONObject mensaje
				JSONObject cred = new JSONObject();
				cred.put("IdViaje", idViaje);
				cred.put("Forzar", params[0]);
				cred.put("Nonce", params[2]);
				cred.put("Propina", propina);

				JSONObject data = new JSONObject();
				data.put("titulo", "Forzar");
				data.put("mensaje", cred);

				JSONObject dato_final = new JSONObject();
				// The message expires after 120 seconds if it has not been delivered.
				dato_final.put("time_to_live", 120);
				dato_final.put("to", gcm_vehiculo);
				dato_final.put("data", data);

				// Escribo el JSONObject en la salida de conexión
				DataOutputStream printout = new DataOutputStream(
						cnx.getOutputStream());
				printout.writeBytes(dato_final.toString());
				printout.flush();
				printout.close();

				// Conexión al Servicio Web
				InputStream in = new BufferedInputStream(cnx.getInputStream());

				// Preparación de la cadena de recepción de los datos
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;
				StringBuilder respStr = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					respStr.append(line + "\n");
				}
				// Success means only that the request and the read completed; HttpURLConnection
				// throws on HTTP error responses, and the body is not inspected.
				correcto = true;
			} catch (Exception ex) {
				Log.e(TAG, "Error!", ex);
			}
			return correcto;
		}

		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(
					context,
					context.getString(R.string.dialog_procesando_tit),
					context.getString(R.string.dialog_procesando_msj), true);
		}

		@Override
		protected void onPostExecute(Boolean values) {
			// Dismisses the progress dialog opened in onPreExecute; the field is shared with
			// WebService.
			procesar.dismiss();
			if (values)
				Toast.makeText(context,
						context.getString(R.string.msj_a_conductor), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context,
						context.getString(R.string.dialog_mensaje_error), Toast.LENGTH_LONG).show();
		}
	}

}
