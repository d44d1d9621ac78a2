/* Stand-in for the Linphone SDK's Address: a SIP URI with an optional display name (see Network.java). */
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address {
    /**
     * URI parameters and headers after the host and port are matched but dropped, so asString
     * never shows them, unlike the SDK's Address, which keeps them.
     */
    private static final Pattern URI = Pattern.compile(
        "\\s*(?:\"?([^\"<]*?)\"?\\s*<)?([a-zA-Z]+):(?:([^@>;]+)@)?([^>;:@]+)(?::(\\d+))?[^>]*>?\\s*");
    private final String displayName;
    private final String scheme;
    private final String username;
    private final String domain;
    private final int port;

    Address(String displayName, String scheme, String username, String domain, int port) {
        this.displayName = displayName == null || displayName.isBlank() ? null : displayName.trim();
        this.scheme = scheme.toLowerCase(Locale.ROOT);
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    static Address parse(String value) {
        Matcher match = value == null ? null : URI.matcher(value);
        if (match == null || !match.matches()) return null;
        return new Address(match.group(1), match.group(2), match.group(3), match.group(4),
            match.group(5) == null ? 0 : Integer.parseInt(match.group(5)));
    }

    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getDomain() { return domain; }
    public boolean isSip() { return scheme.equals("sip") || scheme.equals("sips"); }

    public String asStringUriOnly() {
        return scheme + ":" + (username == null ? "" : username + "@") + domain + (port > 0 ? ":" + port : "");
    }

    public String asString() {
        return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
    }

    public boolean weakEqual(Address other) {
        return other != null && Network.key(this).equals(Network.key(other));
    }

    @Override
    public String toString() { return asString(); }
}
