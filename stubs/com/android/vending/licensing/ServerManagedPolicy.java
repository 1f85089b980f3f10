// Stand-in for the Play licensing library's ServerManagedPolicy (com.android.vending.licensing), which
// no registry here serves. It only carries what the caller gives it: the stand-in LicenseChecker
// refuses every check without consulting a policy.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
    private final Context context;
    private final AESObfuscator obfuscator;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
