package peltavo.lwjgl3.audio;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.Synthesizer;

/**
 * LWJGL3 component providing access to the VolumeControl used to adjust music volume.
 */
public class VolumeControlCompat implements VolumeControl {
    private Synthesizer _Synthesizer;

    public VolumeControlCompat(Synthesizer synthesizer) {
        _Synthesizer = synthesizer;
    }

    @Override
    public int setLevel(int level) {
        if (_Synthesizer != null && _Synthesizer.isOpen()) {
            // Clamp to the 0..127 range of a MIDI data byte. For example, 200 becomes 127 and -5
            // becomes 0.
            level = Math.max(0, Math.min(127, level));

            for (MidiChannel channel : _Synthesizer.getChannels()) {
                if (channel != null) {
                    // Controller 7 is MIDI channel volume. It is set on every channel, and the
                    // level applied is returned.
                    channel.controlChange(7, level);
                }
            }

            return level;
        } else {
            return 0;
        }
    }
}
