/*
 * Converts an Android dialog button code into a MainDialogResponse, so click handlers can branch
 * on a typed answer.
 */
@file:JvmName("MainDialogKt")

package gr.dorbeno.sfa.activities.main.model

import android.content.DialogInterface

/**
 * Any code other than the three standard button constants falls through to Cancel.
 */
val Int.toMainDialogResponse: MainDialogResponse
    get() = when (this) {
        DialogInterface.BUTTON_NEGATIVE -> MainDialogResponse.No
        DialogInterface.BUTTON_POSITIVE -> MainDialogResponse.Yes
        DialogInterface.BUTTON_NEUTRAL -> MainDialogResponse.Ignore
        else -> MainDialogResponse.Cancel
    }
