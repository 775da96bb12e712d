/*
 * Starts the app and acts as the static hub that the screens call into. onCreate sets the
 * application context and hands it to PlayerApi.init. It then applies the saved language, counts
 * this start in shared preferences and, on a fresh start, puts the home screen in the container.
 * The static fields keep the last created activity, so showFragment, showFragmentWithBackStack and
 * showInterstitialAd only work after onCreate has run once.
 */
package com.blunix.statsforfaceit.Activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.model.PlayerApi;
import app.model.UserPrefs;
import app.stats.HomeFragment;

import com.blunix.statsforfaceit.R;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * The app's start: holds the fragment container and the statics every screen reaches through
 * (application context, analytics, open count, fragment navigation, interstitial ads).
 */
public class MainActivity extends AppCompatActivity {
    public static FirebaseAnalytics analytics;
    public static int timesOpen;
    private static Context appContext;
    private static MainActivity current;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, because PlayerApi.init receives it and applyLanguage reads it.
        appContext = getApplicationContext();
        PlayerApi.init(appContext);
        applyLanguage(UserPrefs.getLanguage(appContext));
        super.onCreate(savedInstanceState);
        current = this;
        analytics = FirebaseAnalytics.getInstance(appContext);

        SharedPreferences prefs = getSharedPreferences("com.blunix.statsforfaceit", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first start stores 1. commit writes synchronously,
        // unlike apply.
        timesOpen = prefs.getInt("timesOpen", 0) + 1;
        prefs.edit().putInt("timesOpen", timesOpen).commit();

        setContentView(R.layout.activity_main);
        // After recreate() the fragment manager restores the screens that were shown
        if (savedInstanceState == null) {
            // Home goes in without a back-stack entry, so it is the base screen.
            showFragment(HomeFragment.newInstance(), false);
        }
    }

    /**
     * The saved language becomes the default locale and the resources' locale, so strings and
     * the language sent to the services follow it.
     */
    private void applyLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        // Both resource objects are updated because strings looked up through getAppContext() come
        // from the application's resources, not the activity's.
        for (Resources resources : new Resources[]{getResources(), appContext.getResources()}) {
            Configuration config = new Configuration(resources.getConfiguration());
            config.setLocale(locale);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
    }

    /**
     * Replaces whatever is in the container. With addToBackStack the previous screen returns on
     * back, otherwise it is discarded.
     */
    public static void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = current.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    public static void showFragmentWithBackStack(Fragment fragment) {
        showFragment(fragment, true);
    }

    public static void showInterstitialAd(String placement) {
        InterstitialAd.show(current, placement);
    }
}
