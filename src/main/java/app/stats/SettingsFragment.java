/*
 * Builds the settings screen, wiring each row's click handler in onCreateView. The rows clear the
 * image cache, open the store listing, start a feedback email and open the licence list. A
 * language spinner is preselected from UserPrefs; choosing an entry saves its code and recreates
 * the hosting activity. A fixed version label is also shown.
 */
package app.stats;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.model.LanguageOption;
import app.model.UserPrefs;

import com.blunix.statsforfaceit.R;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    View rootView;

    public SettingsFragment() {

    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        final TextView clearCache = rootView.findViewById(R.id.clearCache);
        clearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Glide's clearDiskCache must run off the main thread, so it gets its own thread;
                // the toast appears at once, before the clearing finishes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        com.bumptech.glide.Glide.get(rootView.getContext()).clearDiskCache();
                    }
                }).start();
                Toast.makeText(getActivity(), R.string.cache_cleared, Toast.LENGTH_SHORT).show();
            }
        });
        TextView rateApp = rootView.findViewById(R.id.rateApp);
        rateApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = rootView.getContext().getPackageName();
                // The store app's market scheme is tried first; if no activity handles it,
                // ActivityNotFoundException falls back to the store's web page for the same
                // package.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        TextView feedBack = rootView.findViewById(R.id.feedback);
        feedBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text ACTION_SEND with a fixed recipient and subject, shown through a
                // chooser so the user picks the mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "F Stats Feedback");
                rootView.getContext().startActivity(Intent.createChooser(emailIntent, "Send feedback"));
            }
        });

        // The list order defines spinner positions: position i in items shows
        // languages.get(i).name and saves languages.get(i).code.
        final ArrayList<LanguageOption> languages = new ArrayList<>();
        languages.add(new LanguageOption("en", "English"));
        languages.add(new LanguageOption("pl", "Polski"));
        languages.add(new LanguageOption("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439"));

        Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner);
        ArrayList<String> items = new ArrayList<>();
        for (LanguageOption l : languages) {
            items.add(l.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), R.layout.item_mode_spinner, items);
        spinner.setAdapter(adapter);
        // Position 0 is the default; the loop then moves the selection to the entry whose code
        // matches the saved language, e.g. saved "pl" selects position 1. Both calls pass false
        // for animate.
        spinner.setSelection(0, false);

        for (int i = 0; i < languages.size(); i++) {
            if (languages.get(i).code.equals(UserPrefs.getLanguage(rootView.getContext()))) {
                spinner.setSelection(i, false);
            }
        }
        // A selection saves that entry's code through UserPrefs and recreates the hosting
        // activity.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View view, int pos, long l) {
                UserPrefs.setLanguage(languages.get(pos).code);
                getActivity().recreate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> a) {

            }
        });
        TextView version = rootView.findViewById(R.id.version);
        version.setText(getString(R.string.version) + ": 2.2 (34)");
        TextView licences = rootView.findViewById(R.id.licences);
        licences.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the licence list activity from the open-source licences library, with the
                // localized licences string passed as its title extra.
                Intent intent = new Intent(rootView.getContext(), OssLicensesMenuActivity.class);
                intent.putExtra("title", getString(R.string.licences));
                startActivity(intent);
            }
        });
        return rootView;
    }

}
