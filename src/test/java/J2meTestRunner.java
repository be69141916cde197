/*
 * Supplies the JUnit runner that the tests name in @RunWith. For each test method it takes
 * Robolectric's default class-loading configuration and rebuilds it as an anonymous subclass. The
 * only change is that names under javax.microedition are always acquired by the sandbox.
 */
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric leaves every javax class to the JVM's own class loader, where the J2ME bridge's
 * javax.microedition classes would see other Android classes than the app does. This runner has
 * Robolectric's sandbox load them too, as one Android app holds them.
 */
public class J2meTestRunner extends RobolectricTestRunner {
	public J2meTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
		// The Builder only exposes the default configuration's fields, which are passed on
		// unchanged, so everything but the acquire rule stays as Robolectric chose it.
		return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
				b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
				b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
			@Override
			public boolean shouldAcquire(String name) {
				return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
			}
		};
	}
}
