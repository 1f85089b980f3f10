// Stand-in for the Play licensing library's LicenseCheckerCallback (com.android.vending.licensing),
// which no registry here serves: the answers a licence check hands back.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    /** Reasons a check could not be made at all. The stand-in checker never reports one. */
    enum ApplicationErrorCode {
    }

    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);
}
