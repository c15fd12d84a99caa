package galbezo;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone inside the test JVM: MicroEmulator booted headless as its Headless class does, with the
 * JAD's app properties, record stores in memory (kept from one start to the next) and the JSR-75 file
 * system rooted in a temporary folder.
 */
public final class Phone {
	/**
	 * Created once per JVM; every later start shares the same folder and its files.
	 */
	private static File root;
	/**
	 * Kept across starts, so record stores written before an exit are there after the next start.
	 */
	private static RecordStoreManager stores;
	private static Common common;

	private Phone() {}

	/** Boots the phone once, with no MIDlet of the program started. */
	public static synchronized void boot() {
		// Only the first call starts anything; later calls return at once.
		if (common == null)
			start(null);
	}

	/** The folder behind file:///; its subfolders are the roots (c/, e/). */
	public static File root() {
		boot();
		return root;
	}

	/** Starts a MIDlet of the suite as the phone does (constructor, then startApp) and returns it. */
	public static synchronized MIDlet start(String midletClass) {
		if (root == null) {
			// The nanoTime suffix keeps separate test runs from sharing a folder.
			root = new File(System.getProperty("java.io.tmpdir"), "phone-" + System.nanoTime());
			new File(root, "c").mkdirs();
			new File(root, "e").mkdirs();
		}
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent component = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return display; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			// Platform requests are refused; nothing is opened outside the phone.
			public boolean platformRequest(String url) { return false; }
		};
		// The emulator answers the MIDlet's System.getProperty for the locale with the host's language;
		// with the system class loader the call is not redirected, so the property is set here.
		if (System.getProperty("microedition.locale") == null)
			System.setProperty("microedition.locale", java.util.Locale.getDefault().getLanguage());
		common = new Common(context);
		List<String> args = new ArrayList<String>();
		// The test classpath loads the suite, so the statics the tests read are the ones the
		// MIDlet sets.
		args.add("--usesystemclassloader");
		args.add("--rms");
		args.add("memory");
		args.add("--propertiesjad");
		// The jad.file system property overrides the default JAD path.
		args.add(System.getProperty("jad.file", "target/jad/galbezo.jad"));
		if (midletClass != null)
			args.add(midletClass);
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// The first start's manager is kept; later starts reuse it instead of a fresh, empty one.
		if (stores == null)
			stores = common.getRecordStoreManager();
		else
			common.setRecordStoreManager(stores);
		Map<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", root.getAbsolutePath());
		// Registered before initMIDlet, so the MIDlet's file connections resolve under root.
		common.registerImplementation("org.microemu.cldc.file.FileSystem", fs, false);
		// With no class given, false is passed and no MIDlet is started.
		common.initMIDlet(midletClass != null);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** What the MIDlet's display shows now. */
	public static Displayable current(MIDlet m) {
		return Display.getDisplay(m).getCurrent();
	}
}
