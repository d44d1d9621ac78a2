/* Stand-in for the Linphone SDK's Conference: a local mix of live calls (see Network.java). */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Conference {
    private final Core core;
    private final List<Call> participants = new ArrayList<>();
    private boolean entered;
    private boolean terminated;
    private AudioDevice outputAudioDevice;
    private AudioDevice inputAudioDevice;

    Conference(Core core) {
        this.core = core;
        outputAudioDevice = core.getDefaultOutputAudioDevice();
        inputAudioDevice = core.getDefaultInputAudioDevice();
    }

    /** A held call is resumed as it joins. */
    public int addParticipant(Call call) {
        if (terminated || call == null || call.ending || !core.calls.contains(call)) return -1;
        if (call.getState() == Call.State.Paused) call.resume();
        participants.add(call);
        return 0;
    }

    public int enter() {
        if (terminated) return -1;
        entered = true;
        return 0;
    }

    public int leave() {
        if (terminated || !entered) return -1;
        entered = false;
        return 0;
    }

    /** Ends the mix; the calls themselves are left to their owner. */
    public void terminate() {
        terminated = true;
        entered = false;
        participants.clear();
    }

    public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }
    public void setOutputAudioDevice(AudioDevice value) { outputAudioDevice = value; }
    public AudioDevice getInputAudioDevice() { return inputAudioDevice; }
    public void setInputAudioDevice(AudioDevice value) { inputAudioDevice = value; }
}
