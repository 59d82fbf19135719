// directory and segments are internal to okio
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.buffer

import okio.SegmentedByteString

internal fun SegmentedByteString.segmentIndex(i: Int): Int {
    // Directory entries hold cumulative segment ends. With ends [3,7], i=3 searches 4 and inserts
    // at 1.
    val index = directory.binarySearch(i + 1, 0, segments.size)
    // On a miss binarySearch returns -(insertion point)-1, and inv() recovers that point: the
    // first segment whose end is past i.
    return if (index >= 0) index else index.inv()
}
