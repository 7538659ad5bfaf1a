/*
 * A checked exception carrying a message, used for bad settings and bad key counts.
 */
package com.lantatro.packet2;

public class SckmException  extends Exception
{
	public SckmException(String message)
	{
		super(message);
	}
}
