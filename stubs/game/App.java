// Stand-in for the game jar, for the host's tests: readable source, renamed at build time
// (see ../mapping.txt and ../BuildStandIn.java).
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game canvas and its thread: queued events, the current screen, one tick per frame. */
class App extends Canvas implements Runnable {
    static final int START_LEVEL = 17, LEVEL_DONE = 18, DIALOG_DONE = 20, CUTSCENE = 21,
            GAME_OVER = 22;
    /** Held while the game thread ticks, while a frame paints and while a key is handled. */
    static final Object LOCK = new Object();

    private static GameMidlet midlet;
    private static volatile Screen current;
    /** The screen shown next: the rest of a cutscene chain, or what follows it. */
    static Screen pending;
    private static final Vector events = new Vector();

    private volatile boolean running = true, paused;

    App(GameMidlet owner) {
        midlet = owner;
    }

    static Screen current() {
        return current;
    }

    static void show(Screen screen) {
        synchronized (LOCK) {
            current = screen;
            if (screen != null) screen.shown();
        }
    }

    /** Shows the pending screen; a cutscene hands on what it is followed by. */
    static void next() {
        synchronized (LOCK) {
            Screen screen = pending;
            pending = screen instanceof Cutscene ? ((Cutscene) screen).next : null;
            show(screen);
        }
    }

    static void post(int event, Object arg) {
        synchronized (events) {
            events.addElement(new Object[] {Integer.valueOf(event), arg});
        }
    }

    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    public void run() {
        Loading loading = new Loading();
        show(loading);
        // Fonts and images are made outside the lock: fonts wait for the render thread.
        for (int step = 0; step < Loading.STEPS; step++) {
            if (step == 0) Res.loadFonts();
            else if (step == 1) Res.loadSheet();
            else if (step == 2) Controller.loadSaved();
            else Menu.controller.reloadSounds();
            loading.done = step + 1;
            for (int frame = 0; frame < 10; frame++) serviceRepaints();
        }
        show(Menu.load(Menu.MAIN));
        while (running) {
            if (!paused) {
                synchronized (LOCK) {
                    handleEvents();
                    if (pending instanceof Cutscene && !(current instanceof Cutscene)) next();
                    if (current != null) current.tick();
                }
            }
            serviceRepaints();
        }
    }

    private void handleEvents() {
        while (true) {
            Object[] event;
            synchronized (events) {
                if (events.isEmpty()) return;
                event = (Object[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            int id = ((Integer) event[0]).intValue();
            int arg = event[1] instanceof Integer ? ((Integer) event[1]).intValue() : -1;
            if (id == START_LEVEL) {
                Level level = new Level(Controller.levelToStart);
                Controller.paused = null;
                Controller.save(level.index);
                show(level);
            } else if (id == LEVEL_DONE) {
                if (arg + 1 < Level.COUNT) {
                    Controller.levelToStart = arg + 1;
                    post(START_LEVEL, null);
                } else {
                    Controller.finished();
                    pending = Cutscene.chain(1, Menu.load(Menu.MAIN));
                }
            } else if (id == DIALOG_DONE && current instanceof Level) {
                ((Level) current).talked(arg);
            } else if (id == CUTSCENE) {
                pending = Cutscene.chain(arg, current);
            } else if (id == GAME_OVER && current instanceof Level) {
                Controller.levelToStart = ((Level) current).index;
                post(START_LEVEL, null);
            }
        }
    }

    protected void paint(Graphics g) {
        synchronized (LOCK) {
            if (current != null) current.paint(g);
        }
    }

    protected void keyPressed(int key) {
        synchronized (LOCK) {
            if (current != null && !paused) current.keyPressed(key);
        }
    }

    protected void keyReleased(int key) {
        synchronized (LOCK) {
            if (current != null) current.keyReleased(key);
        }
    }

    void pauseGame() {
        synchronized (LOCK) {
            if (current instanceof Level) Controller.pause((Level) current);
            paused = true;
            Sound.pauseMusic();
        }
    }

    void resumeGame() {
        synchronized (LOCK) {
            paused = false;
            Sound.resumeMusic();
        }
    }

    void stopGame() {
        running = false;
        Sound.closeAll();
    }
}
