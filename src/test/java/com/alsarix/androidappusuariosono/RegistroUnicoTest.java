/*
 * Covers registration: the form fragment, then a card form, then SMS verification. form and click
 * fill the fields and wait by counting views whose text equals a message, because the messages are
 * Snackbars, which are views rather than toasts. card fills the card fields, and expiry builds a
 * December expiry relative to the current year. pdu wraps a text in an incoming SMS so the sent
 * code can be broadcast back. The tests follow the path to Reservar, each validation message, an
 * expired card and a cancelled PayPal flow, and the terms and promo-code dialogs.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegistroUnicoTest {
	private RegistroUnico a;

	/**
	 * Every test starts the stub server before building the activity.
	 */
	private void start() {
		Harness.server();
		a = Robolectric.buildActivity(RegistroUnico.class).setup().get();
	}

	private void type(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Fills the registration form and confirms it; waits for msg (a Snackbar) unless it is 0. */
	private void form(String tel, String email, String pass, String passRep, boolean terms, int msg) {
		type(R.id.TextNombre, "Ana");
		type(R.id.TextApellido, "Prueba");
		type(R.id.TextTelefono, tel);
		type(R.id.TextEmail, email);
		type(R.id.TextDireccion, "San Martin 2300");
		type(R.id.TextPass, pass);
		type(R.id.TextPassRep, passRep);
		((CheckBox) a.findViewById(R.id.termsCond)).setChecked(terms);
		click(R.id.btnConfirmar, msg);
	}

	/** Clicks a button and, unless msg is 0, waits until one more view shows that message. */
	private void click(int button, int msg) {
		// With msg 0 the text is empty and the wait below returns at once.
		final String text = msg == 0 ? "" : a.getString(msg);
		// Counting before the click means the wait needs one more view with this text, so a
		// Snackbar left from an earlier step does not count.
		final int before = count(a.getWindow().getDecorView(), text);
		a.findViewById(button).performClick();
		Harness.until(text, () -> msg == 0 || count(a.getWindow().getDecorView(), text) > before);
	}

	private void card(String number, String expiry) {
		type(R.id.bt_card_form_card_number, number);
		type(R.id.bt_card_form_expiration, expiry);
		type(R.id.bt_card_form_cvv, "123");
		type(R.id.bt_card_form_postal_code, "3000");
	}

	private static int count(View v, String text) {
		// Counts this view if it is a TextView with exactly that text, then adds the count of
		// every descendant.
		int n = v instanceof TextView && text.equals(((TextView) v).getText().toString()) ? 1 : 0;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
		return n;
	}

	private static String expiry(int yearsAhead) {
		// Month 12 and a two-digit year: a current year ending in 98 with yearsAhead 3 gives
		// (98+3)%100 = 1, formatted "1201"; -1 gives last December, already past.
		return String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + yearsAhead) % 100);
	}

	/** The SMS as the phone receives it (3GPP SMS-DELIVER from 1234, UCS-2 text). */
	private static byte[] pdu(String text) throws Exception {
		// UCS-2 user data is the text in UTF-16BE, two bytes per character.
		byte[] ud = text.getBytes("UTF-16BE");
		// The header is fixed except for its last byte, which is set to the user-data length in
		// bytes.
		byte[] head = {0, 4, 4, (byte) 0x81, 0x21, 0x43, 0, 8, 0x62, 0x30, 0x10, 0x21, 0x43, 0x65, 0, (byte) ud.length};
		byte[] pdu = java.util.Arrays.copyOf(head, head.length + ud.length);
		System.arraycopy(ud, 0, pdu, head.length, ud.length);
		return pdu;
	}

	@Test
	public void registerWithCardVerifiesAndOpensMainScreen() throws Exception {
		start();
		// A valid form shows no Snackbar, so msg is 0 and the card form appearing is the signal
		// instead.
		form("3424111111", "a-nueva@example.com", "secreto1", "secreto1", true, 0);
		Harness.until("card form", () -> a.findViewById(R.id.card_form) != null);
		card("4111111111111111", expiry(3));
		a.findViewById(R.id.boton_registrar).performClick();
		// The app sends its verification text by SMS to the typed phone number.
		final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		Harness.until("SMS sent", () -> sms.getLastSentTextMessageParams() != null);
		assertEquals("3424111111", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertNull(sms.getLastSentTextMessageParams().getScAddress());
		// The sent text is fed back as an incoming SMS, from which the app completes verification.
		a.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu(sms.getLastSentTextMessageParams().getText())}), null);
		Harness.until("main screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Reservar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		JSONObject config = new JSONObject(new Scanner(a.openFileInput("config.txt")).nextLine());
		assertEquals("1", config.getString("Estado"));
		JSONObject login = new JSONObject(StubServer.request("/ws/usuario/registro/login.php",
				new JSONObject().put("Email", "a-nueva%40example.com").put("Pass", "secreto1").toString()));
		// The stored Id must be the account the server created for this email.
		assertEquals(config.getInt("Id"), login.getInt("id"));
	}

	@Test
	public void eachFormFaultHasItsMessage() {
		start();
		// Each call refills every field, so each one carries a single fault and gets that fault's
		// message.
		form("3424111111", "", "secreto1", "secreto1", true, R.string.ingrese_param_pass);
		form("3424111111", "x@example.com", "secreto1", "secreto2", true, R.string.error_pass_dif);
		form("3424111111", "x@example.com", "corta", "corta", true, R.string.error_pass);
		form("342-411", "x@example.com", "secreto1", "secreto1", true, R.string.error_cellNumber);
		form("3424111111", "x@example", "secreto1", "secreto1", true, R.string.error_email);
		form("3424111111", "x@example.com", "secreto1", "secreto1", false, R.string.accept_terms);
		// None of the faulty forms reached the card step.
		assertNull(a.findViewById(R.id.card_form));
		// A mixed-case email is accepted.
		form("3424111111", "Ana.Prueba@Example.com", "secreto1", "secreto1", true, 0);
		Harness.until("card form", () -> a.findViewById(R.id.card_form) != null);
	}

	@Test
	public void expiredCardIsRefusedAndPayPalIsCancelled() {
		start();
		form("3424222222", "a-tarjeta@example.com", "secreto1", "secreto1", true, 0);
		Harness.until("card form", () -> a.findViewById(R.id.card_form) != null);
		card("4111111111111111", expiry(-1));
		// A card that expired last December is refused with error_form_configpagos.
		click(R.id.boton_registrar, R.string.error_form_configpagos);
		a.findViewById(R.id.paypal_button).performClick();
		// Cancelling PayPal closes the progress dialog and leaves the Braintree fragment attached,
		// with no activity started and no connection error shown.
		Harness.until("PayPal cancelled", () -> a.procesar != null && !a.procesar.isShowing()
				&& a.getFragmentManager().findFragmentByTag("com.braintreepayments.api.BraintreeFragment") != null);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(0, count(a.getWindow().getDecorView(), a.getString(R.string.configpagos_error_coneccion)));
	}

	@Test
	public void termsAndPromoCodeDialogsOpen() {
		start();
		a.findViewById(R.id.ico_cod_prom).performClick();
		assertEquals(a.getString(R.string.dialog_cod_prom_tit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		a.findViewById(R.id.textTerms).performClick();
		// The terms dialog appears asynchronously; String.valueOf lets a missing title compare as
		// unequal instead of throwing.
		Harness.until("terms", () -> a.getString(R.string.terms_conditions)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The terms progress dialog belongs to the fragment in R.id.container, not to the
		// activity.
		final FragmentRegistroUnico f = (FragmentRegistroUnico) a.getSupportFragmentManager().findFragmentById(R.id.container);
		Harness.until("terms progress closed", () -> !f.procesar.isShowing());
	}
}
