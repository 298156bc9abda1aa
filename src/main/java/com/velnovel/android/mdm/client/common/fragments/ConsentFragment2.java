package com.velnovel.android.mdm.client.common.fragments;

/** Consent screen of new users (consent variant 2): the plain screen, which must be answered. */
public final class ConsentFragment2 extends BaseConsentFragment
{
    public static ConsentFragment2 newInstance()
    {
        return new ConsentFragment2();
    }

    /**
     * New users must answer this screen before going on, so a grant is always needed.
     */
    @Override
    public boolean needsConsentGrant()
    {
        return true;
    }
}
