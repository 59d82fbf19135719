/*
 * Decodes the body of one received packet by moving a cursor forward through a byte array, reading
 * little-endian integers and strings that carry a length prefix. Every read first advances
 * position and then checks it against the array length, so the numeric reads give 0 instead of
 * throwing once the data runs out.
 */
package app.socket;

import java.util.Arrays;

public final class PacketReader {

    public TcpClient client;
    public final byte type;
    /**
     * Index of the next unread byte; it is only ever increased, so reads must follow the order the
     * sender wrote the fields in.
     */
    public int position = 0;
    public final byte[] data;

    public PacketReader(TcpClient client, byte type, byte[] data) {
        this.client = client;
        this.type = type;
        this.data = data;
    }

    public final int readUnsignedByte() {
        position += 1;
        // The cursor stays advanced even when 0 is returned, so every later numeric read also
        // returns 0.
        if (position > data.length) return 0;
        return data[position - 1] & 0xFF;
    }

    public final int readUnsignedShort() {
        position += 2;
        if (position > data.length) return 0;
        // Little-endian: the bytes 0x34, 0x12 decode to 0x1234, which is 4660.
        int v = data[position - 2] & 0xFF;
        v += (data[position - 1] & 0xFF) << 8;
        return v;
    }

    public final int readInt() {
        position += 4;
        if (position > data.length) return 0;
        int v = data[position - 4] & 0xFF;
        v += (data[position - 3] & 0xFF) << 8;
        v += (data[position - 2] & 0xFF) << 16;
        // Shifting the top byte into bit 31 wraps the int, so a sign bit set on the wire comes
        // back as a negative int.
        v += (data[position - 1] & 0xFF) << 24;
        return v;
    }

    public final long readLong() {
        position += 8;
        if (position > data.length) return 0;
        long v = data[position - 8] & 0xFF;
        v += (data[position - 7] & 0xFF) << 8;
        v += (data[position - 6] & 0xFF) << 16;
        // The cast to long comes before the shift because an int shifted left by 24 turns negative
        // when the byte is 0x80 or more, and it would then be sign-extended when added to v.
        v += (long)(data[position - 5] & 0xFF) << 24;
        v += (long)(data[position - 4] & 0xFF) << 32;
        v += (long)(data[position - 3] & 0xFF) << 40;
        v += (long)(data[position - 2] & 0xFF) << 48;
        v += (long)(data[position - 1] & 0xFF) << 56;
        return v;
    }

    public final String readString() {
        // The prefix is the byte count of the string, not its character count, matching
        // PacketWriter.writeString.
        int len = readUnsignedShort();
        position += len;
        byte[] buf = Arrays.copyOfRange(data, position - len,position);
        return new String(buf);
    }

}
