/*
 * Builds an outgoing packet as a list of byte chunks in little-endian order, then joins them into
 * one frame. toBytes lays out a 4-byte total length that counts the header and the trailer, one
 * type byte, the chunk bytes in the order they were written, and a final zero byte. TcpClient.run
 * checks that length and that final zero when it reads frames back.
 */
package app.socket;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public final class PacketWriter {

    /**
     * Chunks are kept in write order and only joined in toBytes, so every write is just one
     * append.
     */
    public final LinkedList<byte[]> chunks = new LinkedList<>();
    public final byte type;

    public PacketWriter(byte type) {
        this.type = type;
    }

    public final void writeByte(int val) {
        byte[] bf = new byte[1];
        bf[0] = (byte) (val & 0xFF);
        chunks.addLast(bf);
    }

    public final void writeShort(int val) {
        byte[] bf = new byte[2];
        bf[0] = (byte) (val & 0xFF);
        // Only the low 16 bits of val are kept; writeShort(0x12345) writes 0x45, 0x23.
        bf[1] = (byte) ((val >> 8) & 0xFF);
        chunks.addLast(bf);
    }

    public final void writeInt(int val) {
        byte[] bf = new byte[4];
        bf[0] = (byte) (val & 0xFF);
        bf[1] = (byte) ((val >> 8) & 0xFF);
        bf[2] = (byte) ((val >> 16) & 0xFF);
        bf[3] = (byte) ((val >> 24) & 0xFF);
        chunks.addLast(bf);
    }

    public final void writeLong(long val) {
        byte[] bf = new byte[8];
        bf[0] = (byte) (val & 0xFF);
        bf[1] = (byte) ((val >> 8) & 0xFF);
        bf[2] = (byte) ((val >> 16) & 0xFF);
        bf[3] = (byte) ((val >> 24) & 0xFF);
        bf[4] = (byte) ((val >> 32) & 0xFF);
        bf[5] = (byte) ((val >> 40) & 0xFF);
        bf[6] = (byte) ((val >> 48) & 0xFF);
        bf[7] = (byte) ((val >> 56) & 0xFF);
        chunks.addLast(bf);
    }

    public final void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, so "é" is prefixed with 2, not 1.
        writeShort(bytes.length);
        chunks.addLast(bytes);
    }

    public final byte[] toBytes() {
        int len = 0;
        for (byte[] b : chunks)
            len += b.length;
        // The extra 6 bytes are the 4-byte length, the type byte and the trailing zero; a packet
        // holding one writeInt is 4 + 6 = 10 bytes, and bin[0] is 10.
        len += 6;
        byte[] bin = new byte[len];
        bin[0] = (byte) (len & 0xFF);
        bin[1] = (byte) ((len >> 8) & 0xFF);
        bin[2] = (byte) ((len >> 16) & 0xFF);
        bin[3] = (byte) ((len >> 24) & 0xFF);
        bin[4] = type;
        // The body starts after the 4 length bytes and the type byte.
        int bp = 5;
        for (byte[] b : chunks) {
            System.arraycopy(b, 0, bin, bp, b.length);
            bp += b.length;
        }
        // The last byte is zero; TcpClient.run rejects any frame whose last byte is not zero.
        bin[len - 1] = 0;
        return bin;
    }

}
