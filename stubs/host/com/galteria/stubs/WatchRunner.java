/*
 * Host stand-in for the watch's process start: Robolectric keeps one sandbox (one class loader, so one set of static
 * fields) for all tests of the same configuration, while the watch starts the app in a fresh process. The app keeps
 * its link state in singletons (PowerState, PairBluetooth3's bond request, the profile wrappers, RequestManager), so
 * a second start in the same sandbox meets the first one's pending promises and receivers. This runner gives each
 * test method its own sandbox, as a fresh process: use @RunWith(WatchRunner.class) where a test starts the program.
 */
package com.galteria.stubs;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class WatchRunner extends RobolectricTestRunner {
    private static final AtomicInteger PROCESSES = new AtomicInteger();

    public WatchRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // A configuration differing by one (absent) class name is a different sandbox key, so a new class loader.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.galteria.stubs.WatchRunner$Process" + PROCESSES.incrementAndGet())
                .build();
    }
}
