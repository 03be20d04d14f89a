/*
 * Plain holder of a URL with start and end int positions.
 */
package com.lantator.ui;

class LinkSpec {
	String url;
	int start;
	int end;
}
