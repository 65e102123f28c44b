/*
 * Repository that adds only a `TAG` constant to `AppRepository`. Unlike
 * `VersionServiceRepository`, it takes its `BTManager` from the caller instead of building one
 * from `app`.
 */
package gr.dorbeno.sfa.data.repos

import android.app.Application
import gr.dorbeno.sfa.data.api.IClient
import gr.dorbeno.sfa.data.bt.BTManager
import gr.dorbeno.sfa.data.db.DBManager
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.prefs.IPreferences

class WebBoardRepository(
    app: Application,
    dm: DBManager,
    fm: FileManager,
    prefs: IPreferences,
    client: IClient,
    btm: BTManager
) : AppRepository(app, dm, fm, prefs, client, btm) {

    companion object {
        const val TAG = "WebBoardRepository"
    }
}
