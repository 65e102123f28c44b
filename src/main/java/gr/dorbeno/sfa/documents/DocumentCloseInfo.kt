/*
 * Describes whether a document may close, whether to confirm, a message and optional button
 * labels.
 */
package gr.dorbeno.sfa.documents

data class DocumentCloseInfo @JvmOverloads constructor(
  val closeable: Boolean = false,
  val confirmClose: Boolean = true,
  val message: String = "",
  val positive: String? = null,
  val negative: String? = null,
  val neutral: String? = null
)
