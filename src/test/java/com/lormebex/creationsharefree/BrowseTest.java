package com.lormebex.creationsharefree;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs B4-B10: browsing by category, sorting, refreshing, searching, users' lists, the detail page
 * and its full-screen images.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends AppTestBase {
	
	/**
	 * A second user whose uploads fill the lists; the signed-in user is EMAIL.
	 */
	private static final String MAKER = "maker@example.com";
	
	@Test
	public void browseLoadsEachCategoryPageByPageWithItsFooters() throws Exception {
		createUser(MAKER, "Maker");
		for (int i = 1; i <= 21; i++) upload(MAKER, "House " + i, Categories.category_houses.id);
		upload(MAKER, "Tower", Categories.category_buildings.id);
		launchSignedIn("Builder");
		
		// The first page has 20 rows, the next one the rest, also after a sort starts them over.
		assertTrue(names(tab(0, 21)).startsWith("House 21,House 20,"));
		assertEquals("Tower", names(tab(1, 1)));
		shadowOf(activity).clickMenuItem(R.id.action_sort_downloads);
		tab(0, 21);
		
		// After a refresh that fails, a good one pages again.
		String api = HttpAsync.apiURL;
		// Nothing listens on port 1, so the refresh fails and the tab shows its try-again footer.
		HttpAsync.apiURL = "http://127.0.0.1:1/api.php";
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitUntil(shown(tab(0, 21).getView().findViewById(R.id.tryAgainLayout)));
		// The real address is put back before the next request, or every later request would fail
		// too.
		HttpAsync.apiURL = api;
		upload(MAKER, "House 22", Categories.category_houses.id);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		tab(0, 22);
		
		// The castles tab is empty, so it shows the upload footer instead of rows.
		CreationsFragment castles = tab(3, 0);
		View upload = castles.getView().findViewById(R.id.uploadButtonLayout);
		waitUntil(shown(upload));
		
		// A page that fails is told, and tapping the footer loads it again.
		HttpAsync.apiURL = "http://127.0.0.1:1/api.php";
		CreationsFragment others = tab(6, 0);
		waitUntil(shown(others.getView().findViewById(R.id.tryAgainLayout)));
		HttpAsync.apiURL = api;
		upload(MAKER, "Statue", Categories.category_other.id);
		others.getView().findViewById(R.id.tryAgainLayout).performClick();
		// Tapping the try-again footer asks for the page again, this time from the real server,
		// and now gets the new creation.
		assertEquals("Statue", names(tab(6, 1)));
		
		// The upload footer leads to the upload screen.
		upload.performClick();
		settle();
		assertTrue(current() instanceof UploadFragment);
		
		// Back shows the list again with its title, its footer and a refresh that reaches it.
		activity.onBackPressed();
		settle();
		assertEquals(activity.getString(R.string.nav_browse), activity.getTitle());
		waitUntil(shown(tab(3, 0).getView().findViewById(R.id.uploadButtonLayout)));
		upload(MAKER, "Castle", Categories.category_castles.id);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		assertEquals("Castle", names(tab(3, 1)));

	}
	
	@Test
	public void sortAndRefreshReloadTheLists() throws Exception {
		createUser(MAKER, "Maker");
		final String hut = upload(MAKER, "Hut", Categories.category_houses.id);
		upload(MAKER, "Villa", Categories.category_houses.id);
		// One download of Hut, so the download sort puts it ahead of the newer Villa.
		request(MAKER, new Request() {
			public void send(HttpAsync httpAsync) {
				httpAsync.downloadDownloadablesFile(hut, folder.getRoot() + "/d.zip", folder.getRoot().getPath());
			}
		});
		launchSignedIn("Builder");
		assertEquals("Villa,Hut", names(tab(0, 2)));
		
		shadowOf(activity).clickMenuItem(R.id.action_sort_downloads);
		waitUntil(rows(0, "Hut,Villa"));
		
		upload(MAKER, "Cabin", Categories.category_houses.id);
		shadowOf(activity).clickMenuItem(R.id.action_sort_recent);
		// Switching back to the recent sort also picks up Cabin, uploaded after the list first
		// loaded.
		waitUntil(rows(0, "Cabin,Villa,Hut"));
		upload(MAKER, "Lodge", Categories.category_houses.id);
		// Two refreshes in a row each pick up the creation uploaded just before them.
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitUntil(rows(0, "Lodge,Cabin,Villa,Hut"));
		upload(MAKER, "Igloo", Categories.category_houses.id);
		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		waitUntil(rows(0, "Igloo,Lodge,Cabin,Villa,Hut"));
	}
	
	@Test
	public void searchFindsCreationsByTheirWords() throws Exception {
		createUser(MAKER, "Maker");
		upload(MAKER, "Red Castle", Categories.category_castles.id);
		upload(MAKER, "Blue House", Categories.category_houses.id);
		launchSignedIn("Builder");
		// The search box is the action view of the action bar's search item; passing true submits
		// the query.
		SearchView search = (SearchView) MenuItemCompat.getActionView(optionsMenu().findItem(R.id.action_search));
		search.setQuery("castle", true);
		settle();
		final CreationsFragment results = (CreationsFragment) current();
		assertEquals(Categories.VIEW_CREATIONS_TYPE_SEARCH, results.getType());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return results.getListAdapter() != null && "Red Castle".equals(names(results));
			}
		});
		search.setQuery("house", true);
		// A second query reuses the same results screen and sets the title to the query.
		assertEquals("house", activity.getTitle());
		// The same results fragment is checked, so it is reloaded in place with the new results.
		waitUntil(() -> "Blue House".equals(names(results)));
	}
	
	@Test
	public void theDetailPageShowsTheCreationAndLeadsToItsUserAndImages() throws Exception {
		createUser(MAKER, "Maker");
		upload(MAKER, "Maker House", Categories.category_houses.id);
		launchSignedIn("Builder");
		upload(EMAIL, "My House", Categories.category_houses.id);
		
		// Screen 2 lists the signed-in user's own creations.
		activity.displayView(2, true);
		settle();
		assertEquals("My House", names(tab(0, 1)));
		activity.displayView(0, true);
		settle();
		ListView list = tab(0, 2).getListView();
		// Row 1 is Maker House, since My House is newer and comes first.
		list.performItemClick(list.getChildAt(1), 1, 1);
		settle();
		final View detail = current().getView();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "Maker".equals(text(detail, R.id.creationUser));
			}
		});
		assertEquals("Maker House", text(detail, R.id.creationName));
		assertEquals("A Maker House to share", text(detail, R.id.creationDescription));
		assertEquals(((CreationDetailFragment) current()).getCreation().getDimensionsString(activity), text(detail, R.id.creationDimensions));
		// The uploaded cut is 3 x 4 x 5 blocks, so its dimensions start with 3.
		assertTrue(text(detail, R.id.creationDimensions).startsWith("3 "));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.buttonDownload).getVisibility());
		// For this creation the detail page offers a download and hides the paste button.
		assertEquals(View.GONE, detail.findViewById(R.id.buttonPaste).getVisibility());
		
		ViewPager images = (ViewPager) detail.findViewById(R.id.view_pager);
		assertEquals(4, images.getAdapter().getCount());
		// Tapping an image opens the full-screen view, whose image view is the zoomable
		// TouchImageView.
		images.getChildAt(0).findViewById(R.id.creationImageView).performClick();
		settle();
		assertTrue(current() instanceof CreationImagesFragment);
		View zoomable = current().getView().findViewById(R.id.creationImageView);
		assertTrue(zoomable instanceof TouchImageView);
		activity.onBackPressed();
		settle();
		
		// The maker's name leads to that user's list, which holds only Maker's one house.
		current().getView().findViewById(R.id.creationUser).performClick();
		settle();
		assertEquals(Categories.VIEW_CREATIONS_TYPE_USERS_CREATIONS, ((ViewCreationsFragment) current()).getType());
		assertEquals("Maker House", names(tab(0, 1)));
	}
	
	@Test
	public void aUsersListKeepsItsUserAndOrderWhenTheSystemStartsTheAppAgain() throws Exception {
		createUser(MAKER, "Maker");
		download(upload(MAKER, "Hut", Categories.category_houses.id));
		upload(MAKER, "Villa", Categories.category_houses.id);
		upload(MAKER, "Castle", Categories.category_castles.id);
		launchSignedIn("Builder");
		upload(EMAIL, "My House", Categories.category_houses.id);
		upload(EMAIL, "My Castle", Categories.category_castles.id);
		// Browse loaded before My House was uploaded, so its two rows are Maker's Villa and Hut.
		// Row 0 is Villa, which opens Maker's list.
		activity.openViewUsersCreationsFragment((Creation) tab(0, 2).getListAdapter().getItem(0));
		settle();
		shadowOf(activity).clickMenuItem(R.id.action_sort_downloads);
		waitUntil(rows(0, "Hut,Villa"));
		
		// The system ends the app in the background and makes it again from the saved state.
		Bundle saved = new Bundle();
		// The activity is stopped, its state is saved, and a new activity is built from that
		// bundle, as the system does after ending the app.
		controller.pause().stop().saveInstanceState(saved);
		activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
		waitUntil(rows(0, "Hut,Villa"));
		// The castles tab of the restored list shows only Maker's Castle, not My Castle, so the
		// list still belongs to Maker.
		assertEquals("Castle", names(tab(3, 1)));
	}
	
	@Test
	public void aSortWhileAPageLoadsShowsOnlyTheNewOrder() throws Exception {
		createUser(MAKER, "Maker");
		download(upload(MAKER, "Hut", Categories.category_houses.id));
		upload(MAKER, "Villa", Categories.category_houses.id);
		launchSignedIn("Builder");
		assertEquals("Villa,Hut", names(tab(0, 2)));
		// The server answers one request at a time; while the test holds it, it answers none.
		synchronized (server) {
			shadowOf(activity).clickMenuItem(R.id.action_refresh);
			server.wait(500);
			settle();
			shadowOf(activity).clickMenuItem(R.id.action_sort_downloads);
		}
		// After the lock is released, the list ends up showing only the download order.
		waitUntil(rows(0, "Hut,Villa"));
	}
	
	@Test
	public void aListStartedAgainAfterItsLastPageAsksForNoMore() throws Exception {
		createUser(MAKER, "Maker");
		for (int i = 1; i <= 21; i++) upload(MAKER, "House " + i, Categories.category_houses.id);
		launchSignedIn("Builder");
		CreationAdapter houses = (CreationAdapter) tab(0, 21).getListAdapter();
		synchronized (server) {
			// The restart happens while the server is held. A list that already has all 21 rows
			// must not start loading another page, or isLoading would read true.
			controller.pause().stop().start().resume();
			settle();
			assertFalse(houses.isLoading());
		}
	}
	
	@Test
	public void theOnDeviceListGoesOnAfterTheCreationsItHasCopied() throws Exception {
		launchSignedIn("Builder");
		for (int i = 0; i < 25; i++) {
			// Creations are added with only a key and a category; the adapter takes them without
			// any request to the server.
			activity.addOnDeviceCreation(new Creation(new JSONObject().put("k", "key" + i).put("c", Categories.category_houses.id)));
		}
		CreationAdapter onDevice = new CreationAdapter(activity, null, null, R.layout.creation_list_item,
				Categories.VIEW_CREATIONS_TYPE_ON_DEVICE, Categories.category_houses.id, null);
		onDevice.addMoreItems(20);
		assertEquals(25, onDevice.getCount());
		// The last row holds key0, the first one added, so the list shows the newest first.
		assertEquals("key0", onDevice.getItem(24).getKey());
	}
	
	@Test
	public void theOlderTabPagerShowsAPageOfCreationsAndRemovesIt() throws Exception {
		createUser(MAKER, "Maker");
		for (int i = 1; i <= 21; i++) upload(MAKER, "Tower " + i, Categories.category_buildings.id);
		launchSignedIn("Builder");
		// The older pager is driven by hand: the page is added to a FrameLayout inside the
		// activity's content view.
		TabsPagerAdapter2 tabs = new TabsPagerAdapter2(activity);
		FrameLayout pager = new FrameLayout(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(pager);
		// The position passed is the category id, so the page lists the buildings.
		View page = (View) tabs.instantiateItem(pager, Categories.category_buildings.id);
		assertTrue(tabs.isViewFromObject(pager.getChildAt(0), page));
		final ViewGroup parent = (ViewGroup) page.findViewById(R.id.creations_list_container);
		// The container holds the list as child 0 and its loading view as child 1.
		final CreationsListView list = (CreationsListView) parent.getChildAt(0);
		// The first page stops at 20 of the 21 towers.
		waitUntil(() -> list.getCount() == 20);
		assertEquals("Tower 21", ((Creation) list.getItemAtPosition(0)).getName());
		// Scrolled near its end, the list loads the rest; with every creation in, its loading view
		// goes and no further page is asked for.
		list.onScroll(list, 17, 3, 20);
		// With 17 as the first visible row, 3 rows visible and 20 in total, the view reaches the
		// last row, so the last tower is loaded.
		waitUntil(() -> list.getCount() == 21);
		waitUntil(() -> parent.getChildAt(1).getVisibility() == View.GONE);
		synchronized (server) {
			settle();
			assertFalse(((CreationAdapter) list.getAdapter()).isLoading());
		}
		// Destroying the item takes its page back out of the container.
		tabs.destroyItem(pager, Categories.category_buildings.id, page);
		assertEquals(0, pager.getChildCount());
	}
	
	@Test
	public void tappingTheLoadingRowOpensNoCreation() throws Exception {
		createUser(MAKER, "Maker");
		upload(MAKER, "Hut", Categories.category_houses.id);
		launchSignedIn("Builder");
		ListView list = tab(0, 1).getListView();
		synchronized (server) {
			shadowOf(activity).clickMenuItem(R.id.action_refresh);
			settle();
			// During the held refresh, row 1 is the loading row, and its first child is showing.
			View loading = list.getChildAt(1);
			assertEquals(View.VISIBLE, ((ViewGroup) loading).getChildAt(0).getVisibility());
			long now = SystemClock.uptimeMillis();
			float y = loading.getTop() + loading.getHeight() / 2;
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
			settle();
		}
		// The tap reached the loading row, but no detail screen opened.
		assertTrue(current() instanceof ViewCreationsFragment);
	}
	
	private void download(final String key) throws Exception {
		// One download as MAKER raises the creation's download count, which the download sort
		// orders by.
		request(MAKER, new Request() {
			public void send(HttpAsync httpAsync) {
				httpAsync.downloadDownloadablesFile(key, folder.getRoot() + "/d.zip", folder.getRoot().getPath());
			}
		});
	}
	
	private Callable<Boolean> shown(final View view) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return view.getVisibility() == View.VISIBLE;
			}
		};
	}
	
	private Callable<Boolean> rows(final int index, final String names) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The current fragment and pager are looked up on each call, so the check still
				// works after the activity has been rebuilt.
				ViewPager pager = (ViewPager) current().getView().findViewById(R.id.pager);
				CreationsFragment list = (CreationsFragment) ((TabsPagerAdapter) pager.getAdapter()).getItem(index);
				return names.equals(names(list));
			}
		};
	}
}
