package gov.zenvirio.dart.jaguar.workbench;

import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.platform.engine.DiscoverySelector;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The test bundle's harness. Once the workbench is up it runs the *Test classes of this package on
 * the UI thread, prints each failure with its stack trace and the line "N passed, N failed", and
 * closes the workbench. As the bundle's activator it turns the exit code to 1, unless every test passed, when
 * the framework stops: after the application has set it and before the launcher reads it.
 */
public class WorkbenchTestRunner implements IStartup, BundleActivator {

	private static volatile boolean allPassed;

	public void earlyStartup() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
			SummaryGeneratingListener listener = new SummaryGeneratingListener();
			Thread thread = Thread.currentThread();
			ClassLoader loader = thread.getContextClassLoader();
			// the JUnit Platform finds its test engine through the context class loader
			thread.setContextClassLoader(getClass().getClassLoader());
			try {
				// the *Test classes of this package (the JUnit Platform cannot scan a bundle's packages)
				List<DiscoverySelector> tests = new ArrayList<>();
				Enumeration<URL> files = FrameworkUtil.getBundle(getClass()).findEntries(
						"classes/" + getClass().getPackageName().replace('.', '/'), "*Test.class", false);
				while (files != null && files.hasMoreElements()) {
					String name = files.nextElement().getPath().replaceFirst(".*/(.*)\\.class", "$1");
					tests.add(DiscoverySelectors.selectClass(getClass().getPackageName() + "." + name));
				}
				LauncherFactory.create().execute(LauncherDiscoveryRequestBuilder.request().selectors(tests).build(),
						listener);
				TestExecutionSummary summary = listener.getSummary();
				PrintWriter out = new PrintWriter(System.out, true);
				summary.printFailuresTo(out, 40);
				out.println(summary.getTestsSucceededCount() + " passed, " + summary.getTotalFailureCount() + " failed");
				allPassed = summary.getTotalFailureCount() == 0 && summary.getTestsSucceededCount() > 0;
			} finally {
				thread.setContextClassLoader(loader);
				for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
					window.getActivePage().closeAllEditors(false);
				}
				PlatformUI.getWorkbench().close();
			}
		});
	}

	public void start(BundleContext context) {
	}

	public void stop(BundleContext context) {
		if (!allPassed) {
			System.setProperty("eclipse.exitcode", "1");
		}
	}
}
