/*
 * Shows the catalogue of audio items kept in the local database as a searchable list, fills in
 * their prices and purchase state from an in-app billing inventory query, and can download every
 * purchased item in turn. The database is opened in onViewCreated and onResume and closed in
 * onDestroyView. The billing helper lives until onDestroy, so a recreated view reuses it and does
 * not query prices again. The inventory listener writes prices and purchase flags into the
 * in-memory rows and the database, then sets isFetchedInfo, which the Restore menu item needs
 * before downloading. Downloads run one at a time, and each callback starts the next.
 */
package com.dortedor.love_sex.sleeplearning.view.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.inapp.IabHelper;
import com.inapp.IabResult;
import com.inapp.Inventory;
import com.inapp.Purchase;
import com.inapp.SkuDetails;
import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.adapter.StoreAdapter;
import com.dortedor.love_sex.sleeplearning.api.DownLoadMusicFromUrl;
import com.dortedor.love_sex.sleeplearning.database.DbModel;
import com.dortedor.love_sex.sleeplearning.listener.DownLoadCompleteListener;
import com.dortedor.love_sex.sleeplearning.model.StoreItemDetails;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.utils.Utils;
import com.dortedor.love_sex.sleeplearning.view.activity.StoreItemDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class StoreFragment extends Fragment implements Constatnts {
	private ListView storeItemsList;
	private StoreAdapter adapter;
	private Activity mActivity;
	/**
	 * Rows behind the adapter. initView and onResume replace the whole list, and the inventory
	 * listener edits these same row objects in place.
	 */
	private ArrayList<StoreItemDetails> list = new ArrayList<StoreItemDetails>();
	private DbModel dbModel;
	private TextView noItems;
	private EditText searchText;
	private String searchKey;
	private ArrayList<StoreItemDetails> searchList;
	// The helper object
	private  IabHelper mHelper;
	/**
	 * Set only after a successful inventory query. Until then the Restore action does nothing.
	 */
	private boolean isFetchedInfo=false;
	private String downUrl="";
    /**
     * Id of the item whose download is running. checkIsDownloaded sets it and the completion
     * callback reads it, which works because downloads run strictly one after another.
     */
    private int itemIdAll;    
    /**
     * Count of list positions already handled in a restore run. The next position checked is
     * always downComplete+1, so index 0 is never visited.
     */
    private int downComplete;
    DownLoadCompleteListener listenerAll;
	private View retrivePriceView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_store, container, false);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActivity().getActionBar().setTitle(getString(R.string.store));

		setHasOptionsMenu(true);

		dbModel = new DbModel(getActivity());
		dbModel.open();

		initView(view);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.store_menu,menu);
		super.onCreateOptionsMenu(menu,inflater);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId()) {
		case R.id.mnRestore:
			RestoreButtonAction();
			result=true;
			break;
		default:
			result= super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	

	private void initView(View view) {
		mActivity = getActivity();
		mActivity.getSharedPreferences(
				"sleepLearningSharedPref", Context.MODE_PRIVATE);
		
		retrivePriceView=view.findViewById(R.id.rlRetrivePrice);
		noItems = (TextView) view.findViewById(R.id.tvNoItemsStore);
		searchText=(EditText) view.findViewById(R.id.edtSearch);
		storeItemsList = (ListView) view.findViewById(R.id.lvStoreItems);
		
		list = dbModel.getAllData();
		// mHelper survives view recreation until onDestroy, so prices are fetched only the first
		// time this fragment instance builds its view.
		if(mHelper==null)
		{
			if (Utils.hasActiveNetwork(getActivity())) {
				getPriceInfo();
			} else {
				Utils.showToast(getActivity(), "No active network. Try again");
			}
		}
		searchList = new ArrayList<StoreItemDetails>();
		// The watcher is registered before adapter is assigned below. This works because it fires
		// only on later edits, by which time the adapter exists.
		searchText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchKey = searchText.getText().toString();
				// Empty text restores the full list. Any other text runs a database search, and
				// zero matches hides the list behind the no-items message.
				if (searchKey.equalsIgnoreCase("")) {
					Utils.Log("Search NUll");
					adapter.swapItems(list);
					noItems.setVisibility(View.GONE);
					storeItemsList.setVisibility(View.VISIBLE);
				} else {
					searchList=dbModel.getData(searchKey);
					Utils.Log("Search Size"+searchList.size());
					
					if(searchList.size()>0)
					{
						adapter.swapItems(searchList);
						noItems.setVisibility(View.GONE);
						storeItemsList.setVisibility(View.VISIBLE);
					}
					else
					{
						noItems.setVisibility(View.VISIBLE);
						storeItemsList.setVisibility(View.GONE);
					}
				}
				
			}
		});

		adapter = new StoreAdapter(getActivity(), list);

		storeItemsList.setAdapter(adapter);
		storeItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view,
					int position, long id) {
				StoreItemDetails details = (StoreItemDetails) parentView
						.getItemAtPosition(position);

				// Passes the row's fields to the details screen. link is the value used as the SKU
				// in the billing inventory, and it travels as store_id.
				Intent intent = new Intent(getActivity(),
						StoreItemDetailsActivity.class);
				intent.putExtra("name", details.title);
				intent.putExtra("_id", details.id);
				intent.putExtra("audio", details.audioName);
				intent.putExtra("type", details.type);
				intent.putExtra("downloaded", details.isDownloaded);
				intent.putExtra("purchased", details.isPurchased);
				intent.putExtra("store_id", details.link);

				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		dbModel.open();
		// Reloads rows from the database each time the screen returns, replacing the list object
		// that search and the inventory listener use.
		list = dbModel.getAllData();
		adapter.swapItems(list);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dbModel.close();

	}
	private void getPriceInfo() {
		mHelper = new IabHelper(mActivity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// Enable verbose logging for development; disable for production.
		mHelper.enableDebugLogging(true); 
		// Setup is asynchronous. On success the loading view is shown, the fixed SKU list is
		// queried, and the result arrives in mGotInventoryListener.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Utils.Log("Setup finished.");

				if (!result.isSuccess()) {
					Utils.Log("Oh noes, there was a problem." + result);
					alert(getString(R.string.error_inapp_settings));
					return;
				}
				setLodingScreen(true);
				List<String> moreSkus = new ArrayList<String>();
				moreSkus.add("com.dortedor.love_sex.sleeplearning.allproducts");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.be_happy");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.confidence");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.deep_relaxation");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.great_sex");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.love_yourself");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.partner_connection");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.positive_body_image");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.the_bigo");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.toxic_relationship");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.calm_night_sleep_music");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.dreamscape_sleep_music");
				moreSkus.add("com.dortedor.love_sex.sleeplearning.serenity_sleep_music");
				
				Utils.Log("Setup successful. Querying inventory.");
				// Passing true asks for SKU details as well as purchases, which is where the
				// prices come from.
				mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
			}
		});
	}

	/**
	 * Swaps the item list for the price-loading view and back again.
	 */
	private void setLodingScreen(boolean enable)
	{
		if(enable)
		{
			storeItemsList.setVisibility(View.GONE);
			retrivePriceView.setVisibility(View.VISIBLE);
		}
		else
		{
			retrivePriceView.setVisibility(View.GONE);
			storeItemsList.setVisibility(View.VISIBLE);
		}
	}
	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs after the query started in getPriceInfo. On failure it shows the error and hides
		// the loading view, leaving isFetchedInfo false, so Restore stays disabled.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Utils.Log("Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				alert(getString(R.string.error_product_query)+","+result.getMessage());
				Utils.Log("Failed to query inventory: " + result);
				setLodingScreen(false);
				return;
			}

			Utils.Log("Query inventory was successful.");
			Utils.Log("Message:"+result.getMessage());
			
			// A purchased first row unlocks every row. Each row is marked purchased and labelled
			// downloaded or free from its own download flag, and the inventory is not consulted.
			if(list.get(0).isPurchased==1)
			{
				for (StoreItemDetails sid : list)
				{
					dbModel.updatePurchasedInfo(sid.id, 1);
					sid.isPurchased=1;
					if(sid.isDownloaded==1)
					{
						dbModel.updatePriceInfo(sid.id, getString(R.string.downloaded));
						sid.price=getString(R.string.downloaded);
					}
					else
					{
						dbModel.updatePriceInfo(sid.id, getString(R.string.free));
						sid.price=getString(R.string.free);
					}
				}
			}
			else
			{
			// Otherwise each row's link is looked up as a SKU, and rows without SKU details keep
			// their old price. Purchase state 0 counts as purchased. For example, a purchased item
			// not yet downloaded shows the purchased label in memory while the database stores
			// free. If it is already downloaded, both show downloaded.
			for (int i = 0; i < list.size(); i++) {
				String SKU = list.get(i).link;
				StoreItemDetails sd = list.get(i);
				SkuDetails skuDetails = inventory.getSkuDetails(SKU);

				Purchase purchase = inventory.getPurchase(SKU);
				if (skuDetails != null) {
					list.get(i).price = skuDetails.getPrice();
					dbModel.updatePriceInfo(sd.id, skuDetails.getPrice());
					if (purchase != null) {
						int purchaseState = purchase.getPurchaseState();
						if (purchaseState == 0) {
							dbModel.updatePurchasedInfo(sd.id, 1);
							
							list.get(i).price = getString(R.string.purchased);
							dbModel.updatePriceInfo(sd.id, getString(R.string.free));
							if(sd.isDownloaded==1)
							{
								list.get(i).price = getString(R.string.downloaded);
								dbModel.updatePriceInfo(sd.id, getString(R.string.downloaded));
							}
						}
					}

				}
			}
			}
			// The loading view is hidden only when the adapter exists.
			if (adapter != null){
				adapter.notifyDataSetChanged();
				setLodingScreen(false);
			}
			isFetchedInfo=true;
		}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		// very important:
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Dialog with a single OK button that only dismisses it.
	 */
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
		
	private void RestoreButtonAction()
	{
		// Restore needs prices and purchase flags fetched first. Before that the tap is ignored.
		if(isFetchedInfo)
		{
			downLoadAll();
		}
	}
    	
	private void downLoadAll()
	{
		// Fresh rows from the database, so flags written by the inventory listener are included.
		// This local list shadows the field.
		final ArrayList<StoreItemDetails> list=dbModel.getAllData();
		downComplete=0;
		listenerAll=new DownLoadCompleteListener() {
			
			@Override
			public void onError() {
				// Once the store screen is gone (its model closed), the restore ends here.
				if(!isAdded()) return;
				// A failed item is skipped with no database update, and the run moves on to the
				// next position.
				if(++downComplete<list.size()-1) checkIsDownloaded(list, downComplete+1);
				
			}
			
			@Override
			public void onDownloadComplete() {
				if(!isAdded()) return;
				// itemIdAll still holds the finished item's id, because the next checkIsDownloaded
				// runs only after these writes.
				dbModel.updateDownLoadInfo(itemIdAll, 1);
				dbModel.updatePriceInfo(itemIdAll, getString(R.string.downloaded));
				downComplete++;
				// The run continues while downComplete < size-1. With five rows it checks indices
				// 1, 2, 3 and 4, then downComplete reaches 4 and the run stops.
				if(downComplete<list.size()-1)
				{
					checkIsDownloaded(list, downComplete+1);
				}
			
			}
		};
		checkIsDownloaded(list, downComplete+1);
	}

	/**
	 * Handles one position. A purchased item that is not yet downloaded starts an asynchronous
	 * download, and its callback continues the chain. Any other item is counted at once and the
	 * next position is checked by recursion, so a run of items already handled nests that many
	 * calls.
	 */
	private void checkIsDownloaded(ArrayList<StoreItemDetails> sList,int index)
	{
		StoreItemDetails sdInner=sList.get(index);
		itemIdAll=sdInner.id;
		if(sdInner.isPurchased==1)
		{
			if(sdInner.isDownloaded==0)
			{
				// audioName is encoded before it is appended to the base download URL. The file is
				// saved under DIR with the item's title.
				downUrl = StoreItemDetailsActivity.encode(sdInner.audioName);
				new DownLoadMusicFromUrl(getActivity(), getString(R.string.download_url)+ downUrl, DIR, sdInner.title,listenerAll).execute();
			}
			else
			{
				downComplete++;
				if(downComplete<sList.size()-1)
				{
					checkIsDownloaded(sList, downComplete+1);
				}
				else
				{
					// When the last position holds an item already downloaded, its download flag
					// is written again before the run ends.
					dbModel.updateDownLoadInfo(itemIdAll, 1);
				}
			}
		}
		else
		{
			downComplete++;
			if(downComplete<sList.size()-1)
			{
				checkIsDownloaded(sList, downComplete+1);
			}
		}
	}
}
