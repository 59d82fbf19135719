/*
 * Each test runs a helper and okio side by side on equal bytes, with a separate buffer per side so
 * one side's reads cannot shift the other's.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;

import okio.Buffer;
import okio.ByteString;
import okio.Options;
import okio.SegmentedByteString;

import org.junit.Test;

/** The Kotlin buffer helpers give what okio's own Buffer and ByteString give. */
public class BufferUtilsTest {
    @Test
    public void readUtf8LineMatchesOkio() throws Exception {
        Buffer ours = new Buffer().writeUtf8("ab\r\ncd\nlast");
        Buffer okio = ours.copy();
        // indexOf is taken afresh each pass because the previous read moved the buffer's start;
        // the two passes cover the CRLF and the LF line.
        for (int i = 0; i < 2; i++)
            assertEquals(okio.readUtf8Line(), BufferUtilsKt.readUtf8Line(ours, ours.indexOf((byte) '\n')));
        // Equal remainders show both sides consumed the same bytes.
        assertEquals(okio.readUtf8(), ours.readUtf8());
    }

    @Test
    public void selectMatchesOkio() {
        Options options = Options.of(ByteString.encodeUtf8("GET"), ByteString.encodeUtf8("GETS"), ByteString.encodeUtf8("PUT"));
        // GET is a prefix of GETS, POST shares only its first byte with PUT, and G ends inside an
        // option.
        for (String in : new String[]{"GET /", "GETS", "PUT", "POST", "G"}) {
            Buffer ours = new Buffer().writeUtf8(in);
            assertEquals(in, new Buffer().writeUtf8(in).select(options), BufferUtilsKt.select(ours, options, false));
        }
        assertEquals(-2, BufferUtilsKt.select(new Buffer().writeUtf8("GE"), options, true));
        assertEquals(-2, BufferUtilsKt.select(new Buffer(), options, true));
    }

    @Test
    public void segmentIndexFindsTheSegmentOkioReadsFrom() {
        Buffer buffer = new Buffer();
        // Twenty thousand single-byte writes span several segments, and the repeating pattern
        // makes a wrong segment show up as a different byte.
        for (int i = 0; i < 20000; i++) buffer.writeByte(i % 251);
        SegmentedByteString bytes = (SegmentedByteString) buffer.snapshot();
        byte[][] segments = bytes.getSegments$okio();
        int[] directory = bytes.getDirectory$okio();
        for (int i : new int[]{0, 8191, 8192, 16383, 16384, 19999}) {
            int s = SegmentUtilsKt.segmentIndex(bytes, i);
            int start = s == 0 ? 0 : directory[s - 1];
            // The directory's second half holds each segment's start offset in its array; adding
            // i's distance from the segment's logical start gives the array index.
            assertEquals(bytes.getByte(i), segments[s][directory[segments.length + s] + i - start]);
        }
    }
}
