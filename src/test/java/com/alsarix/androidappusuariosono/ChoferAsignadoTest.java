/*
 * Tests the screen that follows the assigned driver. Each test books and accepts a trip through
 * Harness, opens ChoferAsignado with the accepted data, and @After ends that trip. The tests cover
 * the shown driver, destination, fare and route distance; the push-driven dialogs for a message, a
 * delegated trip and a payment; the cancel and continue buttons; a cancel that cannot reach the
 * server; and the distance, wait and zoom rules.
 */
package com.alsarix.androidappusuariosono;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChoferAsignadoTest {
	/**
	 * The accepted trip's data, used to compare the screen and the next activity's extras.
	 */
	private JSONObject aceptado;
	private int trip;

	@After
	public void release() throws Exception {
		// Runs after every test, including distanceWaitAndZoomRules, which never calls start, so
		// there trip is still 0.
		Harness.endTrip(trip);
	}

	/** Books a trip and opens the screen as ReservaAvanzada2 does once the driver accepted. */
	private ChoferAsignado start(String email) throws Exception {
		aceptado = Harness.acceptedTrip(Harness.session(email, "secreto1"));
		trip = aceptado.getInt("IdViaje");
		return Harness.open(ChoferAsignado.class, aceptado);
	}

	private static String dialogMessage() {
		// Push handling and requests may finish after the triggering call returns, so this waits
		// until a dialog exists.
		Harness.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void driverShownMessagedAndFollowedUntilTheCarArrives() throws Exception {
		ChoferAsignado a = start("c-chofer1@example.com");
		assertEquals(Harness.dec(aceptado.getString("nombre") + "+" + aceptado.getString("apellido")), Harness.text(a, R.id.textNombreChofer));
		assertEquals("Bv. Gálvez 1500", Harness.text(a, R.id.dirDestino));
		assertNotNull(((ImageView) a.findViewById(R.id.FotoCond)).getDrawable());
		assertEquals("$" + Harness.viaje(trip).getString("tarifa"), Harness.text(a, R.id.costoAprox));
		LatLng car = new LatLng(aceptado.getDouble("latitudVehiculo"), aceptado.getDouble("longitudVehiculo"));
		// The second marker is the car, placed at the position the acceptance reported.
		assertEquals(car, a.mapa.getMarkers().get(1).getPosition());
		// The expected distance is the first leg, in metres, of the directions route from the
		// fixed passenger point to the car. The screen's value may differ from it by up to 2.
		JSONObject route = new JSONObject(StubServer.request("/maps/api/directions/json?origin=-31.6445,-60.7062&destination="
				+ car.latitude + "," + car.longitude, null)).getJSONArray("routes").getJSONObject(0);
		assertEquals(route.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value"), a.distancia, 2);
		assertEquals(a.formato_distancia(a.distancia), Harness.text(a, R.id.distancia));
		assertEquals(a.calcular_espera(a.distancia), Harness.text(a, R.id.tiempo));
		// the car comes close (the stand-in moves it on each position query)
		String pos = new JSONObject().put("IdVehiculo", aceptado.getInt("idVehiculo")).put("LatitudUsuario", -31.6445)
				.put("LongitudUsuario", -60.7062).toString();
		// Repeats the position query, at most 20 times, until the reported Distancia is 500 metres
		// or less. The loop body is empty.
		for (int i = 0; i < 20 && new JSONObject(StubServer.request("/ws/usuario/chofer_asignado/actualizar_posicion.php", pos)).getInt("Distancia") > 500; i++) { }

		// A driver message arrives as a push, and its '+' signs are shown as spaces in the dialog.
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(
				Harness.push("MensajeVehiculoLlego", new JSONObject().put("msj", "Estoy+en+la+puerta")));
		assertEquals("Estoy en la puerta", dialogMessage());
		// The first positive button answers the message by opening a compose dialog. The second
		// sends "Ya bajo", which reaches the car's push id in encoded form.
		Harness.click(BUTTON_POSITIVE);
		Harness.typeInDialog(R.id.TextContenido, "Ya bajo");
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.sent_message);
		JSONObject toCar = new JSONObject(Harness.lastPush(aceptado.getString("idGcmVehiculo")).getString("mensaje"));
		assertEquals("Ya bajo", Harness.dec(toCar.getString("msj")));

		// By now the screen has opened VehiculoLlego with the trip id and the plate, and has shown
		// vechicle_arrived.
		Intent next = Harness.next(a, VehiculoLlego.class);
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(aceptado.getString("patente"), next.getStringExtra("Patente"));
		Harness.toast(a, R.string.vechicle_arrived);
	}

	@Test
	public void cancelAsksFirstAndContinueOpensCarArrived() throws Exception {
		ChoferAsignado a = start("c-chofer2@example.com");
		a.findViewById(R.id.BtnCancelarViaje).performClick();
		// Both the cancel button's dialog and the Back key's dialog, which asks
		// cancel_trip_dialog, are declined. After that no activity has been started.
		Harness.click(BUTTON_NEGATIVE);
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.cancel_trip_dialog), dialogMessage());
		Harness.click(BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.BtnContinuarViaje).performClick();
		// Continuing needs confirmation. VehiculoLlego then receives the trip, the car's push id
		// and the destination, and this screen finishes.
		Harness.click(BUTTON_POSITIVE);
		Intent next = Harness.next(a, VehiculoLlego.class);
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(aceptado.getString("idGcmVehiculo"), next.getStringExtra("IdGcmVehiculo"));
		assertEquals(aceptado.getDouble("latitudDestino"), next.getDoubleExtra("LatitudDestino", 0), 0);
		assertTrue(a.isFinishing());
		Harness.drain();
	}

	@Test
	public void delegatedTripWaitsAndCanBeCancelled() throws Exception {
		ChoferAsignado a = start("c-chofer3@example.com");
		// A ViajeDelegado push for this same trip and car shows the delegated_trip dialog.
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(Harness.push("ViajeDelegado",
				new JSONObject().put("IdViaje", trip).put("IdVehiculo", aceptado.getInt("idVehiculo"))
						.put("IdCercanos_faltantes", "").put("IdGCMCercanos_faltantes", "").put("IdGCMPasajero", "")));
		assertEquals(a.getString(R.string.delegated_trip), dialogMessage());
		// The dialog is still up 30 seconds into the wait. Its neutral button then cancels:
		// Reservar opens, trip_canceled is shown and the trip is stored as cancelled.
		Harness.later(30000); // the wait for the delegated car is two minutes
		assertEquals(a.getString(R.string.delegated_trip), dialogMessage());
		Harness.click(BUTTON_NEUTRAL);
		Harness.next(a, Reservar.class);
		Harness.toast(a, R.string.trip_canceled);
		assertEquals("cancelled", Harness.viaje(trip).getString("estado"));
	}

	@Test
	public void eachPushIsHandledOnce() throws Exception {
		ChoferAsignado a = start("c-chofer4@example.com");
		// A Detalle push opens DetallePago. The null on the second read shows that no second
		// activity was started for it.
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(Harness.push("Detalle", new JSONObject().put("Detalles", new JSONObject())));
		Harness.next(a, DetallePago.class);
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.BtnContinuarViaje).performClick();
		Harness.click(BUTTON_POSITIVE);
		Harness.drain();
	}

	@Test
	public void aFailedCancelKeepsTheTrip() throws Exception {
		ChoferAsignado a = start("c-chofer5@example.com");
		((Config) a.getApplication()).setURL("http://api.example:1/ws/"); // no connection
		a.findViewById(R.id.BtnCancelarViaje).performClick();
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.mapatermico_error);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void distanceWaitAndZoomRules() {
		// The activity is only built, not set up, because the rules below need no layout or
		// server.
		ChoferAsignado a = Robolectric.buildActivity(ChoferAsignado.class).get();
		// Below 1000 metres the distance is shown in whole metres; from 1000 it is shown in
		// kilometres with two decimals.
		assertEquals("999 mts", a.formato_distancia(999));
		assertEquals("1.00 kms", a.formato_distancia(1000));
		// at 8 m/s
		assertEquals("59 seg", a.calcular_espera(479));
		// The wait is distance / 8 m/s in whole seconds. 479/8 = 59.875 gives 59 seg, 480/8 = 60
		// gives 1 min 0 seg, and 29800/8 = 3725 s = 1 h 2 min 5 s.
		assertEquals("1 min 0 seg", a.calcular_espera(480));
		assertEquals("1 hs 2 min 5 seg", a.calcular_espera(29800));

		a.mapa = new SupportMapFragment().getMap();
		// Just below from[i] the zoom is 19 - i, and at from[i] it is 18 - i. So 49 gives 19, 50
		// gives 18, 99 gives 18 and 100 gives 17. At 50000 the zoom is 0, not 8. The camera always
		// centres on the given point.
		int[] from = {50, 100, 200, 500, 1000, 2000, 4000, 5000, 10000, 20000, 50000};
		for (int i = 0; i < from.length; i++) {
			a.ubicarCamara(new LatLng(-31.6, -60.7), from[i] - 1);
			assertEquals("zoom below " + from[i], 19 - i, a.mapa.getCameraPosition().zoom, 0);
			a.ubicarCamara(new LatLng(-31.6, -60.7), from[i]);
			assertEquals("zoom at " + from[i], i == from.length - 1 ? 0 : 18 - i, a.mapa.getCameraPosition().zoom, 0);
		}
		assertEquals(new LatLng(-31.6, -60.7), a.mapa.getCameraPosition().target);
	}
}
