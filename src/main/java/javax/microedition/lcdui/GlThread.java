package javax.microedition.lcdui;

import com.badlogic.gdx.Gdx;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

final class GlThread {
    private static volatile Thread glThread;

    private GlThread() {}

    /** Marks the calling thread as the libGDX GL thread. */
    public static void init() {
        // Must be called on the GL thread before that thread uses call(). Otherwise it would post
        // work to itself and wait on it forever.
        glThread = Thread.currentThread();
    }

    /** Run work on the libGDX GL thread. Immediate if caller == GL thread,
     *  else postRunnable + latch wait. Failures are rethrown wrapped in RuntimeException. */
    @SuppressWarnings("unchecked")
    static <T> T call(Callable<T> work) {
        if (Thread.currentThread() == glThread)
            return run(work);
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        CountDownLatch latch = new CountDownLatch(1);
        Gdx.app.postRunnable(() -> {
            // The posted task records its thread, so later calls from the GL thread run directly.
            glThread = Thread.currentThread();
            try { result[0] = work.call(); }
            catch (Throwable t) { error[0] = t; }
            finally { latch.countDown(); }
        });
        // If interrupted, the work stays posted and may still run; its result is dropped.
        try { latch.await(); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new RuntimeException(e); }
        if (error[0] != null) throw new RuntimeException(error[0]);
        return (T) result[0];
    }

    private static <T> T run(Callable<T> work) {
        // On this direct path, checked and unchecked exceptions are both wrapped, and Errors pass
        // through unwrapped.
        try { return work.call(); }
        catch (Exception e) { throw new RuntimeException(e); }
    }
}
