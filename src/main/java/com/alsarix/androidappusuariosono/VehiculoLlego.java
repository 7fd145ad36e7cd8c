/*
 * Shows the arrival screen for a trip's vehicle, then lets the passenger message the driver,
 * report false data, finish the trip or switch to live tracking. onCreate alerts the user, fills
 * the driver and vehicle views from the launching intent's extras and registers two receivers,
 * which onDestroy unregisters. intentReceiver shows incoming driver messages and relays a charge
 * confirmation to the driver through GCM. The finish dialog and the Braintree payment callbacks
 * each send a package-local broadcast on the GCM2 action, handled by GenerarPagoBroadcast. The
 * three AsyncTasks share the procesar progress dialog, showing it in onPreExecute and dismissing
 * it in onPostExecute.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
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
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.exceptions.BraintreeError;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implements the Braintree nonce, cancel and error listeners, so card results are delivered to
 * this activity.
 */
public class VehiculoLlego extends AppCompatActivity implements PaymentMethodNonceCreatedListener,
        BraintreeCancelListener, BraintreeErrorListener {

    /**
     * Assigned to the running activity in onCreate, so code outside this class can reach it
     * without a reference.
     */
    public static Activity instance;

    private String TAG = "VehiculoLlego";

    /**
     * Set to true each time intentReceiver handles a MensajeVehiculoLlego message.
     */
    private boolean hellegado;
    /**
     * Filter and receiver for the GCM2 action, kept as fields so onDestroy can unregister the same
     * receiver object.
     */
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;
    /**
     * The driver-message dialog now on screen, kept so a newer message closes it instead of
     * stacking a second dialog.
     */
    private AlertDialog builder_noti;

    /**
     * Progress dialog shared by Reportar, YaVoy and sendGCM; intentReceiver also cancels it when a
     * driver message arrives.
     */
    ProgressDialog procesar;
    /**
     * Trip id read from the launching extras; a CobroViajePasajero broadcast overwrites it with
     * the id carried in that broadcast.
     */
    int idViaje;
    double LatitudDestino;
    double LongitudDestino;
    double LatitudOrigen;
    double LongitudOrigen;
    double LatitudVehiculo;
    double LongitudVehiculo;
    String dirOrigen;
    String dirDestino;
    /**
     * IdGcmVehiculo comes from the launching extras and is put into outgoing broadcasts;
     * gcm_vehiculo is set only by a CobroViajePasajero broadcast and is the target of sendGCM.
     */
    String IdGcmVehiculo;
    String gcm_vehiculo;
    int IdVehiculo;
    private Context context;
    private View viewMensaje;
    private Intent intent_serv;
    /**
     * Fare values read from the extras and passed unchanged to Seguimiento.
     */
    double bajada;
    double ficha;
    int metros;
    double costotiempo;

    /**
     * Builds a new report dialog on each call; the inflated view is captured as a final local so
     * the Send handler reads the comment typed into this same dialog.
     */
    public Dialog crearDialogoReportar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();

        final View view_dialog = inflater.inflate(R.layout.dialogo_reportar, null);
        builder.setView(view_dialog);

        builder.setTitle(getString(R.string.report_false_data));
        builder.setMessage(getString(R.string.report_false_data_dialog));

        builder.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Aceptada.");

                EditText comentario = (EditText) view_dialog.findViewById(R.id.textReporte);

                try {
                    // Request body is {Clave, IdViaje, Comentario}; Reportar sends it as the PUT
                    // body.
                    JSONObject dato = new JSONObject();
                    dato.put("Clave", "CLAVE_API_PLACEHOLDER");
                    dato.put("IdViaje", idViaje);
                    dato.put("Comentario", comentario.getText().toString());

                    new Reportar().execute(dato);

                } catch (Exception ex) {
                    Log.e("JSONerror", "Error!", ex);
                    Toast.makeText(VehiculoLlego.this, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
                }
                // Runs after both a queued report and a JSON failure, so the dialog closes in
                // either case.
                dialog.cancel();
            }
        });
        // Dismisses the dialog and sends nothing.
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Confirmación Cancelada.");
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Three exits: Accept asks for the passenger to be charged, Cancel does nothing, and the
     * neutral button skips charging and goes straight to rating the trip.
     */
    public Dialog crearDialogoFinalizar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm));
        builder.setMessage(getString(R.string.dialog_finish_trip_message));
        builder.setPositiveButton(getString(R.string.accept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("DialogosRA", "Confirmación Aceptada.");
                        //debe efectuarse el cobro al pasajero
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("titulo", "CobroViajePasajero");
                        broadcastIntent.putExtra("Nonce", "ok");
                        broadcastIntent.putExtra("IdViaje", idViaje);
                        broadcastIntent.putExtra("gcm_vehiculo", IdGcmVehiculo);
                        broadcastIntent.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
                        // setPackage limits delivery to receivers in this app.
                        broadcastIntent.setPackage(getPackageName());
                        sendBroadcast(broadcastIntent);
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.i("DialogosRA", "Confirmación Cancelada.");
                        dialog.cancel();
                    }
                });

        builder.setNeutralButton(getString(R.string.dialog_confirmar_pago_btn3),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int id) {
                        Log.i("DialogosRA", "Confirmación Forzada.");
                        // Only the trip id is passed to Calificar; finish removes this screen so
                        // it is not left under the rating screen.
                        Intent intent = new Intent(VehiculoLlego.this, Calificar.class);
                        Bundle b = new Bundle();
                        b.putInt("IdViaje", idViaje);
                        intent.putExtras(b);
                        startActivity(intent);
                        finish();
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Stores the inflated view in viewMensaje, overwriting it on each call, so the Send handler
     * reads the text field of the dialog built most recently.
     */
    public Dialog crearDialogoEnviarMensaje() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        viewMensaje = inflater.inflate(R.layout.dialogo_enviar_mensaje, null);
        builder.setView(viewMensaje);
        builder.setTitle(getString(R.string.dialog_mensaje_tit));
        builder.setPositiveButton(getString(R.string.dialog_mensaje_aceptar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.i("Dialogos", "Confirmación Aceptada.");

                EditText editText = (EditText) viewMensaje.findViewById(R.id.TextContenido);
                String mensaje = editText.getText().toString();

                // Only a zero-length message is refused; text of just spaces is sent. AlertDialog
                // closes after any builder button click, so on empty text the toast shows and the
                // dialog still closes without sending.
                if (mensaje.equals("")) {
                    Toast.makeText(context, getString(R.string.dialog_mensaje_vacio), Toast.LENGTH_LONG).show();
                } else {
                    new YaVoy().execute(mensaje);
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
     * Shows a toast when the back key is released and returns false for every key.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, getString(R.string.can_not_comeback), Toast.LENGTH_LONG).show();
            return false;
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vehiculo_llego);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_launcher);


        // One-second vibration when a vibrator service exists, and a notification sound when
        // MediaPlayer.create succeeds (it returns null when the resource cannot be played).
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(1000);
        }

        MediaPlayer audio_notif = MediaPlayer.create(this, R.raw.notificacion);
        if (audio_notif != null) {
            audio_notif.start();
        }

        // context is the activity itself; the AsyncTasks and toasts use it after onCreate returns.
        context = this;

        instance = this;

        // Registering with a broadcastPermission means a broadcast is delivered only if its sender
        // holds Manifest.permission.C2D_MESSAGE, this app's own local broadcasts included.
        filter = new IntentFilter("com.com.alsarix.android_app_usuario.intent.action.GCM2");
        receiver = new GenerarPagoBroadcast();
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);

        intentFilter = new IntentFilter();
        // The high priority places intentReceiver early among receivers when a GCM-action
        // broadcast is sent as an ordered broadcast.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        intentFilter.addAction("GCM");
        registerReceiver(intentReceiver, intentFilter, Manifest.permission.C2D_MESSAGE, null);

        TextView textPatente = (TextView) findViewById(R.id.textPatente);
        TextView textRegistro = (TextView) findViewById(R.id.textRegistro);
        TextView textModelo = (TextView) findViewById(R.id.textModelo);

        TextView textNombreChofer = (TextView) findViewById(R.id.textNombreChofer);
        TextView textNombreEmpresa = (TextView) findViewById(R.id.textNombreEmpresa);

        final ImageView foto = (ImageView) findViewById(R.id.FotoCond);

        RatingBar ratingChofer = (RatingBar) findViewById(R.id.ratingChofer);

        String imagen;
        // The launching intent must carry extras and a non-null Patente, since toUpperCase is
        // called on it directly.
        Bundle bundle = getIntent().getExtras();
        idViaje = bundle.getInt("IdViaje");
        LatitudDestino = bundle.getDouble("LatitudDestino");
        LongitudDestino = bundle.getDouble("LongitudDestino");
        LatitudOrigen = bundle.getDouble("LatitudOrigen");
        LongitudOrigen = bundle.getDouble("LongitudOrigen");
        LatitudVehiculo = bundle.getDouble("LatitudVehiculo");
        LongitudVehiculo = bundle.getDouble("LongitudVehiculo");
        dirOrigen = bundle.getString("DirOrigen");
        dirDestino = bundle.getString("DirDestino");
        IdVehiculo = bundle.getInt("IdVehiculo");
        IdGcmVehiculo = bundle.getString("IdGcmVehiculo");
        metros = bundle.getInt("Metros");
        bajada = bundle.getDouble("Bajada");
        ficha = bundle.getDouble("Ficha");
        costotiempo = bundle.getDouble("CostoTiempo");

        imagen = bundle.getString("Imagen");
        ratingChofer.setRating((float) bundle.getDouble("Calificacion"));
        textPatente.setText(bundle.getString("Patente").toUpperCase());
        textRegistro.setText(bundle.getString("Registro"));

            // Names arrive URL-encoded in ISO-8859-1; for example "Jos%E9" decodes to "José". If
            // that charset is unsupported, the raw encoded strings are shown instead.
            try {
                textNombreChofer.setText(URLDecoder.decode(bundle.getString("Nombre"), "ISO-8859-1") + " " + URLDecoder.decode(bundle.getString("Apellido"), "ISO-8859-1"));
                textNombreEmpresa.setText(URLDecoder.decode(bundle.getString("Empresa"), "ISO-8859-1"));
                textModelo.setText(URLDecoder.decode(bundle.getString("Marca"), "ISO-8859-1")  + "-" + URLDecoder.decode(bundle.getString("Modelo"), "ISO-8859-1"));

            } catch (UnsupportedEncodingException ex) {
                textNombreChofer.setText(bundle.getString("Nombre") + " " + bundle.getString("Apellido"));
                textNombreEmpresa.setText( bundle.getString("Empresa"));
                textModelo.setText( bundle.getString("Marca") + "-" + bundle.getString("Modelo"));
            }


        // Imagen is a bracketed list of signed byte values: "[12, -5, 0]" is stripped to "12, -5,
        // 0", split on commas, trimmed and parsed into {12, -5, 0}. Each value must fit in -128 to
        // 127. A null or "[]" value leaves the default image.
        if (imagen != null && !imagen.equals("[]")) {
            String[] valores = imagen.substring(1, imagen.length() - 1).split(",");
            byte[] bytes = new byte[valores.length];

            for (int i = 0, len = bytes.length; i < len; i++) {
                bytes[i] = Byte.valueOf(valores[i].trim());
            }
            // decodeByteArray returns null when the bytes are not a decodable image, and that null
            // clears the ImageView.
            Bitmap img2 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            foto.setImageBitmap(img2);
        }

        Button btnYaVoy = (Button) findViewById(R.id.BtnYaVoy);
        btnYaVoy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                crearDialogoEnviarMensaje().show();
            }
        });

        Button btnReportar = (Button) findViewById(R.id.BtnReportar);
        btnReportar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                crearDialogoReportar().show();
            }
        });

        Button btnFinalizar = (Button) findViewById(R.id.BtnFinalizar);
        btnFinalizar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                crearDialogoFinalizar().show();
            }
        });

        // After confirmation, passes every trip, location and fare value to Seguimiento and
        // finishes this activity, so tracking replaces this screen.
        Button btnSeguimiento = (Button) findViewById(R.id.BtnSeguimiento);
        btnSeguimiento.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VehiculoLlego.this);
                builder.setTitle(getString(R.string.confirm));
                builder.setMessage(getString(R.string.follow_trip));
                builder.setPositiveButton(getString(R.string.accept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                Intent intent = new Intent(VehiculoLlego.this, Seguimiento.class);
                                Bundle b = new Bundle();
                                b.putInt("IdViaje", idViaje);
                                b.putInt("IdVehiculo", IdVehiculo);
                                b.putString("IdGcmVehiculo", IdGcmVehiculo);
                                b.putDouble("LatitudDestino", LatitudDestino);
                                b.putDouble("LongitudDestino", LongitudDestino);
                                b.putDouble("LatitudOrigen", LatitudOrigen);
                                b.putDouble("LongitudOrigen", LongitudOrigen);
                                b.putDouble("LatitudVehiculo", LatitudVehiculo);
                                b.putDouble("LongitudVehiculo", LongitudVehiculo);
                                b.putString("DirOrigen", dirOrigen);
                                b.putString("DirDestino", dirDestino);
                                b.putDouble("Bajada", bajada);
                                b.putDouble("Ficha", ficha);
                                b.putInt("Metros", metros);
                                b.putDouble("CostoTiempo", costotiempo);

                                intent.putExtras(b);
                                startActivity(intent);
                                finish();
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });

    }

    /**
     * Inflates the vehiculo_llego menu; returning true makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vehiculo_llego, menu);
        return true;
    }

    /**
     * Handles broadcasts on the "GCM" action and picks a branch by the "titulo" extra; titles
     * other than the two below are ignored.
     */
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            String msj;

            // The intent must carry extras; an empty bundle is skipped.
            if (!bundle.isEmpty()) {
                String tipo = bundle.getString("titulo");

                // A driver message: "mensaje" holds JSON whose "msj" field is URL-encoded
                // ISO-8859-1 text. If parsing or decoding fails, the branch returns without
                // showing anything.
                if (tipo.equals("MensajeVehiculoLlego")) {
                    hellegado = true;

                    try {
                        JSONObject dato = new JSONObject(bundle.getString("mensaje"));

                        msj = URLDecoder.decode(dato.getString("msj"), "ISO-8859-1");
                    } catch (Exception ex) {
                        Log.e("Navegando", "MensajeYaVoy " + ex.toString());
                        return;
                    }

                    // Closes any earlier message dialog and any running progress dialog before the
                    // new message is shown.
                    if (builder_noti != null)
                        builder_noti.cancel();

                    if (procesar != null) {
                        procesar.cancel();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(VehiculoLlego.this);
                    builder.setTitle(getString(R.string.notification));
                    builder.setMessage(msj);
                    // Reply opens the send-message dialog, so the passenger can answer from the
                    // notification.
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

                // Charge confirmation: trip, vehicle and driver GCM id are copied from the
                // broadcast into fields, then sendGCM sends the driver a Forzar message.
                if (tipo.equals("CobroViajePasajero")) {
                    idViaje = bundle.getInt("IdViaje");
                    gcm_vehiculo = bundle.getString("gcm_vehiculo");
                    IdVehiculo = bundle.getInt("IdVehiculo");

                    // In sendGCM, params[0] becomes the Forzar value ("") and params[2] the Nonce
                    // ("ok"); the target device comes from the gcm_vehiculo field set just above.
                    new sendGCM().execute("", gcm_vehiculo, "ok");
                }

            }
        }
    };


    /**
     * Forwards the Braintree card nonce as a package-local "Nonce" broadcast on the GCM2 action,
     * together with the trip and driver GCM id.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {

        Log.i(TAG, "CARD, MethodNonceCreated");

        String nonce = paymentMethodNonce.getNonce();
        Intent broadcastIntent = new Intent();
        broadcastIntent.putExtra("titulo", "Nonce");
        broadcastIntent.putExtra("Nonce", nonce);
        broadcastIntent.putExtra("gcm_vehiculo", IdGcmVehiculo);
        broadcastIntent.putExtra("IdViaje", idViaje);
        broadcastIntent.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }

    /**
     * For a response error, looks up the creditCard field error and then its expirationMonth
     * error, and shows that message when present. Otherwise it shows a generic card error, or a
     * connection error if inspecting the error throws. Every path ends in createDialogError.
     */
    @Override
    public void onError(Exception error) {
        Log.e(TAG, "CARD, Error");

        try {
            if (error instanceof ErrorWithResponse) {
                ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
                BraintreeError cardErrors = errorWithResponse.errorFor("creditCard");
                if (cardErrors != null) {
                    BraintreeError expirationMonthError = cardErrors.errorFor("expirationMonth");
                    if (expirationMonthError != null) {
                        Log.e(TAG, expirationMonthError.getMessage());
                        createDialogError((expirationMonthError.getMessage()));
                        return;
                    }
                }
            }
            createDialogError(getString(R.string.configpagos_card_error));
        } catch (Exception ex) {
            createDialogError(getString(R.string.configpagos_error_coneccion));
        }

    }

    /**
     * A cancelled card entry is handled as an error and shows the cancel message through
     * createDialogError.
     */
    @Override
    public void onCancel(int requestCode) {
        Log.e(TAG, "CARD, cancel");

        createDialogError(getString(R.string.configpagos_error_cancel));
    }

    /**
     * Accepting this error dialog broadcasts CancelarViajeDirecto for the current trip on the GCM2
     * action. Dismissing the dialog by back or an outside touch (the builder default allows it)
     * sends nothing.
     */
    public void createDialogError(String msj) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.error));
        builder.setMessage(msj);
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                Intent broadcastIntent = new Intent();
                broadcastIntent.putExtra("titulo", "CancelarViajeDirecto");
                broadcastIntent.putExtra("IdViaje", idViaje);
                broadcastIntent.putExtra("gcm_vehiculo", IdGcmVehiculo);
                broadcastIntent.setAction("com.com.alsarix.android_app_usuario.intent.action.GCM2");
                broadcastIntent.setPackage(getPackageName());
                sendBroadcast(broadcastIntent);
            }
        });

        builder.create().show();
    }


    /**
     * Sends the report JSON by HTTP PUT to the server base URL from Config. Returns true only when
     * the response parses as a JSON object containing the key "OK".
     */
    private class Reportar extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            boolean res = false;

            try {
                Config globalVariable = (Config) getApplicationContext();
                HttpClient httpClient = new DefaultHttpClient();
                HttpPut put = new HttpPut(globalVariable.getURL() + "/usuario/vehiculo_llego/reportar.php");
                put.setHeader("content-type", "application/json");
                // Socket and connection timeouts of 40000 ms each.
                put.getParams().setParameter("http.socket.timeout", 40000);
                put.getParams().setParameter("http.connection.timeout", 40000);

                StringEntity entity = new StringEntity(params[0].toString());
                put.setEntity(entity);

                HttpResponse resp = httpClient.execute(put);
                String respStr = EntityUtils.toString(resp.getEntity());

                JSONObject respJSON = new JSONObject(respStr);

                if (respJSON.has("OK")) {
                    res = true;
                } else {
                    res = false;
                }

            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
                res = false;
            }
            return res;
        }

        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPreExecute() {
            // Indeterminate, non-cancelable progress dialog while the request runs; onPostExecute
            // dismisses it.
            procesar = ProgressDialog.show(VehiculoLlego.this, getString(R.string.dialog_procesando_tit), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result) {
                Toast.makeText(VehiculoLlego.this, getString(R.string.report_sent), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(VehiculoLlego.this, getString(R.string.report_not_sent), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Posts a passenger message for the trip and vehicle to the server and reports success only
     * when the JSON reply contains "OK".
     */
    private class YaVoy extends AsyncTask<String, Double, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean res = false;

            try {
                Config globalVariable = (Config) getApplicationContext();
                URL url = new URL(globalVariable.getURL() + "/usuario/vehiculo_llego/ya_voy.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // connect is called before the body is built; the body is then written through
                // getOutputStream.
                connection.connect();

                JSONObject dato = new JSONObject();
                dato.put("Clave", "CLAVE_API_PLACEHOLDER");
                dato.put("IdViaje", idViaje);
                dato.put("IdVehiculo", IdVehiculo);
                // The message is URL-encoded in ISO-8859-1 before going into the JSON, so "ya voy"
                // is sent as "ya+voy".
                dato.put("Mensaje", URLEncoder.encode(params[0], "ISO-8859-1"));

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                // writeBytes keeps only the low eight bits of each char; the URL-encoded message
                // is plain ASCII, so it passes through unchanged.
                wr.writeBytes(dato.toString());
                wr.flush();
                wr.close();

                // Reads the whole response body, joining lines with "\n", before parsing it as
                // JSON.
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                StringBuilder respStr = new StringBuilder();

                while ((inputLine = reader.readLine()) != null) {
                    respStr.append(inputLine + "\n");
                }

                JSONObject respJSON = new JSONObject(respStr.toString());

                if (respJSON.has("OK")) {
                    res = true;
                }


            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
            }
            return res;
        }

        protected void onProgressUpdate(Double... progress) {
        }

        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(VehiculoLlego.this, getString(R.string.dialog_procesando_tit), getString(R.string.dialog_procesando_msj), true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result) {
                Toast.makeText(context, getString(R.string.sent_message), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, getString(R.string.dialog_mensaje_error), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * Sends a data message straight to the driver's device through the GCM send service,
     * authorised with the key in R.string.GCM_KEY.
     */
    private class sendGCM extends AsyncTask<String, JSONObject, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {

            boolean res = false;

            try {
                String apiKey = context.getString(R.string.GCM_KEY);
                URL url = new URL("https://android.googleapis.com/gcm/send");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000);
                connection.setReadTimeout(40000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Authorization", "key=" + apiKey);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.connect();

                // Payload is {time_to_live: 120, to: gcm_vehiculo, data: {titulo: "Forzar",
                // mensaje: {IdViaje, Forzar, Nonce, Propina: 0}}}; time_to_live is in seconds.
                JSONObject mensaje = new JSONObject();
                mensaje.put("IdViaje", idViaje);
                mensaje.put("Forzar", params[0]);
                mensaje.put("Nonce", params[2]);
                mensaje.put("Propina", 0);

                JSONObject data = new JSONObject();
                data.put("titulo", "Forzar");
                data.put("mensaje", mensaje);

                JSONObject fields = new JSONObject();
                fields.put("time_to_live", 120);
                fields.put("to", gcm_vehiculo);
                fields.put("data", data);

                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(fields.toString());
                wr.flush();
                wr.close();

                // HttpURLConnection throws on getInputStream for a 4xx or 5xx status, so reaching
                // res = true means the service returned a success status; the body is read but not
                // inspected.
                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                StringBuilder respStr = new StringBuilder();

                while ((inputLine = reader.readLine()) != null) {
                    respStr.append(inputLine + "\n");
                }

                res = true;

            } catch (Exception ex) {
                Log.e(TAG, "Error!", ex);
            }

            return res;
        }

        @Override
        protected void onPreExecute() {
            // Uses the context field instead of VehiculoLlego.this; both refer to this activity.
            procesar = ProgressDialog.show(context, context.getString(R.string.dialog_procesando_tit), context.getString(R.string.dialog_procesando_msj), true);

        }

        @Override
        protected void onPostExecute(Boolean result) {
            procesar.dismiss();
            if (result) {
                Toast.makeText(context, context.getString(R.string.msj_a_conductor), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, context.getString(R.string.dialog_mensaje_error), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Unregisters both receivers registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        unregisterReceiver(intentReceiver);
    }
}
