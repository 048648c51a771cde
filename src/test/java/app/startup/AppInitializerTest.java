/*
 * Checks that AppInitializer builds a component once when two threads ask for it at the same time.
 * Slow counts each create call in the static counter built, then sleeps. The sleep keeps the first
 * build running while the second request arrives.
 */
package app.startup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.startup.Initializer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Components built through AppInitializer. */
@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * The counter is static because AppInitializer makes Slow itself, so the test cannot reach the
     * instance.
     */
    static final AtomicInteger built = new AtomicInteger();

    public static class Slow implements Initializer<Object> {
        @Override
        public Object create(Context context) {
            built.incrementAndGet();
            try {
                // The 200 ms sleep widens the window in which both threads are inside doInitialize
                // for the same class.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return new Object();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    @Test
    public void twoThreadsAskingForOneComponentGetOneInstance() throws Exception {
        AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());
        Object[] other = new Object[1];
        // Each call gets its own new set, so the only state the two calls share is the
        // initializer.
        Thread thread = new Thread(() -> other[0] = initializer.doInitialize(Slow.class, new HashSet()));
        thread.start();
        Object mine = initializer.doInitialize(Slow.class, new HashSet());
        thread.join();
        // One create across both threads, and the same object returned to both, shows that the
        // second caller waited for the first result and did not build its own.
        assertEquals(1, built.get());
        assertEquals(mine, other[0]);
    }
}
