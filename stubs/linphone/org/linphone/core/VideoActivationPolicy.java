/* Stand-in for the Linphone SDK's VideoActivationPolicy; the stand-in carries no video (see Network.java). */
package org.linphone.core;

public class VideoActivationPolicy {
    private boolean automaticallyInitiate;
    private boolean automaticallyAccept;

    public void setAutomaticallyInitiate(boolean value) { automaticallyInitiate = value; }
    public void setAutomaticallyAccept(boolean value) { automaticallyAccept = value; }
}
