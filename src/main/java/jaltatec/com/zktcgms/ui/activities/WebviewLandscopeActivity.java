/*
 * Shows a monitoring record's report page from the report server in a WebView, with the record id
 * passed in the OGM_ID extra. reportUrl builds the address, Back walks the page history before
 * leaving, and the WebView is destroyed with the activity.
 */
package jaltatec.com.zktcgms.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import jaltatec.com.zktcgms.R;
import jaltatec.com.zktcgms.Utils.AppConfigUtil;
import jaltatec.com.zktcgms.ZionActivity;
import jaltatec.com.zktcgms.service.ZionHttpClient;

/** Shows a monitoring record's report page from the report server (landscape is set in the manifest). */
public class WebviewLandscopeActivity extends ZionActivity {
    public static final String OGM_ID = "OGM_ID";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_landscope);
        ((TextView) findViewById(R.id.title_text)).setText("监测报告");
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mWebView = findViewById(R.id.report_web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        mWebView.setWebViewClient(new WebViewClient());
        String url = reportUrl(getIntent().getStringExtra(OGM_ID));
        AppConfigUtil.log_d("wy", "report url = " + url);
        mWebView.loadUrl(url);
    }

    static String reportUrl(String recordId) {
        String base = ZionHttpClient.getReportBaseUrl();
        // Trims one trailing slash so the path joins cleanly; for example, a base ending in "x/"
        // becomes "x", followed by "/api/...".
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // recordId is appended as given, with no encoding.
        return base + "/api/agpService/report?recordId=" + recordId;
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages visited inside the WebView, and only then closes the
        // activity.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's resources before the activity finishes tearing down.
        mWebView.destroy();
        super.onDestroy();
    }
}
