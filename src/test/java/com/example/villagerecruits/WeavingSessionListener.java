package com.example.villagerecruits;

import launcher.WeavingClassLoader;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Runs the tests in the launcher's weaving class loader: JUnit loads the test classes through the context
 * class loader, so they and all they reach (TestServer, Main, the mod) are the woven classes the start runs.
 */
public class WeavingSessionListener implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(WeavingClassLoader.get());
    }
}
