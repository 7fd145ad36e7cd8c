/*
 * Collects a new user's registration details, validates them and hands them as a JSON object to
 * the host activity, then switches to the payment setup fragment. The host must implement
 * MyListener; onAttach stores it together with the context that every dialog and toast uses. The
 * address field gets Places suggestions through a GoogleApiClient tied to the activity. Two
 * AsyncTasks share the procesar progress dialog: one shows the terms text, the other loads
 * localities into the loc spinner.
 */
package com.alsarix.androidappusuariosono;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the connection-failure listener passed to enableAutoManage; its handler is empty,
 * so such failures produce no feedback.
 */
public class FragmentRegistroUnico extends Fragment implements
        GoogleApiClient.OnConnectionFailedListener {

	public FragmentRegistroUnico() {
		// Required empty public constructor
	}

	/**
	 * Built in Terminos.onPreExecute and shown from its onProgressUpdate, so it is null until the
	 * first terms task starts.
	 */
	AlertDialog.Builder dialogoTerminos;
	private MyListener mListener;
	private Context context;

	GoogleApiClient mGoogleApiClient;
	PlaceAutocompleteAdapter mAdapter;
	String id;
	/**
	 * Shared by both AsyncTasks: each onPreExecute replaces it, and each onPostExecute dismisses
	 * whichever dialog is current.
	 */
	ProgressDialog procesar;

	String locElegida = "";
	private Spinner loc;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Reset first, so a host that does not implement MyListener leaves it null instead of
		// keeping an earlier host; a failed cast is only logged.
		mListener = null;
		this.context = context;
		try {
			if (context instanceof Activity) {
				Activity activity = (Activity) context;
				mListener = (MyListener) activity;
			}
		} catch (ClassCastException e) {
			Log.e("FragmentRegistroUnico", e.toString());
		}
	}

	/**
	 * Returns one code for the first failed check, in this order: any empty field gives "vacio",
	 * then mismatch "passdif", length below 6 "pass", phone "telefono", email "email", otherwise
	 * "ok". For example, "abc" and "abd" give "passdif" even though both are also too short.
	 */
	private String validar(String nombre, String apellido, String telefono,
			String email, String pass, String passrep) {
		String resultado = "ok";

		if (nombre.equals("") || apellido.equals("") || email.equals("")
				|| telefono.equals("") || pass.equals("")
				|| passrep.equals("")) {
			resultado = "vacio";
		} else if (!pass.equals(passrep)) {
			resultado = "passdif";
		} else if (pass.length() < 6) {
			resultado = "pass";
		} else if (!telefono.matches("[0-9]{10,15}")) {
			resultado = "telefono";
		} else if (!email.equals("")
				&& !email
						.matches("^[_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,3})$")) {
			resultado = "email";
		}

		return resultado;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_registro_unico, container, false);

		Button btnConfirmar = (Button) rootView.findViewById(R.id.btnConfirmar);
		final TextView textTerminos = (TextView) rootView
				.findViewById(R.id.textTerms);

		final EditText textNombre = (EditText) rootView
				.findViewById(R.id.TextNombre);
		final EditText textApellido = (EditText) rootView
				.findViewById(R.id.TextApellido);
		final EditText textPass = (EditText) rootView.findViewById(R.id.TextPass);
		final EditText textPassRep = (EditText) rootView
				.findViewById(R.id.TextPassRep);
		final EditText textTelefono = (EditText) rootView
				.findViewById(R.id.TextTelefono);
		final EditText textEmail = (EditText) rootView
				.findViewById(R.id.TextEmail);
		final CheckBox termsCond = (CheckBox) rootView
				.findViewById(R.id.termsCond);
		final EditText edit_cod_prom = (EditText) rootView
				.findViewById(R.id.edit_cod_prom);
		View ico_cod_prom = rootView.findViewById(R.id.ico_cod_prom);
		
		textTerminos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new Terminos().execute();
			}
		});

		String gmailcuenta = "";

		// Prefill the email with the first Google account on the device
		Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		if (accounts.length > 0)
			gmailcuenta = accounts[0].name;

		// With no Google account on the device the empty string is set, leaving the field blank.
		textEmail.setText(gmailcuenta);
		
		final AutoCompleteTextView textDireccion = (AutoCompleteTextView) rootView
				.findViewById(R.id.TextDireccion);
		// Construct a GoogleApiClient for the {@link Places#GEO_DATA_API} using
		// AutoManage
		// functionality, which automatically sets up the API client to handle
		// Activity lifecycle
		// events. If your activity does not extend FragmentActivity, make sure
		// to call connect()
		// and disconnect() explicitly.
		try {
			// enableAutoManage ties the client to the host Activity lifecycle, so no explicit
			// connect or disconnect is needed; it requires a FragmentActivity host. It takes one
			// client per id, so a view created again (back from the payment step) keeps the first.
			if (mGoogleApiClient == null)
				mGoogleApiClient = new GoogleApiClient.Builder(rootView.getContext())
						.enableAutoManage(getActivity(), 0 /* clientId */, this)
						.addApi(Places.GEO_DATA_API).build();

			textDireccion.setOnItemClickListener(mAutocompleteClickListener);

			// Southwest corner first, then northeast, as LatLngBounds expects; the adapter
			// receives these bounds along with the client built above.
			LatLngBounds BOUNDS_USA = new LatLngBounds(new LatLng(32.6393,
					-117.004304), new LatLng(44.901184, -67.32254));
			mAdapter = new PlaceAutocompleteAdapter(rootView.getContext(),
					mGoogleApiClient, BOUNDS_USA, null);
			textDireccion.setAdapter(mAdapter);
			
		} catch (Exception e) {
			
		}

		btnConfirmar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The connection check runs before any validation, so with no connection no field
				// errors are shown.
				if (!mListener.getConfig().conexionInternet()) {
					mListener.showMsj(getString(R.string.internet_error));
				} else {
					String validacion = validar(textNombre.getText()
							.toString(), textApellido.getText().toString(),
							textTelefono.getText().toString(), textEmail
									.getText().toString(), textPass.getText()
									.toString(), textPassRep.getText()
									.toString());

					// validar reports only its first failure, so each tap shows one message; the
					// terms checkbox is checked only after every field passes.
					if (validacion.equals("vacio")) {
						mListener
						.showMsj(getString(R.string.ingrese_param_pass));
					} else if (validacion.equals("telefono")) {
						mListener.showMsj(getString(R.string.error_cellNumber));
					} else if (validacion.equals("email")) {
						mListener.showMsj(getString(R.string.error_email));
					} else if (validacion.equals("pass")) {
						mListener.showMsj(getString(R.string.error_pass));
					} else if (validacion.equals("passdif")) {
						mListener.showMsj(getString(R.string.error_pass_dif));
					} else if (termsCond.isChecked() == false) {
						mListener.showMsj(getString(R.string.accept_terms));
					} else {
						try {
							JSONObject dato = new JSONObject();
							dato.put("Clave", "YOUR_API_KEY");
							// Name, surname, email, address and password are URL-encoded as
							// ISO-8859-1, so "José Luis" is stored as "Jos%E9+Luis"; phone and
							// promotion code are stored as typed.
							dato.put("Nombre", URLEncoder.encode(textNombre
									.getText().toString(), "ISO-8859-1"));
							dato.put("Apellido", URLEncoder.encode(textApellido
									.getText().toString(), "ISO-8859-1"));
							dato.put("Telefono", textTelefono.getText()
									.toString());
							dato.put("Email", URLEncoder.encode(textEmail
									.getText().toString(), "ISO-8859-1"));
							// Locality is always sent as id 0 with an empty name; the loc spinner
							// is not read here.
							dato.put("Localidad", 0);
							dato.put("Localidad_nom", "");
							dato.put("Direccion", URLEncoder.encode(
									textDireccion.getText().toString(),
									"ISO-8859-1"));
							dato.put("Pass", URLEncoder.encode(textPass.getText().toString(),"ISO-8859-1"));
							dato.put("Codigo_promocion", edit_cod_prom.getText().toString());

							// Data is stored on the listener; the payment step then sends it
							// with the nonce (SendData).
							mListener.SaveDataReg(dato);

							// Navigation happens only after SaveDataReg has handed the data to the
							// listener.
							mListener.cargarfragment(new FragmentConfigPagos());

						} catch (Exception ex) {
							// Any failure while building or encoding the JSON is logged and shown
							// as a message, and the fragment stays on screen.
							Log.e("JSON", "Error!", ex);
							mListener.showMsj(getString(R.string.mapatermico_error));
						}
					}
				}

			}
		});
		
		ico_cod_prom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showdialog();
			}
		});

		return rootView;
	}

	/**
	 * Shows the promotion code explanation; its single button just closes the dialog.
	 */
	public void showdialog(){
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(context)
		.setTitle(getString(R.string.dialog_cod_prom_tit))
		.setMessage(getString(R.string.dialog_cod_prom_mjs))
		.setPositiveButton(getString(R.string.dialog_cod_prom_afirmativo), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder1.show();
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {

	}

	/**
	 * Contract the host activity fulfils: messages, fragment navigation, closing, holding the
	 * registration JSON for a later send, and the Config used for the connection check and the
	 * server URL.
	 */
	public interface MyListener {
		void showMsj(String mensaje);

		void cargarfragment(Fragment fragmento);

		void finish();

		void SaveDataReg(JSONObject datos);

		void SendData();
		
		Config getConfig();

	}

	/**
	 * Shows the terms behind a progress dialog for a fixed time. onPreExecute shows procesar and
	 * builds dialogoTerminos; doInBackground publishes progress at once, so onProgressUpdate shows
	 * the terms on the UI thread. It then sleeps 4000 ms before onPostExecute dismisses procesar.
	 */
	private class Terminos extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			// simulamos una larga operación
			this.publishProgress();
			// An interrupted sleep returns false, but onPostExecute dismisses the progress dialog
			// for either result.
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				// Proceso interrumpido.
				return false;
			}

			return true;

		}

		@Override
		protected void onProgressUpdate(Void... values) {
			dialogoTerminos.show();
		}

		@Override
		protected void onPreExecute() {
			procesar = ProgressDialog.show(
					context,
					getString(R.string.processing_booking),
					getString(R.string.dialog_procesando_msj), true);
			dialogoTerminos = new AlertDialog.Builder(context);
			dialogoTerminos.setTitle(getString(R.string.terms_conditions));
			dialogoTerminos.setMessage(R.string.texto_terminosycondiciones);
			dialogoTerminos.setPositiveButton(getString(R.string.back),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogo1, int id) {
							Log.i("DialogosRA", "Confirmación Aceptada.");
							dialogo1.cancel();
						}
					});

		}

		@Override
		protected void onPostExecute(Boolean result) {
			procesar.dismiss();
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Fetches localities from the configured server and fills the loc spinner; on any failure it
	 * shows the internet error and asks the host to finish.
	 */
	private class ObtenerLocalidades extends
			AsyncTask<Void, Localidad[], Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				HttpClient Client = new DefaultHttpClient();

				// The base URL comes from the listener's Config; both timeouts below are 40000 ms,
				// that is 40 seconds.
				HttpPost Peticion = new HttpPost(mListener.getConfig().getURL() + "/usuario/registro/listado_localidades.php?Clave=YOUR_API_KEY");
				Peticion.setHeader("content-type", "application/json");
				Peticion.getParams().setParameter("http.socket.timeout", 40000);
				Peticion.getParams().setParameter("http.connection.timeout",
						40000);

				HttpResponse Respuesta = Client.execute(Peticion);

				String respStr = EntityUtils.toString(Respuesta.getEntity());

				JSONArray respJSON = new JSONArray(respStr);

				// Expects a JSON array of objects with "id" and "name". Names are URL-decoded as
				// ISO-8859-1, so "Jos%E9" becomes "José". One malformed item fails the whole list.
				Localidad[] localidades = new Localidad[respJSON.length()];

				for (int i = 0; i < respJSON.length(); i++) {
					JSONObject obj = respJSON.getJSONObject(i);

					localidades[i] = new Localidad(obj.getInt("id"),
							URLDecoder.decode(obj.getString("name"), "ISO-8859-1"));
				}
				// The whole array is published once, so onProgressUpdate reads it from values[0].
				this.publishProgress(localidades);
			} catch (Exception ex) {
				Log.e("ServicioRest", "Error!", ex);
				return false;
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Localidad[]... values) {

			ListadoLocalidades adaptador = new ListadoLocalidades(context,
					values[0]);
			loc.setAdapter(adaptador);
		}

		@Override
		protected void onPreExecute() {

			procesar = ProgressDialog.show(
					context,
					getString(R.string.processing_booking),
					getString(R.string.dialog_procesando_msj), true);

		}

		@Override
		protected void onPostExecute(Boolean result) {

			procesar.dismiss();
			// procesar is dismissed before any error toast; finish is called only when the result
			// is false.
			if (!result) {
				Toast.makeText(context, getString(R.string.internet_error),
						Toast.LENGTH_LONG).show();
				mListener.finish();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Selecting a suggestion reads its place id and requests the full place details asynchronously
	 * through the same client.
	 */
	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			/*
			 * Retrieve the place ID of the selected item from the Adapter. The
			 * adapter stores each Place suggestion in a AutocompletePrediction
			 * from which we read the place ID and title.
			 */
			final AutocompletePrediction item = mAdapter.getItem(position);
			final String placeId = item.getPlaceId();
			item.getPrimaryText(null);

			/*
			 * Issue a request to the Places Geo Data API to retrieve a Place
			 * object with additional details about the place.
			 */
			PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
			// The details arrive in mUpdatePlaceDetailsCallback, which frees the returned buffer.
			placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
		}
	};

	/**
	 * Callback for results from a Places Geo Data API query; releases the
	 * returned buffer.
	 */
	private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
		@Override
		public void onResult(PlaceBuffer places) {
			// The buffer is released on the failure path as well, so every returned PlaceBuffer is
			// freed whatever its status.
			if (!places.getStatus().isSuccess()) {
				// Request did not complete successfully
				places.release();
				return;
			}
			// Get the Place object from the buffer.
			places.get(0);

			places.release();
		}
	};


}
