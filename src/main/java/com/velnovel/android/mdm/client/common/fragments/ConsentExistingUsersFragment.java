package com.velnovel.android.mdm.client.common.fragments;

/** Consent screen that asks existing users again; they may leave it. */
public final class ConsentExistingUsersFragment extends BaseConsentFragment
{
    public static ConsentExistingUsersFragment newInstance()
    {
        return new ConsentExistingUsersFragment();
    }

    /**
     * Existing users may leave this screen without answering, so no grant is asked for.
     */
    @Override
    public boolean needsConsentGrant()
    {
        return false;
    }
}
