package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import app.compat.AppUtil;
import galbezo.Screens;

public class ModuleRegistryTest {
	@BeforeClass
	public static void boot() {
		Screens.startWiring();
	}

	/**
	 * Clearing first makes every load start empty. Types are read after modules because an [Open]
	 * alias takes the kind of its module.
	 */
	private static void load() {
		ModuleRegistry.clear();
		ModuleRegistry.loadModules();
		ModuleRegistry.loadTypes();
	}

	@Test
	public void modulesAndTypesIniGiveTitlesKindsAndAliases() throws Exception {
		// Aliases saved by the other test would win over types.ini, and JUnit runs tests in no
		// fixed order, so the saved store is removed before checking the types.ini values.
		try {
			RecordStore.deleteRecordStore(AppUtil.getStoreName(7));
		} catch (RecordStoreNotFoundException e) {
		}
		load();
		// key = class name, value = title[,icon]; [Container] is kind 1, [Application] kind 2
		assertEquals("PPK archive", ModuleRegistry.getClassName("app.core.CacheFile"));
		assertEquals(1, ModuleRegistry.getKind("app.core.CacheFile"));
		// [Open] tags (space separated, any case) alias the module and take its kind
		assertEquals("app.core.CacheFile", ModuleRegistry.getAlias("PPK"));
		assertEquals(1, ModuleRegistry.getKind("ppk"));
		assertEquals("modules.text.TextModule", ModuleRegistry.getAlias("csv"));
		assertEquals(2, ModuleRegistry.getKind("txt"));
		// [Operation] entries are listed without a kind; [Create] keeps the case of its keys
		String operation = ModuleRegistry.getOperation(0);
		assertEquals(0, ModuleRegistry.getKind(operation));
		assertEquals("mbac", ModuleRegistry.getCreateType("modules.mascot.MascotViewer"));
		assertNull(ModuleRegistry.getAlias("nosuchext"));
	}

	@Test
	public void savedAliasesWinOverTypesIni() {
		load();
		// With true the alias is saved, so it outlives the reload below.
		ModuleRegistry.setAlias("txt", "app.core.CacheFile", true);
		load();
		assertEquals("app.core.CacheFile", ModuleRegistry.getAlias("txt"));
		assertEquals(1, ModuleRegistry.getKind("txt"));
		// Points txt back at the text module and saves that too, so other tests see the types.ini
		// mapping again.
		ModuleRegistry.setAlias("txt", "modules.text.TextModule", true);
	}
}
