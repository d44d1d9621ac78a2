/* Stand-in for the Linphone SDK's ErrorInfo (see Network.java). */
package org.linphone.core;

public class ErrorInfo {
    int protocolCode;

    public int getProtocolCode() { return protocolCode; }
}
