package com.velnovel.android.mdm.client.common.utils;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.UsageViewBaseActivity;
import com.velnovel.android.mdm.client.common.activity.WebViewActivity;

/**
 * This class handles what happens when a link in the UI is clicked to open the
 * WebView Activity. Also the Span itself is styled here.
 *
 */
public final class LinkSpan extends ClickableSpan {

    private UsageViewBaseActivity activity;
    private String url;

    /**
     * @param activity of the UI in which the Span exists in
     * @param url is the url to open in the WebView
     */
    public LinkSpan(UsageViewBaseActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View view) {
        // While navigation is blocked, the click is ignored entirely, with no tracking and no
        // navigation.
        if (!activity.isFinishing()) {
        	// Only these two exact URL strings are tracked. Any other URL, including one that
        	// differs by scheme or trailing slash, just opens.
        	switch (url){
		        case "http://www.datatracker.example/disclaimer/":
					RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_TERMS_OF_SERVICE_LANDED);
		            break;
		        case "http://www.datatracker.example/privacy-policy/":
					RemoteConfigManager.trackEvent(LeanplumEventsEnum.EVENT_PRIVACY_POLICY_LANDED);
		            break;
		        default:
		        	break;
        	}
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("content_url", url);
            activity.startActivity(intent);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(activity.resolveThemeAttribute(R.attr.color_primary_1));
        ds.setUnderlineText(false);
        ds.setTypeface(Typeface.create(ds.getTypeface(), Typeface.BOLD));
    }
}
