/*
 * Shows the about page. It binds the views, colours the status bar, fills in the installed version
 * name, and opens the website string when that field is tapped. The toolbar's up arrow closes the
 * page.
 */
package com.melrelix.mtmodulekit.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.githang.statusbar.StatusBarCompat;
import com.melrelix.uart.R;

/**
 * Shows the app's icon, its version name and the maker's web address.
 */
public class AboutActivity extends AppCompatActivity {

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.imageView) ImageView mImageView;
    @BindView(R.id.verson) TextView mVerson;
    @BindView(R.id.website) TextView mWebsite;
    @BindView(R.id.activity_about) RelativeLayout mActivityAbout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.maincolor), true);
        // Binding must come after setContentView, because the views are looked up in that layout,
        // and before mToolbar is used below.
        ButterKnife.bind(this);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        // getSupportActionBar returns non-null only after setSupportActionBar; the up arrow it
        // enables arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            mVerson.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version field is left blank.
            mVerson.setText("");
        }
        mWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The website string is parsed as a Uri and handed to whichever app handles
                // ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website))));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; every item, including home, still passes to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
