// Stand-in for the Play licensing library (LVL): the reason codes of a licence answer.
package com.google.android.vending.licensing;

public interface Policy {

    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;
}
