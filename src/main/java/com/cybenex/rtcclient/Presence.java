/*
 * Maps presence states to and from their ordinal integers, OFFLINE being 0 and AVAILABLE 3.
 */
package com.cybenex.rtcclient;

public enum Presence
{
	OFFLINE,
	BUSY,
	AWAY,
	AVAILABLE;
	
	private static final Presence[] values = values();
	
	public static Presence fromInteger(int x)
	{
		return values[x];
	}
	
	public int value()
	{
		int i;
		for(i=0; i<values.length; i++)
			if(values[i] == this)
				return i;
		return 0;
	}

}
