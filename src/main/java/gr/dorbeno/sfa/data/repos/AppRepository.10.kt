package gr.dorbeno.sfa.data.repos

import android.app.Application
import android.os.Environment
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.data.Result
import gr.dorbeno.sfa.data.file.FileManager
import gr.dorbeno.sfa.data.file.FileSource
import gr.dorbeno.sfa.data.prefs.IPreferences
import gr.dorbeno.sfa.utils.XmlUtils
import gr.dorbeno.sfa.utils.databindings.DataBindingResolver
import gr.dorbeno.sfa.utils.toLower
import java.io.File
import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.xml.sax.InputSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class AppRepository internal constructor(
    protected val app: Application,
    protected val fm: FileManager,
    protected val prefs: IPreferences,
    private val crashLog: ICrashLog,
    internal val dispatchers: IDispatchers,
    private val configuration: IConfiguration,
    val resources: IResources,
    protected val log: ILog,
    private val userHandler: IUserHandler
) {


    /**     ----------------------------- CONFIGURATION FILES -----------------------------    **/


    protected suspend fun loadConfigurationFileToXml(path: String, params: Map<String, String>?): Result<Document> = withContext(dispatchers.IO) {
        try {
            var itemData = loadConfigurationFileData(path).getOrThrow
            params?.forEach { (key, value) ->
                val escapedValue = XmlUtils.escape(DataBindingResolver.resolve(value).orEmpty())
                itemData = itemData.replace("[[$key]]", escapedValue, true)
            }
            val docBuilder: DocumentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            val doc = docBuilder.parse(InputSource(StringReader(itemData)))
            Result.success(doc)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    protected suspend fun listConfigurationFiles(path: String): Result<List<String>> {
        try {
            val assetList = withContext(Dispatchers.IO) {
                app.assets?.list(path)?.toList().orEmpty()
            }
            val externalList = File("${Environment.getExternalStorageDirectory()}/SFA/${path}").listFiles()?.map { it.absolutePath.substringAfterLast('/') } ?: emptyList()
            val workingList = fm.listFiles("${prefs.configFileDirectory}/$path").getOrNull()?.map {
                it.absolutePath.substringAfterLast('/')
            }.orEmpty()
            return Result.success((assetList + externalList + workingList).distinct())
        } catch (e: Throwable) {
            return Result.failure(getString("\u03a4\u03bf \u03b1\u03c1\u03c7\u03b5\u03af\u03bf %s \u03b4\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5", path), e)
        }
    }

    protected suspend fun getConfigurationFilePath(path: String): Result<Pair<FileSource, String>> {
        try {
            val dState = deviceState
            val name = path.substringAfterLast("/").toLower()
            val candidatePaths = mutableListOf<String>()

            // Keep prefixed variants first for tablet hierarchical lookup,
            // then prioritize flat layout (SFA root/config layout) before assets.
            if (dState.isPortrait && dState.isSmallTablet) {
                candidatePaths.add("small-tablet/port/$path")
            }
            if (dState.isSmallTablet) {
                candidatePaths.add("small-tablet/$path")
            }
            if (dState.isPortrait) {
                candidatePaths.add("port/$path")
            }
            candidatePaths.add(path)

            candidatePaths.forEach { filePath ->
                try {
                    val localFilePath = "${Environment.getExternalStorageDirectory()}/SFA/${filePath}"
                    var localFile: java.io.File = java.io.File(localFilePath)
                    val secondaryFilePath = "${prefs.configFileDirectory}/$filePath"
                    val fileNameList = withContext(Dispatchers.IO) { app.assets.list(filePath) }?.map { it.toLower() }
                    if (localFile.exists()) {
                        return Result.success(Pair(first = FileSource.Flat, localFilePath))
                    }
                    if (fm.fileExists(secondaryFilePath)) {
                        return Result.success(Pair(first = FileSource.Working, secondaryFilePath))
                    }
                    if (fileNameList?.contains(name) == true) {
                        return Result.success(Pair(FileSource.Assets, filePath))
                    }
                } catch (t: Throwable) { logError(t, "Error Resolving path $filePath") }
            }
            return Result.failure(getString("\u03a4\u03bf \u03b1\u03c1\u03c7\u03b5\u03af\u03bf %s \u03b4\u03b5\u03bd \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b5", path))
        } catch (e: Throwable) { return Result.failure(e) }
    }
}
