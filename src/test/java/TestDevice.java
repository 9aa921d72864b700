/*
 * Registers a MicroEmulator device once per JVM, built from the default device description and a
 * display component that shows no window. The anonymous EmulatorContext creates its input method,
 * display and font manager once and returns the same objects on every call. Resources are loaded
 * through TestDevice's class.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device with no window, so that tests can create images,
 * fonts and graphics without starting a MIDlet.
 */
public final class TestDevice {
    private TestDevice() {
    }

    /**
     * Synchronized, and it returns early once a device is set, so repeated or concurrent calls
     * create only one device.
     */
    public static synchronized void init() throws Exception {
        if (DeviceFactory.getDevice() != null) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            // The display needs the context itself, so it is built inside the anonymous class,
            // where this is the context.
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            // A new NoUiDisplayComponent is returned on each call.
            public DisplayComponent getDisplayComponent() {
                return new NoUiDisplayComponent();
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Names are resolved through TestDevice's class, which sits in the default
                // package.
                return TestDevice.class.getResourceAsStream(name);
            }

            // Platform requests are always refused.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        // The device is built from the default device location with the J2SE device class and this
        // test class loader.
        DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }
}
