package org.welnofen.lib.propeller;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.welnofen.stubs.StandInServer;

/**
 * Shared by the SDK's tests: starts the stand-in server and points the SDK at it, puts the SDK's
 * static state back as a fresh process has it (Robolectric keeps one class loader across tests),
 * and waits for background work that finishes on the main looper.
 */
public final class SdkTestSupport {

    /**
     * Directory paths below the class output root, scanned recursively for .class files; slashes
     * become dots to form the package prefix of each class name.
     */
    private static final String[] PACKAGES = { "org/welnofen/lib/propeller",
        "com/google/android/gcm" };

    /**
     * The one running server. restart reads its debugUrls, so a null here makes restart throw a
     * NullPointerException.
     */
    private static StandInServer sServer;

    private SdkTestSupport() {
    }

    /** resetStatics(), then a stand-in server with that data, and the SDK pointed at its URLs. */
    public static StandInServer startServer(final String dataJson) {
        // Stopping first keeps only one server alive, even when a test starts the game twice.
        stopServer();
        try {
            sServer = new StandInServer(dataJson).start();
        } catch (final IOException e) {
            // Wrapped unchecked so tests can call this without declaring IOException.
            throw new IllegalStateException("Unable to start the stand-in server", e);
        }
        // Runs after the new server exists, so the SDK gets this server's URLs rather than the
        // previous one's.
        restart();
        return sServer;
    }

    public static StandInServer server() {
        return sServer;
    }

    /**
     * A new process on the same device: the statics go back (the stored data stays) and the SDK is
     * pointed at the running stand-in server again.
     */
    public static void restart() {
        resetStatics();
        try {
            // useDebugServers is looked up as a private static method taking six Strings, so
            // debugUrls must return exactly six entries in that order.
            final Method method = PropellerSDK.class.getDeclaredMethod("useDebugServers",
                String.class, String.class, String.class, String.class, String.class,
                String.class);
            method.setAccessible(true);
            // The (Object[]) cast spreads the array over the six parameters instead of passing it
            // as one argument; the null receiver is there because the method is static.
            method.invoke(null, (Object[]) sServer.debugUrls());
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to point the SDK at the stand-in server", e);
        }
    }

    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /**
     * Every non-final static field of the SDK's classes (org.welnofen.lib.propeller.*, its gcm
     * package, the GCM client stand-in) goes back to its initial value: the constant its
     * initializer gives (a String, number, boolean or enum constant, read from a fresh copy of the
     * class), else null/0/false. The support library's LocalBroadcastManager singleton too.
     */
    public static void resetStatics() {
        // Shared loader: Robolectric keeps these classes loaded between tests, which is why their
        // statics need resetting.
        final ClassLoader loader = PropellerSDK.class.getClassLoader();
        for (final String name : sdkClassNames(loader)) {
            final Class<?> clazz;
            try {
                // initialize=false, so finding a class never runs its static initializer on the
                // shared copy; classes that fail to load are skipped.
                clazz = Class.forName(name, false, loader);
            } catch (final ClassNotFoundException | LinkageError e) {
                continue;
            }
            Class<?> fresh = null;
            for (final Field field : clazz.getDeclaredFields()) {
                final int modifiers = field.getModifiers();
                // Final fields are left alone, and so are synthetic fields, which have no declared
                // initializer to restore.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                    || field.isSynthetic()) {
                    continue;
                }
                if (fresh == null) {
                    // Built lazily, once per class and only when it has a field to reset; it stays
                    // null if loading the copy fails, and initialValue then falls back to null or
                    // zero.
                    fresh = freshCopy(loader, name);
                }
                try {
                    field.setAccessible(true);
                    // The null receiver works because the field is static. An example: a static
                    // int declared as 3 is read as 3 from the copy and written back as Integer 3.
                    field.set(null, initialValue(field, fresh));
                } catch (final ReflectiveOperationException | RuntimeException e) {
                    throw new IllegalStateException("Unable to reset " + field, e);
                }
            }
        }
        try {
            // Initialized with true, so when the class is present, clearing mInstance makes the
            // next getInstance build a new manager.
            final Field field = Class.forName("android.support.v4.content.LocalBroadcastManager",
                true, loader).getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (final ReflectiveOperationException e) {
            // not on the class path
        }
    }

    /** Idles the main looper until the condition holds, failing after 10 seconds. */
    public static void waitFor(final BooleanSupplier condition) {
        // The deadline is ten seconds after the call, measured in wall-clock time.
        final long end = System.currentTimeMillis() + 10000L;
        while (true) {
            // Idling before each check runs whatever background threads have posted to the main
            // looper since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // Assert.fail throws AssertionError, which ends the loop.
                Assert.fail("Condition not met within 10 seconds");
            }
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                // The interrupt flag is set again before failing, so the runner can still see it.
                Thread.currentThread().interrupt();
                Assert.fail("Interrupted while waiting");
            }
        }
    }

    /** Idles the main looper for a while, for checks that something did not happen. */
    public static void settle(final long millis) {
        // Unlike waitFor, this never fails; it just gives the code the full time in which to do
        // something it should not do.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final idle runs work posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object initialValue(final Field field, final Class<?> fresh)
        throws ReflectiveOperationException {
        final Class<?> type = field.getType();
        Object value = null;
        if (fresh != null) {
            try {
                // A field of the same name on the reloaded copy carries the value its initializer
                // produced there.
                final Field freshField = fresh.getDeclaredField(field.getName());
                freshField.setAccessible(true);
                value = freshField.get(null);
            } catch (final ReflectiveOperationException | LinkageError e) {
                value = null;
            }
        }
        if (value instanceof Enum && type.isEnum()) {
            // An enum constant from the copy belongs to a different Class object, so it is
            // swapped, by name, for the same constant of the shared class.
            value = Enum.valueOf((Class<Enum>) type, ((Enum<?>) value).name());
        } else if (!(value instanceof String || value instanceof Number
            || value instanceof Boolean || value instanceof Character)) {
            // Only Strings, boxed numbers, booleans and chars are kept. Any other object, such as
            // a collection or an instance made by the initializer, is replaced by null.
            value = null;
        }
        // Field.set rejects null for a primitive, so each primitive type gets its boxed zero or
        // false.
        if (value == null && type.isPrimitive()) {
            if (type == boolean.class) {
                value = Boolean.FALSE;
            } else if (type == char.class) {
                value = Character.valueOf((char) 0);
            } else if (type == long.class) {
                value = Long.valueOf(0L);
            } else if (type == float.class) {
                value = Float.valueOf(0f);
            } else if (type == double.class) {
                value = Double.valueOf(0d);
            } else if (type == byte.class) {
                value = Byte.valueOf((byte) 0);
            } else if (type == short.class) {
                value = Short.valueOf((short) 0);
            } else {
                // Only int is left here, since void cannot be a field type.
                value = Integer.valueOf(0);
            }
        }
        return value;
    }

    /** The class defined again from its bytes and initialized, or null when that fails. */
    private static Class<?> freshCopy(final ClassLoader parent, final String name) {
        // A child loader that defines only the named class itself and leaves every other class to
        // the parent, so the copy's static initializer runs again without touching the shared
        // class.
        final ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(final String className, final boolean resolve)
                throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                // The loading lock and findLoadedClass keep a second request for this name from
                // defining it again, which defineClass would reject with a LinkageError.
                synchronized (getClassLoadingLock(className)) {
                    Class<?> loaded = findLoadedClass(className);
                    if (loaded == null) {
                        try (InputStream in = parent
                            .getResourceAsStream(className.replace('.', '/') + ".class")) {
                            if (in == null) {
                                throw new ClassNotFoundException(className);
                            }
                            final byte[] bytes = in.readAllBytes();
                            loaded = defineClass(className, bytes, 0, bytes.length);
                        } catch (final IOException e) {
                            throw new ClassNotFoundException(className, e);
                        }
                    }
                    return loaded;
                }
            }
        };
        try {
            // initialize=true runs the copy's static initializer; every failure, checked or not,
            // becomes null.
            return Class.forName(name, true, loader);
        } catch (final ClassNotFoundException | LinkageError | RuntimeException e) {
            return null;
        }
    }

    private static List<String> sdkClassNames(final ClassLoader loader) {
        final List<String> names = new ArrayList<String>();
        final URL url = loader.getResource("org/welnofen/lib/propeller/PropellerSDK.class");
        // Only a class directory on disk can be walked; from a jar or any other protocol the list
        // is empty, and resetStatics then resets only LocalBroadcastManager.
        if (url == null || !"file".equals(url.getProtocol())) {
            return names;
        }
        // Five parent steps go from PropellerSDK.class up through propeller, lib, welnofen and org
        // to the output root.
        final File root = new File(url.getPath()).getParentFile().getParentFile().getParentFile()
            .getParentFile().getParentFile();
        for (final String dir : PACKAGES) {
            collect(new File(root, dir), dir.replace('/', '.'), names);
        }
        return names;
    }

    private static void collect(final File dir, final String prefix, final List<String> names) {
        final File[] files = dir.listFiles();
        // listFiles returns null for a directory that does not exist, such as a package absent
        // from this build, which adds nothing.
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (file.isDirectory()) {
                // Each subdirectory adds its name to the package prefix, for example gcm under
                // propeller gives org.welnofen.lib.propeller.gcm.
                collect(file, prefix + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                // The number 6 is the length of ".class". Nested classes keep names like
                // Outer$Inner, which Class.forName accepts.
                final String simple = file.getName().substring(0, file.getName().length() - 6);
                names.add(prefix + "." + simple);
            }
        }
    }
}
