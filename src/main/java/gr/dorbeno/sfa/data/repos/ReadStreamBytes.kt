/*
 * Reads the referenced stream to its end, or returns null when the reference holds no stream.
 */
package gr.dorbeno.sfa.data.repos

import java.io.InputStream

import kotlin.jvm.internal.Ref

private class ReadStreamBytes(
    private val stream: Ref.ObjectRef<InputStream?>
) : Function0<ByteArray?> {
    override fun invoke(): ByteArray? {
        return stream.element?.readBytes()
    }
}
