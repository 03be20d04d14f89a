package com.solronex.ui;

/**
 * A single span range
 * 
 */
class SpanRange {

	/** Span start */
	int start;
	/** Span end */
	int end;
	/** Span Text */String text;
}
