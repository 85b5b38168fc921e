import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class as MicroEmulator runs the game: the J2SE device is set up the way
 * org.microemu.app.Headless sets it up, and each test class is loaded, with the game's classes,
 * through a new MIDlet class loader of the emulator, which serves the game's resource reads.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
    private static boolean deviceReady;

    public EmulatorRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static synchronized Class<?> load(Class<?> test) throws Exception {
        if (!deviceReady) {
            Field emulator = Headless.class.getDeclaredField("emulator");
            emulator.setAccessible(true);
            ((Common) emulator.get(new Headless())).initParams(new ArrayList<Object>(),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            deviceReady = true;
        }
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        config.addAppClassPath("target/classes" + File.pathSeparator + "target/test-classes");
        MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return name.startsWith("org.junit.") || name.startsWith("org.microemu.") || super.classLoadByParent(name);
            }
        };
        loader.configure(config, true);
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(test.getName());
    }
}
