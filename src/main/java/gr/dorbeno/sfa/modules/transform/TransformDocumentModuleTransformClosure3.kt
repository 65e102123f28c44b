/*
 * Reads the shared reference at call time, giving an empty string when it holds null.
 */
package gr.dorbeno.sfa.modules.transform

import java.util.concurrent.atomic.AtomicReference

internal class TransformDocumentModuleTransformClosure3(private val data: AtomicReference<String?>) : () -> String {
    override fun invoke() = this.data.get() ?: ""
}
