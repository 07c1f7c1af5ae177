package com.jalnenix.shanzhen;

import backend.BackendServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric's runner with the backend stand-in: the server (and its TLS engine) starts once, before
 * Robolectric puts its own security provider first, and its package is shared with the sandbox so
 * that tests read the same server. Each test starts with the app's stored data empty, as after an install,
 * and the server's data as seeded.
 */
public class BackendRunner extends RobolectricTestRunner {

    static {
        BackendServer.shared();
    }

    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * SZDataManagerUtil keeps the preferences of the first Application it was given; forgetting it lets
     * this test's Application make a new one on its own, fresh preferences. Glide's images cached by an
     * earlier test are dropped too, so that a test sees its own pictures fetched. The server goes back to its
     * seed data once the Application is made, so that each test reads only what it asked.
     */
    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader app = sandbox.getRobolectricClassLoader();
        Field instance = app.loadClass("com.jalnenix.shanzhen.dataCenter.dataManager.SZDataManagerUtil")
                .getDeclaredField("s_DataManagerUtil");
        instance.setAccessible(true);
        instance.set(null, null);
        app.loadClass("com.bumptech.glide.Glide").getMethod("tearDown").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        BackendServer.shared().reset();
    }

    /**
     * Answers still on their way when a test ends reach its screens before its application is torn down,
     * not the next test's start, where the application is not made yet. Answers handled here may ask for
     * more, so it waits again until a round brings no request and leaves the main looper nothing to run.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Class<?> looper = Thread.currentThread().getContextClassLoader().loadClass("org.robolectric.shadows.ShadowLooper");
            Object main = looper.getMethod("shadowMainLooper").invoke(null);
            Method isIdle = looper.getMethod("isIdle");
            Method idleMainLooper = looper.getMethod("idleMainLooper");
            for (int round = 0; round < 20; round++) {
                int seen = BackendServer.shared().received().size();
                BackendServer.shared().awaitIdle();
                Thread.sleep(100);
                boolean quiet = (Boolean) isIdle.invoke(main);
                idleMainLooper.invoke(null);
                if (quiet && BackendServer.shared().received().size() == seen) {
                    break;
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        } finally {
            super.afterTest(method, bootstrappedMethod);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .build();
    }
}
