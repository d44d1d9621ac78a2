/* Stand-in for the Linphone SDK's ConferenceParams (see Network.java). */
package org.linphone.core;

/**
 * Three flags with plain getters and setters, each starting false.
 */
public class ConferenceParams {
    private boolean audioEnabled;
    private boolean videoEnabled;
    private boolean localParticipantEnabled;

    public boolean isAudioEnabled() { return audioEnabled; }
    public void setAudioEnabled(boolean value) { audioEnabled = value; }
    public boolean isVideoEnabled() { return videoEnabled; }
    public void setVideoEnabled(boolean value) { videoEnabled = value; }
    public boolean isLocalParticipantEnabled() { return localParticipantEnabled; }
    public void setLocalParticipantEnabled(boolean value) { localParticipantEnabled = value; }
}
