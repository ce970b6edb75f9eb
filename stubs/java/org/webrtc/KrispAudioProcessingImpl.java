/*
 * Stand-in for the Krisp noise-cancellation engine that the 100ms build of WebRTC carries and no
 * registry serves. It keeps the engine's on/off state; no audio passes through it on the JVM.
 */
package org.webrtc;

public class KrispAudioProcessingImpl implements AudioProcessingFactory {
    private boolean disabled;

    /** Takes the model that the engine runs. */
    public void KrispInitBlob(byte[] model) {
    }

    public void KrispDisable(boolean disable) {
        disabled = disable;
    }

    public boolean IsKrispDisabled() {
        return disabled;
    }

    /** No native audio processing module exists here. */
    @Override
    public long createNative() {
        return 0;
    }
}
