package peltavo.lwjgl3.audio;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

/**
 * Partial LWJGL3 implementation of the abstract j2me Player interface using the built in java
 * MidiSystem interface.
 * <p>
 * All work on the MIDI objects is dispatched to a single thread executor.
 * </p>
 */
public class PlayerCompat implements Player {
    private InputStream _Stream;
    private Sequencer _Sequencer;
    private Synthesizer _Synthesizer;
    private Sequence _Sequence;
    private volatile boolean _Started;
    /**
     * MIDP's state while not started: 100 (UNREALIZED), 300 (PREFETCHED) once prefetched, 0
     * (CLOSED).
     */
    private volatile int _State = 100;
    /**
     * One worker thread runs every MIDI task in submission order, so start, stop and close always
     * see the fields the prefetch task set.
     */
    private final ExecutorService _Executor = Executors.newSingleThreadExecutor();

    public PlayerCompat(InputStream stream) {
        _Stream = stream;
    }

    @Override
    public Control getControl(String controlType) {
        // The type argument is ignored. setLevel is queued like the other MIDI work, so it reaches
        // the synthesizer the prefetch task opens; it returns the level asked for.
        return (VolumeControl) level -> {
            _Executor.execute(() -> new VolumeControlCompat(_Synthesizer).setLevel(level));
            return level;
        };
    }

    @Override
    public void prefetch() throws MediaException {
        _State = 300;
        // Loading runs on the executor, so prefetch returns before the sequence is read. An
        // exception ends the task quietly, and the later tasks check only for null.
        _Executor.execute(() -> {
            try {
                _Sequence = MidiSystem.getSequence(_Stream);
                // The false argument gives a sequencer with no default synthesizer attached, so
                // its transmitter is wired to the synthesizer by hand below.
                _Sequencer = MidiSystem.getSequencer(false);
                _Synthesizer = MidiSystem.getSynthesizer();
                _Sequencer.open();
                _Synthesizer.open();
                _Sequencer.getTransmitter().setReceiver(_Synthesizer.getReceiver());
                _Sequencer.setSequence(_Sequence);
            } catch (Exception e) { }
        });
    }

    @Override
    public void start() throws MediaException {
        // The flag changes on the caller's thread, so getState reports the request before the
        // queued task runs.
        _Started = true;
        _Executor.execute(() -> {
            if (_Sequencer != null) _Sequencer.start();
        });
    }

    @Override
    public void stop() throws MediaException {
        _Started = false;
        _Executor.execute(() -> {
            if (_Sequencer != null) _Sequencer.stop();
        });
    }

    @Override
    public void deallocate() {
    }

    @Override
    public void close() {
        _Started = false;
        _State = 0;
        _Executor.execute(() -> {
            if (_Sequencer != null) _Sequencer.close();
            if (_Synthesizer != null) _Synthesizer.close();
            _Sequencer = null;
        });
        // Tasks already queued, including the close above, still run. Any later call that submits
        // work is rejected by the executor.
        _Executor.shutdown();
    }

    @Override
    public void setLoopCount(int count) {
        _Executor.execute(() -> {
            // MIDP counts every play (-1 forever), the sequencer only the repeats (-1 forever).
            if (_Sequencer != null) _Sequencer.setLoopCount(count < 0 ? count : count - 1);
        });
    }

    @Override
    public int getState() {
        // 400 (MIDP's STARTED) means started; otherwise the state prefetch or close left.
        return _Started ? 400 : _State;
    }
}
