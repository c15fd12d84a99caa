/*
 * Tests that a path through a container file mounts it so that files can be created inside, and
 * that unmountAll saves those files into the container. The class setup loads the module and type
 * tables, which make ppk a container. The test writes an empty container, writes two files through
 * it, unmounts, and reads them back through the same paths.
 */
package app.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.OutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import app.core.CacheFile;
import app.core.ModuleRegistry;
import galbezo.Screens;

public class PathUtilsTest {
	@BeforeClass
	public static void boot() {
		Screens.startWiring();
		ModuleRegistry.clear();
		ModuleRegistry.loadModules();
		ModuleRegistry.loadTypes();
	}

	private static void write(String url, String text) throws Exception {
		FileHandle f = (FileHandle) ResourceLoader.openConnection(url);
		f.create();
		OutputStream out = f.openOutput();
		out.write(text.getBytes("UTF-8"));
		out.close();
		f.close();
	}

	@Test
	public void filesWrittenInAMountedContainerAreSavedOnUnmount() throws Exception {
		// Opening and flushing a new CacheFile leaves an empty container that the paths below can
		// mount.
		CacheFile empty = new CacheFile();
		empty.open("c/box.ppk", true);
		empty.flush();

		// a path through "box.ppk/" mounts the container (types.ini: ppk is a [Container] module)
		write("file:///c/box.ppk/a.txt", "first");
		write("file:///c/box.ppk/b.txt", "second");
		PathUtils.unmountAll();
		assertFalse(PathUtils.hasMounts());

		assertEquals("first", read("file:///c/box.ppk/a.txt"));
		assertEquals("second", read("file:///c/box.ppk/b.txt"));
		// The reads mounted the container again, so this releases it for other tests.
		PathUtils.unmountAll();
	}

	private static String read(String url) throws Exception {
		FileHandle f = (FileHandle) ResourceLoader.openConnection(url);
		// The buffer is sized from getFileSize cast to int, which is enough for the few bytes
		// written here.
		byte[] b = new byte[(int) f.getFileSize()];
		new DataInputStream(f.openInput()).readFully(b);
		f.close();
		return new String(b, "UTF-8");
	}
}
