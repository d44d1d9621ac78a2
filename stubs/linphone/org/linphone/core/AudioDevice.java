/* Stand-in for the Linphone SDK's AudioDevice: the phone's own earpiece, speaker and microphone (see Network.java). */
package org.linphone.core;

public class AudioDevice {
    public enum Type { Earpiece, Speaker, Microphone, Bluetooth, BluetoothA2DP }
    public enum Capabilities { CapabilityRecord, CapabilityPlay }

    private final String id;
    private final String deviceName;
    private final Type type;
    private final Capabilities capability;

    AudioDevice(String id, String deviceName, Type type, Capabilities capability) {
        this.id = id;
        this.deviceName = deviceName;
        this.type = type;
        this.capability = capability;
    }

    public String getId() { return id; }
    public String getDeviceName() { return deviceName; }
    public Type getType() { return type; }
    /**
     * Each device holds a single capability here, so none both records and plays, as an SDK
     * headset can.
     */
    public boolean hasCapability(Capabilities value) { return capability == value; }
}
