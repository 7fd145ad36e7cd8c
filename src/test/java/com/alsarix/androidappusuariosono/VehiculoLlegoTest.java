package com.alsarix.androidappusuariosono;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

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

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VehiculoLlegoTest {
	private JSONObject aceptado;
	private int user, trip;

	@After
	public void release() throws Exception {
		Harness.endTrip(trip);
	}

	/** Books a trip and opens the screen with the extras ChoferAsignado hands on when the car arrives. */
	private VehiculoLlego start(String email) throws Exception {
		aceptado = Harness.acceptedTrip(user = Harness.session(email, "secreto1"));
		trip = aceptado.getInt("IdViaje");
		return Robolectric.buildActivity(VehiculoLlego.class, new Intent().putExtras(Harness.tripExtras(aceptado))).setup().get();
	}

	private JSONObject lastToCar() throws Exception {
		List<Map<String, String>> pushes = StubServer.takePushes(aceptado.getString("idGcmVehiculo"));
		return new JSONObject(pushes.get(pushes.size() - 1));
	}

	private static void typeInLatestDialog(int id, String text) {
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).setText(text);
	}

	@Test
	public void passengerAnswersReportsAndFollowsTheTrip() throws Exception {
		final VehiculoLlego a = start("c-llego1@example.com");
		assertEquals(aceptado.getString("patente").toUpperCase(), Harness.text(a, R.id.textPatente));
		assertEquals(ChoferAsignadoTest.dec(aceptado.getString("marca")) + "-" + ChoferAsignadoTest.dec(aceptado.getString("modelo")),
				Harness.text(a, R.id.textModelo));

		a.findViewById(R.id.BtnYaVoy).performClick();
		Harness.click(BUTTON_POSITIVE);
		assertEquals(a.getString(R.string.dialog_mensaje_vacio), ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.BtnYaVoy).performClick();
		typeInLatestDialog(R.id.TextContenido, "Ya voy, dos minutos");
		Harness.click(BUTTON_POSITIVE);
		Harness.until("message sent", () -> a.getString(R.string.sent_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Ya voy, dos minutos", ChoferAsignadoTest.dec(new JSONObject(lastToCar().getString("mensaje")).getString("msj")));

		a.findViewById(R.id.BtnReportar).performClick();
		typeInLatestDialog(R.id.textReporte, "La patente no coincide");
		Harness.click(BUTTON_POSITIVE);
		Harness.until("report sent", () -> a.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));

		a.findViewById(R.id.BtnSeguimiento).performClick();
		Harness.click(BUTTON_POSITIVE);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Seguimiento.class.getName(), next.getComponent().getClassName());
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(aceptado.getDouble("longitudDestino"), next.getDoubleExtra("LongitudDestino", 0), 0);
		assertEquals(aceptado.getString("dirDestino"), next.getStringExtra("DirDestino"));
	}

	@Test
	public void finishChargesTheRideThroughTheDriverThenOpensRating() throws Exception {
		final VehiculoLlego a = start("c-llego2@example.com");
		a.findViewById(R.id.BtnFinalizar).performClick();
		Harness.click(BUTTON_POSITIVE);
		Harness.until("driver told", () -> a.getString(R.string.msj_a_conductor).equals(ShadowToast.getTextOfLatestToast()));
		Harness.drain();
		JSONObject charge = lastToCar();
		assertEquals("Forzar", charge.getString("titulo"));
		JSONObject m = new JSONObject(charge.getString("mensaje"));
		assertEquals(trip, m.getInt("IdViaje"));
		assertEquals("ok", m.getString("Nonce"));
		assertEquals("", m.getString("Forzar"));
		assertEquals("finished", new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null)).getString("estado"));

		// the driver's phone reports the payment details
		assertEquals(1, Harness.deliverPushes(Robolectric.setupService(GCMIntentService.class), "passenger-" + user));
		Harness.until("rating screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Calificar.class.getName(), next.getComponent().getClassName());
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
	}

	@Test
	public void backIsRefusedAndRatingCanBeLeftForLater() throws Exception {
		VehiculoLlego a = start("c-llego3@example.com");
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(a.getString(R.string.can_not_comeback), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.BtnFinalizar).performClick();
		Harness.click(BUTTON_NEUTRAL);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Calificar.class.getName(), next.getComponent().getClassName());
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertTrue(a.isFinishing());
	}
}
