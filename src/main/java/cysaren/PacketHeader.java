package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The 12-byte header in front of every request and reply body sent to the quote servers, big-endian:
 * short magic (4386), int clientId, short command, int bodyLength. A reply carries the request's
 * command plus one.
 */
final class PacketHeader {
  static final int SIZE = 12;

  short magic;
  int clientId;
  short command;
  int bodyLength;

  void write(DataOutputStream out) throws IOException {
    out.writeShort(magic);
    out.writeInt(clientId);
    out.writeShort(command);
    out.writeInt(bodyLength);
  }

  void read(DataInputStream in) throws IOException {
    magic = in.readShort();
    clientId = in.readInt();
    command = in.readShort();
    bodyLength = in.readInt();
  }
}
