/*
 * Collects binary data in memory: each write goes through a DataOutputStream into a byte-array
 * buffer, and toByteArray copies that buffer out. After close both streams are dropped, so
 * toByteArray then returns an empty array and every write method throws NullPointerException.
 */
package cysaren;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class DataWriter {

	protected ByteArrayOutputStream buffer = null;
	private DataOutputStream out;

	/**
	 * Errors while closing are ignored, and both fields are cleared either way, which is what the
	 * later null checks test.
	 */
	public final void close() {
		try {
			buffer.close();
			out.close();
		} catch (Exception ex) {
		}
		buffer = null;
		out = null;
	}

	public DataWriter() {
		buffer = null;
		buffer = new ByteArrayOutputStream();
		out = null;
		out = new DataOutputStream(buffer);
	}

	public final byte[] toByteArray() {
		if (buffer == null) {
			return new byte[0];
		}
		byte[] data;
		if ((data = buffer.toByteArray()) == null) {
			return new byte[0];
		}
		return data;
	}

	public final void writeBytes(byte[] data) throws IOException {
		if (out == null) {
			throw (new NullPointerException("{DataWriter} writeBytes error."));
		}
		out.write(data);
	}

	public final void writeInt(int value) throws IOException {
		if (out == null) {
			throw (new NullPointerException("{DataWriter} writeInt error, Stream is null"));
		}
		out.writeInt(value);
	}

	public final void writeShort(short value) throws IOException {
		if (out == null) {
			throw (new NullPointerException("{DataWriter} writeInt error, Stream is null"));
		}
		out.writeShort(value);
	}

	public final void writeString(String str) throws IOException {
		if (out == null) {
			throw (new NullPointerException("{DataWriter} writeInt error, Stream is null"));
		}
		// writeUTF puts a two-byte length before the modified UTF-8 bytes.
		out.writeUTF(str);
	}
}
