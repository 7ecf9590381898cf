/*
 * Wraps a byte array in a DataInputStream and reads big-endian ints, shorts and modified-UTF-8
 * strings in call order. After close, each read throws NullPointerException and available reports
 * 0.
 */
package cysaren;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class BinaryReader {
	public final void close() {
		try {
			// Errors from closing are swallowed, so close can be called more than once.
			if (this.input != null) {
				this.input.close();
			}

			this.input = null;
		} catch (Exception e) {
		} 
	} 

	public final int available() {
		if (this.input != null) {
			// A failing stream reports 0 rather than throwing, the same as a closed reader.
			try {
				return this.input.available();
			} catch (IOException e) {
				return 0;
			}
		}

		return 0;
	} 

	public BinaryReader(String word, byte[] data) {
		this.input = null;

		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		this.input = new DataInputStream(bis);
	} 

	public final int readInt() throws IOException {
		if (this.input == null) {
			throw new NullPointerException("readInt error.");
		} else {
			return this.input.readInt();
		}
	} 

	public final short readShort() throws IOException {
		if (this.input == null) {
			throw new NullPointerException("readShort error.");
		} else {
			return this.input.readShort();
		}
	} 

	public final String readString() throws IOException {
		if (this.input == null) {
			throw new NullPointerException("readString error.");
		} else {
			return this.input.readUTF();
		}
	} 

	private DataInputStream input = null;
}
