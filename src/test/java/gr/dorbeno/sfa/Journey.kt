package gr.dorbeno.sfa

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import gr.dorbeno.sfa.activities.login.LoginActivity
import gr.dorbeno.sfa.activities.main.MainActivity
import gr.dorbeno.sfa.activities.main.dialogs.ChooseCompanyDialog
import gr.dorbeno.sfa.activities.main.dialogs.SyncDashboardDialog
import gr.dorbeno.sfa.activities.sync.SyncActivity
import gr.dorbeno.sfa.app.SFAApplication
import gr.dorbeno.sfa.service.sync.SyncCommunications
import gr.dorbeno.sfa.service.sync.download.DownloadEvent
import gr.dorbeno.sfa.service.customization.download.DownloadCustomizationService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sfaserver.SyncServer
import java.io.File
import java.nio.file.Files

/**
 * The steps a user takes from the launcher, shared by the job tests: the first-run wizard, login against the sync
 * server stand-in, the main screen and its drawer menu. Tests run on [HostApplication].
 */
object Journey {

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(what: String, seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting until $what")
    }

    /** The launcher activity of the manifest, started as Android starts it. */
    fun launch(): LoginActivity {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(cls, launch).setup().get() as LoginActivity
    }

    fun shown(activity: FragmentActivity, tag: String) =
        waitFor("$tag shown") { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }.also { print(activity, tag) }

    fun click(activity: Activity, id: Int) { activity.findViewById<View>(id)!!.performClick(); idle() }

    /** Wizard: dictionary, welcome, storage permission, then the server step pointed at [server]. */
    fun wizard(activity: LoginActivity, server: SyncServer) {
        toServerStep(activity)
        serverStep(activity, "http://127.0.0.1", server.port().toString())
        shown(activity, "CredentialsFragment")
    }

    fun toServerStep(activity: LoginActivity) {
        // the dictionary step moves on by itself once the dictionary is loaded
        shown(activity, "WelcomeFragment"); click(activity, R.id.welcome_step_button)
        shown(activity, "PermissionFragment")
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(activity, R.id.permission_step_button)
        activity.onRequestPermissionsResult(0, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        shown(activity, "ServerFragment")
    }

    fun serverStep(activity: LoginActivity, url: String, port: String) {
        activity.findViewById<EditText>(R.id.server_url_text)!!.setText(url)
        activity.findViewById<EditText>(R.id.server_port_text)!!.setText(port)
        click(activity, R.id.server_url_done_button)
    }

    fun enterCredentials(activity: LoginActivity, user: String, password: String) {
        activity.findViewById<EditText>(R.id.login_username_text)!!.setText(user)
        activity.findViewById<EditText>(R.id.login_password_text)!!.setText(password)
        logIn(activity)
    }

    /**
     * A first login on the device (the app holds no registration yet) shows the registration dialog: the offered
     * device name (or [name] typed) is taken, the app registers the device with the server, then logs in.
     */
    fun registerDevice(activity: LoginActivity, name: String? = null) {
        val tag = gr.dorbeno.sfa.ui.dialog.GenericDialog.buildTag(12910)
        fun dialog() = (activity.supportFragmentManager.findFragmentByTag(tag) as? androidx.fragment.app.DialogFragment)?.dialog as AlertDialog?
        waitFor("the device registration dialog shows") { dialog()?.isShowing == true }
        dialog()!!.apply { name?.let { findViewById<EditText>(R.id.register_device_name)!!.setText(it) } }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Taps the login button; the login starts a moment later (once the keyboard is hidden), as the user waits. */
    fun logIn(activity: LoginActivity) { click(activity, R.id.login_button); moment() }

    /** A moment of the user's time passes on the main thread (the clock of Robolectric's main looper stands still). */
    fun moment() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))

    /** Runs the customization download that the server's version check asks for, as Android runs a started service. */
    fun runCustomizationDownload(activity: LoginActivity) {
        val app = activity.application
        waitFor("the customizations download starts") {
            shadowOf(app).peekNextStartedService()?.component?.className == DownloadCustomizationService::class.java.name
        }
        idle() // Android starts the service from the main thread's queue, after what the login posted there before it
        val before = ShadowToast.getTextOfLatestToast()
        Robolectric.buildService(DownloadCustomizationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("the customizations are in") { ShadowToast.getTextOfLatestToast() != before }
    }

    /** From the launcher to the main screen as `demo`: wizard, login, customizations, login again. */
    fun signIn(server: SyncServer): MainActivity {
        val login = launch()
        wizard(login, server)
        enterCredentials(login, "demo", "demo")
        registerDevice(login)
        runCustomizationDownload(login)
        logIn(login)
        waitFor("the main screen starts") { shadowOf(login).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().also { controllers[it.get()] = it }.get()
        waitFor("the main screen shows") { main.supportFragmentManager.fragments.isNotEmpty() }
        return main
    }

    /** The drawer header's company: the company choice dialog, the seed's company, its first site and warehouse, saved. */
    fun chooseCompany(main: MainActivity, company: String = "Demo Trading S.A.") {
        var last = 0L
        // the one showing; another of the main screen's dialogs (the settings download's message) may take its place:
        // then the header is tapped again
        fun dialog(): AlertDialog? = main.supportFragmentManager.fragments.lastOrNull { it is ChooseCompanyDialog && it.dialog?.isShowing == true }
            .let { (it as? ChooseCompanyDialog)?.dialog as AlertDialog? } ?: null.also {
                if (System.currentTimeMillis() - last > 1000) { main.findViewById<View>(R.id.drawer_company)!!.performClick(); last = System.currentTimeMillis() }
            }
        // each pass takes the first choice not yet made, from the company down, as a shown dialog lists them
        fun state() = main.supportFragmentManager.fragments.map { it.javaClass.simpleName + ":" + (it as? androidx.fragment.app.DialogFragment)?.dialog?.isShowing } + (dialog()?.let { d ->
            listOf(R.id.dialog_choose_company_company, R.id.dialog_choose_company_site, R.id.dialog_choose_company_warehouse).map { id -> d.findViewById<Spinner>(id)!!.let { sp -> "${sp.selectedItemPosition}/${sp.adapter.count}" } } } ?: listOf())
        try { waitFor("the company, site and warehouse are chosen", 60) {
            val shown = dialog() ?: return@waitFor false
            laidOut(shown.window!!.decorView) // as a shown window is at each frame: a spinner reports its new selection then
            listOf(R.id.dialog_choose_company_company, R.id.dialog_choose_company_site, R.id.dialog_choose_company_warehouse).all { id ->
                val spinner = shown.findViewById<Spinner>(id)!!
                val position = if (spinner.adapter.count <= 1) -1 else if (id != R.id.dialog_choose_company_company) 1 else
                    (0 until spinner.adapter.count).first { spinner.adapter.getItem(it).toString() == company }
                position != -1 && (spinner.selectedItemPosition == position || false.also { spinner.setSelection(position) })
            }
        } } catch (e: AssertionError) { throw AssertionError("${e.message}: ${state()}") }
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the company is chosen") { SFAApplication.dm.getCompanyId() != null }
    }

    /**
     * The licence: the module the company's Configs row holds (1 sales, 2 collection). The server grants none; a test
     * that runs commands sets it in the local database itself, as an activated device has it.
     */
    fun setModule(module: Int, xVan: Int = 0) {
        val dm = SFAApplication.dm
        runBlocking {
            dm.execute("update Configs set module = ?, xVan = ? where CompanyId = ?", arrayOf(module, xVan, dm.getCompanyId().toString())).getOrThrow
        }
    }

    /**
     * Taps the drawer's command [title] under [header] (expanding the header first), as a user does; the header takes no
     * tap while the main screen is loading: the user taps it again.
     */
    fun menu(main: MainActivity, header: String, title: String) {
        val drawer = main.findViewById<RecyclerView>(R.id.drawer_menu)!!
        fun rows(text: String): List<View> = laidOut(drawer, 20000).let { (0 until drawer.childCount).map { drawer.getChildAt(it) } }
            .filter { it.findViewById<TextView>(R.id.list_item_main_title)?.text?.toString() == text }
        fun item() = rows(title).getOrNull(if (title == header) 1 else 0)
        var last = 0L
        waitFor("the menu shows $title") {
            item() != null || false.also {
                if (System.currentTimeMillis() - last > 1000 && rows(header).isNotEmpty()) { rows(header).first().performClick(); last = System.currentTimeMillis() }
            }
        }
        item()!!.performClick()
        idle()
    }

    /** [root] measured and laid out on a phone's screen ([height] tall), as a shown window is: a recycler view makes its rows then. */
    fun laidOut(root: View, height: Int = 1920): View {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, height)
        return root
    }

    /**
     * Taps the options menu's [itemId] until [done]: the main screen takes no menu tap while its view model is loading,
     * as a user sees the loading indicator and taps again.
     */
    fun option(main: MainActivity, itemId: Int, what: String, done: () -> Boolean) {
        var last = 0L
        waitFor(what) {
            done() || false.also {
                if (main.findViewById<View>(R.id.loading)?.visibility != View.VISIBLE && System.currentTimeMillis() - last > 1000) {
                    shadowOf(main).clickMenuItem(itemId)
                    last = System.currentTimeMillis()
                }
            }
        }
    }

    /** The options menu's sync dashboard, once it shows. */
    fun syncDashboard(main: MainActivity): SyncDashboardDialog {
        option(main, R.id.action_sync, "the sync dashboard shows") { main.supportFragmentManager.fragments.any { it is SyncDashboardDialog && it.dialog?.isShowing == true } }
        return main.supportFragmentManager.fragments.first { it is SyncDashboardDialog } as SyncDashboardDialog
    }

    /**
     * The options menu's sync dashboard → download → the sync screen's start, as a user does; returns when the
     * download job has ended, with the sync screen.
     */
    fun download(main: MainActivity): SyncActivity {
        val dashboard = syncDashboard(main)
        dashboard.dialog!!.findViewById<View>(R.id.sync_dash_download_button)!!.performClick()
        val sync = next(main, SyncActivity::class.java)
        // the screen shows its progress while it loads, then the selection
        waitFor("the download selection shows") { (sync.findViewById<RecyclerView>(R.id.sync_dashboard_list)?.childCount ?: 0) > 0 }
        val list = sync.findViewById<RecyclerView>(R.id.sync_dashboard_list)!!
        print(sync, "SyncActivity")
        list.getChildAt(0).performClick() // the first group: all of the entities
        waitFor("the download can start") { sync.findViewById<View>(R.id.sync_dashboard_start)!!.isEnabled }
        click(sync, R.id.sync_dashboard_start)
        val work = WorkManager.getInstance(sync)
        try {
            waitFor("the download ends", 180) {
                work.getWorkInfosForUniqueWork("sfa_download_sync_once").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } }
            }
        } catch (e: AssertionError) {
            val list = laidOut(sync.findViewById<RecyclerView>(R.id.sync_display_list) ?: sync.window.decorView, 20000)
            throw AssertionError("${e.message}; the sync screen shows: ${texts(list)}; errors: ${(SyncCommunications.downloadFlow.value as? DownloadEvent.Progress)?.progress?.flatMap { listOf(it) + it.children }?.mapNotNull { it.error?.stackTraceToString()?.take(1500) }}")
        }
        idle()
        print(sync, "SyncActivity")
        return sync
    }

    /** The options menu's sync dashboard → upload → the sync screen's start; returns when the upload job has ended, with the sync screen. */
    fun upload(main: MainActivity): SyncActivity {
        syncDashboard(main).dialog!!.findViewById<View>(R.id.sync_dash_upload_button)!!.performClick()
        val sync = next(main, SyncActivity::class.java)
        waitFor("the records to send show") { sync.findViewById<View>(R.id.sync_dashboard_start)?.isEnabled == true }
        print(sync, "SyncActivity")
        click(sync, R.id.sync_dashboard_start)
        waitFor("the upload ends", 120) {
            WorkManager.getInstance(sync).getWorkInfosForUniqueWork("sfa_upload_sync").get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } }
        }
        idle()
        print(sync, "SyncActivity")
        return sync
    }

    /** The sync dashboard's settings download: the server's configs of each company into the Configs table. */
    fun downloadSettings(main: MainActivity) {
        val dashboard = syncDashboard(main)
        dashboard.dialog!!.findViewById<View>(R.id.sync_dash_download_settings_button)!!.performClick()
        waitFor("the settings are in") { runBlocking { SFAApplication.dm.loadScalar("select count(*) from Configs") }.getOrNull().let { it != null && it != "0" } }
        waitFor("the main screen is done loading") { main.findViewById<View>(R.id.loading)?.visibility != View.VISIBLE }
    }

    /** From the launcher to a working day: [signIn], the sync download, the settings, the company, the licence module. */
    fun workday(server: SyncServer, module: Int = 1): MainActivity {
        val main = signIn(server)
        back(download(main), main)
        downloadSettings(main)
        chooseCompany(main)
        setModule(module)
        return main
    }

    /** A copy of the app's assets in which the file [path] is changed by [edit], as a server's customization holds it. */
    fun assetsWith(path: String, edit: (String) -> String): File {
        val assets = Files.createTempDirectory("changed-assets").toFile()
        File("../src/main/assets").copyRecursively(assets)
        File(assets, path).let { it.writeText(edit(it.readText())) }
        return assets
    }

    /** The activity that [from] started last, built and shown as Android would. */
    fun <T : Activity> next(from: Activity, cls: Class<T>, seconds: Int = 30): T {
        waitFor("${cls.simpleName} starts", seconds) { shadowOf(from).peekNextStartedActivity()?.component?.className == cls.name }
        return Robolectric.buildActivity(cls, shadowOf(from).nextStartedActivity).setup().also { controllers[it.get()] = it }.get()
    }

    /** The screens [signIn] and [next] started, to close them and bring back the one below as Android does. */
    private val controllers = java.util.WeakHashMap<Activity, ActivityController<out Activity>>()

    /** The system back from [screen] to [to]: the screen closes and the one below it comes to the front again. */
    fun back(screen: Activity, to: Activity) {
        screen.finish()
        controllers[screen]?.pause()?.stop()?.destroy()
        controllers[to]?.pause()?.resume()
        idle()
    }

    /** Prints the texts that the screen shows, as the start command's output, and returns them. */
    fun print(activity: Activity, step: String): List<String> {
        val texts = texts(activity.window.decorView)
        println("[$step] " + texts.joinToString(" | "))
        return texts
    }

    fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString()
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return texts
    }
}
