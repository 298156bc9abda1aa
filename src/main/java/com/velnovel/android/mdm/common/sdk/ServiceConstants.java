package com.velnovel.android.mdm.common.sdk;

/** Constants shared between the service and its clients. */
public final class ServiceConstants
{
	/** Used when sending a Message to someone who is interested in widget events. */
	public static final int WIDGET_EVENTS = 1;
	
	/** Used when sending a Message to someone who is interested in alert events. */
	public static final int ALERT_EVENTS = 2;
	
	/** Used as a Category for Intents that are broadcast for widget usage. */
	public static final String CATEGORY_SYNCHRONOUS = "android.intent.category.mdm_synchronous";
	
	/** Used as a Category for Intents that will be broadcast asynchronously. */
	public static final String CATEGORY_ASYNCHRONOUS = "android.intent.category.mdm_asynchronous";

}
