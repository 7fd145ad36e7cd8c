package com.alsarix.androidappusuariosono;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChoferAsignadoTest {
	private JSONObject aceptado;
	private int trip;

	@After
	public void release() throws Exception {
		if (trip != 0) Harness.endTrip(trip);
	}

	/** Books a trip and opens the screen as ReservaAvanzada2 does once the driver accepted. */
	private ChoferAsignado start(String email) throws Exception {
		aceptado = Harness.acceptedTrip(Harness.session(email, "secreto1"));
		trip = aceptado.getInt("IdViaje");
		return Robolectric.buildActivity(ChoferAsignado.class, new Intent().putExtras(Harness.tripExtras(aceptado))).setup().get();
	}

	static String dec(String s) throws Exception {
		return URLDecoder.decode(s, "ISO-8859-1");
	}

	@Test
	public void driverShownMessagedAndFollowedUntilTheCarArrives() throws Exception {
		final ChoferAsignado a = start("c-chofer1@example.com");
		assertEquals(dec(aceptado.getString("nombre")) + " " + dec(aceptado.getString("apellido")), Harness.text(a, R.id.textNombreChofer));
		assertEquals("Bv. Gálvez 1500", Harness.text(a, R.id.dirDestino));
		assertNotNull(((ImageView) a.findViewById(R.id.FotoCond)).getDrawable());
		JSONObject viaje = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null));
		assertEquals("$" + viaje.getString("tarifa"), Harness.text(a, R.id.costoAprox));
		JSONObject route = new JSONObject(StubServer.request("/maps/api/directions/json?origin=-31.6445,-60.7062&destination="
				+ aceptado.getDouble("latitudVehiculo") + "," + aceptado.getDouble("longitudVehiculo"), null));
		assertEquals(route.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance")
				.getInt("value"), a.distancia, 2);
		assertEquals(a.formato_distancia(a.distancia), Harness.text(a, R.id.distancia));
		assertEquals(a.calcular_espera(a.distancia), Harness.text(a, R.id.tiempo));
		assertEquals(new LatLng(aceptado.getDouble("latitudVehiculo"), aceptado.getDouble("longitudVehiculo")),
				a.mapa.getMarkers().get(1).getPosition());
		// the car comes close (the stand-in moves it on each position query)
		String pos = new JSONObject().put("IdVehiculo", aceptado.getInt("idVehiculo")).put("LatitudUsuario", -31.6445)
				.put("LongitudUsuario", -60.7062).toString();
		while (new JSONObject(StubServer.request("/ws/usuario/chofer_asignado/actualizar_posicion.php", pos)).getInt("Distancia") > 500) { }

		Robolectric.setupService(GCMIntentService.class).onMessageReceived(
				Harness.push("MensajeVehiculoLlego", new JSONObject().put("msj", "Estoy+en+la+puerta")));
		Harness.until("driver message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Estoy en la puerta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Harness.click(BUTTON_POSITIVE);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.TextContenido)).setText("Ya bajo");
		Harness.click(BUTTON_POSITIVE);
		Harness.until("message sent", () -> a.getString(R.string.sent_message).equals(ShadowToast.getTextOfLatestToast()));
		List<Map<String, String>> toCar = StubServer.takePushes(aceptado.getString("idGcmVehiculo"));
		assertEquals("Ya bajo", dec(new JSONObject(toCar.get(toCar.size() - 1).get("mensaje")).getString("msj")));

		Harness.until("arrival", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VehiculoLlego.class.getName(), next.getComponent().getClassName());
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(aceptado.getString("patente"), next.getStringExtra("Patente"));
		assertEquals(a.getString(R.string.vechicle_arrived), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelAsksFirstAndContinueOpensCarArrived() throws Exception {
		ChoferAsignado a = start("c-chofer2@example.com");
		a.findViewById(R.id.BtnCancelarViaje).performClick();
		Harness.click(BUTTON_NEGATIVE);
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.cancel_trip_dialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Harness.click(BUTTON_NEGATIVE);
		assertNull(shadowOf(a).getNextStartedActivity());

		a.findViewById(R.id.BtnContinuarViaje).performClick();
		Harness.click(BUTTON_POSITIVE);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(VehiculoLlego.class.getName(), next.getComponent().getClassName());
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(aceptado.getString("idGcmVehiculo"), next.getStringExtra("IdGcmVehiculo"));
		assertEquals(aceptado.getDouble("latitudDestino"), next.getDoubleExtra("LatitudDestino", 0), 0);
		assertTrue(a.isFinishing());
		Harness.drain();
	}

	@Test
	public void delegatedTripWaitsAndCanBeCancelled() throws Exception {
		final ChoferAsignado a = start("c-chofer3@example.com");
		Robolectric.setupService(GCMIntentService.class).onMessageReceived(Harness.push("ViajeDelegado",
				new JSONObject().put("IdViaje", trip).put("IdVehiculo", aceptado.getInt("idVehiculo"))));
		Harness.until("waiting dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(a.getString(R.string.delegated_trip), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Harness.click(BUTTON_NEUTRAL);
		Harness.until("back to the main screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Reservar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(a.getString(R.string.trip_canceled), ShadowToast.getTextOfLatestToast());
		assertEquals("cancelled", new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null)).getString("estado"));
	}

	@Test
	public void distanceWaitAndZoomRules() {
		ChoferAsignado a = Robolectric.buildActivity(ChoferAsignado.class).get();
		assertEquals("999 mts", a.formato_distancia(999));
		assertEquals("1.00 kms", a.formato_distancia(1000));
		assertEquals("12.35 kms", a.formato_distancia(12345));
		// at 8 m/s
		assertEquals("59 seg", a.calcular_espera(479));
		assertEquals("1 min 0 seg", a.calcular_espera(480));
		assertEquals("59 min 59 seg", a.calcular_espera(28799));
		assertEquals("1 hs 2 min 5 seg", a.calcular_espera(29800));

		a.mapa = new SupportMapFragment().getMap();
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
