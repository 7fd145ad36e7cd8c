/*
 * Tests the map tab of Reservar (fragment tag "0") using simulated GPS fixes and camera moves. It
 * checks the reverse-geocoded pickup address, car markers for each enabled category, the extras
 * the request button hands to ReservaAvanzada2, and the heat-map circles. start logs in, posts a
 * fix and fills the shared fields screen, view and map, so it must run before text, colour or any
 * map check. ownTasks(false) runs AsyncTasks one at a time on a single thread and ends them with
 * each test.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The pickup on the map of the main screen, then the request screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentNuevaReservaTest {
	/**
	 * Set by start; requestWithoutAnyFixIsRefused sets only this one, since it has no map checks.
	 */
	private Reservar screen;
	private View view;
	private GoogleMap map;
	/**
	 * Passing false installs a single-thread executor, matching AsyncTask.execute's one-at-a-time
	 * order, and the rule stops the repeating car poll when the test ends.
	 */
	@Rule
	public final ExternalResource tasks = Harness.ownTasks(false);

	/** A GPS fix, then the main screen as a logged-in passenger gets it after Ayuda/Calificar. */
	private void start(String email, double lat, double lng) throws Exception {
		Harness.session(email, "secreto1");
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The fix is posted before the screen is built, so the map has a location once it starts.
		gps(lat, lng);
		screen = Robolectric.buildActivity(Reservar.class).setup().get();
		FragmentNuevaReserva f = (FragmentNuevaReserva) screen.getSupportFragmentManager().findFragmentByTag("0");
		view = f.getView();
		// The GoogleMap comes from the SupportMapFragment inside the map fragment's own child
		// fragment manager.
		map = ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
	}

	@Test
	public void locationShowsStreetAndCarsThenRequestOpensWithPickup() throws Exception {
		start("mapa@example.com", -31.6300, -60.7000);
		Harness.until("street of the fix", () -> "Rivadavia 3100".equals(text(R.id.TxtAddress)));
		assertEquals("Santa Fe", text(R.id.TxtCity));
		// Only category 1 (Regular) is on at first: its free cars appear, no Max car.
		Harness.until("Regular cars", () -> titles(map.getMarkers()).contains("Regular"));
		assertFalse(titles(map.getMarkers()).contains("Max"));
		// Switching category 2 on adds its cars, titled "Max", to the markers.
		view.findViewById(R.id.categoria2).performClick();
		Harness.until("Max car after its category is on", () -> titles(map.getMarkers()).contains("Max"));

		// No category chosen: refused with a Snackbar.
		view.findViewById(R.id.categoria1).performClick();
		view.findViewById(R.id.categoria2).performClick();
		view.findViewById(R.id.BtnReservaAvanzada).performClick();
		// A Snackbar is not a toast, so the decor view tree is searched for its shown text.
		Harness.until("snackbar", () -> shows(screen.getWindow().getDecorView(), screen.getString(R.string.select_type_car)));
		assertNull(shadowOf(screen).getNextStartedActivity());

		view.findViewById(R.id.categoria3).performClick();
		view.findViewById(R.id.BtnReservaAvanzada).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReservaAvanzada2.class.getName(), next.getComponent().getClassName());
		Bundle b = next.getExtras();
		assertEquals("Rivadavia 3100", b.getString("Direccion"));
		assertEquals("Santa Fe", b.getString("Localidad"));
		assertEquals(-31.6300, b.getDouble("Latitud"), 1e-6);
		assertEquals(-60.7000, b.getDouble("Longitud"), 1e-6);
		// Each category travels as its own boolean extra; only category 3 is on at this point.
		assertEquals(List.of(false, false, true), List.of(b.getBoolean("Categoria1"), b.getBoolean("Categoria2"), b.getBoolean("Categoria3")));

		// Heat map from the menu: one circle per event, coloured by its crowd (150, 250, 420).
		shadowOf(screen).clickMenuItem(R.id.action_mapa_termico);
		Harness.until("events", () -> map.getCircles().size() == 3);
		List<Integer> colours = new ArrayList<Integer>();
		for (Circle c : map.getCircles()) colours.add(c.getStrokeColor());
		assertEquals(List.of(colour(R.color.green), colour(R.color.yellow), colour(R.color.red)), colours);
		// Switching off must remove both the circles and the heat-map marker.
		shadowOf(screen).clickMenuItem(R.id.action_mapa_termico);
		assertTrue(map.getCircles().isEmpty());
		assertFalse(titles(map.getMarkers()).contains(screen.getString(R.string.mapatermico_marker)));
	}

	/** GPS moves under 5 m are ignored; a hand pan of the map picks the place and stops following GPS. */
	@Test
	public void gpsFollowingAndManualPickOnTheMap() throws Exception {
		start("mapa2@example.com", -31.6270, -60.6965);
		Harness.until("street of the fix", () -> "Bv. Gálvez 1500".equals(text(R.id.TxtAddress)));
		CameraPosition cam = map.getCameraPosition();
		// The camera centres on the fix at zoom 17.
		assertEquals(17f, cam.zoom, 0);
		assertEquals(-31.6270, cam.target.latitude, 1e-6);

		gps(-31.62702, -60.6965); // about 2 m away: no new lookup
		Harness.until("idle", () -> true);
		// The address loading layout stayed hidden, so the 2 m move started no lookup.
		assertEquals(View.GONE, view.findViewById(R.id.layoutDireccionLoading).getVisibility());
		gps(-31.6445, -60.7062); // the passenger walked: followed
		Harness.until("street of the new fix", () -> "San Martín 2300".equals(text(R.id.TxtAddress)));

		// A camera move not driven by GPS counts as a hand pick of the pickup place.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(-31.6420, -60.7160), 17, 0, 0)));
		Harness.until("street of the picked place", () -> "Av. Freyre 2100".equals(text(R.id.TxtAddress)));
		// The my-location button is enabled so the passenger can go back to following GPS.
		assertTrue(map.getUiSettings().isMyLocationButtonEnabled());
		gps(-31.6390, -60.7075); // GPS no longer moves the pickup
		Harness.until("idle", () -> true);
		assertEquals(View.GONE, view.findViewById(R.id.layoutDireccionLoading).getVisibility());
		// After the hand pick, the address stays on the picked place.
		assertEquals("Av. Freyre 2100", text(R.id.TxtAddress));
	}

	/** No fix yet: the request is refused with a Snackbar, not a crash. */
	@Test
	public void requestWithoutAnyFixIsRefused() throws Exception {
		Harness.session("mapa3@example.com", "secreto1");
		screen = Robolectric.buildActivity(Reservar.class).setup().get();
		screen.getSupportFragmentManager().findFragmentByTag("0").getView().findViewById(R.id.BtnReservaAvanzada).performClick();
		Harness.until("snackbar", () -> shows(screen.getWindow().getDecorView(), screen.getString(R.string.check_pickup_location)));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	/** An event the map cannot show is skipped; turning the heat map off still removes the others. */
	@Test
	public void heatMapOffAfterAnUnreadableEvent() throws Exception {
		start("mapa4@example.com", -31.6300, -60.7000);
		Harness.until("street of the fix", () -> "Rivadavia 3100".equals(text(R.id.TxtAddress)));
		FragmentNuevaReserva f = (FragmentNuevaReserva) screen.getSupportFragmentManager().findFragmentByTag("0");
		// Events are injected through reflection; the first one has no coordinates, so it cannot
		// be placed on the map.
		ReflectionHelpers.setField(f, "json_eventos", new JSONArray("[{\"cant_personas\":9},"
				+ "{\"cant_personas\":250,\"latitud\":-31.639,\"longitud\":-60.693,\"descripcion\":\"Partido\"}]"));
		f.showinmap(true);
		// Only the readable event gets a circle.
		Harness.until("the event shown, its camera fitted", () -> map.getCircles().size() == 1);
		f.showinmap(false);
		assertTrue(map.getCircles().isEmpty());
	}

	private static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Builds a fresh fix with accuracy 5 m and wall time and elapsed realtime set to now, then
	 * delivers it through the shadow LocationManager.
	 */
	private static void gps(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager()).simulateLocation(l);
	}

	/**
	 * Reads from the map fragment's view, so it works only after start.
	 */
	private String text(int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private int colour(int id) {
		// Resolves a colour resource to the same ARGB int that Circle.getStrokeColor returns.
		return screen.getResources().getColor(id);
	}

	private static List<String> titles(List<Marker> markers) {
		List<String> t = new ArrayList<String>();
		for (Marker m : markers) t.add(m.getTitle());
		return t;
	}

	/**
	 * Depth-first search for a TextView that shows exactly text; isShown also requires every
	 * ancestor to be visible.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return true;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}
}
