/*
 * Drives the app's main screen under Robolectric through the creation jobs (download, on-device
 * lists, uninstall and share) and then rating, editing, deleting and uploading, all against the
 * local test server. Each test first seeds accounts and creations with the inherited helpers. It
 * then signs in, taps views, menus and dialogs as a user would, and waits on the looper until the
 * screen or a toast shows the outcome. The inherited fields activity, controller and server are
 * shared by every step. adminEmail makes the signed-in user an admin only in tests whose names
 * start with "anAdmin", and menu checks that a row's popup offers an item before choosing it.
 */
package com.lormebex.creationsharefree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs C11-C14 (download, on-device lists, uninstall, share) and D15-D18 (rate, edit, delete,
 * upload).
 */
@RunWith(RobolectricTestRunner.class)
public class CreationJobsTest extends AppTestBase {
	
	/**
	 * Second account that owns creations the signed-in user did not make, so pages can be compared
	 * for own and others' creations.
	 */
	private static final String MAKER = "maker@example.com";
	
	/**
	 * Lets adminEmail read the running test's method name.
	 */
	@Rule
	public TestName name = new TestName();
	
	@Test
	public void downloadsLandOnTheDeviceAndAreKeptInTheirCategory() throws Exception {
		createUser(MAKER, "Maker");
		upload(MAKER, "Hut", Categories.category_houses.id);
		upload(MAKER, "Keep", Categories.category_castles.id);
		// The key is kept so this creation can be deleted on the server later, turning a download
		// of it into a failure.
		String gone = upload(MAKER, "Gone", Categories.category_houses.id);
		launchSignedIn("Builder");
		// The On device view and two of its category tabs are built here, before anything is
		// downloaded, so the checks at the end prove that lists already on screen are updated.
		activity.displayView(1, true);
		settle();
		tab(0, 0);
		tab(3, 0);
		activity.displayView(0, true);
		settle();
		
		CreationsFragment houses = tab(0, 2);
		// Row 1 of the houses list is the "Hut" creation, as the On device check further down
		// expects.
		activity.viewCreation((Creation) houses.getListAdapter().getItem(1));
		settle();
		final View detail = current().getView();
		detail.findViewById(R.id.buttonDownload).performClick();
		// A finished download swaps the Download button for Paste, so waiting on Paste waits for
		// the whole download.
		waitUntil(() -> detail.findViewById(R.id.buttonPaste).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.buttonDownload).getVisibility());
		Creation hut = ((CreationDetailFragment) current()).getCreation();
		assertTrue(CreationFileUtils.getCreationZip(activity, hut).isFile());
		// Besides the zip, a thumbnail image must be unpacked for the creation.
		assertTrue(CreationFileUtils.getCreationImagePath(activity, hut.getKey(), "thumb", 4) != null);
		activity.onBackPressed();
		settle();
		// The uninstall confirmation is dismissed with the negative button, so Hut stays installed
		// for the later checks.
		menu(houses, 1, R.id.action_uninstall);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		
		// A download from the page that fails is told.
		activity.viewCreation((Creation) houses.getListAdapter().getItem(0));
		// Waiting for the full load first keeps the broken URL below from failing the page load
		// instead of the download.
		waitUntil(() -> ((CreationDetailFragment) current()).isCreationFullyLoaded());
		// Nothing listens on port 1 of the loopback address, so the download request fails and the
		// failure toast must show.
		HttpAsync.apiURL = "http://127.0.0.1:1/api.php";
		current().getView().findViewById(R.id.buttonDownload).performClick();
		waitUntil(() -> activity.getString(R.string.toast_download_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The real server URL is restored so the later requests reach it.
		HttpAsync.apiURL = server.url() + "api.php";
		activity.onBackPressed();
		settle();
		
		// A download started from a row menu rather than the detail page reports success by toast.
		menu(tab(3, 1), 0, R.id.action_download);
		waitUntil(() -> activity.getString(R.string.toast_download_success).equals(ShadowToast.getTextOfLatestToast()));
		
		// The creation is deleted on the server first, so downloading it by key alone must report
		// failure.
		request(MAKER, httpAsync -> httpAsync.deleteCreation(gone));
		activity.download(new Creation(gone));
		waitUntil(() -> activity.getString(R.string.toast_download_failed).equals(ShadowToast.getTextOfLatestToast()));
		
		// The On device tabs opened before show each download under its own category.
		activity.onBackPressed();
		// Back returns to the On device view opened at the start.
		settle();
		assertEquals("Hut", names(tab(0, 1)));
		assertEquals("Keep", names(tab(3, 1)));
		
		// A new start reads the on-device creations back, each under its own category.
		launch();
		activity.displayView(1, false);
		settle();
		assertEquals("Hut", names(tab(0, 1)));
		assertEquals("Keep", names(tab(3, 1)));
	}
	
	@Test
	public void aRowMenuSharesAndUninstallsACreation() throws Exception {
		createUser(MAKER, "Maker");
		String key = upload(MAKER, "Hut", Categories.category_houses.id);
		launchSignedIn("Builder");
		activity.download(new Creation(key));
		// The download runs in the background; the test waits until category 1's on-device list
		// holds it.
		waitUntil(() -> activity.getOnDeviceCreations(1).size() == 1);
		CreationsFragment browse = tab(0, 1);
		menu(browse, 0, R.id.action_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share starts a chooser whose wrapped intent carries the text: the creation name first,
		// then its image URL.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Hut") && text.contains(HttpAsync.getImageURL(key, "image", 1)));
		
		activity.displayView(1, true);
		settle();
		CreationsFragment onDevice = tab(0, 1);
		menu(onDevice, 0, R.id.action_uninstall);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(0, onDevice.getListAdapter().getCount());
		assertFalse(CreationFileUtils.doesCreationFolderExist(activity, key));
		assertTrue(CreationFileUtils.getOnDeviceCreations(activity).isEmpty());
		
		// The Browse row shown before offers Download again.
		activity.onBackPressed();
		settle();
		// menu asserts that Download is offered, so the row must have forgotten the removed
		// install.
		menu(browse, 0, R.id.action_download);
	}
	
	@Test
	public void theDetailPageRatesSharesEditsAndDeletesByItsMenu() throws Exception {
		// Row 0 is the signed-in user's "My Hut" and row 1 is the maker's "Their Hut".
		final CreationsFragment houses = twoHuts();
		
		activity.viewCreation((Creation) houses.getListAdapter().getItem(1));
		waitUntil(() -> ((CreationDetailFragment) current()).isCreationFullyLoaded());
		// Edit and Delete stay hidden on a creation the signed-in, non-admin user does not own.
		assertFalse(optionsMenu().findItem(R.id.action_edit).isVisible());
		assertFalse(optionsMenu().findItem(R.id.action_delete).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_rate);
		RatingBar bar = (RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar);
		// The listener is called directly with fromUser true, as a tap on the bar would do.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 4, true);
		waitUntil(() -> ((CreationDetailFragment) current()).getCreation().getRating() == 4);
		// A second rating by the same user is refused, and the dialog text starts with the
		// already-rated message.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 2, true);
		waitUntil(() -> dialogText().startsWith(activity.getString(R.string.ERROR_MESSAGE_ALREADY_RATED)));
		shadowOf(activity).clickMenuItem(R.id.action_share);
		// The share chooser wraps the real share intent under EXTRA_INTENT.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Their Hut"));
		activity.onBackPressed();
		settle();
		
		activity.viewCreation((Creation) houses.getListAdapter().getItem(0));
		waitUntil(() -> ((CreationDetailFragment) current()).isCreationFullyLoaded());
		assertTrue(optionsMenu().findItem(R.id.action_edit).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		settle();
		View form = current().getView();
		// Admin settings are hidden for a user who is not an admin.
		assertEquals(View.GONE, form.findViewById(R.id.adminSettingsLayout).getVisibility());
		((EditText) form.findViewById(R.id.editTextName)).setText("My Big Hut");
		form.findViewById(R.id.buttonSaveChanges).performClick();
		waitUntil(() -> current() instanceof CreationDetailFragment && "My Big Hut".equals(text(current().getView(), R.id.creationName)));
		// The Browse list reflects the new name without a manual refresh.
		assertEquals("My Big Hut,Their Hut", names(houses));
		
		shadowOf(activity).clickMenuItem(R.id.action_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting closes the detail page and drops the row from the list behind it.
		waitUntil(() -> current() instanceof ViewCreationsFragment && "Their Hut".equals(names(houses)));
	}
	
	@Test
	public void anEditReachesOnlyItsOwnDetailPageAndAClosedPageHearsNoMore() throws Exception {
		CreationsFragment houses = twoHuts();
		activity.viewCreation((Creation) houses.getListAdapter().getItem(1));
		waitUntil(() -> ((CreationDetailFragment) current()).isCreationFullyLoaded());
		activity.viewCreation((Creation) houses.getListAdapter().getItem(0));
		waitUntil(() -> ((CreationDetailFragment) current()).isCreationFullyLoaded());
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		settle();
		((EditText) current().getView().findViewById(R.id.editTextName)).setText("My Big Hut");
		current().getView().findViewById(R.id.buttonSaveChanges).performClick();
		waitUntil(() -> current() instanceof CreationDetailFragment && "My Big Hut".equals(text(current().getView(), R.id.creationName)));
		activity.onBackPressed();
		settle();
		assertEquals("Their Hut", text(current().getView(), R.id.creationName));
		activity.onBackPressed();
		settle();
		// Once both pages are closed, the activity's refresh listeners, read from a private field,
		// must hold no detail page.
		for (Object listener : (List<?>) ReflectionHelpers.getField(activity, "creationRefreshListeners")) {
			assertFalse(listener instanceof CreationDetailFragment);
		}
	}
	
	@Test
	public void theUploadFormSendsTheSelectedCreation() throws Exception {
		launchSignedIn("Builder");
		// cut supplies the creation zip whose path the selection intent carries.
		File creation = cut();
		// The extras mimic a creation selected for upload, with dimensions 3 by 4 by 5.
		Intent selected = new Intent(activity, MainActivity.class)
			.putExtra("creationZipPath", creation.getPath())
			.putExtra("creationDimX", 3).putExtra("creationDimY", 4).putExtra("creationDimZ", 5);
		controller.newIntent(selected);
		settle();
		// The retained form keeps its selection when the screen turns, before the user is fetched again.
		activity = controller.recreate().get();
		// The user is fetched again after the rebuild, and the form needs that key before it can
		// submit.
		waitUntil(() -> activity.getUserKey() != null);
		View form = current().getView();
		assertEquals(View.GONE, form.findViewById(R.id.adminSettingsLayout).getVisibility());
		((EditText) form.findViewById(R.id.editTextName)).setText("Windmill");
		((EditText) form.findViewById(R.id.editTextDescription)).setText("It turns");
		form.findViewById(R.id.buttonSubmit).performClick();
		// A successful upload shows the uploaded dialog, clears the name field and disables Submit
		// until a new creation is selected.
		waitUntil(() -> dialogText().equals(activity.getString(R.string.dialog_creation_uploaded_text)));
		assertEquals("", text(form, R.id.editTextName));
		assertFalse(form.findViewById(R.id.buttonSubmit).isEnabled());
		
		// View 2 lists the new upload under the first category tab.
		activity.displayView(2, true);
		settle();
		assertEquals("Windmill", names(tab(0, 1)));
	}
	
	@Test
	public void anAdminEditsThePrivacyOfAnothersCreation() throws Exception {
		createUser(MAKER, "Maker");
		upload(MAKER, "Their Hut", Categories.category_houses.id);
		launchSignedIn("Admin");
		activity.viewCreation((Creation) tab(0, 1).getListAdapter().getItem(0));
		waitUntil(() -> ((CreationDetailFragment) current()).isCreationFullyLoaded());
		assertTrue(optionsMenu().findItem(R.id.action_delete).isVisible());
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		settle();
		View form = current().getView();
		assertEquals(View.VISIBLE, form.findViewById(R.id.adminSettingsLayout).getVisibility());
		((Spinner) form.findViewById(R.id.spinnerPrivacy)).setSelection(2);
		form.findViewById(R.id.buttonSaveChanges).performClick();
		waitUntil(() -> current() instanceof CreationDetailFragment);
		// The owner reads the creation back from the server, proving the admin's change was saved
		// there.
		assertEquals(Creation.PRIVACY_PRIVATE, new Creation(request(MAKER, httpAsync ->
				httpAsync.getCreationData(((CreationDetailFragment) current()).getCreation().getKey()))).getPrivacy());
	}
	
	/**
	 * Signs in with "My Hut" beside another's "Their Hut"; returns the Browse list of houses.
	 */
	private CreationsFragment twoHuts() throws Exception {
		createUser(MAKER, "Maker");
		upload(MAKER, "Their Hut", Categories.category_houses.id);
		launchSignedIn("Builder");
		// Uploaded after sign-in under EMAIL, the signed-in account, so the list needs the refresh
		// below to show it.
		upload(EMAIL, "My Hut", Categories.category_houses.id);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		return tab(0, 2);
	}
	
	@Override
	protected String adminEmail() {
		// EMAIL is the signed-in account, so only tests named "anAdmin…" run as an admin; null
		// leaves every user an ordinary one.
		return name.getMethodName().startsWith("anAdmin") ? EMAIL : null;
	}
	
	/**
	 * Taps a row's overflow button and then the menu item it pops up, which has to be offered.
	 */
	private void menu(CreationsFragment list, int row, int item) throws Exception {
		CreationAdapter adapter = (CreationAdapter) list.getListAdapter();
		// A fresh row view is built from the adapter, because the list may not have laid its rows
		// out under Robolectric.
		View overflow = adapter.getView(row, null, list.getListView()).findViewById(R.id.imageButtonOverflow);
		overflow.performClick();
		// The overflow click opens a popup whose list holds the offered menu items.
		ListAdapter offered = ((ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView()).getAdapter();
		boolean shown = false;
		// Fails the test unless the popup offers the requested item.
		for (int i = 0; i < offered.getCount(); i++) shown |= ((MenuItem) offered.getItem(i)).getItemId() == item;
		assertTrue(shown);
		// The adapter is then sent the item as if it had been tapped.
		adapter.onMenuItemClick(new RoboMenuItem(item));
		settle();
	}
}
