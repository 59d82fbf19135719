/*
 * Extension helpers that work on okio's internal Buffer segments and Options trie, which the
 * Suppress annotation makes reachable. readUtf8Line consumes one line whose newline offset the
 * caller already found, dropping a CR just before it. select walks the Options trie across the
 * buffer's ring of segments, one byte per step, and returns an option index, -1 or -2. It only
 * reads segment arrays and never advances the buffer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.buffer

import java.io.EOFException
import okio.Buffer
import okio.Options
import okio.Segment

/**
 * ASCII codes of the sixteen lowercase hex digits in nibble order, so HEX_DIGITS[11] is the code
 * of 'b'.
 */
val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f').map { it.code.toByte() }.toByteArray()

/**
 * byteCount is the offset of the '\n' to end at, as indexOf gives it; with 0 it reads an empty
 * string and skips just the newline.
 */
@Throws(EOFException::class)
fun Buffer.readUtf8Line(byteCount: Long): String {
    // For "ab\r\n" with byteCount 3, this reads "ab" and skips both CR and LF.
    return if (byteCount > 0 && this[byteCount - 1] == '\r'.code.toByte()) {
        readUtf8(byteCount - 1).also { skip(2) }
    } else {
        readUtf8(byteCount).also { skip(1) }
    }
}

fun Buffer.select(options: Options, returnMissing: Boolean): Int {
    // An empty buffer returns -2 when the caller asked to distinguish "more bytes might match",
    // otherwise -1.
    val head = this.head ?: return if (returnMissing) -2 else -1

    // Read cursor: the current segment, its array, and the next and end index within that array.
    var s: Segment? = head
    var data = head.data
    var pos = head.pos
    var limit = head.limit

    val trie = options.trie
    var triePos = 0
    var result = -1

    navigateTrie@ while (true) {
        // Each node starts with a count and a result. A negative count is a scan of that many
        // bytes, a positive one a select among that many choices. The result is -1 when no option
        // ends here.
        val scanOrSelectPrefix = trie[triePos++]
        val possiblePrefixResult = trie[triePos++]
        if (possiblePrefixResult != -1) {
            result = possiblePrefixResult
        }
        // Input ended exactly at a node, so the latest prefix result stands.
        if (s === null) break

        val nextStep: Int
        if (scanOrSelectPrefix < 0) {
            // Scan node: every following trie byte must match in order.
            val trieLimit = triePos + (-1 * scanOrSelectPrefix)
            while (true) {
                // Masking to 0..255 lets the byte compare with the trie's unsigned values.
                val byteMatch = data[pos++].toInt() and 0xff
                if (byteMatch != trie[triePos++]) {
                    // A mismatch ends the search with the last prefix result, which is -1 if no
                    // option ended earlier.
                    return result
                }
                val scanComplete = triePos == trieLimit

                if (pos == limit) {
                    s = s!!.next!!
                    pos = s.pos
                    data = s.data
                    limit = s.limit
                    // Segments form a ring, so coming back to head means every byte was consumed.
                    if (s === head) {
                        // Input ended partway through the scan, so the outcome depends only on
                        // returnMissing.
                        if (!scanComplete) break@navigateTrie
                        s = null
                    }
                }

                if (scanComplete) {
                    nextStep = trie[triePos]
                    break
                }
            }
        } else {
            // Select node: one byte chooses among several branches.
            val selectByte = data[pos++].toInt() and 0xff
            val selectChoiceCount = scanOrSelectPrefix
            val selectLimit = triePos + selectChoiceCount

            while (true) {
                // Every choice was tried and none equals the byte.
                if (triePos == selectLimit) return result
                if (selectByte == trie[triePos]) {
                    // Next-step values follow the choice bytes at the same offset.
                    nextStep = trie[triePos + selectChoiceCount]
                    break
                }
                triePos++
            }

            // A choice already matched, so running out here only sets s to null and lets the next
            // node's prefix result count.
            if (pos == limit) {
                s = s!!.next!!
                pos = s.pos
                data = s.data
                limit = s.limit
                if (s === head) {
                    s = null
                }
            }
        }

        // A non-negative step is a final option index. A negative one is the negated trie offset
        // of the next node.
        if (nextStep >= 0) return nextStep
        // For example, a step of -12 resumes at trie offset 12.
        triePos = -nextStep
    }
    // Reached only when input ran out, so returnMissing reports -2 because more bytes could still
    // extend the match.
    return if (returnMissing) -2 else result
}
