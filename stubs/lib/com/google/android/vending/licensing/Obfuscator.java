// Stand-in for the Play licensing library (LVL): the type of the policy's obfuscator.
package com.google.android.vending.licensing;

public interface Obfuscator {
}
