/*
 * Tests VehiculoLlego, the screen shown when the car arrives, together with the payment receiver
 * it registers. start() books an accepted trip and opens the screen with its extras, filling the
 * fields that the helpers and the @After release() share. Messages, reports and following the trip
 * are driven through the screen's buttons and dialogs. Payments go three ways: finishing without a
 * card sends Nonce "ok", a card nonce asks for a tip, and a card error sends "Forzar".
 * chargeSentToCar() reads the charge from the last push to the car's token, and passenger pushes
 * carry the payment details.
 */
package com.alsarix.androidappusuariosono;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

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

import stubserver.StubServer;

/** The car-arrived screen, and the payment receiver (GenerarPagoBroadcast) it registers. */
@RunWith(RobolectricTestRunner.class)
public class VehiculoLlegoTest {
	private JSONObject aceptado;
	/**
	 * user is the passenger's id, used for its push token "passenger-" + user; trip is the id
	 * release() ends.
	 */
	private int user, trip;
	private VehiculoLlego a;

	@After
	public void release() throws Exception {
		Harness.endTrip(trip);
	}

	/** Books a trip and opens the screen with the extras ChoferAsignado hands on when the car arrives. */
	private void start(String email) throws Exception {
		// The assignment stores the passenger id while passing it on to acceptedTrip.
		aceptado = Harness.acceptedTrip(user = Harness.session(email, "secreto1"));
		trip = aceptado.getInt("IdViaje");
		a = Harness.open(VehiculoLlego.class, aceptado);
	}

	/** Waits for the charge pushed to the driver ("Forzar") and returns its message. */
	private JSONObject chargeSentToCar() throws Exception {
		// The toast comes first, and only then is the car's last push read, so the charge has been
		// sent by that point.
		Harness.toast(a, R.string.msj_a_conductor);
		Harness.drain();
		JSONObject push = Harness.lastPush(aceptado.getString("idGcmVehiculo"));
		assertEquals("Forzar", push.getString("titulo"));
		JSONObject m = new JSONObject(push.getString("mensaje"));
		assertEquals(trip, m.getInt("IdViaje"));
		return m;
	}

	/** Card.tokenize as the Braintree library runs it for the screen. */
	private void tokenize(String month, String number) throws Exception {
		// The authorization comes from the server's GetToken answer, since the fragment refuses a
		// blank one.
		String token = new JSONObject(StubServer.request("/ws/usuario/pagos/config.php", "{\"opcion\":\"GetToken\"}")).getString("Token");
		Card.tokenize(BraintreeFragment.newInstance(a, token), new CardBuilder().cardNumber(number)
				.expirationMonth(month).expirationYear("2035"));
		// The latest dialog is either the tip request after a nonce or the message for a card
		// error.
		Harness.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void passengerAnswersReportsAndFollowsTheTrip() throws Exception {
		start("c-llego1@example.com");
		// The plate is shown in upper case.
		assertEquals(aceptado.getString("patente").toUpperCase(), Harness.text(a, R.id.textPatente));
		assertEquals(Harness.dec(aceptado.getString("marca") + "-" + aceptado.getString("modelo")), Harness.text(a, R.id.textModelo));
		a.findViewById(R.id.BtnYaVoy).performClick();
		Harness.click(BUTTON_POSITIVE);
		// Confirming an empty message is refused with a toast, and the message dialog is opened
		// again below.
		Harness.toast(a, R.string.dialog_mensaje_vacio);
		a.findViewById(R.id.BtnYaVoy).performClick();
		Harness.typeInDialog(R.id.TextContenido, "Ya voy, dos minutos");
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.sent_message);
		JSONObject toCar = new JSONObject(Harness.lastPush(aceptado.getString("idGcmVehiculo")).getString("mensaje"));
		// The message reaches the car URL-encoded.
		assertEquals("Ya voy, dos minutos", Harness.dec(toCar.getString("msj")));

		a.findViewById(R.id.BtnReportar).performClick();
		Harness.typeInDialog(R.id.textReporte, "La patente no coincide");
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.report_sent);
		((Config) a.getApplication()).setURL("http://api.example:1/ws/"); // no connection
		a.findViewById(R.id.BtnReportar).performClick();
		Harness.click(BUTTON_POSITIVE);
		Harness.toast(a, R.string.report_not_sent);

		a.findViewById(R.id.BtnSeguimiento).performClick();
		Harness.click(BUTTON_POSITIVE);
		// Confirming opens Seguimiento with the trip's id, destination and address passed on.
		Intent next = Harness.next(a, Seguimiento.class);
		assertEquals(trip, next.getIntExtra("IdViaje", 0));
		assertEquals(aceptado.getDouble("longitudDestino"), next.getDoubleExtra("LongitudDestino", 0), 0);
		assertEquals(aceptado.getString("dirDestino"), next.getStringExtra("DirDestino"));
	}

	@Test
	public void finishChargesTheRideThroughTheDriverThenOpensRating() throws Exception {
		start("c-llego2@example.com");
		a.findViewById(R.id.BtnFinalizar).performClick();
		Harness.click(BUTTON_POSITIVE);
		JSONObject m = chargeSentToCar();
		// Without a card, the charge carries Nonce "ok" and an empty Forzar.
		assertEquals("ok", m.getString("Nonce"));
		assertEquals("", m.getString("Forzar"));
		assertEquals("finished", Harness.viaje(trip).getString("estado"));
		// the driver's phone reports the payment details
		assertEquals(1, Harness.deliverPushes(Robolectric.setupService(GCMIntentService.class), "passenger-" + user));
		// Once the payment details arrive, the screen opens the rating for this trip.
		assertEquals(trip, Harness.next(a, Calificar.class).getIntExtra("IdViaje", 0));
	}

	@Test
	public void backIsRefusedAndRatingCanBeLeftForLater() throws Exception {
		start("c-llego3@example.com");
		// The back key only shows a toast; the activity keeps running.
		a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Harness.toast(a, R.string.can_not_comeback);
		assertFalse(a.isFinishing());
		a.findViewById(R.id.BtnFinalizar).performClick();
		// The neutral answer opens the rating and finishes this screen without charging first.
		Harness.click(BUTTON_NEUTRAL);
		assertEquals(trip, Harness.next(a, Calificar.class).getIntExtra("IdViaje", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void cardNonceAsksForATipAndChargesIt() throws Exception {
		start("c-pago1@example.com");
		tokenize("12", "4111111111111111");
		// The nonce goes to this app's own receiver only.
		for (Intent i : shadowOf(a.getApplication()).getBroadcastIntents())
			if ("Nonce".equals(i.getStringExtra("titulo"))) assertEquals(a.getPackageName(), i.getPackage());
		assertEquals("Tip", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("20");
		Harness.click(BUTTON_POSITIVE);
		assertEquals(20, chargeSentToCar().getInt("Propina"));
		JSONObject detalles = new JSONObject(Harness.lastPush("passenger-" + user).getString("mensaje")).getJSONObject("Detalles");
		// The total in the details is cost plus the 20 tip.
		assertEquals(detalles.getDouble("Costo") + 20, detalles.getDouble("Total"), 0.001);
	}

	@Test
	public void refusedCardEndsTheRideUnpaid() throws Exception {
		start("c-pago2@example.com");
		// Month 13 fails the 1 to 12 check, and the dialog shows that field's own message, not the
		// outer "Credit card is invalid".
		tokenize("13", "4111111111111111");
		assertEquals("Expiration month is invalid", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Harness.click(BUTTON_POSITIVE);
		JSONObject m = chargeSentToCar();
		// An unpaid finish swaps the two fields: Forzar is set and Nonce is empty.
		assertEquals("Forzar", m.getString("Forzar"));
		assertEquals("", m.getString("Nonce"));
		assertEquals("finished", Harness.viaje(trip).getString("estado"));
		// No payment details are pushed to the passenger for an unpaid ride.
		assertTrue(StubServer.takePushes("passenger-" + user).isEmpty());
	}

	@Test
	public void otherCardErrorAlsoEndsTheRideUnpaid() throws Exception {
		start("c-pago4@example.com");
		// Luhn sum for 4111111111111111 is 8 undoubled ones, plus seven doubled ones (14), plus
		// the leading 4 doubled (8), giving 30. Ending in 2 makes it 31, so only the number fails.
		tokenize("12", "4111111111111112");
		assertEquals(a.getString(R.string.configpagos_card_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Harness.click(BUTTON_POSITIVE);
		assertEquals("Forzar", chargeSentToCar().getString("Forzar"));
	}

	@Test
	public void driverAsksForTheChargeThenCancels() throws Exception {
		start("c-pago3@example.com");
		GCMIntentService gcm = Robolectric.setupService(GCMIntentService.class);
		// The driver's CobroViaje push makes the app send the charge without the passenger
		// pressing anything.
		gcm.onMessageReceived(Harness.push("CobroViaje",
				new JSONObject().put("IdViaje", trip).put("gcm_vehiculo", aceptado.getString("idGcmVehiculo"))));
		assertEquals("ok", chargeSentToCar().getString("Nonce"));
		// A later CancelarViaje push still ends on the rating screen.
		gcm.onMessageReceived(Harness.push("CancelarViaje", new JSONObject().put("IdViaje", trip)));
		Harness.next(a, Calificar.class);
	}
}
