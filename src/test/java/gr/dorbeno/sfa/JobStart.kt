package gr.dorbeno.sfa

import gr.dorbeno.sfa.activities.main.MainActivity
import sfaserver.SyncServer
import java.nio.file.Files

/** The start the calendar/report job tests share: a fresh server (rows added before the start), the working day. */
abstract class JobStart {
    lateinit var server: SyncServer

    @org.junit.Before
    fun startServer() {
        server = SyncServer.start(0, Files.createTempDirectory("sfa-server").toFile()).quiet(true)
    }

    @org.junit.After
    fun stopServer() = server.stop()

    /** Adds rows (JSON objects) to a table of the server's data folder, as its data would hold them. */
    fun serverRows(table: String, rows: List<String>) {
        val dir = server.dataDir()
        server.stop()
        val file = java.io.File(dir, "tables/$table.json")
        val old = file.readText().trim().removeSuffix("]").trimEnd()
        file.writeText(old + (if (old.endsWith("[")) "" else ",") + rows.joinToString(",") + "]")
        server = SyncServer.start(0, dir).quiet(true)
    }

    fun signedIn(): MainActivity = Journey.workday(server)

    /** The id of the server's seed row numbered [n]. */
    fun id(n: Int) = String.format("5fc10000-0000-4000-8000-%012d", n)
}
