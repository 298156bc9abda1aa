/*
 * Receives one string via setSubtitle, whose parameter is named as a formatted date.
 */
package com.velnovel.android.mdm.client.common.interfaces;

public interface IStringSink
{
    public void setSubtitle(String formattedDate);
}
