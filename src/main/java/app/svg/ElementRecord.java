package app.svg;

import app.core.TextFont;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-element metadata saved alongside the element data.
 */
public final class ElementRecord {

	private String uniqueId;
	private String comment;
	private TextFont color;

	private int order;
	private int groupId;
	private int clipId;
	private int linkId;

	public ElementRecord() {
		this.uniqueId = Element.generateId();
		this.comment = "";
		this.color = TextFont.getDefault();

		this.order = 0;

		// -1 marks no group, clip or link.
		this.groupId = -1;
		this.clipId = -1;
		this.linkId = -1;
	}

	public ElementRecord(DataInputStream file) throws IOException {
		this.uniqueId = file.readUTF();
		this.comment = file.readUTF();

		// The three ints are read in the same order write emits them: horizontal anchor, sub
		// index, vertical anchor.
		color = TextFont.getFont(file.readInt(), file.readInt(), file.readInt());

		this.order = file.readInt();

		this.groupId = file.readInt();
		this.clipId = file.readInt();
		this.linkId = file.readInt();
	}

	public final void write(DataOutputStream file) throws IOException {
		file.writeUTF(uniqueId);
		file.writeUTF(comment);
		
		file.writeInt(color.getAnchorH());
		file.writeInt(color.getSubIndex());
		file.writeInt(color.getAnchorV());
		
		file.writeInt(order);
		file.writeInt(groupId);
		file.writeInt(clipId);
		file.writeInt(linkId);
	}
}
