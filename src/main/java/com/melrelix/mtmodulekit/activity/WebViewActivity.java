/*
 * Shows a fixed remote page in a web view under the app's toolbar and closes when the up arrow is
 * pressed; MainActivity opens it from the agreement dialog's statement link.
 */
package com.melrelix.mtmodulekit.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.githang.statusbar.StatusBarCompat;
import com.melrelix.uart.R;

public class WebViewActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        StatusBarCompat.setStatusBarColor(this, ContextCompat.getColor(this, R.color.maincolor), true);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose click reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final WebView webView = findViewById(R.id.wv_html);

        webView.loadUrl("https://vendor.example/app-static/serialPort/index.html");
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing returns to MainActivity, which started this screen for a result; no result is
        // set, so it comes back as RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


}
