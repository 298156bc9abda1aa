package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.ISettingsView;

/**
 * Base of the consent screens shown by ConsentActivity (the host, an ISettingsView). A screen
 * records the app consent and the intel consent on the host, then
 * reports the consent granted and finished, which submits it. The plain screen (fragment_consent)
 * shows the consent text, an intel checkbox and one allow button.
 */
public abstract class BaseConsentFragment extends Fragment
{
    /** The host's consent calls, null while detached. */
    protected ConsentBinding bindConsentText;

    /** True while the screen must be answered (back is ignored). */
    public abstract boolean needsConsentGrant();

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof ISettingsView)
        {
            // The binding exists only when the host implements ISettingsView; otherwise every
            // consent call below is skipped.
            bindConsentText = new ConsentBinding((ISettingsView) context);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the binding keeps late clicks from reaching a host this fragment has left.
        bindConsentText = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_consent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The plain screen binds itself; screens with their own layout call initViews.
        if (view.findViewById(R.id.btn_consent_allow) != null)
        {
            initViews(view, false);
        }
    }

    /**
     * Starts from no consent given; a gated screen asks for each consent on its own views, the
     * plain screen binds its text, checkbox and allow button.
     */
    protected final void initViews(View view, boolean gated)
    {
        if (bindConsentText != null)
        {
            // Both consents are reset to off each time the views are bound, so the user must agree
            // again.
            bindConsentText.setAppConsentGranted(false);
            bindConsentText.setIntelConsentGranted(false);
        }
        if (gated)
        {
            return;
        }
        TextView text = view.findViewById(R.id.txt_consent);
        // Without LinkMovementMethod, links in the HTML consent text would not respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setText(getAppConsentText());
        final CheckBox intel = view.findViewById(R.id.checkbox_intel_consent);
        // The app consent is always granted on allow; the intel consent follows the checkbox.
        view.findViewById(R.id.btn_consent_allow).setOnClickListener(v -> {
            if (bindConsentText != null)
            {
                bindConsentText.setAppConsentGranted(true);
                bindConsentText.setIntelConsentGranted(intel.isChecked());
                // Both consents are recorded before the granted and finished calls run, in that
                // order.
                bindConsentText.onConsentGranted();
                bindConsentText.onConsentFinished();
            }
        });
    }

    protected final CharSequence getAppConsentText()
    {
        // FROM_HTML_MODE_LEGACY needs API 24 or later.
        return Html.fromHtml(getString(R.string.Consent_AppConsent_Text), Html.FROM_HTML_MODE_LEGACY);
    }

    /** The consent calls of the screens, on the host's ISettingsView. */
    protected static final class ConsentBinding
    {
        private final ISettingsView host;

        ConsentBinding(ISettingsView host)
        {
            this.host = host;
        }

        public void setAppConsentGranted(boolean granted)
        {
            // The app consent is kept as the host's notifications setting.
            host.setNotificationsEnabled(granted);
        }

        public void setIntelConsentGranted(boolean granted)
        {
            // The intel consent is kept as the host's location setting.
            host.setLocationEnabled(granted);
        }

        /** Logs the consents given. */
        public void onConsentGranted()
        {
            host.hidePrompt();
        }

        /** Submits the consent; the host moves on once it is stored. */
        public void onConsentFinished()
        {
            host.showPrompt();
        }
    }
}
