/*
 * Defines the commands a settings screen can receive, each a ScreenCommand subtype nested under
 * SettingsScreenCommand. Data classes carry parameters and objects are parameterless singletons.
 */
package gr.dorbeno.sfa.activities.settings.commands

import gr.dorbeno.sfa.activities.settings.model.CustomSetting
import gr.dorbeno.sfa.app.AppTheme
import gr.dorbeno.sfa.screens.base.ScreenCommand

sealed class SettingsScreenCommand {
    /**
     * extras defaults to an empty list, so callers may pass only xml.
     */
    data class ShowSetting(val xml: Int, val extras: List<CustomSetting> = listOf()) : ScreenCommand()
    data class SetTheme(val theme: AppTheme) : ScreenCommand()

    object ShowLoadQuestionDialog : ScreenCommand()
    object SelectFileToLoad : ScreenCommand()
    object ShowConfigurationDeleteWarning : ScreenCommand()

    object ShowConfigurationDeleteSuccess : ScreenCommand()

    /**
     * Carries the language string the command concerns.
     */
    data class AskLanguageChange(val language: String) : ScreenCommand()

    data class ShowEftDevices(val message: String) : ScreenCommand()

}
