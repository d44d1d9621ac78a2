/* Stand-in for the Linphone SDK's Factory (see Network.java). */
package org.linphone.core;

import android.content.Context;

public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public void setDebugMode(boolean enabled, String tag) {}

    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        return new Core();
    }

    public Address createAddress(String value) {
        return Address.parse(value);
    }

    public AuthInfo createAuthInfo(String username, String userid, String password, String ha1, String realm, String domain, String algorithm) {
        // Drops userid, ha1, realm and algorithm, which the SDK keeps on the AuthInfo.
        return new AuthInfo(username, password, domain);
    }
}
