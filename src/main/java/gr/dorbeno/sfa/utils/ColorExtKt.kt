/*
 * Color Int helpers that format RGB as hex or replace the alpha channel.
 */
@file:JvmName("ColorExtKt")

package gr.dorbeno.sfa.utils

import android.graphics.Color

/**
 * The mask drops alpha, so 0x80FF0000 formats as "#FF0000".
 */
fun Int.toHex(): String = String.format("#%06X", 0xFFFFFF and this)

fun Int.withAlpha(alpha: Int): Int = Color.argb(alpha, Color.red(this), Color.green(this), Color.blue(this))

/**
 * The fraction is scaled and truncated, so 0.5f gives alpha 127.
 */
fun Int.withAlpha(alpha: Float): Int = this.withAlpha((alpha * 255).toInt())
