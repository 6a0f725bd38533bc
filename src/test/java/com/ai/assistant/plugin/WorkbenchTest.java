/*
 * Builds an osgi.bundles list from the plug-in, the compiled test classes and every entry under
 * the Eclipse plugins and test-plugins folders, starts Equinox on its own thread, and polls until
 * the workbench has at least one window. The workbench and its display are then kept in static
 * fields that the test factory, the per-test runner and the shutdown step all share. Workbench and
 * SWT objects are reached only by reflection, through classes loaded from bundles. startWorkbench
 * must finish first, since each dynamic test runs through the stored display.
 */
package com.ai.assistant.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.osgi.framework.Bundle;

/**
 * Starts the Eclipse IDE workbench in this JVM with the plug-in and the test classes as its
 * fragment, then runs each @Test method of the *UiCase classes, loaded through the plug-in's
 * bundle, on the UI thread.
 */
class WorkbenchTest {
    /**
     * Relative to the working directory; it is also the root that class files are walked from and
     * turned into class names.
     */
    private static final Path TEST_CLASSES = Path.of("target/test-classes");
    /** Bundles started eagerly, as run-ide.sh starts them; the others activate lazily. */
    private static final Map<String, Integer> START = Map.of("org.apache.felix.scr", 1,
            "org.eclipse.equinox.common", 2, "org.eclipse.equinox.event", 2, "org.eclipse.core.runtime", 4);
    /**
     * Runs EclipseStarter.run, which returns once the workbench closes; stopWorkbench joins it.
     */
    private static Thread ide;
    /**
     * Both are set together only once a window exists, so null means startup never completed,
     * which stopWorkbench checks.
     */
    private static Object workbench, display;

    @BeforeAll
    static void startWorkbench() throws Exception {
        Path eclipseDir = Path.of(System.getProperty("eclipse.dir"));
        List<Path> all = new ArrayList<>(List.of(Path.of(System.getProperty("plugin.location")), TEST_CLASSES));
        for (String dir : List.of("plugins", "test-plugins")) {
            try (Stream<Path> s = Files.list(eclipseDir.resolve(dir))) { s.forEach(all::add); }
        }
        StringJoiner bundles = new StringJoiner(",");
        for (Path p : all) {
            String name = p.getFileName().toString();
            if (name.startsWith("org.eclipse.osgi-")) continue; // the framework itself
            // Strips the version suffix: org.eclipse.equinox.common_3.18.0.jar becomes
            // org.eclipse.equinox.common, gets level 2, and is added as
            // reference:file:...@2:start.
            Integer level = START.get(name.replaceFirst("[-_]\\d.*$", ""));
            bundles.add("reference:file:" + p.toAbsolutePath() + (level == null ? "" : "@" + level + ":start"));
        }
        EclipseStarter.setInitialProperties(Map.of("osgi.bundles", bundles.toString(),
                "osgi.bundles.defaultStartLevel", "4", "osgi.clean", "true",
                "osgi.configuration.area", eclipseDir.resolve("test-configuration").toUri().toString(),
                "eclipse.application", "org.eclipse.ui.ide.workbench", "eclipse.consoleLog", "true"));
        // A new temporary workspace on each run, so no workspace state is carried over.
        String[] args = {"-data", Files.createTempDirectory("workspace").toString()};
        ide = new Thread(() -> { try { EclipseStarter.run(args, null); } catch (Exception e) { e.printStackTrace(); } }, "eclipse");
        ide.start();
        // Polls every 250 ms for up to 180 seconds, and fails early if the eclipse thread has
        // already died.
        for (long end = System.currentTimeMillis() + 180_000; workbench == null; Thread.sleep(250)) {
            if (System.currentTimeMillis() > end || !ide.isAlive()) fail("Eclipse workbench did not start");
            Bundle ui = bundle("org.eclipse.ui.workbench");
            // Until startup gets far enough, the system bundle context is null or the UI bundle is
            // not active, so the loop keeps waiting.
            if (ui == null || ui.getState() != Bundle.ACTIVE) continue;
            Class<?> platformUI = ui.loadClass("org.eclipse.ui.PlatformUI");
            if ((Boolean) platformUI.getMethod("isWorkbenchRunning").invoke(null)) {
                Object wb = platformUI.getMethod("getWorkbench").invoke(null);
                Object d = wb.getClass().getMethod("getDisplay").invoke(wb);
                int[] windows = {0};
                // The window count is read on the UI thread; the one-element array carries the
                // result out of the lambda.
                call(d, "syncExec", (Runnable) () -> windows[0] = (Integer) call(wb, "getWorkbenchWindowCount"));
                if (windows[0] > 0) { display = d; workbench = wb; }
            }
        }
    }

    @TestFactory
    Stream<DynamicTest> inWorkbench() throws Exception {
        Bundle host = bundle("com.ai.assistant.plugin");
        List<DynamicTest> tests = new ArrayList<>();
        try (Stream<Path> files = Files.walk(TEST_CLASSES)) {
            for (Path f : files.filter(p -> p.toString().endsWith("UiCase.class")).sorted().toList()) {
                // For example, target/test-classes/com/x/FooUiCase.class becomes com.x.FooUiCase.
                String name = TEST_CLASSES.relativize(f).toString().replace('/', '.').replaceFirst("\\.class$", "");
                Class<?> c = host.loadClass(name);
                // Test methods are found by annotation name rather than by class identity, so the
                // match holds whichever loader supplied the annotation.
                for (Method m : c.getMethods())
                    if (Arrays.stream(m.getAnnotations()).anyMatch(a -> a.annotationType().getName().equals("org.junit.jupiter.api.Test")))
                        tests.add(DynamicTest.dynamicTest(c.getSimpleName() + "." + m.getName(), () -> runOnUiThread(m)));
            }
        }
        return tests.stream();
    }

    @AfterAll
    static void stopWorkbench() throws Exception {
        // Closing is queued asynchronously so this thread does not wait on the UI. Once closed,
        // EclipseStarter.run returns, and the join waits up to 60 seconds for that.
        if (display != null) call(display, "asyncExec", (Runnable) () -> call(workbench, "close"));
        if (ide != null) ide.join(60_000);
    }

    private static void runOnUiThread(Method m) throws Throwable {
        // Each test gets a fresh instance from its public no-arg constructor. The test's own
        // exception is unwrapped and rethrown on the JUnit thread so it is reported as the
        // failure.
        Throwable[] error = {null};
        call(display, "syncExec", (Runnable) () -> {
            try { m.invoke(m.getDeclaringClass().getConstructor().newInstance()); }
            catch (InvocationTargetException e) { error[0] = e.getCause(); }
            catch (Throwable t) { error[0] = t; }
        });
        if (error[0] != null) throw error[0];
    }

    private static Bundle bundle(String bsn) {
        var ctx = EclipseStarter.getSystemBundleContext();
        // Returns the first bundle with that symbolic name, or null while the framework is not
        // running.
        return ctx == null ? null : Arrays.stream(ctx.getBundles()).filter(b -> bsn.equals(b.getSymbolicName())).findFirst().orElse(null);
    }

    private static Object call(Object target, String method, Object... args) {
        try {
            // Takes the first public method with a matching name and argument count, without
            // checking parameter types. Checked reflective failures come back wrapped in
            // RuntimeException.
            for (Method m : target.getClass().getMethods())
                if (m.getName().equals(method) && m.getParameterCount() == args.length) { m.setAccessible(true); return m.invoke(target, args); }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }
}
