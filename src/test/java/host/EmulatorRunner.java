package host;

import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs each test the way MicroEmulator runs the game: on a headless 128x160 device, with the test class and the
 * game classes (the default package) loaded through the emulator's MIDletClassLoader, which serves the game's
 * resources. Every test gets a class loader of its own, so it starts on a fresh game, and an empty RecordStore.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static boolean started;
    private final String testClassName;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass.getName()));
        testClassName = testClass.getName();
    }

    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        Description description = describeChild(method);
        try {
            MIDletBridge.getRecordStoreManager().deleteStores();
            new Fresh(load(testClassName)).run(method.getName(), description, notifier);
        } catch (Throwable e) {
            // Errors from deleting stores or loading the class are reported as a failure of this
            // test.
            notifier.fireTestFailure(new Failure(description, e));
        }
    }

    private static synchronized Class<?> load(String testClassName) throws InitializationError {
        try {
            // The emulator is started once per JVM. The method is synchronized so that runners
            // built at the same time cannot start it twice.
            if (!started) {
                Headless.main(new String[] {"--resizableDevice", "128", "160"});
                started = true;
            }
            MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                public boolean classLoadByParent(String name) {
                    // Names containing a dot are delegated to the parent, so only default-package
                    // classes are defined by this loader and get fresh statics.
                    return name.indexOf('.') >= 0;
                }
            };
            loader.addClassURL("GameMIDlet");
            loader.addClassURL(testClassName);
            // Points resource lookups at the newest loader, so each test reads through its own
            // one.
            MIDletResourceLoader.classLoader = loader;
            return loader.loadClass(testClassName);
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static class Fresh extends BlockJUnit4ClassRunner {
        Fresh(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        void run(String methodName, Description description, RunNotifier notifier) throws Exception {
            // The method is looked up again by name, because the one passed in belongs to the
            // class from another loader.
            runLeaf(methodBlock(new FrameworkMethod(getTestClass().getJavaClass().getMethod(methodName))), description, notifier);
        }
    }
}
