/*
 * Mutable holder of a byte array and a length, starting empty and zero.
 */
package util;

public final class ReceiveBuffer {

    public byte[] data = new byte[0];
    public int packetLength = 0;
}
