/*
 * Reads the device model from Build.MODEL fresh on every invocation.
 */
package gr.dorbeno.sfa.data.repos

import android.os.Build

internal object LoginRepositoryDeviceModelClosure : () -> String {
  override operator fun invoke(): String = Build.MODEL
}
