/*
 * Drives a screen's header of title, subtitle and logo views. setHeader sets the title and then
 * the subtitle, an empty subtitle hides its view, and tapping the logo shows a new HomeFragment
 * through MainActivity.showFragment.
 */
package app.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.stats.HomeFragment;

import com.blunix.statsforfaceit.Activities.MainActivity;

public class PlayerHeader {
    TextView titleView;
    TextView subtitleView;
    ImageView logoView;
    public PlayerHeader(TextView titleView, TextView subtitleView, ImageView logoView) {
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.logoView = logoView;
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.showFragment(HomeFragment.newInstance(), false);
            }
        });
    }
    public void setSubtitle(String subtitle) {
        // The subtitle must not be null, since equals is called on it. An empty one is set to GONE
        // so it takes no space, and any other text makes the view visible again.
        if (subtitle.equals("")) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }
    public void setHeader(String title, String subtitle) {
        setTitle(title);
        setSubtitle(subtitle);
    }
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
