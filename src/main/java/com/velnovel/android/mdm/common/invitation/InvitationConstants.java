/*
 * Groups invitation constants: two empty byte arrays, a package name, strings naming each
 * invitation type, and the answers a user can give to an invitation.
 */
package com.velnovel.android.mdm.common.invitation;

public final class InvitationConstants
{
    public final static byte[] firstBytes = new byte[] {};

    public final static byte[] secondBytes = new byte[] {};

    public static String invitationPackage = "com.velnovel.mdm.invitation";

    // Segregate invitations by the type
    public static String sharedPlanType = "shared_plan";
    public static String groupPinType = "group_pin";
	
	public enum InvitationResponse
	{
	    UNKNOWN, OK, LATER, NEVER, DONTENJOYAPP
	}
}
