/*
 * Tests Seguimiento, the screen that follows a trip in progress. With an accepted trip's extras,
 * it draws the route and then turns a GPS fix into a cost and distance that match the server's
 * record. Finishing sends one "Forzar" charge push to the car and leaves the trip finished, and a
 * card nonce leads through the tip dialog to the same end. distanceAndZoomRules drives
 * formato_distancia and ubicarCamara directly through the activity's fields. Each test stores its
 * trip id in the trip field so release() can end it.
 */
package com.alsarix.androidappusuariosono;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.CardBuilder;

import com.google.android.gms.maps.model.LatLng;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SeguimientoTest {
	/**
	 * Stays 0 in distanceAndZoomRules, which books no trip.
	 */
	private int trip;

	@After
	public void release() throws Exception {
		Harness.endTrip(trip);
	}

	@Test
	public void rideShowsRouteCostAndDistanceThenFinishes() throws Exception {
		// A new session's trip, already accepted by a car; its JSON carries the extras the screen
		// is opened with.
		JSONObject aceptado = Harness.acceptedTrip(Harness.session("c-seguimiento@example.com", "secreto1"));
		trip = aceptado.getInt("IdViaje");
		// started by VehiculoLlego with the same trip extras
		final Seguimiento a = Harness.open(Seguimiento.class, aceptado);
		assertEquals("Bv. Gálvez 1500", Harness.text(a, R.id.dirDestino));
		// Before any location fix, the distance shows as zero.
		assertEquals("0 mts", Harness.text(a, R.id.distancia));
		Harness.until("route", () -> a.mapa.getPolylines().size() == 1);
		// The eighth point of the drawn route.
		assertEquals(new LatLng(-31.627, -60.6965), a.mapa.getPolylines().get(0).getPoints().get(7));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-31.6400);
		fix.setLongitude(-60.7030);
		fix.setAccuracy(10);
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The fix is in, so the screen has fetched cost and distance for it.
		Harness.until("cost", () -> !"0 mts".equals(Harness.text(a, R.id.distancia)));
		JSONObject viaje = Harness.viaje(trip);
		// Both values shown must match what the server stored for the trip.
		assertEquals("$ " + viaje.getString("tarifa"), Harness.text(a, R.id.costo));
		assertEquals(a.formato_distancia(viaje.getInt("distancia")), Harness.text(a, R.id.distancia));
		assertEquals(new LatLng(-31.64, -60.703), a.posicionVehiculo.getPosition());

		a.findViewById(R.id.BtnFinViaje).performClick();
		// Confirms the finish dialog.
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.msj_a_conductor);
		Harness.drain();
		// takePushes empties the car's queue, so counting this trip's "Forzar" pushes proves
		// exactly one charge was sent.
		int charges = 0; // one charge sent to the car
		for (java.util.Map<String, String> p : StubServer.takePushes(aceptado.getString("idGcmVehiculo")))
			if ("Forzar".equals(p.get("titulo")) && new JSONObject(p.get("mensaje")).getInt("IdViaje") == trip) charges++;
		assertEquals(1, charges);
		assertEquals("finished", Harness.viaje(trip).getString("estado"));
	}

	@Test
	public void cardNonceChargesThisTrip() throws Exception {
		JSONObject aceptado = Harness.acceptedTrip(Harness.session("c-seguimiento2@example.com", "secreto1"));
		trip = aceptado.getInt("IdViaje");
		Seguimiento a = Harness.open(Seguimiento.class, aceptado);
		// This number passes the Luhn check and month 12 is valid, so the screen receives a nonce
		// and asks for a tip.
		Card.tokenize(BraintreeFragment.newInstance(a, "token"), new CardBuilder().cardNumber("4111111111111111").expirationMonth("12").expirationYear("2035"));
		Harness.until("tip", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.msj_a_conductor);
		Harness.drain();
		assertEquals("finished", Harness.viaje(trip).getString("estado"));
	}

	@Test
	public void distanceAndZoomRules() {
		Bundle b = new Bundle();
		b.putDouble("LatitudOrigen", -31.6445);
		b.putDouble("LongitudOrigen", -60.7062);
		b.putString("DirOrigen", "San+Mart%EDn+2300");
		Seguimiento a = Robolectric.buildActivity(Seguimiento.class, new Intent().putExtras(b)).setup().get();
		// no destination: the camera follows the car at zoom 16
		assertEquals(16, a.mapa.getCameraPosition().zoom, 0);
		assertEquals(new LatLng(-31.6445, -60.7062), a.mapa.getCameraPosition().target);
		// Below 1000 m the distance is in whole metres; from 1000 m it is in kilometres with two
		// decimals (1000 → "1.00 kms").
		assertEquals("999 mts", a.formato_distancia(999));
		assertEquals("1.00 kms", a.formato_distancia(1000));

		a.LatitudDestino = -31.6445;
		a.LongitudDestino = -60.7062;
		// the car a metre either side of each zoom step (1° of latitude is 111194.93 m on the app's sphere)
		int[] from = {50, 100, 200, 500, 1000, 2000, 4000, 5000, 10000, 20000, 50000};
		for (int i = 0; i < from.length; i++) {
			for (int side = -1; side <= 1; side += 2) {
				// Moves the car due north: metres divided by 111194.93 gives degrees of latitude.
				a.LatitudVehiculo = -31.6445 + (from[i] + side) / 111194.93;
				a.LongitudVehiculo = -60.7062;
				a.ubicarCamara();
				// One metre under threshold i gives zoom 19 - i, and one over gives 18 - i, except
				// past the last one, which gives 0. So 49 m gives 19 and 51 m gives 18, while
				// 49999 m gives 9 and 50001 m gives 0.
				assertEquals((from[i] + side) + " m", side < 0 ? 19 - i : i == from.length - 1 ? 0 : 18 - i, a.mapa.getCameraPosition().zoom, 0);
			}
		}
		// With a destination, the camera targets the midpoint of car and destination, here half of
		// 50001 m north of the destination.
		assertEquals(-31.6445 + 50001 / 111194.93 / 2, a.mapa.getCameraPosition().target.latitude, 1e-9);
	}
}
