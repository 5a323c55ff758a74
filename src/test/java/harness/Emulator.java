package harness;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs a MIDlet in the test JVM the way org.microemu.app.Headless does: a Common with a no-UI
 * display, initParams(--rms memory --resizableDevice W H className), initMIDlet(true). The MIDlet
 * classes come from the class path (target/classes) through MicroEmulator's MIDletClassLoader.
 * Only one Emulator may run at a time in a JVM (MicroEmulator keeps its state in statics).
 */
public final class Emulator implements AutoCloseable {

    // Key codes of MicroEmulator's device buttons (ButtonDetaultDeviceKeyCodes).
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    public static final int CLEAR = -8;

    /**
     * The record store belongs to this instance, not to a run, so saved data survives stop() and a
     * later start().
     */
    private final RecordStoreManager recordStore = new MemoryRecordStoreManager();
    private final Map<String, String> properties = new LinkedHashMap<String, String>();
    /**
     * Both lists are written from MIDlet and emulator threads and read by the test thread.
     */
    private final List<String> urls = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final LoggerAppender appender = new LoggerAppender() {
        public void append(LoggingEvent e) {
            Throwable t = e.getThrowable();
            log.add(e.getMessage() + (e.hasData() ? " " + e.getFormatedData() : "") + (t == null ? "" : " " + t));
        }
    };
    private int width = 240;
    private int height = 320;
    private Common common;
    private NoUiDisplayComponent display;
    /**
     * Set from emulator callbacks on other threads and read by the test thread.
     */
    private volatile MIDlet midlet;
    private volatile boolean destroyed;
    /**
     * Threads that already existed at start. stop() waits only for MIDlet threads created after
     * this point.
     */
    private Set<Thread> oldThreads;

    /** Sets a JAD property returned by MIDlet.getAppProperty; call before start. */
    public Emulator property(String key, String value) {
        properties.put(key, value);
        return this;
    }

    /**
     * Starts the MIDlet (startApp runs on this thread) and waits until its first setCurrent is shown.
     * May be called again after stop(); the record store is kept.
     */
    public Emulator start(String midletClassName) {
        if (common != null) {
            throw new IllegalStateException("already started");
        }
        // State of the previous run is reset, so a restart reports only its own URLs, log and
        // MIDlet.
        destroyed = false;
        midlet = null;
        oldThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        urls.clear();
        log.clear();
        // The appender is added before anything starts, so startup errors are in the log shown
        // when start fails.
        Logger.addAppender(appender);
        display = new NoUiDisplayComponent();
        final EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                urls.add(url);
                Logger.info("MIDlet requests that the device handle the following URL: " + url);
                return false;
            }
        };
        common = new Common(context) {
            {
                // Copies the properties into the JAD when the Common is built. property() calls
                // made after start do not reach the running MIDlet.
                for (Map.Entry<String, String> p : properties.entrySet()) {
                    jad.getMainAttributes().putValue(p.getKey(), p.getValue());
                }
            }

            public void notifyDestroyed(MIDletContext midletContext) {
                // The flag is set before the superclass handles the destroy, so isDestroyed() sees
                // it once destruction has begun.
                destroyed = true;
                super.notifyDestroyed(midletContext);
            }

            public void notifyImplementationMIDletStart() {
                // Records the MIDlet instance as soon as it starts. start() uses it to tell
                // whether the right class came up.
                midlet = MIDletBridge.getCurrentMIDlet();
                super.notifyImplementationMIDletStart();
            }
        };
        common.setRecordStoreManager(recordStore);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory",
                "--resizableDevice", String.valueOf(width), String.valueOf(height), midletClassName));
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(args, device, J2SEDevice.class);
        common.initMIDlet(true);
        // A missing MIDlet, or one of another class, means the start failed. stop() runs first so
        // the statics are released for the next run.
        if (midlet == null || !midlet.getClass().getName().equals(midletClassName)) {
            stop();
            throw new IllegalStateException("MIDlet " + midletClassName + " did not start: " + log);
        }
        // Waits for the events queued by startApp, such as its first setCurrent.
        sync();
        return this;
    }

    /**
     * Destroys the MIDlet (destroyApp(true) unless it called notifyDestroyed), releases the host and
     * waits up to 5 s for the MIDlet's threads to end.
     */
    public void stop() {
        if (common == null) {
            return;
        }
        try {
            // The finally block still cancels the timer, clears the bridge and resets common when
            // dispose throws.
            Common.dispose();
        } finally {
            try {
                // The input method's key-release timer runs its own thread, so it is cancelled
                // here to keep it from outliving the run.
                Field timer = J2SEInputMethod.class.getDeclaredField("keyReleasedDelayTimer");
                timer.setAccessible(true);
                ((java.util.Timer) timer.get(DeviceFactory.getDevice().getInputMethod())).cancel();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            MIDletBridge.clear();
            Logger.removeAppender(appender);
            // With common null, another stop() returns at once and start() may be called again.
            common = null;
        }
        // MicroEmulator interrupts MIDlet threads still running 5 s after destroy; wait for them here
        // so that they do not run into the next test.
        long end = System.currentTimeMillis() + 5000;
        // One 5 s deadline is shared by all threads, not given to each. Math.max keeps the wait at
        // least 1 ms because join(0) would wait forever.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && !oldThreads.contains(t)) {
                try {
                    t.join(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // The interrupt is restored, not swallowed, so the caller can still see it.
                    Thread.currentThread().interrupt();
                }
                if (t.isAlive()) {
                    System.err.println("Emulator.stop: MIDlet thread still running: " + t.getName());
                }
            }
        }
    }

    /**
     * Lets an Emulator be used in try-with-resources.
     */
    public void close() {
        stop();
    }

    /** The started MIDlet instance (also after it was destroyed). */
    public MIDlet midlet() {
        return midlet;
    }

    /** The class loader of the MIDlet's classes (MicroEmulator's MIDletClassLoader). */
    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** The MIDlet's class of that name, loaded and initialized by the MIDlet class loader. */
    public Class<?> type(String className) {
        try {
            // true runs the class's static initializers. Before start there is no MIDlet, so
            // loader() throws a NullPointerException, which is reported as an unknown class.
            return Class.forName(className, true, loader());
        } catch (ClassNotFoundException | NullPointerException e) {
            throw new IllegalArgumentException("no MIDlet class " + className, e);
        }
    }

    /** Reads a static field of a MIDlet class. */
    public Object get(String className, String field) {
        return field(type(className), null, field);
    }

    /** Reads a field of an object of the MIDlet (any class, superclasses included). */
    public Object field(Object target, String field) {
        return field(target.getClass(), target, field);
    }

    /** Writes a static field of a MIDlet class. */
    public void set(String className, String field, Object value) {
        try {
            findField(type(className), field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of a MIDlet class (by name and argument count). */
    public Object call(String className, String method, Object... args) {
        return invoke(type(className), null, method, args);
    }

    /** Calls a method of an object of the MIDlet (by name and argument count). */
    public Object invoke(Object target, String method, Object... args) {
        return invoke(target.getClass(), target, method, args);
    }

    /** Sets an instance field (private allowed). */
    public void setField(Object target, String field, Object value) {
        try {
            Field f = findField(target.getClass(), field);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Displayable currently shown by the MIDlet's Display (null if none or destroyed). */
    public Displayable current() {
        DisplayAccess da = displayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** Presses a key (MIDP key code) as the device's keypad would. */
    public void press(int keyCode) {
        J2SEButton button = button(keyCode);
        // A negative code without a device button goes straight to the display. A non-negative
        // code without a button is sent as the character with that code.
        if (button == null && keyCode < 0) {
            displayAccess().keyPressed(keyCode);
        } else {
            inputMethod().buttonPressed(button, button == null ? (char) keyCode : '\0');
        }
    }

    /** Releases a key; MicroEmulator delivers keyReleased about 50 ms later (repeat-events device). */
    public void release(int keyCode) {
        J2SEButton button = button(keyCode);
        if (button == null && keyCode < 0) {
            displayAccess().keyReleased(keyCode);
        } else {
            inputMethod().buttonReleased(button, button == null ? (char) keyCode : '\0');
        }
    }

    /** Holds a key down for the given time, then releases it and waits for the release to be handled. */
    public void hold(int keyCode, long millis) {
        press(keyCode);
        sleep(millis);
        release(keyCode);
        // The 100 ms covers MicroEmulator's delay of about 50 ms before keyReleased is delivered.
        sleep(100);
        sync();
    }

    /** Waits until the MIDlet's event thread has handled all events queued so far (at most 5 s). */
    public void sync() {
        DisplayAccess da = displayAccess();
        if (da == null) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the count-down marks them handled.
        da.getDisplay().callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        try {
            // After 5 s the method returns without any sign that the events are still pending.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Polls the condition every 20 ms until it is true (returns true) or the time is up (false). */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Reset on every round, so only an exception from the final attempt is reported.
            // Conditions that threw earlier and now return false give false.
            Exception last = null;
            try {
                // A null result counts as false.
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                last = e;
            }
            // The condition is always tried at least once, even when millis is zero or negative.
            if (System.currentTimeMillis() > end) {
                if (last != null) {
                    throw new IllegalStateException("condition kept failing", last);
                }
                return false;
            }
            sleep(20);
        }
    }

    /** The URL of the last platformRequest, or null. */
    public String lastPlatformRequest() {
        // isEmpty and get must happen under one lock, or another thread could change the list
        // between them.
        synchronized (urls) {
            return urls.isEmpty() ? null : urls.get(urls.size() - 1);
        }
    }

    /** Whether the MIDlet called notifyDestroyed(). */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** MicroEmulator's log since start (includes the MIDlet's System.out/err lines). */
    public List<String> log() {
        // A copy, so the caller can iterate while the MIDlet keeps logging.
        return new ArrayList<String>(log);
    }

    /** A copy of the screen as last painted (null before the first paint). */
    public BufferedImage screenshot() {
        J2SEMutableImage image = display == null ? null : (J2SEMutableImage) display.getDisplayImage();
        if (image == null) {
            return null;
        }
        BufferedImage src = (BufferedImage) image.getImage();
        // The copy is not changed by later paints. Drawing into TYPE_INT_RGB drops any alpha.
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(src, 0, 0, null);
        return copy;
    }

    private static Object field(Class<?> type, Object target, String name) {
        try {
            return findField(type, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        // The nearest declaration wins, so a field hidden by a subclass field of the same name
        // cannot be reached.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    // Method handles instead of Method.invoke: after 15 calls Method.invoke generates an accessor
    // class whose loading through the MIDletClassLoader fails.
    private static Object invoke(Class<?> type, Object target, String name, Object[] args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method with that name and argument count is used. Overloads with the
                // same count are not told apart by argument type.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        List<Object> all = new ArrayList<Object>();
                        // Static methods take no receiver, so only the arguments are passed.
                        if (target != null) {
                            all.add(target);
                        }
                        all.addAll(Arrays.asList(args));
                        // invokeWithArguments unboxes the arguments, e.g. an Integer for an int
                        // parameter.
                        return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                    } catch (RuntimeException | Error e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + "/" + args.length + " in " + type.getName());
    }

    private static DisplayAccess displayAccess() {
        // Null when no MIDlet is running, which makes current() and sync() do nothing.
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static J2SEInputMethod inputMethod() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext(); ) {
            J2SEButton b = (J2SEButton) it.next();
            if (b.getKeyCode() == keyCode) {
                return b;
            }
        }
        return null;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
