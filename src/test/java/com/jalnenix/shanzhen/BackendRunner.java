package com.jalnenix.shanzhen;

import backend.BackendServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the backend stand-in: the server (and its TLS engine) starts once, before
 * Robolectric puts its own security provider first, and its package is shared with the sandbox so
 * that tests read the same server.
 */
public class BackendRunner extends RobolectricTestRunner {

    static {
        BackendServer.shared();
    }

    public BackendRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend")
                .build();
    }
}
