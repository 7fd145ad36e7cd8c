/*
 * Drives a booking screen built around a map. It follows the device position through the fused
 * location API, or takes the point the user drags the map to, and turns that point into address
 * fields with a background geocoding task. It also polls the server for vehicle positions,
 * filtered by three category toggles, and can overlay event markers and circles fetched for the
 * geocoded locality. onActivityCreated adds the map and builds the API client, and onMapReady sets
 * up the camera, listeners, location updates and vehicle polling. Each accepted point goes through
 * actualizarDireccion to ObtenerDireccionAsyncTask, whose result fills the fields, is handed to
 * the host through MyListener and may start MapaTermico. The tasks and callbacks share the
 * selected location, the follow flag, the inmap flag and the marker maps.
 */
package com.alsarix.androidappusuariosono;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own map-ready callback and as the connection and failure listener of the
 * GoogleApiClient it builds, so map setup and location start-up meet in this class whichever
 * finishes first.
 */
public class FragmentNuevaReserva extends Fragment implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onAttach and used by the background tasks for resources, toasts, the progress dialog
     * and the Config application object.
     */
    private Context context;

    /**
     * True while the camera follows the device position. onMapReady and the my-location button set
     * it. A manual drag of more than 5 m clears it, after which incoming fixes are ignored.
     */
    private boolean mLocationUpdatesRequired;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Last point accepted as the pickup point. It stays null until the first fix or drag, and the
     * booking button refuses to continue while it is null. The 5 m movement filters compare new
     * points against it.
     */
    protected Location mSelectedLocation;
    private LocationListener mLocationListener;

    /**
     * Records whether the listener is registered with the fused API, so repeated
     * startLocationUpdates calls register only once. onStop and stopLocationUpdates clear it.
     */
    private boolean mLocationUpdatesEnabled = false;
    /**
     * Set when a new point arrives while a geocoding task is still running. onCancelled of that
     * task reads it to start a fresh task for the latest point.
     */
    private boolean mObtenerDireccionRequested;
    /**
     * Zoom used when the camera follows the device. The first view before any fix uses zoom 4
     * instead.
     */
    private float mMapZoomLevel = 17F;
    /**
     * Written in onProgressUpdate of the geocoding task and read in its onPostExecute on the UI
     * thread.
     */
    private Address miDireccion;
    /**
     * Locality from the last successful geocode. MapaTermico sends it to the server.
     */
    private String localidad;
    /**
     * Host activity cast in onAttach. It stays null if the host does not implement MyListener.
     */
    private MyListener mlistener;

    /**
     * Shown in MapaTermico.onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog procesar;

    /**
     * Event markers keyed by the event's index in json_eventos. circulos uses the same keys, so a
     * marker and its circle share an index. Indexes whose event failed to parse have no entry.
     */
    private HashMap<Integer, Marker> marcadores;
    private HashMap<Integer, Circle> circulos;
    /**
     * Event array delivered by MapaTermico.onProgressUpdate and drawn by showinmap(true).
     */
    private JSONArray json_eventos;
    /**
     * True once at least one event shape is drawn. The geocoding task checks it so it does not
     * fetch events again while they are shown.
     */
    private boolean inmap;

    /**
     * Raw vehicle list from the server's "OK" field: records separated by ';' and fields by ','.
     */
    private String pos_vehiculos;
    /**
     * Latest geocoding task. actualizarDireccion keeps at most one running by cancelling this one
     * before starting another.
     */
    private ObtenerDireccionAsyncTask mLastObtenerDireccionAsyncTask;

    private GoogleMap mGoogleMap;
    /**
     * Vehicle markers keyed 0 to n-1 in order, because each is put with the current size as its
     * key. The removal loop in getVehiculos relies on that numbering.
     */
    private HashMap<Integer, Marker> marcadores_vehiculos;
    /**
     * Marker for the selected point. It is created in onMapReady and moved by actualizarDireccion.
     */
    private Marker posicionUsuario;

    /**
     * The tag of each button holds a Boolean selection state that the click listeners,
     * checkcategorias, the booking intent and the vehicle filter read.
     */
    private ImageButton btncat1, btncat2, btncat3;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    /**
     * Evaluates to 2500 ms, half the normal 5000 ms update interval.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
    public static final String TAG = "CQV-NuevaReserva";
    private LocationRequest mLocationRequest;
    /**
     * Initial camera centre and marker position used before any location is known.
     */
    private static double map_lat = -34.452218;
    private static double map_lon = -122.4754096;


    /**
     * Contract the host activity must fulfil. The fragment calls cambiarcheck(false) when an event
     * fetch fails or returns nothing, reads getShowMapTerm to decide whether to fetch events, and
     * passes each geocoded address to setData.
     */
    public interface MyListener {
        void cambiarcheck(boolean checkcorrecto);
        boolean getShowMapTerm();
        JSONObject getData();
        void setData(JSONObject datos);
    }

    /**
     * Clears the listener first so a host that is not an Activity, or does not implement
     * MyListener, leaves it null. The ClassCastException from such a host is only logged.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mlistener = null;
        this.context = context;
        try {
            if (context instanceof Activity){
                Activity activity = (Activity) context;
                mlistener = (MyListener) activity;
            }
        } catch (ClassCastException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragmentNuevaReserva() { //Constructor vacio

    }

    public static FragmentNuevaReserva newInstance() {
        FragmentNuevaReserva fragment = new FragmentNuevaReserva();
        return fragment;
    }

    /**
     * Requires mGoogleMap, so it can only be called after onMapReady. Bearing 0 keeps north up,
     * which fits the rotate gesture being turned off in onMapReady. animate chooses between a
     * smooth animateCamera and an instant moveCamera.
     */
    public void ubicarCamara(LatLng ubicacion, float zoom, boolean animate) {
        CameraPosition camPos = new CameraPosition.Builder()
                .target(ubicacion)   //Centramos el mapa en la ubicación
                .zoom(zoom)         //Establecemos el zoom
                .bearing(0)         //Mapa orientado hacia el Norte
                .build();
        CameraUpdate camUpd3 = CameraUpdateFactory.newCameraPosition(camPos);
        if (animate) {
            mGoogleMap.animateCamera(camUpd3);
        } else {
            mGoogleMap.moveCamera(camUpd3);
        }
    }


    /**
     * Callers pass a non-null location. A point less than 5 m from the current one is dropped: for
     * example, a fix 3 m away returns here and leaves the marker and fields as they are.
     */
    private void actualizarDireccion(Location location) {
        // Update location only when distance is big enough
        if (mSelectedLocation != null && location != null) {
            float distance = mSelectedLocation.distanceTo(location);
            if (distance < 5) {
                return;
            }
        }

        mSelectedLocation = location;
        posicionUsuario.setPosition(new LatLng(mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude()));
        // Keeps a single geocoding task. A running task is cancelled and flagged, and its
        // onCancelled then starts a new task for the newest mSelectedLocation, so the fields never
        // show an older address.
        if (mLastObtenerDireccionAsyncTask != null && mLastObtenerDireccionAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mObtenerDireccionRequested = true;
            mLastObtenerDireccionAsyncTask.cancel(true);
        } else {
            mLastObtenerDireccionAsyncTask = new ObtenerDireccionAsyncTask();
            mLastObtenerDireccionAsyncTask.execute(mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude());
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Adds a fresh SupportMapFragment into map_container. getMapAsync later calls onMapReady. The
     * API client is built here because onStart, which runs after this method, connects it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map_container, supportMapFragment);
        fragmentTransaction.commit();
        supportMapFragment.getMapAsync(this);

        buildGoogleApiClient();
        final View view = getView();
        if (view != null) {

            // Tapping the read-only address block swaps it for the editable manual fields.
            final LinearLayout automaticAddressLayout = (LinearLayout) view.findViewById(R.id.layoutDireccionAutomatica);
            automaticAddressLayout.setClickable(true);
            automaticAddressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout manualAddressLayout = (LinearLayout) view.findViewById(R.id.layoutDireccionManual);
                    automaticAddressLayout.setVisibility(View.GONE);
                    manualAddressLayout.setVisibility(View.VISIBLE);
                }
            });
            ImageButton btnReserva = (ImageButton) view.findViewById(R.id.BtnReservaAvanzada);
            btncat1 = (ImageButton) view.findViewById(R.id.categoria1);
            btncat2 = (ImageButton) view.findViewById(R.id.categoria2);
            btncat3 = (ImageButton) view.findViewById(R.id.categoria3);
            // Category 1 starts selected, with its pressed image, and the others unselected. Every
            // tag must hold a Boolean before a listener, checkcategorias or getVehiculos casts it.
            btncat1.setTag(true);
            btncat1.setImageResource(R.drawable.categoria_auto_1_p);
            btncat2.setTag(false);
            btncat3.setTag(false);

            // Checks are made in order: internet, at least one category, then a pickup point. The
            // first that fails shows its snackbar and nothing else happens.
            btnReserva.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Config conf = (Config) getActivity().getApplicationContext();
                    if (!conf.conexionInternet()) { // Verificamos si tenemos internet.
                        Snackbar.make(getView(), getString(R.string.internet_error), Snackbar.LENGTH_LONG).show();
                    } else if (!checkcategorias()) {
                        Snackbar.make(getView(), getString(R.string.select_type_car), Snackbar.LENGTH_LONG).show();
                    } else if (mSelectedLocation == null) { // No location yet.
                        Snackbar.make(getView(), getString(R.string.check_pickup_location), Snackbar.LENGTH_LONG).show();
                    } else {
                        // Address and city are read from the editable fields, so text the user
                        // typed or corrected wins over the geocoded values.
                        EditText direccion_fromparse = (EditText) view.findViewById(R.id.EditAddress);
                        String direccion = direccion_fromparse.getText().toString();
                        EditText localidad_fromparse = (EditText) view.findViewById(R.id.EditCity);
                        String localidad = localidad_fromparse.getText().toString();
                        Intent intent = new Intent(getActivity(), ReservaAvanzada2.class);
                        Bundle b = new Bundle();
                        b.putDouble("Latitud", mSelectedLocation.getLatitude());
                        b.putDouble("Longitud", mSelectedLocation.getLongitude());
                        b.putString("Direccion", direccion);
                        b.putString("Localidad", localidad);
                        b.putBoolean("Categoria1", (boolean) btncat1.getTag());
                        b.putBoolean("Categoria2", (boolean) btncat2.getTag());
                        b.putBoolean("Categoria3", (boolean) btncat3.getTag());
                        intent.putExtras(b);
                        startActivity(intent);

                    }
                }
            });
            // Each tap flips the tag and switches between the plain image and the "_p" image that
            // marks the selected state. The vehicle markers follow the new state from the next
            // poll.
            btncat1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((boolean) btncat1.getTag()) {
                        btncat1.setImageResource(R.drawable.categoria_auto_1);
                        btncat1.setTag(false);
                    } else {
                        btncat1.setImageResource(R.drawable.categoria_auto_1_p);
                        btncat1.setTag(true);
                    }
                }

            });
            btncat2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((boolean) btncat2.getTag()) {
                        btncat2.setImageResource(R.drawable.categoria_auto_2);
                        btncat2.setTag(false);
                    } else {
                        btncat2.setImageResource(R.drawable.categoria_auto_2_p);
                        btncat2.setTag(true);
                    }
                }

            });
            btncat3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((boolean) btncat3.getTag()) {
                        btncat3.setImageResource(R.drawable.categoria_auto_3);
                        btncat3.setTag(false);
                    } else {
                        btncat3.setImageResource(R.drawable.categoria_auto_3_p);
                        btncat3.setTag(true);
                    }
                }

            });
            // Created here so they exist before onMapReady starts the vehicle poll and before
            // showinmap reads them.
            marcadores = new HashMap<>();
            circulos = new HashMap<>();
            marcadores_vehiculos = new HashMap<>();
        }

    }

    public boolean checkcategorias() {
        // True when at least one of the three category tags is true.
        return ((boolean) btncat1.getTag() || (boolean) btncat2.getTag() || (boolean) btncat3.getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_nueva_reserva, container, false);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Manipulate the map once available
        mGoogleMap = googleMap;
        // Lets location fixes move the camera from now on. Before the map exists this flag is
        // false, so a connection that comes first cannot touch mGoogleMap or posicionUsuario.
        mLocationUpdatesRequired = true;

        ubicarCamara(new LatLng(map_lat, map_lon), 4, false);

        // Use a custom image as the marker icon
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.marcador_pasajero_centro);
        // Integer division shrinks the icon to a twelfth of its size: a 240x360 bitmap becomes
        // 20x30.
        bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 12, bmp.getHeight() / 12, false);

        posicionUsuario = mGoogleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .position(new LatLng(map_lat, map_lon)));

        // Shows the device dot, while the my-location button stays hidden (see the UI settings
        // below) until the user drags the map away.
        mGoogleMap.setMyLocationEnabled(true);

        // Returning true consumes the click, so the map's own recentring is skipped. Instead
        // following resumes, and startLocationUpdates animates to the last known fix. The button
        // hides again because following is back on.
        mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            public boolean onMyLocationButtonClick() {
                Log.i(TAG, "onMyLocationButton -> Enabling automatic position updates");
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
                mLocationUpdatesRequired = true;
                startLocationUpdates();
                return true;
            }
        });

        // Turns the camera centre into a Location. Only a move of more than 5 m from an existing
        // selected point switches to manual mode. The camera animations made while following land
        // on the selected point itself, so they stay under that distance.
        mGoogleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cam) {
                Location locationFromMap = new Location("user");
                locationFromMap.setLatitude(cam.target.latitude);
                locationFromMap.setLongitude(cam.target.longitude);
                locationFromMap.setAccuracy(10);

                Log.i(TAG, "onCameraChange -> " + locationFromMap.toString());
                if (mSelectedLocation != null && mSelectedLocation.distanceTo(locationFromMap) > 5) {
                    Log.i(TAG, "onCameraChange -> Disabling position updates, use manual selection from the map");
                    mLocationUpdatesRequired = false;
                    actualizarDireccion(locationFromMap);
                    mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
            }

        });

        UiSettings set = mGoogleMap.getUiSettings();
        set.setZoomControlsEnabled(false);
        set.setCompassEnabled(false);
        // All gestures are turned off and then only scroll and zoom are turned back on, so tilt
        // and rotate stay disabled.
        set.setAllGesturesEnabled(false);
        set.setScrollGesturesEnabled(true);
        set.setZoomGesturesEnabled(true);
        set.setMyLocationButtonEnabled(false);

        // Has effect only if the client is already connected; otherwise onConnected calls it.
        // getVehiculos starts the polling loop, which re-executes itself after each success.
        startLocationUpdates();
        new getVehiculos().execute();
        inmap=false;
    }

    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * A successful connect leads to onConnected, which starts the location updates.
     */
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            // Clearing the flag makes the next startLocationUpdates register the kept listener
            // again after reconnecting.
            mLocationUpdatesEnabled = false;
            mGoogleApiClient.disconnect();

            Log.i(TAG, "GoogleApiClient: disconnected");
        }
    }

    /**
     * getLastLocation can give null when there is no fix, and a null location is ignored. The same
     * 5 m filter as actualizarDireccion is applied before the camera moves, so small jitter
     * neither animates the camera nor geocodes.
     */
    private void updateMapLocation(Location location) {
        // Update location only when distance is big enough
        if (mSelectedLocation != null && location != null) {
            float distance = mSelectedLocation.distanceTo(location);
            if (distance < 5) {
                return;
            }
        }
        if (location != null) {
            LatLng dir = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera moves first, and then actualizarDireccion applies the new point. Its
            // repeated distance test passes because mSelectedLocation has not changed in between.
            ubicarCamara(dir, mMapZoomLevel, true);
            actualizarDireccion(location);
        }
    }


    /**
     * Runs when a GoogleApiClient object successfully connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient: Connection successful");

        // Covers a connection that arrives after onMapReady. If the map is not ready yet, the
        // follow flag is still false and only the listener is registered.
        startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "GoogleApiClient: Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
        // Only unregisters if updates were enabled. No reconnect is tried here, unlike a
        // suspension.
        stopLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient: Connection suspended");
        // Reconnecting leads back to onConnected, which registers the listener again because
        // stopLocationUpdates cleared the flag.
        stopLocationUpdates();
        mGoogleApiClient.connect();
    }

    /**
     * Called from onMapReady, onConnected and the my-location button, and does nothing while the
     * client is disconnected. The request and the listener are built once and reused. The enabled
     * flag prevents a second registration. When following, the last known fix is applied at once
     * so the camera need not wait for the first update.
     */
    protected void startLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            if (mLocationRequest == null) {
                mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
                mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }

            if (mLocationListener == null) {
                mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.i(TAG, "FusedLocationApi: location updated -> " + location.toString());
                        // Updates keep arriving in manual mode but are ignored, so a point picked
                        // on the map is not replaced by the device position.
                        if (mLocationUpdatesRequired) {
                            updateMapLocation(location);
                        }
                    };
                };
            }

            if (!mLocationUpdatesEnabled) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
                Log.i(TAG, "FusedLocationApi: location listener enabled");
            }

            if (mLocationUpdatesRequired) {
                updateMapLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
            }

            mLocationUpdatesEnabled = true;
        }
    }

    protected void stopLocationUpdates() {
        // The flag is cleared before removal, so a later startLocationUpdates registers again.
        if (mLocationUpdatesEnabled) {
            mLocationUpdatesEnabled = false;
            if (mLocationListener != null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
                Log.i(TAG, "FusedLocationApi: location listener disabled");
            }
        }
    }

    /**
     * An inner method to start the task to find thermal map of current location.
     */

    public void findevents(){
        // Find thermal events
        if(mlistener.getShowMapTerm()){
            new MapaTermico().execute();
        }else{
            showinmap(false);
        }
    }



    /**
     * A method to show the thermal map (markers and circles) to the current camera zoom
     * @param val true to show the events on the map, false to remove them
     */

    public void showinmap(boolean val){
        if (val) {
            // Shapes of an earlier fetch are removed first, so they do not stay on the map.
            showinmap(false);
            // The bounds start with the user's marker, so the final camera shows the pickup point
            // together with all drawn events.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(posicionUsuario.getPosition());
            inmap=false;
            for (int i = 0; i < json_eventos.length(); i++) {
                try {
                    JSONObject obj = json_eventos.getJSONObject(i);
                    // Colours and hues depend on the count. Up to 200 is green with hue 120. From
                    // 201 to 300 is yellow with hue 60. Above 300 is red with hue 0.
                    int cant = obj.getInt("cant_personas");
                    int color1 = getResources().getColor(R.color.green);
                    int color2 = getResources().getColor(R.color.green_trans);
                    float mark = 120;
                    if (cant > 200 && cant <= 300) { // Entre 200 y 300
                        color1 = getResources().getColor(R.color.yellow);
                        color2 = getResources().getColor(R.color.yellow_trans);
                        mark = 60;
                    }
                    if (cant > 300) { // Mayor a 300.
                        color1 = getResources().getColor(R.color.red);
                        color2 = getResources().getColor(R.color.red_trans);
                        mark = 0;
                    }
                    LatLng pos = new LatLng(obj.getDouble("latitud"), obj.getDouble("longitud"));
                    // Each event gets a 100 m circle in the stroke and fill colours chosen above,
                    // drawn under a marker tinted with the matching hue.
                    Circle c = mGoogleMap.addCircle(new CircleOptions().center(pos).radius(100).strokeColor(color1).fillColor(color2).strokeWidth(5));
                    Marker m = mGoogleMap.addMarker(new MarkerOptions()
                            .position(pos)
                            .title(getString(R.string.mapatermico_marker))
                            .snippet(URLDecoder.decode(obj.getString("descripcion"), "ISO-8859-1"))
                            .icon(BitmapDescriptorFactory.defaultMarker(mark)));

                    circulos.put(i, c);
                    marcadores.put(i, m);
                    builder.include(m.getPosition());
                    inmap=true;
                }catch (Exception e){
                    Log.e(TAG, e.toString());
                }
            }
            // The camera moves only if at least one event was drawn, fitting every drawn event and
            // the user's marker with 100 px of padding.
            if(inmap) {
                LatLngBounds bounds = builder.build();
                int padding = 100; // offset from edges of the map in pixels
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                mGoogleMap.animateCamera(cu);
            }
        }else{
            // Removal walks the stored keys, which may skip the index of an entry that failed.
            for(int i : circulos.keySet()){
                circulos.get(i).remove();
                marcadores.get(i).remove();
            }
            inmap=false;
        }
    }

    /**
     * An inner class to fetch the vehicles positions and show them on the map
     */

    private class getVehiculos extends AsyncTask<String, String, Boolean> {

        // can use UI thread here
        @Override
        protected void onPreExecute() {
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                // This sleep sets the polling pace, because onPostExecute starts the next run
                // straight away.
                Thread.sleep(3000);
                /** SERVER **/
                // Connect to the server.
                Config conf = (Config) context.getApplicationContext(); // Get global veriable.
                String str_url = conf.getURL() + "/usuario/reserva/listado_vehiculos.php";
                URL url = new URL(str_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000); // Time out.
                connection.setReadTimeout(40000); // Time out.
                connection.setRequestProperty("Content-Type", "application/json"); // Set JSON type of request.
                connection.setRequestMethod("POST"); // Set method POST.
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Send params.
                connection.connect();
                JSONObject json = new JSONObject();
                // The body carries the key field and a fixed locality, not the geocoded one.
                json.put("Clave", "CLAVE_PLACEHOLDER");
                json.put("Localidad", "Santa Fe");
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }

                // Respuesta error.
                try {
                    JSONObject errorJ = new JSONObject(respStr.toString());
                    if (errorJ.has("error"))
                        return false;
                } catch (JSONException e) {
                    Log.e(TAG, e.toString()); // Todo OK.
                }

                // Respuesta de servidor.
                JSONObject respJSON2 = new JSONObject(respStr.toString());
                // Any response without an "OK" string throws, is logged, and ends in false. The
                // value is read by onPostExecute on the UI thread.
                pos_vehiculos = respJSON2.getString("OK");
                return true;
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                try {

                    // Example: "Regular,1.5,2.5,7;Max,3.0,4.0,9" gives two records. The first has
                    // type "Regular", position (1.5, 2.5) and snippet "7". A record with fewer
                    // than four fields throws and ends this run.
                    String[] vehiculos = pos_vehiculos.split(";");
                    // Keys are 0 to size-1 (see marcadores_vehiculos), so this loop reaches every
                    // old marker before the map is cleared.
                    for (int j = 0; j < marcadores_vehiculos.size(); j++) {
                        marcadores_vehiculos.get(j).remove();
                    }
                    marcadores_vehiculos.clear();
                    for (int i = 0; i < vehiculos.length; i++) {

                        String[] vehiculo = vehiculos[i].split(",");
                        String tipo = vehiculo[0];
                        Double lat = new Double(vehiculo[1]);
                        Double lng = new Double(vehiculo[2]);
                        String id = vehiculo[3];
                        LatLng pos = new LatLng(lat, lng);
                        // Add markers on the map.
                        if (tipo.contains("Regular") && (boolean) btncat1.getTag()) {
                            Marker m = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(tipo)
                                    .snippet(id)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_regular)));

                            marcadores_vehiculos.put(marcadores_vehiculos.size(), m);
                        }
                        if (tipo.contains("Max") && (boolean) btncat2.getTag()) {
                            Marker m = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(tipo)
                                    .snippet(id)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marcador_max)));

                            marcadores_vehiculos.put(marcadores_vehiculos.size(), m);
                        }
                        if (tipo.contains("Lux") && (boolean) btncat3.getTag()) {
                            Marker m = mGoogleMap.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .title(tipo)
                                    .snippet(id)
                                    .icon(BitmapDescriptorFactory.defaultMarker(2.1310999E09F)));

                            marcadores_vehiculos.put(marcadores_vehiculos.size(), m);
                        }
                    }

                    // Placed after the drawing, so an exception in parsing or drawing skips it and
                    // polling stops without a message.
                    new getVehiculos().execute();
                } catch (Exception e) {
                }
            } else {
                // A failed request shows a toast and does not schedule another poll.
                Toast.makeText(context, getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }

        }

    }

    /**
     * An inner class to get and show the events in the current location
     */

    private class MapaTermico extends AsyncTask<String, JSONArray, Boolean> {

        // can use UI thread here
        @Override
        protected void onPreExecute() {
            procesar = ProgressDialog.show(context, context.getString(R.string.dialog_procesando_tit),
                    context.getString(R.string.dialog_procesando_msj), false);
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(final String... params) {
            try {
                /** SERVER **/
                // Connect to the server.
                Config conf = (Config) context.getApplicationContext(); // Get global veriable.
                String str_url = conf.getURL() + "/usuario/mapa_termico/listado_eventos.php";
                URL url = new URL(str_url);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(40000); // Time out.
                connection.setReadTimeout(40000); // Time out.
                connection.setRequestProperty("Content-Type", "application/json"); // Set JSON type of request.
                connection.setRequestMethod("POST"); // Set method POST.
                connection.setDoInput(true);
                connection.setDoOutput(true);

                // Send params.
                connection.connect();
                JSONObject json = new JSONObject();
                json.put("Clave", "CLAVE_PLACEHOLDER");
                // If no locality has been geocoded, localidad is null, and org.json's put removes
                // the key, so the field is left out.
                json.put("Localidad", localidad);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(json.toString());
                wr.flush();
                wr.close();

                InputStream is = new BufferedInputStream(connection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder respStr = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    respStr.append(line + "\n");
                }
                reader.close();
                connection.disconnect();

                // Respuesta error.
                try {
                    JSONObject errorJ = new JSONObject(respStr.toString());
                    if (errorJ.has("error"))
                        return false;
                } catch (JSONException e) {
                    Log.e(TAG, e.toString()); // Todo OK.
                }

                // Respuesta de servidor.
                JSONArray respJSON = new JSONArray(respStr.toString());
                // The array reaches json_eventos through onProgressUpdate on the UI thread before
                // onPostExecute reads it.
                publishProgress(respJSON);

                return true;
            } catch (Exception ex) {
                Log.e("ServicioRest", "Error!", ex);
            }

            return false;
        }

        @Override
        protected void onProgressUpdate(JSONArray... values) {
            json_eventos = values[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed in every outcome, before the result is checked.
            procesar.dismiss();
            if (result) {
                // An empty array unchecks the host's option and tells the user there are no events
                // for the locality.
                if (json_eventos.length() != 0) {
                    showinmap(true);
                } else {
                    mlistener.cambiarcheck(false);
                    Toast.makeText(context, context.getString(R.string.mapatermico_localidad), Toast.LENGTH_LONG).show();
                }
            } else {
                mlistener.cambiarcheck(false);
                Toast.makeText(context, context.getString(R.string.mapatermico_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * An inner class to get the name of the address of the current location
     */

    private class ObtenerDireccionAsyncTask extends AsyncTask<Double, Address, Boolean> {

        // can use UI thread here
        @Override
        protected void onPreExecute() {
            View view = getView();
            if (view != null) {
                FrameLayout layoutDireccion = (FrameLayout) view.findViewById(R.id.layoutDireccion);
                layoutDireccion.setVisibility(View.GONE);

                FrameLayout layoutNotFound = (FrameLayout) view.findViewById(R.id.layoutDireccionNotFound);
                layoutNotFound.setVisibility(View.GONE);

                FrameLayout layoutLoading = (FrameLayout) view.findViewById(R.id.layoutDireccionLoading);
                layoutLoading.setVisibility(View.VISIBLE);
            }
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Boolean doInBackground(Double... params) {
            Double latitud = params[0];
            Double longitud = params[1];
            // MyGeocoder returns null when no address is found, which leads to the not-found view.
            MyGeocoder mygeocoder = new MyGeocoder(getActivity());
            Address miDireccion = mygeocoder.ObtenerDireccion(latitud, longitud);
            if (miDireccion == null)
                return false;
            publishProgress(miDireccion);
            return true;
        }

        @Override
        protected void onProgressUpdate(Address... values) {
            miDireccion = values[0];
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clears the restart flag because this task finished normally. A cancelled task runs
            // onCancelled instead.
            mObtenerDireccionRequested = false;

            View view = getView();
            if (view != null) {
                FrameLayout layoutLoading = (FrameLayout) view.findViewById(R.id.layoutDireccionLoading);
                layoutLoading.setVisibility(View.GONE);

                // The address block stays hidden from onPreExecute, and the not-found view
                // replaces it. The host's event option is unchecked if it was on.
                if (!result) {
                    FrameLayout layoutNotFound = (FrameLayout) view.findViewById(R.id.layoutDireccionNotFound);
                    layoutNotFound.setVisibility(View.VISIBLE);

                    // Uncheck map thermal option.
                    if (mlistener.getShowMapTerm()) {
                    mlistener.cambiarcheck(false);
                }
                } else {
                    FrameLayout layoutNotFound = (FrameLayout) view.findViewById(R.id.layoutDireccionNotFound);
                    layoutNotFound.setVisibility(View.GONE);

                    // Save data.
                    String direccion = miDireccion.getAddressLine(0);
                    localidad = miDireccion.getLocality();

                    EditText editAddress = (EditText) view.findViewById(R.id.EditAddress);
                    editAddress.setText(direccion);
                    EditText editCity = (EditText) view.findViewById(R.id.EditCity);
                    editCity.setText(localidad);

                    TextView txtAddress = (TextView) view.findViewById(R.id.TxtAddress);
                    txtAddress.setText(direccion);
                    TextView txtCity = (TextView) view.findViewById(R.id.TxtCity);
                    txtCity.setText(localidad);

                    LinearLayout layoutManual = (LinearLayout) view.findViewById(R.id.layoutDireccionManual);
                    LinearLayout layoutAutomatico = (LinearLayout) view.findViewById(R.id.layoutDireccionAutomatica);
                    // The read-only summary is shown only when both address and locality are
                    // non-empty. Otherwise the manual fields open so the user can type them.
                    if (direccion != null && !direccion.isEmpty() && localidad != null && !localidad.isEmpty()) {
                        layoutManual.setVisibility(View.GONE);
                        layoutAutomatico.setVisibility(View.VISIBLE);
                    } else {
                        layoutAutomatico.setVisibility(View.GONE);
                        layoutManual.setVisibility(View.VISIBLE);
                    }

                    FrameLayout layoutDireccion = (FrameLayout) view.findViewById(R.id.layoutDireccion);
                    layoutDireccion.setVisibility(View.VISIBLE);

                    // A put failure is printed, and the object built up to that point is still
                    // passed to the host.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("direccion", direccion);
                        json.put("localidad", localidad);
                        json.put("latitud", miDireccion.getLatitude());
                        json.put("longitud", miDireccion.getLongitude());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    mlistener.setData(json);

                    // Find thermal events
                    if (mlistener.getShowMapTerm() && !inmap) {
                        new MapaTermico().execute();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (mObtenerDireccionRequested) {
                mLastObtenerDireccionAsyncTask = new ObtenerDireccionAsyncTask();
                mLastObtenerDireccionAsyncTask.execute(mSelectedLocation.getLatitude(), mSelectedLocation.getLongitude());
            }
        }

    }

}
