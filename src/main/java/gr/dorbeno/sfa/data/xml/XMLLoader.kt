/*
 * Builds command, action, query and table-schema objects from parsed XML DOM documents. Each
 * public loader finds the expected root or element, walks its children by tag name and assembles a
 * BatchCommand, QuestionsCommand, ContextAction, QueryInfo, SchemaTable or ViewEntity. Private
 * helpers parse shared pieces such as parameters, column definitions, variables and nested
 * value-selector trees. Optional children that are incomplete are mostly dropped by returning
 * null, while a wrong root element or a missing mandatory part throws a Throwable. The object
 * holds no state apart from a lazily built pattern, and only the questions loader suspends,
 * because it fetches a separate save-script document.
 */
package gr.dorbeno.sfa.data.xml

import gr.dorbeno.sfa.activities.questionnaires.model.QuestionType
import gr.dorbeno.sfa.commands.appcommands.BatchCommand
import gr.dorbeno.sfa.commands.appcommands.QuestionsCommand
import gr.dorbeno.sfa.commands.appcommands.SaveScriptCommand
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity
import gr.dorbeno.sfa.commands.appcommands.contextactions.ContextAction
import gr.dorbeno.sfa.data.db.ColumnInfo
import gr.dorbeno.sfa.data.db.ColumnType
import gr.dorbeno.sfa.data.db.QueryInfo
import gr.dorbeno.sfa.db.schema.data.SchemaColumn
import gr.dorbeno.sfa.db.schema.data.SchemaTable
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.ui.lists.customlist.customviews.variables.VariableDefinition
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.query.EntityQueryParam
import gr.dorbeno.sfa.utils.valueselectors.definitions.SelectorsGroupDefinition
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueOperator
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorDefinition
import gr.dorbeno.sfa.utils.valueselectors.definitions.ValueSelectorType
import gr.dorbeno.sfa.utils.valueselectors.selectors.check.CheckValueSelector

import java.util.Locale
import java.util.regex.Pattern
import kotlin.experimental.or

import org.w3c.dom.Document
import org.w3c.dom.Node

object XMLLoader {

    private const val VAR_REGEX = "\\[\\[[^\\s\\]\\[]*]]" //variable in double square brackets, e.g. [[something]]

    /**
     * Built on first access and reused afterwards. loadQueryInfo is its only reader here, and it
     * trims '[' and ']' from every match.
     */
    private val colRegex: Pattern by lazy(XMLLoaderColRegexClosure2)

    /**
     * Children are read in document order, so the actions keep their XML order. Tags other than
     * the four handled here are ignored. If several action elements appear, the last one becomes
     * the context action, and each is loaded with id 0. A missing batch root throws.
     */
    fun loadBatchCommand(cmd: String, doc: Document): BatchCommand {
        val node = doc.nodeAt("batch")
                ?: throw Throwable("Error loading batch command, incorrect root node")
        val list = mutableListOf<BatchCommand.Action>()
        var contextAction: ContextAction? = null
        for (i in 0 until node.childNodes.length) {
            val refNode = node.childNodes.item(i)
            // The tag name is passed through toLower before matching, which is why every case
            // label is lowercase.
            when (refNode.nodeName.toLower()) {
                "action" -> {
                    contextAction = loadAction(refNode, 0)
                }
                "sql-drop" -> {
                    loadBatchActionDrop(refNode)?.let {
                        list.add(it)
                    }
                }
                "sql-loop" -> {
                    loadBatchActionLoop(refNode)?.let {
                        list.add(it)
                    }
                }
                "sql-command" -> {
                    loadBatchActionCommand(refNode)?.let {
                        list.add(it)
                    }
                }
            }
        }
        return BatchCommand(cmd, list, contextAction)
    }

    /**
     * A missing or blank body gives null, so an empty sql-command adds no action. Non-blank text
     * is kept exactly as written, surrounding whitespace included.
     */
    private fun loadBatchActionCommand(node: Node) : BatchCommand.Action.Command? {
        val text = node.textContent ?: return null
        return if (text.isBlank()) null else BatchCommand.Action.Command(text)
    }

    /**
     * The for-each text is the iterated query and, unlike a plain command, is not checked for
     * blank. Only direct sql-command children form the loop body. A loop whose body has no
     * non-blank command is dropped entirely.
     */
    private fun loadBatchActionLoop(node: Node): BatchCommand.Action.Loop? {
        val actionNode = node.childNamed("for-each") ?: return null
        val text = actionNode.textContent ?: return null
        val command = BatchCommand.Action.Command(text)

        val commands = node.childrenNamed("sql-command").mapNotNull {
            loadBatchActionCommand(it)
        }.toList()
        if (commands.isEmpty()) return null
        return BatchCommand.Action.Loop(command, commands)
    }

    private fun loadBatchActionDrop(node: Node): BatchCommand.Action.Drop? {
        val text = node.textContent ?: return null
        if (text.isBlank()) return null
        // The attribute defaults to the string "false" before isTrue, so an absent load-vars
        // behaves like an explicit false.
        val loadVars = node.attributeValue("load-vars", "false").isTrue()
        return BatchCommand.Action.Drop(text, loadVars)
    }

    /**
     * Entities are gathered first from attributes and then from ui/item. Because later lookups
     * take the first name match, an entity in attributes shadows a ui entity with the same name.
     * The questions, groups and answers entities are mandatory and throw if absent, while sequence
     * may be null. The save script is fetched through docLoader while the attributes are parsed,
     * so loader failures propagate out of this call.
     */
    suspend fun loadQuestionsCommand(cmd: String, doc: Document, docLoader: suspend ((file: String) -> Document)): QuestionsCommand {
        val node = doc.nodeAt("questions")
                ?: throw Throwable("Error loading questions command, incorrect root node")
        val params = mutableListOf<CommandParameter>()
        var title = ""
        var idSource: String? = null

        val entities = mutableListOf<ViewEntity>()
        val scripts = mutableListOf<SaveScriptCommand>()

        node.childNamed("attributes")?.also { attrNode ->
            title = attrNode.childNamed("title")?.attributeValue("value") ?: ""
            idSource = attrNode.childNamed("idSource")?.attributeValue("value")

            attrNode.childrenNamed("entity").forEach {
                loadEntity(it)?.let { e -> entities.add(e) }
            }
            attrNode.childNamed("save-script")?.also {
                // A save-script without a value attribute, or whose document lacks a scrpt root,
                // yields null and adds nothing.
                scripts.addAll(it.loadSaveScript(docLoader) ?: listOf())
            }
        }

        node.childNamed("params")?.also {
            params.addAll(it.loadCommandParams())
        }
        node.childNamed("ui")?.also { ui ->
            ui.childNamed("item")?.also { item ->
                item.childrenNamed("entity").forEach {
                    loadEntity(it)?.let { e -> entities.add(e) }
                }
            }
        }

        // Names are compared ignoring case, so an entity named Questions also matches.
        val questions = entities.firstOrNull { "questions".equals(it.name, true) }
                ?: throw Throwable("Error loading questionnaire, no questions entity found")
        val groups = entities.firstOrNull { "groups".equals(it.name, true) }
                ?: throw Throwable("Error loading questionnaire, no groups entity found")
        val sequence = entities.firstOrNull { "sequence".equals(it.name, true) }
        val answers = entities.firstOrNull { "answers".equals(it.name, true) }
                ?: throw Throwable("Error loading questionnaire, no answers entity found")

        return QuestionsCommand(cmd, title, params, questions, sequence, groups, answers, scripts, idSource)
    }

    /**
     * Maps either a numeric code or a type name to a QuestionType. Code 6 has no name alias, and
     * "question" has no code and maps to NONE. An unknown type or a missing name attribute gives
     * null. For example, type="numeric" name="qty" yields (NUMERIC, "qty").
     */
    private fun Node.loadSaveField(): Pair<QuestionType, String>? {
        val type = this.attributeValue("type") ?: return null
        val qType = when (type.toLower()) {
            "1", "text" -> QuestionType.TEXT
            "6" -> QuestionType.TEXT2
            "2", "boolean" -> QuestionType.BOOLEAN
            "3", "numeric" -> QuestionType.NUMERIC
            "4", "datetime" -> QuestionType.DATETIME
            "5", "single_select" -> QuestionType.SINGLE_SELECT
            "7", "multi_select" -> QuestionType.MULTI_SELECT
            "question" -> QuestionType.NONE
            else -> return null
        }
        val col = this.attributeValue("name") ?: return null
        return Pair(qType, col)
    }

    /**
     * Builds one action and, recursively, its sub-actions, which all read the same node. The id is
     * passed in so that children can derive theirs from it.
     */
    fun loadAction(node: Node, id: Int) : ContextAction {

        fun loadAttrs(action: ContextAction) {
            action.id = id
            action.title = node.attributeValue("title")
            action.command = node.attributeValue("command")
            action.icon = node.attributeValue("icon")
            action.actionName = node.attributeValue("actionName")

            // The raw visible text is kept alongside its boolean reading, which defaults to true
            // when absent. The same pattern applies to enabled.
            action.visibleStr = node.attributeValue("visible")
            action.visible = node.attributeBool("visible", true)

            action.requiredSave = node.attributeBool("requiredSave", false)

            action.enabledStr = node.attributeValue("enabled")
            action.enabled = node.attributeBool("enabled", true)

            action.commandType = node.attributeValue("commandType")
            // autoShow can only be true when commandType is showEdit, compared ignoring case, and
            // the autoShow attribute is also true.
            action.autoShow = action.commandType?.equals("showEdit", true) == true && node.attributeBool("autoShow")
            action.sendOnSave = node.attributeBool("sendOnSave", false)
            action.ignoreContextRow = node.attributeBool("ignoreRow", false)

            val showOn = node.attributeValue("showOn")
            // With no showOn attribute the mask is 1. Otherwise it starts at 0 and ORs one bit per
            // listed state, with states separated by '|'. For example, "saved|sent" gives 8 or
            // 0x10 = 0x18. "pending" and "modified" set the same bit 4. An attribute naming no
            // known state leaves the mask at 0.
            action.showOn = 1
            if (showOn != null) {
                action.showOn = 0
                val list = showOn.toLowerCase(Locale.ENGLISH).split("|")
                if ("saved" in list) {
                    action.showOn = action.showOn or 8
                }
                if ("calculated" in list) {
                    action.showOn = action.showOn or 2
                }
                if ("pending" in list || "modified" in list) {
                    action.showOn = action.showOn or 4
                }
                if ("open" in list) {
                    action.showOn = action.showOn or 1
                }
                if ("sent" in list) {
                    action.showOn = action.showOn or 0x10
                }
                if ("localsaved" in list) {
                    action.showOn = action.showOn or 0x20
                }
                if ("deliverable" in list) {
                    action.showOn = action.showOn or 0x40
                }
            }

            action.hideOnMultiSelection = node.attributeBool("hideOnMultiSelection")
            action.noHistory = node.attributeBool("noHistory")
            action.iconAndText = node.attributeBool("iconAndText")
            action.pickingTarget = node.attributeValue("picking-target-tab")

            // copies defaults to 1 and is clamped at 0, so a negative value becomes 0.
            action.copies = node.attributeInt("copies", 1).coerceAtLeast(0)

            action.voice = node.attributeValue("voice")

        }

        fun loadParams(action: ContextAction) {
            node.childrenNamed("param").forEach { refNode ->
                refNode.loadParam()?.let {
                    action.params.add(it)
                }
            }
        }

        fun loadSubActions(action: ContextAction) {
            // Children are numbered id*100 plus their 1-based position. For example, action 3's
            // sub-actions get 301, 302 and so on, and 301's own children get 30101 onward.
            var actionId = id * 100
            node.childrenNamed("action").forEach {
                ++actionId
                action.subActions.add(loadAction(it, actionId))
            }
        }

        fun loadVisibilityException(action: ContextAction) {
            // Only the first exception element is read. When one is present, the result is an
            // evaluator group even if that group is empty.
            action.exception = node.childrenNamed("exception").firstOrNull()?.loadEvaluator()
        }

        fun loadVariables(action: ContextAction) {
            node.childrenNamed("variables").forEach { vars ->
                action.variables.addAll(vars.loadVariables())
            }
        }

        fun loadEntities(action: ContextAction) {
            node.childrenNamed("entity").forEach { entities ->
                loadEntity(entities)?.let { entity ->
                    action.entities.add(entity)
                }
            }
        }

        // The attributes are loaded before anything else. The remaining steps each append to
        // separate collections of the same action.
        val action = ContextAction()
        loadAttrs(action)
        loadParams(action)
        loadSubActions(action)
        loadVisibilityException(action)
        loadVariables(action)
        loadEntities(action)
        return action
    }

    /**
     * Returns null without a DbTableName. Select fragments are concatenated in document order with
     * no separator, so each fragment must carry its own spacing. The Columns section only supplies
     * the primary-key name, and an empty string is used when no column is flagged.
     */
    fun loadQueryInfo(node: Node): QueryInfo? {
        val table = node.childNamed("DbTableName") ?: return null
        val tableName = table.textContent ?: return null
        val selectText = StringBuilder()
        node.childrenNamed("Select", "SelectCommandText").forEach { select ->
            val op = select.attributeValue("operator")?.let {
                ValueOperator.fromString(it)
            }
            val src = select.attributeValue("source")
            val value = select.attributeValue("value")

            // A condition applies only when operator, source and value are all present and the
            // operator is recognised. Otherwise the fragment is included unconditionally.
            val txt = if (op != null && src != null && value != null) {
                val selector = ValueSelectorDefinition().also {
                    it.type = ValueSelectorType.CHECK
                    it.operator = op
                    it.source = src
                    it.value = value
                }
                val eval = CheckValueSelector(selector)
                // The check is evaluated once, at load time, with a null argument. A false result
                // drops the fragment from the stored text for good.
                if (eval.evaluate(null)) {
                    select.textContent
                } else {
                    null
                }
            } else {
                select.textContent
            }
            selectText.append(txt ?: "")
        }

        val columns = node.childNamed("Columns")?.childrenNamed("TableColumnDef")?.mapNotNull {
            loadColumn(it)
        }

        val cols = mutableListOf<String>()
        // Each match is lowercased, stripped of brackets at both ends and added only if not
        // already present, so first-seen order is kept. For example, if matches [[Code]] and later
        // [[CODE]] are found, the list holds just code.
        colRegex.matcher(selectText).let { matcher ->
            while (matcher.find()) {
                matcher.group().toLowerCase(Locale.ENGLISH).trim('[', ']').takeIf { it !in cols }?.also {
                    cols.add(it)
                }
            }
        }

        // The first column whose primary-key flag is set provides the name. A missing Columns
        // element or no flagged column gives "".
        val primaryKey = columns?.firstOrNull { it.primaryKey }?.name ?: ""
        return QueryInfo(tableName, primaryKey, selectText.toString(), cols)
    }

    /**
     * Unlike loadQueryInfo, each select part keeps its condition as an unevaluated selector, and
     * its text may be null. A wrong root element or a missing DbTableName throws.
     */
    fun loadTable(doc: Document): SchemaTable {
        val parent = doc.nodeAt("TableDef")
                ?: throw Throwable("Error loading table, incorrect root node")
        val name = parent.childNamed("DbTableName")?.textContent
                ?: throw Throwable("Error loading table, no table name")

        val selects = mutableListOf<SchemaTable.SelectPart>()
        parent.childrenNamed("Select", "SelectCommandText").forEach { select ->
            val op = select.attributeValue("operator")?.let {
                ValueOperator.fromString(it)
            }
            val src = select.attributeValue("source")
            val value = select.attributeValue("value")
            // A selector is built only when all three attributes are present and the operator is
            // recognised. Otherwise the part carries no selector.
            val selector = if (op != null && src != null && value != null) {
                ValueSelectorDefinition().also {
                    it.type = ValueSelectorType.CHECK
                    it.operator = op
                    it.source = src
                    it.value = value
                }
            } else {
                null
            }
            val expression = select.textContent
            selects.add(SchemaTable.SelectPart(selector, expression))
        }

        val columns = arrayListOf<SchemaColumn>()
        parent.childNamed("Columns")?.childrenNamed("TableColumnDef")?.forEach { col ->
            loadColumnDef(col)?.also {
                columns.add(it)
            }
        }
        return SchemaTable(name, selects, columns)
    }

    /**
     * Entries without a name are skipped. required defaults to false, and default-value may be
     * null.
     */
    private fun Node.loadCommandParams(): List<CommandParameter> {
        val list = mutableListOf<CommandParameter>()
        childrenNamed("add").forEach { node ->
            node.attributeValue("name")?.let { name ->
                val required = node.attributeBool("required", false)
                val default = node.attributeValue("default-value")
                list.add(CommandParameter(name, required, default))
            }
        }
        return list
    }

    /**
     * Without a Name child the column is skipped. A missing DataType passes "" to
     * ColumnType.fromString, AllowNull defaults to true, and the unique and primary-key flags use
     * boolContent's own default.
     */
    private fun loadColumn(col: Node): ColumnInfo? {
        val name = col.childNamed("Name")?.textContent ?: return null
        val type = col.childNamed("DataType").textContent("").run {
            ColumnType.fromString(this)
        }
        val nullable = col.childNamed("AllowNull").boolContent(true)
        val unique = col.childNamed("IsUnique").boolContent()
        val pKey = col.childNamed("PrimaryKey").boolContent()
        val default = col.childNamed("DefaultValue")?.textContent

        return ColumnInfo(name, type, nullable, unique, pKey, default)
    }

    /**
     * Keeps DataType as raw text, defaulting to "System.String". Note that SchemaColumn takes its
     * flags in the order pKey, unique, nullable, which differs from the read order.
     */
    private fun loadColumnDef(col: Node): SchemaColumn? {
        val name = col.childNamed("Name")?.textContent ?: return null
        val type = col.childNamed("DataType").textContent("System.String")
        val description = col.childNamed("Description")?.textContent
        val nullable = col.childNamed("AllowNull").boolContent(true)
        val unique = col.childNamed("IsUnique").boolContent(false)
        val pKey = col.childNamed("PrimaryKey").boolContent(false)
        val default = col.childNamed("DefaultValue")?.textContent

        return SchemaColumn(name, type, description, pKey, unique, nullable, default)
    }

    private fun Node.loadParam(): PassedParamForCommand? {
        return PassedParamForCommand().also { param ->
            param.name = this.attributeValue("name") ?: return null
            param.value = this.attributeValue("value")
            param.text = this.textContent
        }
    }

    /**
     * Variables whose name is missing, or whose evaluator is empty, are left out.
     */
    private fun Node.loadVariables(): List<VariableDefinition> {
        return this.childrenNamed("variable").mapNotNull {
            it.loadVariable()
        }
    }

    private fun Node.loadVariable(): VariableDefinition? {
        val name = this.attributeValue("name") ?: return null
        // A defaultResult alone counts as one selector, so a variable with only a default is still
        // kept.
        return this.loadEvaluator().takeIf { it.size() > 0 }?.let {
            VariableDefinition(name, it)
        }
    }

    /**
     * Evaluate children are added in order, and any default result is appended last as a CONSTANT
     * selector with NO_OPERATOR. Only the first defaultResult element is used, and its value may
     * be null.
     */
    private fun Node.loadEvaluator(): SelectorsGroupDefinition {
        val selector = SelectorsGroupDefinition()
        this.childrenNamed("evaluate").forEach {
            it.loadValueSelector()?.let { valueSelector ->
                selector.addSelectorDefinition(valueSelector)
            }
        }
        this.childrenNamed("defaultResult").firstOrNull()?.also {
            selector.addSelectorDefinition(ValueSelectorDefinition().also { valueSelector ->
                valueSelector.type = ValueSelectorType.CONSTANT
                valueSelector.operator = ValueOperator.NO_OPERATOR
                valueSelector.value = it.attributeValue("value")
            })
        }

        return selector
    }

    /**
     * Returns null when type or operator is missing or unrecognised. Nested evaluate children are
     * parsed recursively into subSelectors, and an invalid child is dropped on its own without
     * discarding its parent. Only the first result element's text is kept.
     */
    private fun Node.loadValueSelector(): ValueSelectorDefinition? {
        val selector = ValueSelectorDefinition()
        selector.type = ValueSelectorType.fromString(this.attributeValue("type")) ?: return null
        selector.operator = ValueOperator.fromString(this.attributeValue("operator")) ?: return null
        selector.source = this.attributeValue("source")
        selector.value = this.attributeValue("value")

        this.childrenNamed("evaluate").forEach {
            it.loadValueSelector()?.let { s ->
                selector.subSelectors.add(s)
            }
        }
        this.childrenNamed("result").firstOrNull()?.also {
            selector.result = it.textContent
        }

        return selector
    }

    /**
     * Fetches the document named by the value attribute through docLoader, whose exceptions
     * propagate. Returns null when there is no value or the root is not scrpt.
     */
    private suspend fun Node.loadSaveScript(docLoader: suspend ((file: String) -> Document)) : List<SaveScriptCommand>? {
        val location = this.attributeValue("value") ?: return null

        val doc = docLoader(location)
        val root = doc.nodeAt("scrpt") ?: return null

        return root.loadSaveScriptData()
    }

    /**
     * Each sql-command becomes one script whose nested sql-command children form its own list,
     * recursively. A missing query child gives an empty command string.
     */
    private fun Node.loadSaveScriptData() : List<SaveScriptCommand> {
        return childrenNamed("sql-command").map {
            val cmd = it.childNamed("query")?.textContent ?: ""
            val list = it.loadSaveScriptData()
            SaveScriptCommand(cmd, list)
        }
    }

    /**
     * The value attribute is required and goes to the constructor, while name is assigned
     * afterwards and may be null. Query parameters are accepted under both the hyphen and the
     * underscore spelling. Only the first save-condition is read.
     */
    fun loadEntity(node: Node): ViewEntity? {
        val name = node.attributeValue("value") ?: return null
        return ViewEntity(name).also { entity ->
            entity.name = node.attributeValue("name")
            entity.sorting = node.attributeValue("sorting")
            entity.filters = node.attributeValue("filters")
            entity.initialFilters = node.attributeValue("initial-filters")
            entity.groupBy = node.attributeValue("group-by")
            entity.limit = node.attributeValue("limit")
            entity.alias = node.attributeValue("as")
            entity.id = node.attributeValue("id")
            entity.dontLoad = node.attributeBool("no-load")
            entity.ignoreOnSave = node.attributeBool("ignore-on-save")

            entity.saveLocation = node.attributeValue("saveLocation")

            node.childrenNamed("query-param", "query_param").forEach {
                it.loadEntityQueryParam()?.also { param ->
                    entity.queryParams.add(param)
                }
            }

            node.childrenNamed("save-condition").firstOrNull()?.also {
                entity.saveCondition = it.loadEvaluator()
            }

        }
    }

    /**
     * The name is required, but the value may be null.
     */
    private fun Node.loadEntityQueryParam(): EntityQueryParam? {
        val name = this.attributeValue("name") ?: return null
        val value = this.attributeValue("value")
        return EntityQueryParam(name, value)
    }
}
