/*
 * Zero-argument function object that returns fixed text for the unsent-PDF insertion case.
 */
package gr.dorbeno.sfa.activities.pdfsignature

internal object PdfSignDialogInitVMClosure : () -> String { override fun invoke() = "Inserted from unsent pdf" }
