/*
 * Shows one store item and moves it from not purchased to purchased to downloaded. The fields come
 * from the launching intent, and purchased and downloaded mirror the database row. Each step
 * writes the row through dbModel, sets the field, then calls showState to redraw. The single
 * button buys through mHelper until the item is purchased, and downloads it after that.
 */
package com.dortedor.love_sex.sleeplearning.view.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.api.DownLoadMusicFromUrl;
import com.dortedor.love_sex.sleeplearning.database.DbModel;
import com.dortedor.love_sex.sleeplearning.listener.DownLoadCompleteListener;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.utils.SLSURLEncoder;
import com.dortedor.love_sex.sleeplearning.utils.Utils;
import com.inapp.IabHelper;
import com.inapp.IabResult;
import com.inapp.Purchase;

public class StoreItemDetailsActivity extends Activity implements Constatnts {

	private static final int PURCHASE_REQUEST = 10001;
	private DbModel dbModel;
	private IabHelper mHelper;
	private int id;
	private String name;
	private String audio;
	private String storeId;
	private int purchased;
	private int downloaded;
	private TextView status;
	private Button action;

	public static String encode(String fileName) {
		return SLSURLEncoder.encode(fileName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_item_details);
		// Expects the extras name, _id, audio, store_id, purchased and downloaded, and throws if
		// the intent has no extras. A missing flag reads as 0, which means not purchased or not
		// downloaded.
		Bundle extras = getIntent().getExtras();
		name = extras.getString("name");
		id = extras.getInt("_id");
		audio = extras.getString("audio");
		storeId = extras.getString("store_id");
		purchased = extras.getInt("purchased");
		downloaded = extras.getInt("downloaded");
		getActionBar().setTitle(name);
		((TextView) findViewById(R.id.tvDetailsName)).setText(name);
		status = (TextView) findViewById(R.id.tvDetailsStatus);
		action = (Button) findViewById(R.id.btnDetailsAction);

		dbModel = new DbModel(this);
		dbModel.open();
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Utils.Log("Setup finished: " + result);
			}
		});
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (purchased == 1)
					download();
				else
					buy();
			}
		});
		showState();
	}

	private void showState() {
		// Downloaded takes precedence over purchased, and the button is hidden because no step is
		// left.
		if (downloaded == 1) {
			status.setText(R.string.downloaded);
			action.setVisibility(View.GONE);
		} else if (purchased == 1) {
			status.setText(R.string.purchased);
			action.setText(R.string.download);
		} else {
			status.setText(R.string.not_purchased);
			action.setText(R.string.buy);
		}
	}

	private void buy() {
		// PURCHASE_REQUEST tags the purchase flow's result. On failure only a toast shows and
		// nothing is stored, so the button still offers buy.
		mHelper.launchPurchaseFlow(this, storeId, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				if (result.isFailure()) {
					Utils.showToast(StoreItemDetailsActivity.this, "Not purchased: " + result.getMessage());
					return;
				}
				purchased = 1;
				dbModel.updatePurchasedInfo(id, 1);
				// After a purchase the price column holds the free label instead of a cost.
				dbModel.updatePriceInfo(id, getString(R.string.free));
				showState();
			}
		});
	}

	private void download() {
		// For example, audio "Be Happy.mp4" is requested as download_url + "Be%20Happy.mp4" and
		// saved in DIR under the item's name. onError leaves every state as it was, so the button
		// still offers download.
		new DownLoadMusicFromUrl(this, getString(R.string.download_url) + encode(audio), DIR, name,
				new DownLoadCompleteListener() {
					@Override
					public void onError() {
					}

					@Override
					public void onDownloadComplete() {
						downloaded = 1;
						// As in MainActivity, the model is opened again, since the download can finish
						// after onDestroy closed it, and then closed again.
						dbModel.open();
						dbModel.updateDownLoadInfo(id, 1);
						// The price column again holds a status label, now the downloaded text.
						dbModel.updatePriceInfo(id, getString(R.string.downloaded));
						if (isFinishing() || isChangingConfigurations())
							dbModel.close();
						showState();
					}
				}).execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHelper.dispose();
		dbModel.close();
	}
}
