// Stand-in for mcp.MultiConnectionProvider, an outside storage library that is not available.
// It provides the phone's file system the plain JSR-75 way, as app.core.provider.DefaultProvider
// does.
package mcp;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileSystemRegistry;

import app.core.provider.DataProvider;
import app.core.provider.FileConnectionHandle;
import app.core.provider.FileHandle;

public class MultiConnectionProvider implements DataProvider {
	public Enumeration listRoots() {
		return FileSystemRegistry.listRoots();
	}

	public FileHandle wrap(Connection c) throws IOException {
		return new FileConnectionHandle(c);
	}
}
