/*
 * Part of the Robolectric host that stands in for a device: lets the sandbox load the port's own
 * javax.microedition classes, as the one class loader of a device does.
 */
package com.tordetix.stubs;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric never loads javax.* classes in its sandbox, so the port's javax.microedition layer
 * would see the plain android-all classes instead of the sandbox's and fail as soon as it touches
 * Android. This runner lets the sandbox load javax.microedition (the khronos GL types excepted,
 * which stay as Robolectric has them), as the one class loader of a device does. Use it for every
 * test whose code reaches the MIDP layer.
 */
public class MidpTestRunner extends RobolectricTestRunner {
	public MidpTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new Config(new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)));
	}

	private static class Config extends InstrumentationConfiguration {
		Config(InstrumentationConfiguration.Builder b) {
			super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses,
					b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
					b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
		}

		@Override
		public boolean shouldAcquire(String name) {
			return (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos."))
					|| super.shouldAcquire(name);
		}
	}
}
