package host;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class the way MicroEmulator runs the game: a headless 128x160 device, and the test class with the
 * game classes (the default package) loaded through the emulator's MIDletClassLoader, which serves the game's
 * resources from target/classes.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static boolean started;

    public EmulatorRunner(Class<?> testClass) throws InitializationError {
        super(load(testClass));
    }

    private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
        try {
            if (!started) {
                Headless.main(new String[] {"--resizableDevice", "128", "160"});
                started = true;
            }
            MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
                public boolean classLoadByParent(String name) {
                    return name.indexOf('.') >= 0;
                }
            };
            loader.addClassURL("GameMIDlet");
            loader.addClassURL(testClass.getName());
            MIDletResourceLoader.classLoader = loader;
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }
}
