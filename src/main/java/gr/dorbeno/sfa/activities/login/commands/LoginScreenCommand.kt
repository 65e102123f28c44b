/*
 * Groups the commands a login screen can receive: singleton objects for steps that carry no data,
 * and data classes for those carrying server settings, credentials, progress, a message or an APK
 * file.
 */
package gr.dorbeno.sfa.activities.login.commands

import gr.dorbeno.sfa.screens.base.ScreenCommand
import java.io.File

/**
 * Every nested command extends ScreenCommand, not this sealed class, so the sealed class only
 * groups their names.
 */
sealed class LoginScreenCommand {

    object StartMain : ScreenCommand()
    object ShowWelcome : ScreenCommand()
    object ShowCameraPermissions : ScreenCommand()
    object ShowStoragePermissions : ScreenCommand()

    object ShowDictionaryLoad : ScreenCommand()
    object ShowMigration : ScreenCommand()

    data class ShowServer(val url: String, val port: String, val extension: String) : ScreenCommand()
    data class ShowCredentials(val lastUser: String?) : ScreenCommand()
    data class ShowRegistrationDialog(val deviceName: String, val userName: String, val password: String) : ScreenCommand()
    data class ShowTFADialog(val userName: String, val password: String) : ScreenCommand()
    /**
     * Progress is -1 unless the caller passes a value.
     */
    data class UpdateProgress(val title: String?, val progress: Int = -1) : ScreenCommand()
    data class UpdateDictionaryProgress(val progress: Int = -1) : ScreenCommand()
    data class UpdateMigrationProgress(val progress: Int = -1) : ScreenCommand()

    object ShowBiometricLogin : ScreenCommand()

    data class CustomsForceDownloadDialog(val msgDialog: String) : ScreenCommand()
    data class InstallApk(val file: File) : ScreenCommand()
}
