/*
 * Enumerates account kinds, from Unknown through Individual, shared and Roaming.
 */
package com.velnovel.android.mdm.client.common.data;

public enum AccountType
{
	Unknown,
	Individual,
	CreateShared,
	JoinShared,
	Roaming
}
