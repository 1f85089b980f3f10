// Stand-in for the Play licensing library's AESObfuscator (com.android.vending.licensing), which no
// registry here serves. It only carries its salt, package name and device id: nothing is cached or
// obfuscated, since the stand-in LicenseChecker stores no licence answers.
package com.android.vending.licensing;

public class AESObfuscator {
    private final byte[] salt;
    private final String applicationId;
    private final String deviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        this.salt = salt.clone();
        this.applicationId = applicationId;
        this.deviceId = deviceId;
    }
}
