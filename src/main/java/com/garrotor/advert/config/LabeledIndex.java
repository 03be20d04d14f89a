package com.garrotor.advert.config;

/**
 * Wraps an integer index value and a label that goes with it.
 */
@SuppressWarnings("WeakerAccess")
class LabeledIndex {

    int index;

    String label;           // A label that goes with the index.

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        LabeledIndex li = (LabeledIndex) object;

        // Equal only when the indexes match and the labels are both null or equal.
        if (index != li.index) {
            return false;
        }

        if (label != null) {
            return label.equals(li.label);
        }

        return li.label == null;

    }

    @Override
    public int hashCode() {
        // The hash is built from the same two fields equals() compares, with a null label adding
        // 0.
        int result = index;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        return result;
    }
}
