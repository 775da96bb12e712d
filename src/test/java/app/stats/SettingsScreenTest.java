/*
 * Tests the settings screen, which each test reaches from the home screen through the settings
 * button. Its actions are checked through the toast or started intent they produce: clearing the
 * cache, rating, sending feedback and opening the licences, plus the shown version. The language
 * round trip switches to Polish and back. Because the switch brings up a new resumed activity,
 * pickLanguage rebinds the shared activity field before any further view lookup.
 */
package app.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Spinner;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import app.AppTestCase;
import app.model.UserPrefs;

import com.blunix.statsforfaceit.Activities.MainActivity;
import com.blunix.statsforfaceit.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class SettingsScreenTest extends AppTestCase {
    /**
     * Starts the app, waits for home, then opens settings and returns that fragment.
     */
    private SettingsFragment open() {
        startApp();
        waitForScreen(HomeFragment.class);
        view(R.id.settingsBtn).performClick();
        return waitForScreen(SettingsFragment.class);
    }

    @Test
    public void clearCacheShowsTheToast() {
        open();
        view(R.id.clearCache).performClick();
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        open();
        view(R.id.rateApp).performClick();
        // Activity checking is still off, so the store intent counts as started.
        assertEquals("market://details?id=com.blunix.statsforfaceit", nextStartedIntent().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.blunix.statsforfaceit";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // A browser is registered only for the web page, and started intents must now resolve. The
        // store intent therefore finds no handler, and the screen falls back to the web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        view(R.id.rateApp).performClick();
        assertEquals(web, nextStartedIntent().getDataString());
    }

    @Test
    public void feedbackOpensAMailChooser() {
        open();
        view(R.id.feedback).performClick();
        Intent chooser = nextStartedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent sits inside the chooser under EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("F Stats Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void versionAndLicences() {
        open();
        assertEquals("Version: 2.2 (34)", text(R.id.version));
        view(R.id.licences).performClick();
        Intent licences = nextStartedIntent();
        // Licences open the library's licence list activity with a title extra.
        assertEquals(OssLicensesMenuActivity.class.getName(), licences.getComponent().getClassName());
        assertEquals("Licences", licences.getStringExtra("title"));
    }

    private void pickLanguage(int position) {
        ((Spinner) view(R.id.spinner)).setSelection(position);
        // The selection leads to a new resumed activity. The loop stores the first resumed
        // activity that differs from the current field, so later view lookups reach the new
        // instance.
        waitUntil(() -> {
            for (android.app.Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                if (resumed != activity) {
                    activity = (MainActivity) resumed;
                    return true;
                }
            }
            return false;
        });
        // The caller reads views right after this, so the settings screen must be shown again in
        // the new activity first.
        waitForScreen(SettingsFragment.class);
    }

    @Test
    public void languageRoundTrip() {
        open();
        Spinner spinner = (Spinner) view(R.id.spinner);
        assertEquals(3, spinner.getCount());
        assertEquals("English", spinner.getItemAtPosition(0));
        assertEquals("Polski", spinner.getItemAtPosition(1));
        assertEquals(0, spinner.getSelectedItemPosition());

        pickLanguage(1);
        // The Polish choice is saved as "pl", and the version label is translated.
        assertEquals("pl", UserPrefs.getLanguage(activity));
        assertEquals(1, ((Spinner) view(R.id.spinner)).getSelectedItemPosition());
        assertEquals("Wersja: 2.2 (34)", text(R.id.version));
        activity.getSupportFragmentManager().popBackStack();
        waitForScreen(HomeFragment.class);
        // Back on home, both the screen texts and the single message title are in Polish.
        assertTrue(texts(screen().getView()).containsAll(List.of("Twój profil", "Ulubieni")));
        waitUntil(() -> ((HomeFragment) screen()).messages.size() == 1);
        assertEquals("Nowy sezon", ((HomeFragment) screen()).messages.get(0).getTitle());

        view(R.id.settingsBtn).performClick();
        waitForScreen(SettingsFragment.class);
        // Position 0 restores English in both the stored setting and the label.
        pickLanguage(0);
        assertEquals("en", UserPrefs.getLanguage(activity));
        assertEquals("Version: 2.2 (34)", text(R.id.version));
    }
}
