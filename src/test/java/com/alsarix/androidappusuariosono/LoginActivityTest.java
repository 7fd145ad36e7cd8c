/*
 * Exercises the login screen's two buttons. Login with a registered account and an empty config
 * starts Ayuda; forgot-password asks the server to send recovery. Harness.session registers an
 * account on StubServer before each server-backed test. The server's own reason texts are shown as
 * toasts for an unknown user or a wrong password. Empty fields, a five-character password and
 * recovery with no user are refused before any request.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void loginOpensHelpTheFirstTime() throws Exception {
		Harness.session("login@example.com", "secreto1");
		// An empty config makes login behave as on a first run, which is why the next screen is
		// Ayuda.
		Harness.writeConfig(new org.json.JSONObject());
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) a.findViewById(R.id.txtUser)).setText("login@example.com");
		((TextView) a.findViewById(R.id.txtPass)).setText("secreto1");
		a.findViewById(R.id.btnLogin).performClick();
		// Login completes asynchronously, so the started activity is polled for rather than read
		// at once.
		Harness.until("next screen", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(Ayuda.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void wrongUserThenWrongPasswordEachShowTheirReason() throws Exception {
		Harness.session("login2@example.com", "secreto1");
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) a.findViewById(R.id.txtUser)).setText("nadie@example.com");
		((TextView) a.findViewById(R.id.txtPass)).setText("secreto1");
		a.findViewById(R.id.btnLogin).performClick();
		// These texts come from the server reply, not from string resources, so they are matched
		// literally.
		Harness.until("toast", () -> "Usuario inexistente".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) a.findViewById(R.id.txtUser)).setText("login2@example.com");
		((TextView) a.findViewById(R.id.txtPass)).setText("otraclave");
		a.findViewById(R.id.btnLogin).performClick();
		Harness.until("toast", () -> "Clave incorrecta".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyFieldsAndShortPasswordAreRefusedLocally() {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.findViewById(R.id.btnLogin).performClick();
		// Both fields empty gives ingrese_param_pass.
		assertEquals(a.getString(R.string.ingrese_param_pass), ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.txtUser)).setText("ana@example.com");
		((TextView) a.findViewById(R.id.txtPass)).setText("12345");
		// A five-character password, "12345", is refused with error_pass; "secreto1" in the other
		// tests passes.
		a.findViewById(R.id.btnLogin).performClick();
		assertEquals(a.getString(R.string.error_pass), ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.txtUser)).setText("");
		a.findViewById(R.id.btn_forgot).performClick();
		assertEquals(a.getString(R.string.login_user_error), ShadowToast.getTextOfLatestToast());
		// No dialog of any kind, not even a progress dialog, is opened for an empty user.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void forgotPasswordKnownEmailSucceedsUnknownFails() throws Exception {
		Harness.session("a-olvido@example.com", "secreto1");
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) a.findViewById(R.id.txtUser)).setText("a-olvido@example.com");
		a.findViewById(R.id.btn_forgot).performClick();
		// A known email gets forgot_msg; an unknown one gets forgot_msg_error from the same
		// button.
		Harness.until("recovery sent", () -> a.getString(R.string.forgot_msg).equals(ShadowToast.getTextOfLatestToast()));
		((TextView) a.findViewById(R.id.txtUser)).setText("nadie@example.com");
		a.findViewById(R.id.btn_forgot).performClick();
		Harness.until("recovery refused", () -> a.getString(R.string.forgot_msg_error).equals(ShadowToast.getTextOfLatestToast()));
	}
}
