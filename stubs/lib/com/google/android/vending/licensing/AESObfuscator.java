// Stand-in for the Play licensing library (LVL): the obfuscator handed to ServerManagedPolicy.
// Nothing is stored, so it holds no key.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
