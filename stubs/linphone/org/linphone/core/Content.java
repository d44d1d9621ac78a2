/* Stand-in for the Linphone SDK's Content: a text body (see Network.java). */
package org.linphone.core;

public class Content {
    private final String utf8Text;

    Content(String utf8Text) { this.utf8Text = utf8Text; }

    public String getUtf8Text() { return utf8Text; }
}
