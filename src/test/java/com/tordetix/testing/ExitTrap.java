package com.tordetix.testing;

import java.security.Permission;

/**
 * Turns System.exit into a SecurityException while installed, so that a test can run code that
 * ends the process (NDKApplication.postDestroy, the app's uncaught-exception handler). It lives
 * outside the instrumented packages: Robolectric must not rewrite it. Needs
 * -Djava.security.manager=allow (surefire's argLine).
 */
public class ExitTrap extends SecurityManager {
	public static void install() {
		System.setSecurityManager(new ExitTrap());
	}

	public static void remove() {
		System.setSecurityManager(null);
	}

	/**
	 * Every permission is granted, so only exit is blocked while installed.
	 */
	@Override
	public void checkPermission(Permission perm) {
	}

	@Override
	public void checkPermission(Permission perm, Object context) {
	}

	@Override
	public void checkExit(int status) {
		// Tests match this exact message, e.g. "System.exit(0)".
		throw new SecurityException("System.exit(" + status + ")");
	}
}
