/*
 * Writes the first bytesRead bytes of a shared, mutable buffer to a file stream.
 */
package gr.dorbeno.sfa.data.file

import java.io.FileOutputStream
import kotlin.jvm.internal.Ref

private class SaveStreamWriter(
    private val fs: FileOutputStream,
    private val data: Ref.ObjectRef<ByteArray>,
    private val bytesRead: Ref.IntRef
) {
    fun write() {
        // Both refs are read at call time, so later reassignments are seen.
        fs.write(data.element, 0, bytesRead.element)
    }
}
