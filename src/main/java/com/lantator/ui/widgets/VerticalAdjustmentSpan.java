/*
 * Span that shifts the text baseline by a fixed offset, applied the same way when text is measured
 * and when it is drawn. Parceling writes only the offset. The Internal methods forward to the
 * public type id and writeToParcel.
 */
package com.lantator.ui.widgets;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class VerticalAdjustmentSpan extends MetricAffectingSpan implements Parcelable {

	int offset = 0;

	public VerticalAdjustmentSpan(int offset) {
		this.offset = offset;
	}

	public int getSpanTypeId() {
		// A fixed id that getSpanTypeIdInternal also returns.
		return -9999999;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(offset);

	}

	// Mirrors of the hidden ParcelableSpan members of the framework; they delegate to the public ones.
	public int getSpanTypeIdInternal() {
		return getSpanTypeId();
	}

	public void writeToParcelInternal(Parcel dest, int flags) {
		writeToParcel(dest, flags);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		// The offset is added rather than assigned, so it stacks with baseline shifts applied by
		// other spans; measuring does the same so layout matches drawing.
		tp.baselineShift += offset;
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		tp.baselineShift += offset;
	}

}
