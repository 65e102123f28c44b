/*
 * Defers building the message about a received response code until the function is invoked.
 */
package gr.dorbeno.sfa.data.repos

internal class LoginRepositoryCheckCustomVersionClosure2(private val code: Int) : () -> String {
  override fun invoke(): String = "Response code received ${code}"
}
