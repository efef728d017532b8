/*
 * Status bar callbacks: an immediate update, delivery of an ad parameter map, and status text.
 */
package com.belnovia.fragments.listeners;

import java.util.Map;

public interface StatusBarEventListener 
{
	public void onUpdatedNow();

	public void setAdParameters(Map<String, String> adparameters);

	public void onSetStatus(String statusString);
}
