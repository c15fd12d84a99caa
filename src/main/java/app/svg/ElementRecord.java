/*
 * Holds per-element metadata (an id, a comment, three anchor values, an order and three reference
 * ids) and moves it to and from a binary stream. The stream constructor reads two UTF strings then
 * seven ints in exactly the order write emits them, so both must change together.
 */
package app.svg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ElementRecord {

	private String uniqueId;
	private String comment;
	// Horizontal anchor, sub index and vertical anchor, kept as stored.
	private int anchorH;
	private int subIndex;
	private int anchorV;

	private int order;
	private int groupId;
	private int clipId;
	private int linkId;

	public ElementRecord() {
		this.uniqueId = Element.defaultName();
		this.comment = "";
		this.anchorH = 0;
		this.subIndex = 0;
		this.anchorV = 0;

		this.order = 0;

		// The three reference ids start at -1 while the other counters start at 0.
		this.groupId = -1;
		this.clipId = -1;
		this.linkId = -1;
	}

	public ElementRecord(DataInputStream file) throws IOException {
		this.uniqueId = file.readUTF();
		this.comment = file.readUTF();

		anchorH = file.readInt();
		subIndex = file.readInt();
		anchorV = file.readInt();

		this.order = file.readInt();

		this.groupId = file.readInt();
		this.clipId = file.readInt();
		this.linkId = file.readInt();
	}

	public final void write(DataOutputStream file) throws IOException {
		file.writeUTF(uniqueId);
		file.writeUTF(comment);
		
		file.writeInt(anchorH);
		file.writeInt(subIndex);
		file.writeInt(anchorV);
		
		file.writeInt(order);
		file.writeInt(groupId);
		file.writeInt(clipId);
		file.writeInt(linkId);
	}
}
