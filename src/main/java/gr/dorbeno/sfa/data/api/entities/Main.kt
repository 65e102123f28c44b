/*
 * Maps a Weather icon code to a matching wi_ string resource.
 */
package gr.dorbeno.sfa.data.api.entities

import androidx.annotation.StringRes
import gr.dorbeno.sfa.R

/**
 * Matching is exact, so any value not listed falls back to R.string.wi_01d instead of failing.
 */
@StringRes
fun Weather.iconRes(): Int = when (icon) {
  "01d" -> R.string.wi_01d
  "01n" -> R.string.wi_01n
  "02d" -> R.string.wi_02d
  "02n" -> R.string.wi_02n
  "03d" -> R.string.wi_03d
  "03n" -> R.string.wi_03n
  "04d" -> R.string.wi_04d
  "04n" -> R.string.wi_04n
  "09d" -> R.string.wi_09d
  "09n" -> R.string.wi_09n
  "10d" -> R.string.wi_10d
  "10n" -> R.string.wi_10n
  "11d" -> R.string.wi_11d
  "11n" -> R.string.wi_11n
  "13d" -> R.string.wi_13d
  "13n" -> R.string.wi_13n
  "50d" -> R.string.wi_50d
  "50n" -> R.string.wi_50n
  else -> R.string.wi_01d
}
