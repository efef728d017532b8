/*
 * A single callback that signals a back navigation has been forced.
 */
package com.belnovia.fragments.listeners;

public interface ForceBackListener 
{
	public void onBackForced();
}
