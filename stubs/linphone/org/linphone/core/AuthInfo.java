/* Stand-in for the Linphone SDK's AuthInfo: credentials for one username and domain (see Network.java). */
package org.linphone.core;

public class AuthInfo {
    final String username;
    final String password;
    final String domain;

    AuthInfo(String username, String password, String domain) {
        this.username = username;
        this.password = password;
        this.domain = domain;
    }

    boolean serves(Address identity) {
        return username != null && username.equals(identity.getUsername())
            && (domain == null || domain.equalsIgnoreCase(identity.getDomain()));
    }
}
