package com.jalbenor.buddy2;

import java.security.Permission;

/** Turns the app's System.exit into an exception, so that a test or the start command goes on. */
@SuppressWarnings("removal")
public class ExitGuard extends SecurityManager {

    public static class Exit extends SecurityException {
        public final int status;

        public Exit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    public static void install() {
        System.setSecurityManager(new ExitGuard());
    }

    public static void remove() {
        System.setSecurityManager(null);
    }

    @Override
    public void checkExit(int status) {
        throw new Exit(status);
    }

    @Override
    public void checkPermission(Permission perm) {
        // everything else is allowed
    }
}
