/*
 * Holds the Google Play adapter version string as package-private static state.
 */
package com.admarvel.android.admarvelgoogleplayadapter;

class GooglePlayAdapterVersion {
	
	static String version = "3.2.0";

}
