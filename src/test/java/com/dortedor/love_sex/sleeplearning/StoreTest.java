/*
 * Drives the store tab of MainActivity under Robolectric against a scripted billing helper. Each
 * test first fills IabHelper's static inventory and response codes, then launches the activity and
 * opens tab 1. It then checks the list rows, the items read back through items(activity), the
 * intents started, and the alerts and toasts shown. Tests that download serve the audio from a
 * local HttpServer and always stop it in a finally block, so a failed assertion does not leave the
 * port held.
 */
package com.dortedor.love_sex.sleeplearning;

import static com.dortedor.love_sex.sleeplearning.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.database.DbModel;
import com.dortedor.love_sex.sleeplearning.model.StoreItemDetails;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.view.activity.MainActivity;
import com.dortedor.love_sex.sleeplearning.view.activity.StoreItemDetailsActivity;
import com.inapp.IabHelper;
import com.inapp.Inventory;
import com.inapp.Purchase;
import com.inapp.SkuDetails;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Store ids are this prefix plus a short name, e.g. SKU + "confidence" is the store_id that
	 * row 2 carries (see rowClickOpensTheItemDetails).
	 */
	private static final String SKU = "com.dortedor.love_sex.sleeplearning.";

	/**
	 * The helper's fields are static, so without this reset a previous test's prices, purchases or
	 * failure codes would leak into the next test.
	 */
	@Before
	public void emptyStore() {
		IabHelper.storeInventory = new Inventory();
		IabHelper.setupResponse = IabHelper.BILLING_RESPONSE_RESULT_OK;
		IabHelper.queryResponse = IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Tab index 1 is the store; the list is looked up only after the tab is shown.
	 */
	private static ListView openStore(MainActivity activity) {
		showTab(activity, 1);
		return (ListView) activity.findViewById(R.id.lvStoreItems);
	}

	/**
	 * With an empty inventory the list still holds all 13 items, and the retrieving-price panel is
	 * gone once the posted query answer has run.
	 */
	@Test
	public void listShowsTheStoreItemsOnceTheQueryAnswers() {
		MainActivity activity = launch(false);
		ListView list = openStore(activity);
		assertEquals(13, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.rlRetrivePrice).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
		View first = row(list, 0);
		assertEquals("All Products", text(first, R.id.tvName));
		assertEquals(R.drawable.store_all, shadowOf(((ImageView) first.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
		// The first row has no price from the store, so its price view is hidden rather than
		// showing an empty text.
		assertEquals(View.GONE, first.findViewById(R.id.tvPrice).getVisibility());
		// Row 0 and row 1 get different background colours, light_gray then tab_gray, which proves
		// the background depends on the row position.
		assertEquals(activity.getResources().getColor(R.color.light_gray), ((ColorDrawable) first.getBackground()).getColor());
		assertEquals(activity.getResources().getColor(R.color.tab_gray), ((ColorDrawable) row(list, 1).getBackground()).getColor());
	}

	@Test
	public void searchFiltersByTitle() {
		MainActivity activity = launch(false);
		ListView list = openStore(activity);
		EditText search = (EditText) activity.findViewById(R.id.edtSearch);
		// Matching ignores case: "sleep MUSIC" finds 3 titles, the first being "Calm Night Sleep
		// Music".
		search.setText("sleep MUSIC");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Calm Night Sleep Music", text(row(list, 0), R.id.tvName));
		// When nothing matches, the list is hidden and the empty message takes its place; clearing
		// the text restores all 13 rows and swaps them back.
		search.setText("no such thing");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvNoItemsStore).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		search.setText("");
		assertEquals(13, list.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.tvNoItemsStore).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void rowClickOpensTheItemDetails() {
		MainActivity activity = launch(false);
		ListView list = openStore(activity);
		// Position 2 is "Confidence" with _id 3, one more than its position; the extras carry the
		// row's fields so the details screen needs no lookup.
		list.performItemClick(row(list, 2), 2, 2);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(StoreItemDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Confidence", intent.getStringExtra("name"));
		assertEquals(3, intent.getIntExtra("_id", 0));
		assertEquals("Confidence.mp4", intent.getStringExtra("audio"));
		assertEquals("programme", intent.getStringExtra("type"));
		assertEquals(0, intent.getIntExtra("downloaded", -1));
		assertEquals(0, intent.getIntExtra("purchased", -1));
		assertEquals(SKU + "confidence", intent.getStringExtra("store_id"));
	}

	/**
	 * be_happy (row 1) has a price only, confidence (row 2) has a price and a purchase in state 0,
	 * and row 3 has no store entry at all.
	 */
	@Test
	public void pricesAndPurchasesReachTheDbAndRows() {
		IabHelper.storeInventory.addSkuDetails(new SkuDetails(SKU + "be_happy", "$1.99"));
		IabHelper.storeInventory.addSkuDetails(new SkuDetails(SKU + "confidence", "$2.99"));
		IabHelper.storeInventory.addPurchase(new Purchase(SKU + "confidence", 0));
		MainActivity activity = launch(false);
		ListView list = openStore(activity);
		assertEquals("$1.99", text(row(list, 1), R.id.tvPrice));
		assertEquals("Purchased", text(row(list, 2), R.id.tvPrice));
		// Passing row 1's view as the recycled view checks that a reused row which showed a price
		// hides it again for item 3, which has no price.
		assertEquals(View.GONE, list.getAdapter().getView(3, row(list, 1), list).findViewById(R.id.tvPrice).getVisibility());
		ArrayList<StoreItemDetails> items = items(activity);
		// The query result is also written to the items: a bought item is stored as price "Free"
		// with isPurchased 1, whatever its store price, and an item the store does not know keeps
		// a null price.
		assertEquals("$1.99", items.get(1).price);
		assertEquals(0, items.get(1).isPurchased);
		assertEquals("Free", items.get(2).price);
		assertEquals(1, items.get(2).isPurchased);
		assertNull(items.get(3).price);
	}

	/**
	 * Buying the all-products SKU marks every item as bought, not only the one that was purchased.
	 */
	@Test
	public void boughtAllProductsMakesEveryItemPurchased() {
		IabHelper.storeInventory.addSkuDetails(new SkuDetails(SKU + "allproducts", "$9.99"));
		IabHelper.storeInventory.addPurchase(new Purchase(SKU + "allproducts", 0));
		// The first launch takes the purchase in; a second, fresh activity must then read every
		// item as purchased and "Free".
		openStore(launch(false));
		MainActivity activity = launch(false);
		openStore(activity);
		for (StoreItemDetails item : items(activity)) {
			assertEquals(1, item.isPurchased);
			assertEquals("Free", item.price);
		}
	}

	@Test
	public void failedBillingSetupOrQueryShowsAnAlert() {
		// A failed setup alone is enough to raise the settings alert, before any inventory query
		// is made.
		IabHelper.setupResponse = IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		MainActivity activity = launch(false);
		openStore(activity);
		assertEquals(activity.getString(R.string.error_inapp_settings),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		IabHelper.setupResponse = IabHelper.BILLING_RESPONSE_RESULT_OK;
		IabHelper.queryResponse = IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		activity = launch(false);
		ListView list = openStore(activity);
		// The query alert joins the app's message, a comma and the helper's own message, which the
		// stub sets to "Error refreshing inventory." on failure.
		assertEquals(activity.getString(R.string.error_product_query) + ",Error refreshing inventory.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Even after a failed query the loading panel is hidden and the list is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.rlRetrivePrice).getVisibility());
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void restoreDownloadsPurchasedItemsAndGoesOnAfterAFailure() throws Exception {
		// Two bought items, but only "Great Sex.mp4" is served, so the download of Confidence
		// fails.
		for (String sku : new String[] { "confidence", "great_sex" }) {
			IabHelper.storeInventory.addSkuDetails(new SkuDetails(SKU + sku, "$1.99"));
			IabHelper.storeInventory.addPurchase(new Purchase(SKU + sku, 0));
		}
		HttpServer server = serveAudio("Great Sex.mp4");
		try {
			MainActivity activity = launch(false);
			openStore(activity);
			shadowOf(activity).clickMenuItem(R.id.mnRestore);
			// One wait for each of the two purchased items, so the test goes on only after both
			// attempts have ended.
			awaitDownload();
			awaitDownload();
			ArrayList<StoreItemDetails> items = items(activity);
			// Confidence (row 2) stays not downloaded while Great Sex (row 4) is recorded as
			// downloaded and priced "Downloaded", so one failure does not stop the rest. The saved
			// file drops the ".mp4".
			assertEquals(0, items.get(2).isDownloaded);
			assertEquals(1, items.get(4).isDownloaded);
			assertEquals("Downloaded", items.get(4).price);
			assertTrue(new File(Constatnts.DIR, "Great Sex").exists());
			assertFalse(new File(Constatnts.DIR, "Confidence").exists());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * audioServer's server is started only after the activity is destroyed, so the restore
	 * download is still pending when the store screen goes away, yet the file must still arrive.
	 */
	@Test
	public void restoreOutlivingTheStoreScreenEndsQuietly() throws Exception {
		IabHelper.storeInventory.addSkuDetails(new SkuDetails(SKU + "great_sex", "$1.99"));
		IabHelper.storeInventory.addPurchase(new Purchase(SKU + "great_sex", 0));
		HttpServer server = audioServer("Great Sex.mp4");
		try {
			ActivityController<MainActivity> controller = start(false);
			openStore(controller.get());
			shadowOf(controller.get()).clickMenuItem(R.id.mnRestore);
			controller.pause().stop().destroy();
			server.start();
			awaitDownload();
			assertTrue(new File(Constatnts.DIR, "Great Sex").exists());
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Clicks the row at the given position and builds the details screen from the intent that
	 * click started. Idling afterwards runs the billing answers that the helper posts to the main
	 * looper.
	 */
	private static ActivityController<StoreItemDetailsActivity> openDetails(int position) {
		MainActivity activity = launch(false);
		ListView list = openStore(activity);
		list.performItemClick(row(list, position), position, position);
		ActivityController<StoreItemDetailsActivity> details = Robolectric
				.buildActivity(StoreItemDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		idle();
		return details;
	}

	/**
	 * Marks _id 2, "Be Happy" at list position 1, as bought directly in the database, so the
	 * details screen offers a download instead of a purchase.
	 */
	private static DbModel boughtBeHappy() {
		DbModel model = new DbModel(org.robolectric.RuntimeEnvironment.getApplication());
		model.createDb();
		model.open();
		model.updatePurchasedInfo(2, 1);
		return model;
	}

	/**
	 * The stub's purchase flow always answers user-canceled, so the toast joins "Not purchased: "
	 * with that message and the item stays unbought.
	 */
	@Test
	public void detailsBuyAnswersUnpaid() {
		StoreItemDetailsActivity details = openDetails(1).get();
		assertEquals("Be Happy", details.getActionBar().getTitle());
		assertEquals("Not purchased", text(details.getWindow().getDecorView(), R.id.tvDetailsStatus));
		details.findViewById(R.id.btnDetailsAction).performClick();
		idle();
		assertEquals("Not purchased: User canceled.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, items(launch(false)).get(1).isPurchased);
	}

	/**
	 * For a bought item the same button downloads instead. The status text, the saved file, and
	 * the item's isDownloaded and price at index 1 are all updated.
	 */
	@Test
	public void detailsDownloadsAPurchasedItem() throws Exception {
		HttpServer server = serveAudio("Be Happy.mp4");
		try {
			DbModel model = boughtBeHappy();
			StoreItemDetailsActivity details = openDetails(1).get();
			details.findViewById(R.id.btnDetailsAction).performClick();
			awaitDownload();
			assertEquals("Downloaded", text(details.getWindow().getDecorView(), R.id.tvDetailsStatus));
			assertTrue(new File(Constatnts.DIR, "Be Happy").exists());
			assertEquals(1, model.getAllData().get(1).isDownloaded);
			assertEquals("Downloaded", model.getAllData().get(1).price);
		} finally {
			server.stop(0);
		}
	}

	/**
	 * The activity is recreated before the server starts, so the download ends after a rotation,
	 * yet it must still reach the database.
	 */
	@Test
	public void detailsDownloadFinishingAfterARotationIsRecorded() throws Exception {
		HttpServer server = audioServer("Be Happy.mp4");
		try {
			DbModel model = boughtBeHappy();
			ActivityController<StoreItemDetailsActivity> details = openDetails(1);
			details.get().findViewById(R.id.btnDetailsAction).performClick();
			details.recreate();
			server.start();
			awaitDownload();
			assertEquals(1, model.getAllData().get(1).isDownloaded);
		} finally {
			server.stop(0);
		}
	}
}
