/* Stand-in for the Linphone SDK's CallParams (see Network.java). */
package org.linphone.core;

public class CallParams {
    private boolean videoEnabled;

    public boolean isVideoEnabled() { return videoEnabled; }
    public void setVideoEnabled(boolean value) { videoEnabled = value; }
}
