/*
 * Holds a key binding (code, id, name, label) that reads and writes itself on data streams;
 * hashing and equality use the code alone.
 */
package app.compat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class KeyEntry {

	private int code;
	private int id;
	private String name;
	private String label;

	public KeyEntry(int code, int id, String name, String label) {
		this.code = code;
		this.id = id;
		this.name = name;
		this.label = label;
	}

	/**
	 * Reads fields in the same order write emits them, so the two must change together.
	 */
	public KeyEntry(DataInputStream din) throws IOException {
		code = din.readInt();
		id = din.readInt();
		name = din.readUTF();
		label = din.readUTF();
	}

	public final void write(DataOutputStream dout) throws IOException {
		dout.writeInt(code);
		dout.writeInt(id);
		dout.writeUTF(name);
		dout.writeUTF(label);
	}

	/**
	 * There is no setter for code, so the hash stays fixed while an entry serves as a Hashtable
	 * key.
	 */
	public final void setId(int id) {
		this.id = id;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final int getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getLabel() {
		return label;
	}

	/**
	 * Refresher orders and numbers entries by this value.
	 */
	public final int hashCode() {
		return code;
	}

	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final KeyEntry other = (KeyEntry) obj;
		if (this.code != other.code) {
			return false;
		}
		return true;
	}

}
