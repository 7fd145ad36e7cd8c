package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	@Test
	public void loginOpensHelpTheFirstTime() throws Exception {
		Harness.session("login@example.com", "secreto1");
		Harness.writeConfig(new org.json.JSONObject());
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) a.findViewById(R.id.txtUser)).setText("login@example.com");
		((TextView) a.findViewById(R.id.txtPass)).setText("secreto1");
		a.findViewById(R.id.btnLogin).performClick();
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
		Harness.until("toast", () -> "Usuario inexistente".equals(ShadowToast.getTextOfLatestToast()));
		((TextView) a.findViewById(R.id.txtUser)).setText("login2@example.com");
		((TextView) a.findViewById(R.id.txtPass)).setText("otraclave");
		a.findViewById(R.id.btnLogin).performClick();
		Harness.until("toast", () -> "Clave incorrecta".equals(ShadowToast.getTextOfLatestToast()));
	}
}
