package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;

/** Consent screen of other variants, for new users (must be answered) or for existing ones. */
public final class ConsentFragment3 extends BaseConsentFragment
{
    private static final String ARG_NEW_USER = "arg.new.user";

    /**
     * The flag goes into the arguments, so it survives the fragment being recreated.
     */
    public static ConsentFragment3 newInstance(boolean newUser)
    {
        ConsentFragment3 fragment = new ConsentFragment3();
        Bundle args = new Bundle();
        args.putBoolean(ARG_NEW_USER, newUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean needsConsentGrant()
    {
        // Without arguments the screen counts as one for existing users.
        return getArguments() != null && getArguments().getBoolean(ARG_NEW_USER);
    }
}
