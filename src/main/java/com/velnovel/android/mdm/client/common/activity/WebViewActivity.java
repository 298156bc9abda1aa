/*
 * Shows a web page from the content_url extra, or from a default address when the intent has no
 * extras. The done button and back both close the screen. Link clicks go through
 * ContentViewClient, which opens mailto links in another app and loads all other URLs in the same
 * view. The screen loads no data of its own and only marks itself inactive.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;

import java.util.regex.Pattern;

public class WebViewActivity extends UsageViewBaseActivity
{
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        String url = "http://www.vendor-site.example/disclaimer/";// default
        // Any extras bundle replaces the default with whatever content_url holds.
        if (getIntent().getExtras() != null)
        {
            url = (String) getIntent().getExtras().get("content_url");
        }
        
        CustomTypeFaceButton btn = findViewById(R.id.done_button);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                finish();
            }
        });

        // Get WebView to load content
        WebView webView = findViewById(R.id.webview);
        // Scripts may run, while file access and cross-origin access from file URLs stay off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.loadUrl(url);
        webView.setWebViewClient(new ContentViewClient());
    }

    @Override
    protected final void fetchData()
    {
        setActiveState(false);
    }

    @Override
    public void onBackPressed()
    {
        // Back always closes the screen instead of walking the WebView's own history.
        finish();
    }

    @Override
    protected final boolean allowsBack()
    {
        return false;
    }

    /**
     * Decides per clicked URL whether to hand it to another app or keep it in this view.
     */
    private final class ContentViewClient extends WebViewClient
    {
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            new StringBuilder()
            .append("New Content Page: ").append(Uri.parse(url));

            // Navigation is swallowed while the activity is closing.
            if (isFinishing())
            {
                return true;
            }

            // The pattern matches only at the start. For example, mailto:a@b opens an ACTION_VIEW
            // intent, while a web URL that merely contains mailto further along stays in the view.
            Pattern compile = Pattern.compile("^mailto");

            if (compile.matcher(Uri.parse(url)
                    .toString()).find())
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            else
            {
                // Other URLs load in the same view rather than in a separate browser.
                view.loadUrl(url);
            }
            return false;
        }
    }
}
