package com.lormebex.creationsharefree;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.UserRecoverableAuthException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs A1-A3: start and sign-in, creating the account, changing the nickname.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {
	
	@Test
	public void startSignsInWithTheDeviceAccountAndShowsBrowse() throws Exception {
		// Registers the user on the server and the account on the device, then waits until the
		// activity holds the user's key.
		launchSignedIn("Builder");
		assertEquals("Builder", activity.getUserNickname());
		assertTrue(current() instanceof ViewCreationsFragment);
		assertEquals(Categories.VIEW_CREATIONS_TYPE_NORMAL, ((ViewCreationsFragment) current()).getType());
	}
	
	@Test
	public void withoutAnAccountOrATokenTheUserIsTold() throws Exception {
		launch();
		// With no device account, launching alone shows the no-account dialog.
		settle();
		assertEquals(activity.getString(R.string.error_no_account), dialogText());
		// The task is run directly for an email that has no device account and no server user; it
		// ends in the token error dialog.
		new GetUsernameTask(activity, EMAIL, "scope", false, null).execute();
		waitUntil(() -> activity.getString(R.string.error_token).equals(dialogText()));
	}
	
	@Test
	public void aRecoverableSignInErrorStartsItsScreenAndSignsInAfterIt() throws Exception {
		createUser(EMAIL, "Builder");
		addAccount(EMAIL);
		launch();
		Intent consent = new Intent("consent");
		activity.handleException(new UserRecoverableAuthException("consent", consent));
		settle();
		// The exception's intent is started for a result, and answering it with RESULT_OK leads
		// the activity to finish signing in.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("consent", started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Builder".equals(activity.getUserNickname());
			}
		});
	}
	
	@Test
	public void anUnknownAccountCreatesItsUserAndThenBrowses() throws Exception {
		// The account is on the device but not on the server, so the app opens the
		// account-creation screen.
		addAccount(EMAIL);
		launch();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof CreateAccountFragment && current().getView() != null;
			}
		});
		EditText nickname = (EditText) current().getView().findViewById(R.id.editTextNickname);
		Button create = (Button) current().getView().findViewById(R.id.buttonCreateAccount);
		nickname.setText(" ab");
		// The leading space is dropped as it is typed, leaving "ab".
		assertEquals("ab", nickname.getText().toString());
		assertFalse(create.isEnabled());
		// With 2 characters typed, the label says 2 more are needed.
		assertEquals(activity.getString(R.string.create_account_nickname) + "   2 " + activity.getString(R.string.characters_needed),
				text(current().getView(), R.id.textViewNicknameLabel));
		nickname.setText("New Builder");
		assertTrue(create.isEnabled());
		create.performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return current() instanceof ViewCreationsFragment;
			}
		});
		assertEquals("New Builder", activity.getUserNickname());
	}
	
	@Test
	public void theAccountScreenChangesTheNicknameAndShowsServerErrors() throws Exception {
		// Another user already holds "Taken", so choosing that name draws the server's
		// nickname-exists error.
		createUser("other@example.com", "Taken");
		launchSignedIn("Builder");
		// Screen 4 is the account screen, and its field starts with the current nickname.
		activity.displayView(4, true);
		settle();
		EditText nickname = (EditText) current().getView().findViewById(R.id.editTextNickname);
		assertEquals("Builder", nickname.getText().toString());
		nickname.setText("Taken");
		current().getView().findViewById(R.id.buttonSaveChanges).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return dialogText().startsWith(activity.getString(R.string.ERROR_MESSAGE_NICKNAME_EXISTS));
			}
		});
		nickname.setText("Master Builder");
		current().getView().findViewById(R.id.buttonSaveChanges).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Master Builder".equals(activity.getUserNickname());
			}
		});
		assertEquals(activity.getString(R.string.toast_nickname_changed), ShadowToast.getTextOfLatestToast());
	}
}
