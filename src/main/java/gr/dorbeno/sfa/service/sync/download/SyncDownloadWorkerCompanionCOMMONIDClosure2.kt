/*
 * Supplies one fixed UUID, parsed from a constant string on each invocation.
 */
package gr.dorbeno.sfa.service.sync.download

import java.util.UUID

internal object SyncDownloadWorkerCompanionCOMMONIDClosure2 : () -> UUID {
    /**
     * An all zero UUID.
     */
    override fun invoke(): UUID = UUID.fromString("00000000-0000-0000-0000-000000000000")
}
