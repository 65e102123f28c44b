/*
 * Maps a DialogInterface button constant to a MainDialogResponse: positive gives Yes, negative No,
 * neutral Ignore, anything else Cancel.
 */
@file:JvmName("MainDialogKt")

package gr.dorbeno.sfa.main.model

import android.content.DialogInterface

val Int.toMainDialogResponse: MainDialogResponse
    get() = when (this) {
        DialogInterface.BUTTON_POSITIVE -> MainDialogResponse.Yes
        DialogInterface.BUTTON_NEGATIVE -> MainDialogResponse.No
        DialogInterface.BUTTON_NEUTRAL -> MainDialogResponse.Ignore
        else -> MainDialogResponse.Cancel
    }
