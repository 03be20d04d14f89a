/*
 * Holds the Millennial adapter version string as package-level static state.
 */
package com.admarvel.android.admarvelmillennialadapter;

public class MillennialAdapterVersion {
	
	static String version = "3.2.0";

}
