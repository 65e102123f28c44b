/*
 * Holds one menu entry's id, drawable resource icon and title.
 */
package gr.dorbeno.sfa.activities.main.model

import androidx.annotation.DrawableRes

data class FabMenuItem(
    val id: String,
    @DrawableRes val icon: Int,
    val title: String
)
