package com.twitter.twittertext;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A span of text positions from start to end, both inclusive.
 */
public class Range implements Comparable<Range> {
    /**
     * Marks the absence of a span; -1 lies before every valid text position.
     */
    public static final Range EMPTY = new Range(-1, -1);

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Check if the position in text is inside the range.
     *
     * @param position position in text to check
     * @return <code>true</code> if the position is within range
     */
    public boolean isInRange(int position) {
        // Both bounds are inclusive, so Range(2, 4) holds 2, 3 and 4.
        return (position >= start) && (position <= end);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Range)) {
            return false;
        }
        Range range = (Range) obj;
        return range.start == start && range.end == end;
    }

    @Override
    public int hashCode() {
        return start * 31 + end * 31;
    }

    @Override
    public int compareTo(@Nonnull Range o) {
        // Orders by start, then by end: (1, 5) sorts before (2, 3), and (2, 3) before (2, 4).
        if (start < o.start) {
            return -1;
        }

        if (start == o.start) {
            if (end < o.end) {
                return -1;
            }

            return end == o.end ? 0 : 1;
        }

        return 1;
    }

    public final int start;
    public final int end;
}
