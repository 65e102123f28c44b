package gr.dorbeno.sfa.ui.io

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.CharBuffer

/**
 * The position counts characters, not bytes.
 */
class PositionalReader(stream: InputStream) : InputStreamReader(stream) {
    var position = 0L
        private set
    private var mark: Long = -1
    private var limit: Long = -1

    override fun read(): Int {
        // A -1 end-of-stream result is not counted.
        return super.read().also {
            if (it >= 0) position++
        }
    }

    override fun read(target: CharBuffer): Int {
        // Read through the array overload so that characters are counted once on every platform.
        val cbuf = CharArray(target.remaining())
        return read(cbuf, 0, cbuf.size).also {
            if (it > 0) target.put(cbuf, 0, it)
        }
    }

    override fun read(cbuf: CharArray): Int {
        // The base implementation reads through the offset/length overload, which counts.
        return super.read(cbuf)
    }

    override fun read(cbuf: CharArray, offset: Int, length: Int): Int {
        return super.read(cbuf, offset, length).also {
            if (it >= 0) position += it
        }
    }

    override fun skip(n: Long): Long {
        // The base implementation reads through the offset/length overload, which counts.
        return super.skip(n)
    }

    override fun mark(readAheadLimit: Int) {
        super.mark(readAheadLimit)
        limit = readAheadLimit.toLong()
        mark = position
    }

    override fun reset() {
        var mark = mark
        val limit = limit
        // A read past the limit voids the mark. With mark 10 and limit 5, position 15 falls back
        // to 0.
        if (mark == -1L || limit == -1L || mark + limit <= position) {
            // No usable mark: the position falls back to the start
            mark = 0
        }
        position = mark
        this.mark = -1
        this.limit = -1
        super.reset()
    }
}
