/*
 * Hosts the app's five tabs (listen, store, connect, support, how-to) in a FragmentTabHost, keeps
 * a DbModel open for the activity's lifetime, and downloads an audio file into DIR until a stored
 * preference flag says it has finished. initialize builds the tabs and a tab-change listener that
 * greys out the indicator of the tab being left and darkens the one being entered, tracking the
 * last selection in previouTabViewId and previousTabViw. Lifecycle hooks report to the Umeng
 * analytics agent, carry isMainView across recreation and close the database when the activity is
 * destroyed.
 */
package com.dortedor.love_sex.sleeplearning.view.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dortedor.love_sex.sleeplearning.R;
import com.dortedor.love_sex.sleeplearning.api.DownLoadMusicFromUrl;
import com.dortedor.love_sex.sleeplearning.database.DbModel;
import com.dortedor.love_sex.sleeplearning.listener.DownLoadCompleteListener;
import com.dortedor.love_sex.sleeplearning.utils.Constatnts;
import com.dortedor.love_sex.sleeplearning.utils.SLSURLEncoder;
import com.dortedor.love_sex.sleeplearning.utils.Utils;
import com.dortedor.love_sex.sleeplearning.view.fragment.ConnectFragment;
import com.dortedor.love_sex.sleeplearning.view.fragment.HowToFragment;
import com.dortedor.love_sex.sleeplearning.view.fragment.ListentFragment;
import com.dortedor.love_sex.sleeplearning.view.fragment.StoreFragment;
import com.dortedor.love_sex.sleeplearning.view.fragment.SupportFragment;
import com.umeng.analytics.MobclickAgent;

/**
 * The suppression covers the deprecated Resources.getColor(int) call used to recolour tab text.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends FragmentActivity implements Constatnts {

    private View tabIndicator;
    private FragmentTabHost fragmentTabHost;
    DbModel model;
    /**
     * Indicator view of the currently highlighted tab, which is greyed out on the next tab change.
     */
    private View previousTabViw;
    /**
     * Index of the highlighted tab, in the order the tabs are added: 0 listen through 4 how-to. It
     * starts at 0 because the listen tab is current right after setup.
     */
    private int previouTabViewId=0;
    public static final String PREF_FILE_NAME = "sleepLearningSharedPref";
    public static final String KEY_STORED_TAB = "isInStoreTab";
    public static final String KEY_IS_PLAY = "isInPlayMode";
    public static final String KEY_IS_DB_STORED = "isDbStored";
    /**
     * Saved under KEY_IS_PLAY in onSaveInstanceState and read back in onRestoreInstanceState. It
     * defaults to true on a fresh start.
     */
    public boolean isMainView = true;
    private SharedPreferences preferences;
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initialize();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in initialize.
        model.close();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // Android calls this only when there is saved state, so the bundle is not null here.
        isMainView = savedInstanceState.getBoolean(KEY_IS_PLAY);
    }

    private void initialize() {
        // The database is created and opened before the tabs are built, so fragments created by
        // the tab host find it open.
        model = new DbModel(this);
        model.createDb();
        model.open();
        fragmentTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // The tab host must be set up with the fragment manager and container before any tab is
        // added.
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.tabFrameLayout);
        // Each tab's tag is its localized title, and the change listener below matches on that
        // same string, so the tag and the comparison must use the same resource.
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(getString(R.string.listen)).setIndicator(setTabIndicatorView(getString(R.string.listen),R.drawable.ic_listen)), ListentFragment.class, null);
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(getString(R.string.store)).setIndicator(setTabIndicatorView(getString(R.string.store),R.drawable.ic_store)), StoreFragment.class, null);
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(getString(R.string.connect)).setIndicator(setTabIndicatorView(getString(R.string.connect),R.drawable.ic_connect)), ConnectFragment.class, null);
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(getString(R.string.support)).setIndicator(setTabIndicatorView(getString(R.string.support),R.drawable.ic_support)), SupportFragment.class, null);
        fragmentTabHost.addTab(fragmentTabHost.newTabSpec(getString(R.string.how_to)).setIndicator(setTabIndicatorView(getString(R.string.how_to),R.drawable.ic_how_to)), HowToFragment.class, null);
        // The listener is attached only after the first tab is already selected, so it never
        // reports that selection. The listen indicator is highlighted here by hand instead.
        previousTabViw = fragmentTabHost.getCurrentTabView();
        ChageTabView(previousTabViw,R.drawable.ic_listen_pressed,R.color.black);
        /**
         * Know the current active Tab action for fragment
         */


        fragmentTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

            View view = fragmentTabHost.getCurrentTabView();

            @Override
            public void onTabChanged(String tabTag) {
                // Example: moving from store (index 1) to connect resets the store indicator to
                // ic_store in gray. The connect branch then sets ic_connect_pressed in black and
                // records index 2 and its view. An index outside 0 to 4 greys out nothing.
                if(previouTabViewId == 0){
                    ChageTabView(previousTabViw, R.drawable.ic_listen, R.color.gray);
                }else if(previouTabViewId == 1){
                    ChageTabView(previousTabViw, R.drawable.ic_store, R.color.gray);
                }else if(previouTabViewId == 2){
                    ChageTabView(previousTabViw,R.drawable.ic_connect,R.color.gray);
                }else if(previouTabViewId == 3){
                    ChageTabView(previousTabViw,R.drawable.ic_support,R.color.gray);
                }else if(previouTabViewId == 4){
                    ChageTabView(previousTabViw,R.drawable.ic_how_to,R.color.gray);
                }
                if (tabTag.equals(getString(R.string.listen))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_listen_pressed, R.color.black);
                    fragmentTabHost.setCurrentTab(0);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                } else if (tabTag.equals(getString(R.string.store))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_store_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();
                } else if (tabTag.equals(getString(R.string.connect))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_connect_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();

                } else if (tabTag.equals(getString(R.string.support))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_support_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();

                } else if (tabTag.equals(getString(R.string.how_to))) {
                    view = fragmentTabHost.getCurrentTabView();
                    ChageTabView(view, R.drawable.ic_how_to_pressed, R.color.black);
                    previouTabViewId = fragmentTabHost.getCurrentTab();
                    previousTabViw = fragmentTabHost.getCurrentTabView();

                }

            }
        });

        preferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        // The flag is set only by a completed download, so a failed or skipped attempt is retried
        // the next time the activity is created.
        if(!preferences.getBoolean(KEY_IS_DB_STORED, false))
            storeInDb();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_IS_PLAY, isMainView);
    }

    private View setTabIndicatorView(String title,int logoId) {
        // A new view is inflated for each tab without attaching it to a parent, since the tab host
        // adds it. The tabIndicator field ends up holding only the last one.
        tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator_view, null, false);
        TextView tvTabText = (TextView) tabIndicator.findViewById(R.id.tvTabIndicator);
        tvTabText.setText(title);
        ImageView ivTabImage = (ImageView) tabIndicator.findViewById(R.id.imageViewTabIndicator);
        ivTabImage.setImageResource(logoId);
        return tabIndicator;
    }


    /**
     * Recolours an indicator built by setTabIndicatorView. Its text and image are found by the
     * same ids.
     */
    private void ChageTabView(View view,int id,int textColor) {
        TextView tvTabText = (TextView) view.findViewById(R.id.tvTabIndicator);
        tvTabText.setTextColor(getResources().getColor(textColor));
        ImageView ivTabImage = (ImageView) view.findViewById(R.id.imageViewTabIndicator);
        ivTabImage.setImageResource(id);
    }

    private void storeInDb() {
        // With no network, the method only shows a toast and leaves the preference flag false.
        if (!Utils.hasActiveNetwork(this)) {
            Utils.showToast(MainActivity.this, "You don't have an active network. Please try again later.");
        } else {
            DownLoadCompleteListener listener = new DownLoadCompleteListener() {
                @Override
                public void onError() {

                }

                @Override
                public void onDownloadComplete() {
                    // The model is opened again here because onDestroy closes it, and the download
                    // can finish after that; it is then closed again.
                    model.open();
                    model.updateDownLoadInfo(1, 1);
                    if (getSupportFragmentManager().isDestroyed())
                        model.close();
                    // commit writes the flag synchronously, so later launches skip storeInDb once
                    // this runs.
                    preferences.edit().putBoolean(KEY_IS_DB_STORED, true).commit();
                }
            };
            // The URL is the configured download prefix followed by the encoded file name. The
            // file is saved in DIR under the main audio name with an .sls extension.
            String out = getString(R.string.download_url)+ SLSURLEncoder.encode("LOA Love SLS Love and Sex App NEW.mp4");
            DownLoadMusicFromUrl task = new DownLoadMusicFromUrl(this, out,
                    DIR, getString(R.string.main_audio_name)+".sls", listener);
            task.execute();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is passed to ListentFragment.volKeyListener before the back check, so
        // that static listener must be set before any key reaches this activity.
        ListentFragment.volKeyListener.onKeyUp(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the task to the background instead of finishing, so the activity and its
            // open database survive.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


}
