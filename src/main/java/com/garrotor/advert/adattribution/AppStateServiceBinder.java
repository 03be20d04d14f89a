/*
 * Passes a VerveSupportService to its AppStateBinder superclass on construction.
 */
package com.garrotor.advert.adattribution;

public class AppStateServiceBinder extends AppStateBinder
{
	AppStateServiceBinder(VerveSupportService service)
	{
		super(service);
	}
}
