/*
 * Passes the application, database, file, preferences, client and Bluetooth managers straight to
 * AppRepository and adds nothing of its own but a TAG constant, so all repository behaviour comes
 * from the base class.
 */
package gr.dorbeno.sfa.activities.flowchart.repos

import android.app.Application
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.data.repos.AppRepository

class FlowChartRepository(
        app: Application,
        dm: DBManager,
        fm: FileManager,
        prefs: IPreferences,
        client: IClient,
        btm: BTManager
) : AppRepository(app, dm, fm, prefs, client, btm) {
    companion object {
        const val TAG = "FlowChartRepository"
    }

}
