/*
 * Builds a tree-shaped flow chart from a command passed in an Intent, loading nodes through the
 * repository and publishing settings, state and actions as LiveData. Construction runs
 * setupFlowchart unless runInit is false. setupFlowchart reads the command, builds the edge paint
 * and layout configuration, and works out the root key. It then loads the root row, adds
 * descendants depth-first through addChildNodes, stores loadedGraph and posts Viewing or Error.
 * getFlowConfigParams re-reads the Intent and counts the graph's nodes, and nodeSelected turns a
 * tapped node into a ContextAction using the chartCommand saved during setup.
 */
package gr.dorbeno.sfa.activities.flowchart.viewmodels

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.PathEffect
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartConfiguration
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartData
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartSettings
import gr.dorbeno.sfa.activities.flowchart.models.FlowChartState
import gr.dorbeno.sfa.activities.flowchart.repos.FlowChartRepository
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartCommand
import gr.dorbeno.sfa.commands.appcommands.charts.FlowChartNodeInfo
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.graphview.BuchheimWalkerConfiguration
import gr.dorbeno.sfa.ui.graphview.Graph
import gr.dorbeno.sfa.ui.graphview.Node
import gr.dorbeno.sfa.utils.resolveColor
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.errors.MessageThrowable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * With runInit false nothing is loaded, so state stays unset and chartCommand stays null, which
 * makes nodeSelected do nothing; vmIntent is kept because getFlowConfigParams reads it again on
 * every call.
 */
class FlowChartViewModel(application: Application, repo: FlowChartRepository, private val vmIntent: Intent?, runInit: Boolean = true) : CoreViewModel<FlowChartRepository>(application, repo) {
    private val _settings = MutableLiveData<FlowChartSettings>()
    private val _state = MutableLiveData<FlowChartState>()
    private val _actions = MutableLiveData<List<ContextAction>>()

    val settings: LiveData<FlowChartSettings> = _settings
    val state: LiveData<FlowChartState> = _state
    val actions: LiveData<List<ContextAction>> = _actions

    /**
     * Assigned only after setup has parsed the command; nodeSelected returns early while it is
     * null.
     */
    private var chartCommand: FlowChartCommand? = null
    /**
     * Assigned only after the whole tree has loaded; until then getFlowConfigParams falls back to
     * the graph in the posted state.
     */
    private var loadedGraph: Graph<FlowChartData>? = null

    init {
        if (runInit) {
            setupFlowchart(vmIntent)
        }
    }

    /**
     * Runs on Dispatchers.Default, so every LiveData update uses postValue; the loading flag
     * covers the whole run and is cleared in finally on both success and failure.
     */
    private fun setupFlowchart(intent: Intent?) = viewModelScope.launch(Dispatchers.Default) {
        setLoading(true)
        try {
            if (intent == null) {
                throw Throwable(getString("Invalid setup, no chart command passed"))
            }

            if (!intent.hasExtra("FlowChartActivity_COMMAND")) {
                throw Throwable(getString("Invalid setup, no chart command passed"))
            }

            val command = intent.getParcelableExtra<FlowChartCommand>("FlowChartActivity_COMMAND")
            if (command == null) {
                throw Throwable(getString("Invalid setup, no chart command passed"))
            }
            // Actions are posted before any query runs, so they are published even when loading
            // later fails.
            chartCommand = command

            // Publish the actions
            _actions.postValue(command.actions)

            val buchheimConfiguration = BuchheimWalkerConfiguration.Builder()
                .setSiblingSeparation(command.config.siblingSep)
                .setLevelSeparation(command.config.levelSep)
                .setSubtreeSeparation(command.config.subtreeSep)
                .setOrientation(command.config.orientation)
                .build()

            val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            edgePaint.strokeWidth = command.edge.strokeWidth
            // Any other style value, including an empty one, falls back to FILL_AND_STROKE.
            edgePaint.style = when (command.edge.style.toLower()) {
                "stroke" -> Paint.Style.STROKE
                "fill" -> Paint.Style.FILL
                else -> Paint.Style.FILL_AND_STROKE
            }
            // Any join value other than round or bevel gives MITER.
            edgePaint.strokeJoin = when (command.edge.strokeJoin.toLower()) {
                "round" -> Paint.Join.ROUND
                "bevel" -> Paint.Join.BEVEL
                else -> Paint.Join.MITER
            }
            edgePaint.pathEffect = loadEffect(command.edge.pathEffect, command.edge.pathEffectParams)

            _settings.postValue(
                FlowChartSettings(
                    command.title,
                    edgePaint,
                    buchheimConfiguration,
                    command.edge.color
                )
            )

            // Load the first node
            val nodeInfo = command.nodeInfo
            val graph = Graph<FlowChartData>()

            // Entity names are compared ignoring case, and on duplicate names the first entity
            // wins; a missing root entity is allowed, but a missing flow entity fails the check
            // below.
            val flowEntity = command.entities.firstOrNull { it.name.equals(nodeInfo.entityName, true) }
            val rootNodeEntity = command.entities.firstOrNull { it.name.equals(nodeInfo.rootEntityName, true) }

            if (nodeInfo.entityName.isBlank() || flowEntity == null || nodeInfo.startingKeyValue.isBlank() || nodeInfo.text.isBlank() || nodeInfo.childKey.isBlank() || nodeInfo.parentKey.isBlank()) {
                throw MessageThrowable("Λήφθηκαν μη έγκυρες παράμετροι εντολής")
            }

            val flowQuery = repo.loadQueryInfo(flowEntity.path)
                .getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση πληροφοριών ερωτήματος κόμβου")).query

            val rootQuery = if (rootNodeEntity == null) {
                null
            } else {
                repo.loadQueryInfo(rootNodeEntity.path)
                    .getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση πληροφοριών ερωτήματος κόμβου")).query
            }

            // Without a root query the starting key is the root. Otherwise the [[childKey]]
            // placeholder is filled with the starting key, quotes doubled, and the row's parentKey
            // column gives the root; e.g. childKey Id and starting key A'1 put A''1 in place of
            // [[Id]].
            val rootKeyValue = if (rootQuery == null) {
                nodeInfo.startingKeyValue
            } else {
                val query = rootQuery.replace("[[${nodeInfo.childKey}]]", nodeInfo.startingKeyValue.replace("'", "''"))

                val rootData = repo.loadSingleLineQuery(query)
                    .getOrThrow(getString("Σφάλμα κατά τη φόρτωση του ριζικού κόμβου"))

                rootData[nodeInfo.parentKey]
            }

            // Also reached when the root row has no value for parentKey.
            if (rootKeyValue == null) {
                throw MessageThrowable("Υπήρξε πρόβλημα κατά τον υπολογισμό του κύριου στοιχείου του γραφήματος")
            }

            // Quotes are doubled so the value stays inside the SQL literal
            val rootNodeQuery = "$flowQuery WHERE ${nodeInfo.childKey} = '${rootKeyValue.replace("'", "''")}'"

            // The flow query gets its WHERE clause appended, so it must not end with one; e.g.
            // "SELECT * FROM T" and root key 5 on childKey Id become "SELECT * FROM T WHERE Id =
            // '5'".
            val rootData = repo.loadSingleLineQuery(rootNodeQuery)
                .getOrThrow(getString("Σφάλμα κατά τη φόρτωση του ριζικού κόμβου"))
            // A missing title or text becomes an empty string here, while children get "-".
            val title = rootData.opt<String>(nodeInfo.title) ?: ""
            val text = rootData.opt<String>(nodeInfo.text) ?: ""

            // Resolve the color
            val colorValue = rootData.opt<String>(nodeInfo.color)
            // Colors that cannot be resolved fall back to black.
            val resolvedColor = app.resolveColor(colorValue, Color.BLACK)

            // True only when the root query returned the starting key itself, so the flag marks
            // the starting node, not the top of the tree.
            val isRoot = rootKeyValue == nodeInfo.startingKeyValue

            // Add the node to the graph
            graph.addNode(
                Node(
                    FlowChartData(
                        rootKeyValue,
                        title,
                        text,
                        resolvedColor,
                        isRoot
                    )
                )
            )

            // Add descendants to the graph
            addChildNodes(graph, flowQuery, nodeInfo, rootKeyValue)

            // Publish the result
            loadedGraph = graph
            // loadedGraph is assigned before this call so the zoom decision counts the nodes of
            // this graph.
            _state.postValue(FlowChartState.Viewing(graph, getFlowConfigParams()))
        } catch (error: Throwable) {
            // Every failure above, including repository errors raised by getOrThrow, lands here
            // and becomes an Error state with a fallback text when the message is null.
            reportError(error, true)

            // Publish the result
            _state.postValue(FlowChartState.Error(error.message ?: "Unknown error while loading data"))
        } finally {
            setLoading(false)
        }
    }

    /**
     * Throws when the Intent or its extra is missing; the !! below throws if the parcel reads back
     * as null.
     */
    fun getFlowConfigParams() : FlowChartConfiguration {
        if (vmIntent == null) {
            throw Throwable(getString("Μη έγκυρη ρύθμιση, δεν δόθηκε εντολή γραφήματος"))
        }

        if (!vmIntent.hasExtra("FlowChartActivity_COMMAND")) {
            throw Throwable(getString("Μη έγκυρη ρύθμιση, δεν δόθηκε εντολή γραφήματος"))
        }

        val command = vmIntent.getParcelableExtra<FlowChartCommand>("FlowChartActivity_COMMAND")!!

        // Resolve the minimum number of nodes that will allow for scaling
        val minNodesString = command.config.minNodes
        // A missing or non-numeric minNodes gives -1.
        val minNodesInt = minNodesString?.toIntOrNull() ?: -1

        // -2 means no graph is available from either source yet.
        val nodesCount = loadedGraph?.getNodeCount() ?: state.value?.graph?.getNodeCount() ?: -2

        // With minNodes "5", a 3-node graph gets a fixed 10f and false, while a 7-node graph gets
        // the configured maxZoom and true; an unknown count or minimum also takes the first
        // branch.
        return if (nodesCount == -2 || minNodesInt == -1 || nodesCount < minNodesInt) {
            FlowChartConfiguration(10f, command.config.transformation, 1, false)
        } else {
            FlowChartConfiguration(command.config.maxZoom, command.config.transformation, 1, true)
        }
    }

    /**
     * The effect name is only checked for blankness, so any non-blank name yields a
     * CornerPathEffect; params is parsed as its radius, and a non-number falls back to 10f.
     */
    private fun loadEffect(effect: String, params: String) : PathEffect {
        return if (effect.isBlank() || params.isBlank()) {
            CornerPathEffect(10f)
        } else {
            CornerPathEffect(params.toFloatOrNull() ?: 10f)
        }
    }

    /**
     * Depth-first: each child row triggers one more query for its own children. The parent is
     * found in graph.nodes by key ignoring case, the first match if keys repeat, and an unknown
     * key returns without querying.
     */
    internal suspend fun addChildNodes(graph: Graph<FlowChartData>, query: String, node: FlowChartNodeInfo, value: String?) {
        // Get the node
        val target = graph.nodes.firstOrNull { it.data.key.equals(value, true) } ?: return

        // Execute the query; quotes are doubled so the value stays inside the SQL literal
        val childQuery = "$query WHERE ${node.parentKey} = '${value?.replace("'", "''")}'"

        // The failure message carries the parent value in parentheses to show which level failed.
        val data: List<Map<String, String>> = repo.loadQuery(childQuery)
                .getOrThrow(getString("Υπήρξε πρόβλημα φόρτωσης των κόμβων παιδιών") + "(" + value + ")")

        // Add data to graph
        for (item in data) {
            val childValue = item.opt<String>(node.childKey)
            // Rows without a child key value are skipped along with their subtrees.
            if (childValue != null) {
                // Missing title or text shows as "-".
                val title = item.opt<String>(node.title) ?: "-"
                val text = item.opt<String>(node.text) ?: "-"
                val color = item.opt<String>(node.color)

                // Resolve the color
                val resolvedColor = app.resolveColor(color, Color.BLACK)

                // Marks whichever descendant matches the starting key, for the case where the tree
                // was rooted at an ancestor.
                val isRoot = childValue == node.startingKeyValue

                graph.addEdge(
                    target,
                    Node(FlowChartData(
                        childValue,
                        title,
                        text,
                        resolvedColor,
                        isRoot
                    ))
                )

                // Load descendants
                addChildNodes(graph, query, node, childValue)
            }
        }
    }

    /**
     * The loading flag is set before the coroutine starts and cleared in finally, even on the
     * early return when no command is loaded.
     */
    fun nodeSelected(data: FlowChartData) {
        setLoading(true)
        viewModelScope.launch {
            try {
                val command = chartCommand ?: return@launch
                // Get the select action data
                val selectActionEntityPath = command.entities.firstOrNull { it.name.equals(command.nodeInfo.selectAction, true) }
                val actionData = if (selectActionEntityPath == null) {
                    mapOf()
                } else {
                    // [[DocumentId]] is replaced ignoring case with the node key, quotes doubled.
                    val query = repo.loadQueryInfo(selectActionEntityPath.path).getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση του ερωτήματος της ανακατεύθυνσης")).query.replace("[[DocumentId]]", data.key.replace("'", "''"), true)
                    repo.loadSingleLineQuery(query).getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση της ανακατεύθυνσης"))
                }

                // Parameters hold two entity names separated by "||": the first is used for action
                // paths containing /orders/, the second for all others.
                val actionNames = command.nodeInfo.actionParams?.split("||")
                val actionCommandEntityName = when {
                    actionData["actionPath"]?.contains("/orders/") == true -> actionNames?.get(0)
                    else -> actionNames?.get(1)
                }

                val actionCommandEntityPath = command.entities.firstOrNull { it.name.equals(actionCommandEntityName, true) }

                val actionParams = if (actionCommandEntityPath == null) {
                    mapOf()
                } else {
                    val query = repo.loadQueryInfo(actionCommandEntityPath.path).getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση του ερωτήματος παραμέτρων δράσης")).query.replace("[[DocumentId]]", data.key.replace("'", "''"), true)
                    repo.loadSingleLineQuery(query).getOrThrow(getString("Υπήρξε πρόβλημα κατά τη φόρτωση των παραμέτρων δράσης"))
                }

                // Missing parameter values only raise a warning; the action is still built and
                // posted.
                val nullValues = actionParams.values.count { it == null }
                if (nullValues > 0) {
                    showWarning("Λείπουν κάποιες παραμετροποιήσεις και ενδέχεται να μη λειτουργούν σωστά όλες οι ενέργειες")
                }

                val commandExecutionInfo = ContextAction().apply {
                    this.id = 812
                    this.command = actionData["actionPath"]
                    this.icon = "Icon1"
                    this.actionName = "Flow Chart Click"
                    this.commandType = "generated"
                    this.showOn = 0
                    this.params.clear()
                    this.params.addAll(actionParams.map {
                        PassedParamForCommand().apply {
                            this.name = it.key
                            this.text = ""
                            // The @NULL@ marker from the query result is turned into a real null.
                            this.value = it.value.let { value -> if (value == "@NULL@") null else value }
                        }
                    })
                }

                // The qualifier is needed because the local val command shadows the inherited
                // command LiveData.
                this@FlowChartViewModel.command.postValue(ScreenCommand.ExecuteAction( commandExecutionInfo, null))
            } catch (error: Throwable) {
                // Unlike setup, errors here only get reported and no Error state is posted, so the
                // graph stays on screen.
                reportError(error)
            } finally {
                setLoading(false)
            }
        }
    }
}
