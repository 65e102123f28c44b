/*
 * Loads a questionnaire definition, its answer-option groups, its visibility rules and any saved
 * answers through the repository, then publishes the visible questions, each with its current
 * answer, as LiveData. `loadData` runs on a background coroutine and swaps `_questions`,
 * `_sequence` and `_answers` together under a lock on the view model, then calls `buildState`.
 * User edits go through `answerSelected` or `dateSelected`, which change `_answers` and rebuild
 * the state. `getDatabaseAnswer` turns a stored answer into its saved form, and the visibility
 * rules are checked against that form. `newValueReceived` and `reload` start a fresh load.
 */
package gr.dorbeno.sfa.activities.questionnaires.viewmodels

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import gr.dorbeno.sfa.activities.core.CoreViewModel
import gr.dorbeno.sfa.activities.questionnaires.commands.QuestionScreenCommand
import gr.dorbeno.sfa.activities.questionnaires.model.Question
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionData
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionOption
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionOptionData
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionSequence
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionType
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionWithAnswer
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionnaireSnapshot
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionnaireState
import gr.dorbeno.sfa.app.AppDispatchers
import gr.dorbeno.sfa.app.IDispatchers
import gr.dorbeno.sfa.commands.appcommands.QuestionsCommand
import gr.dorbeno.sfa.data.repos.QuestionnaireRepository
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand
import gr.dorbeno.sfa.utils.isBool
import gr.dorbeno.sfa.utils.isTrue
import gr.dorbeno.sfa.utils.nullWhenBlank
import gr.dorbeno.sfa.utils.toDate
import gr.dorbeno.sfa.utils.toLower
import gr.dorbeno.sfa.utils.collections.opt
import gr.dorbeno.sfa.utils.date.DateTimeUtils
import gr.dorbeno.sfa.utils.log.LogCat
import java.util.Calendar
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The Bundle must carry "PATH" and may carry "PARAMS" and "READ_ONLY"; the first load starts as
 * soon as the object is built.
 */
class QuestionsViewModel(
    application: Application,
    repo: QuestionnaireRepository,
    args: Bundle,
    runInit: Boolean = true,
    dispatchers: IDispatchers = AppDispatchers
) : CoreViewModel<QuestionnaireRepository>(application, repo, runInit, dispatchers) {

    /**
     * Stays fixed after init; when it is null, every load ends with a reported error.
     */
    private val _path: String?
    private val _params: MutableMap<String, String?>?
    private var _readOnly: Boolean
    /**
     * Holds only rows that passed validation, each with its options already attached.
     */
    private val _questions = mutableListOf<QuestionData>()
    /**
     * A question is shown only if every rule whose target is that question matches.
     */
    private val _sequence = mutableListOf<QuestionSequence>()
    /**
     * Keyed by the question's own id. Value types by question type: NUMERIC a parseable String,
     * BOOLEAN a Boolean, TEXT and TEXT2 a String, DATETIME a Calendar, SINGLE_SELECT an option
     * value, MULTI_SELECT a List of option values.
     */
    private val _answers = mutableMapOf<String, Any?>()
    /**
     * Written with postValue, so `buildState` can run from the background load coroutine.
     */
    private val _state = MutableLiveData<QuestionnaireState>()
    val state: LiveData<QuestionnaireState>
        get() = _state

    /**
     * Set before the questions are read, so it is present even when the load later fails or skips
     * the questions.
     */
    private var _command: QuestionsCommand? = null
    /**
     * Kept so a new load can cancel the one still running, and only the newest load publishes.
     */
    private var loadJob: Job? = null

    val questionCommand: QuestionsCommand?
        get() = _command

    init {
        // Kept mutable so `newValueReceived` can add the "idSource" entry later.
        _params = args.getParcelableArrayList<PassedParamForCommand>("PARAMS")
            ?.associate { param -> param.name to param.value }?.toMutableMap()
        _path = args.getString("PATH")
        _readOnly = args.getBoolean("READ_ONLY", false)
        loadData(_path, _params, true)
    }

    /**
     * `updateParents` is true only for the first load from init, and only then is NotifyReady
     * posted. Errors in single question rows are gathered and shown together at the end; any other
     * failure aborts the load and is reported at once.
     */
    private fun loadData(path: String?, params: Map<String, String?>?, updateParents: Boolean = false) {
        // Cancels the earlier load so two loads cannot race on the shared lists.
        loadJob?.cancel()
        loadJob = viewModelScope.launch(dispatchers.Default) {
            setLoading(true)
            val errors = StringBuilder()
            try {
                if (path == null) {
                    throw Throwable("Δεν βρέθηκε η διαδρομή του αρχείου")
                }
                // Null parameter values are sent as empty strings, because the repository takes
                // non-null values.
                val commandRes = repo.loadCommand(path, params?.mapValues { it.value ?: "" } ?: emptyMap())
                val command =
                    commandRes.getOrThrow("Φορτώθηκε λάθος εντολή") as? QuestionsCommand
                        ?: throw Throwable("Φορτώθηκε λάθος εντολή")

                _command = command

                // When the command names a questionnaire field, nothing is loaded until an
                // "idSource" param exists. `newValueReceived` adds that param and starts the load
                // again.
                if (command.questionnaireField.isNullOrBlank() || params?.containsKey("idSource") == true) {
                    val realQuestions = mutableListOf<QuestionData>()
                    // Each row is checked on its own. A bad row is left out and its message added
                    // to `errors`, so one broken question does not stop the others.
                    repo.loadQuestionData(command.questions).getOrThrow("Υπήρξε πρόβλημα κατά την φόρτωση του ερωτηματολογίου") //Not NULL
                        .forEachIndexed { i, row ->
                            try {
                                val question = QuestionData(row)
                                // A blank group id becomes null, so it counts as having no group.
                                val group = (row.opt("questionAnswersGroup") as String?).nullWhenBlank()
                                // Rows with an unknown type are rejected here, so `buildState`
                                // never meets NONE from a loaded question.
                                if (question.type == QuestionType.NONE) {
                                    throw Throwable(getString("Μη έγκυρος τύπος ερώτησης %s βρέθηκε για την ερώτηση %s",
                                        row.opt("questionType").toString(),
                                        "${i + 1} - ${question.id}"
                                    ))
                                }
                                // Select questions need an option group, because their choices
                                // come only from it.
                                if (question.type == QuestionType.SINGLE_SELECT && group == null) {
                                    throw Throwable(getString("Μη έγκυρη ομάδα απαντήσεων %s για ερώτηση μονής επιλογής %s",
                                        row.opt("questionAnswersGroup").toString(),
                                        "${i + 1} - ${question.id}"
                                    ))
                                }
                                if (question.type == QuestionType.MULTI_SELECT && group == null) {
                                    throw Throwable(getString("Μη έγκυρη ομάδα απαντήσεων %s για ερώτηση μονής επιλογής %s",
                                        row.opt("questionAnswersGroup").toString(),
                                        "${i + 1} - ${question.id}"
                                    ))
                                }
                                // Options come from the command's groups query, filtered by
                                // "GroupId".
                                val options = mutableListOf<QuestionOptionData>()
                                if (group != null) {
                                    repo.loadQuestionData(command.groups, mapOf("GroupId" to group)).getOrThrow
                                        .forEach { optionRow ->
                                            options.add(QuestionOptionData(optionRow))
                                        }
                                }
                                // A group that yields no options is an error, since the question
                                // would offer no choice.
                                if (group != null && options.isEmpty()) {
                                    throw Throwable(getString("Η ομάδα απαντήσεων με αναγνωριστικό %s δεν έχει καμία έγκυρη επιλογή απάντησης", group))
                                }

                                realQuestions.add(question.copy(options = options))

                            } catch (e: Throwable) {
                                // A throwable without a message drops its row without adding any
                                // text to `errors`.
                                e.message?.let {
                                    errors.append(it)
                                    errors.append('\n')
                                }
                            }
                        }

                    // The sequence query is optional; with none set, every valid question is
                    // shown.
                    val sequenceMap = mutableListOf<QuestionSequence>()
                    command.sequence?.let { sequence ->
                        repo.loadQuestionData(sequence).getOrThrow("Υπήρξε πρόβλημα κατά την φόρτωση του ερωτηματολογίου").forEach { row ->
                            sequenceMap.add(QuestionSequence(row))
                        }
                    }

                    // Saved answers are loaded only when the command has an "AnswerId" param (name
                    // matched ignoring case) that resolves to a value.
                    val answerValue =
                        command.commandParams.firstOrNull { cp -> cp.name.equals("AnswerId", true) }?.getResolvedValue()
                    val answers = if (answerValue != null) doLoadAnswers(command, realQuestions, answerValue) else mapOf()

                    LogCat.log(QuestionsViewModelLoadDataClosure1x2(answers))

                    // All three collections are replaced inside one lock, together with
                    // `buildState`, so the state never mixes old and new data.
                    synchronized(this@QuestionsViewModel) {
                        _questions.clear()
                        _questions.addAll(realQuestions)
                        _sequence.clear()
                        _sequence.addAll(sequenceMap)
                        _answers.clear()
                        _answers.putAll(answers)
                        buildState()
                    }

                    if (updateParents) {
                        this@QuestionsViewModel.command.postValue(QuestionScreenCommand.NotifyReady)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                // A cancelled load leaves the loading flag and the error report to the load that
                // replaced it.
                if (isActive) {
                    setLoading(false)
                    if (errors.isNotEmpty()) {
                        reportError(errors.toString())
                    }
                }
            }
        }
    }

    /**
     * The id is matched ignoring case, but the answer is stored under the question's own id. Input
     * of the wrong type for TEXT, TEXT2 and BOOLEAN returns at once, without a rebuild.
     */
    fun answerSelected(questionId: String, value: Any?) {

        val question = _questions.find { q -> q.id.equals(questionId, true) } ?: return

        when (question.type) {
            QuestionType.NUMERIC -> {
                val text = value as? String
                // Text that does not parse clears the answer. For example "12.5" is stored as is,
                // while "abc" stores null.
                _answers[question.id] = if (text?.toFloatOrNull() != null) text else null
            }
            QuestionType.BOOLEAN -> {
                val checked = value as? Boolean ?: return
                _answers[question.id] = checked
            }
            QuestionType.TEXT -> {
                val text = value as? String ?: return
                _answers[question.id] = text
            }
            QuestionType.TEXT2 -> {
                val text = value as? String ?: return
                _answers[question.id] = text
            }
            QuestionType.DATETIME -> {
                // The answer does not change here. The screen is asked for a date, and the result
                // comes back through `dateSelected`.
                command.postValue(QuestionScreenCommand.GetNewDate(question.id, _answers[question.id] as? Calendar))
            }
            QuestionType.SINGLE_SELECT -> {
                val currentSelected = question.options.firstOrNull { qo ->
                    qo.value == _answers[question.id]
                }?.value
                // The value is compared as a string with the option values; an unknown value is
                // ignored.
                val selected = question.options.firstOrNull { qo -> qo.value == value.toString() } ?: return
                val selectedValue = selected.value ?: return

                // Picking the option that is already chosen clears it. With "A" chosen, "A" gives
                // null and "B" gives "B".
                if (currentSelected == selectedValue) {
                    _answers[question.id] = null
                } else {
                    _answers[question.id] = value
                }
            }
            QuestionType.MULTI_SELECT -> {
                // Toggles membership. Stored values that match no option are dropped, and the rest
                // keep option order. With options [A,B,C] and [C] stored, picking A gives [C,A];
                // picking C after that gives [A].
                val currentSelected = (_answers[question.id] as? List<*>)
                val currentlySelectedParsedAnswers = question.options.filter { qo -> currentSelected?.contains(qo.value) == true }.toMutableList()
                val selected = question.options.firstOrNull { qo -> qo.value == value.toString() } ?: return
                val index = currentlySelectedParsedAnswers.indexOf(selected)
                if (index == -1) {
                    currentlySelectedParsedAnswers.add(selected)
                } else {
                    currentlySelectedParsedAnswers.removeAt(index)
                }
                _answers[question.id] = currentlySelectedParsedAnswers.map { qo -> qo.value }
            }
            else -> return
        }
        buildState()
    }

    /**
     * The month goes straight into Calendar.MONTH, which counts from zero.
     */
    fun dateSelected(questionId: String, year: Int, month: Int, day: Int) {
        val question = _questions.find { q -> q.id.equals(questionId, true) } ?: return

        _answers[question.id] = Calendar.getInstance().apply {
            // The Calendar starts from the epoch, and then only year, month and day are set.
            timeInMillis = 0
            set(Calendar.YEAR, year)
            set(Calendar.MONTH, month)
            set(Calendar.DAY_OF_MONTH, day)
        }
        buildState()
    }

    /**
     * Runs under the same lock as the load swap. It emits a header for each distinct paging group
     * with an id, followed by that group's visible questions.
     */
    private fun buildState() {
        synchronized(this) {
            val items = mutableListOf<QuestionWithAnswer>()

            // Groups come out in the order they first appear in `_questions`. Questions with a
            // null group id are listed with no header.
            _questions.distinctBy { q -> q.pagingGroupId to q.pagingGroupTitle }
                .forEach { group ->
                    if (group.pagingGroupId != null) {
                        items.add(
                            QuestionWithAnswer(
                                Question.Group(group.pagingGroupId ?: "", group.pagingGroupTitle ?: "", true, false),
                                null
                            )
                        )
                    }
                    _questions.filter { q -> q.pagingGroupId == group.pagingGroupId }
                        .forEach inner@{ q ->

                        // Show the question only when every sequence rule matches the current answer
                        if (_sequence
                                .filter { s -> s.targetId.equals(q.id, true) }
                                .any {
                                    // Rules compare the saved form as a string, with case counted.
                                    // A BOOLEAN answer of true gives "1", and an unanswered one
                                    // gives "0". A rule pointing at an unknown question gets null
                                    // and hides its target.
                                    getDatabaseAnswer(it.questionId)?.toString()?.equals(it.value) != true
                                }
                        ) return@inner

                        val uiQuestion = when (q.type) {
                            QuestionType.TEXT -> Question.Text(q.id, q.description, _readOnly, q.isRequired)
                            QuestionType.TEXT2 -> Question.Text(q.id, q.description, _readOnly, q.isRequired)
                            QuestionType.BOOLEAN -> Question.Bool(q.id, q.description, _readOnly, q.isRequired)
                            QuestionType.NUMERIC -> Question.Numeric(q.id, q.description, _readOnly, q.isRequired)
                            QuestionType.DATETIME -> Question.DateTime(q.id, q.description, _readOnly, q.isRequired)
                            QuestionType.SINGLE_SELECT -> Question.SingleSelect(q.id, q.description, _readOnly, q.isRequired, q.options.map { o ->
                                QuestionOption(o.title, o.value)
                            })
                            QuestionType.MULTI_SELECT -> Question.MultiSelect(q.id, q.description, _readOnly, q.isRequired, q.options.map { o ->
                                QuestionOption(o.title, o.value)
                            })
                            QuestionType.NONE -> return@inner
                        }
                        items.add(
                            QuestionWithAnswer(
                                uiQuestion,
                                _answers.opt(q.id)
                            )
                        )
                    }
                }

            // drop the answers of questions that are no longer shown
            val shownIds = items.map { item -> item.question.id }
            // Visibility is checked before these answers are removed. A rule that depends on an
            // answer removed here only takes effect on the next `buildState` call.
            _questions.filterNot { q -> shownIds.contains(q.id) }.forEach { q ->
                _answers.remove(q.id)
            }
            // publish the new state
            _state.postValue(QuestionnaireState(items))
        }
    }

    /**
     * The state is rebuilt because every UI question copies `_readOnly` when it is made.
     */
    fun setReadOnly(readOnly: Boolean) {
        _readOnly = readOnly
        buildState()
    }

    /**
     * Returns a copy, so callers cannot change the internal list.
     */
    fun getCurrentQuestions() = _questions.toList()

    /**
     * Needs `_command` from an earlier load, or it reports an error. New answers are merged into
     * `_answers`, so answers not in the result are kept. `onFinish` runs only on success.
     */
    fun loadAnswers(answerId: String, onFinish: () -> Unit) {
        viewModelScope.launch {
            setLoading(true)
            try {
                val answers = doLoadAnswers(
                    _command ?: throw Throwable("Φορτώθηκε λάθος εντολή"),
                    _questions,
                    answerId
                )
                _answers.putAll(answers)
                buildState()
                onFinish()
            } catch (e: Throwable) {
                reportError(e)
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Rows with no questionId, an unknown question, a non-boolean BOOLEAN value, an unparseable
     * NUMERIC value or an unmatched SINGLE_SELECT value are skipped. Results are keyed by the
     * question's own id.
     */
    private suspend fun doLoadAnswers(
        command: QuestionsCommand,
        questions: List<QuestionData>,
        answerId: String
    ): Map<String, Any?> {
        val rows = repo.loadQuestionData(command.answers, mapOf("AnswerId" to answerId))
            .getOrThrow

        val result = mutableMapOf<String, Any?>()

        rows.forEach { row ->
            val questionId = row.opt("questionId") as String? ?: return@forEach
            val rawValue = row.opt("value") as String?
            var value: Any? = rawValue

            val question = questions.find { q -> q.id.equals(questionId, true) } ?: return@forEach
            when (question.type) {
                QuestionType.BOOLEAN -> {
                    if (!rawValue.isBool()) return@forEach
                    value = rawValue.isTrue()
                }
                QuestionType.NUMERIC -> if (rawValue?.toFloatOrNull() == null) return@forEach
                QuestionType.TEXT -> {}
                QuestionType.TEXT2 -> {}
                QuestionType.DATETIME -> {
                    value = if (value != null) {
                        rawValue.toDate()
                    } else {
                        null
                    }
                }
                QuestionType.SINGLE_SELECT -> value = question.options.firstOrNull { qo ->
                    qo.value == value
                }?.value ?: return@forEach
                QuestionType.MULTI_SELECT -> {
                    // Commas are added around the raw list so each option matches only as a whole
                    // item, ignoring case. For example "A,C" becomes ",A,C," and matches options A
                    // and C, kept in option order.
                    val wrappedValue = ",${if (value != null) rawValue else ""},"
                    val parsedValue = question.options.filter { qo ->
                        wrappedValue.contains(",${qo.value},", true)
                    }
                    value = parsedValue.map { qo -> qo.value }
                }
                QuestionType.NONE -> return@forEach
            }
            result[question.id] = value
        }

        return result
    }

    /**
     * Gives the saved form of an answer, and null when the question is unknown.
     */
    fun getDatabaseAnswer(questionId: String): Any? {
        val question = _questions.find { q -> q.id.equals(questionId, true) } ?: return null
        val value = _answers.opt(questionId)

        return when (question.type) {
            QuestionType.TEXT -> value as? String
            QuestionType.TEXT2 -> value as? String
            // Any value other than true, including no answer, becomes 0.
            QuestionType.BOOLEAN -> if (value == true) {
                1
            } else {
                0
            }
            // Whole numbers lose their decimal part. For example "3.0" gives "3", while "2.5"
            // stays "2.5".
            QuestionType.NUMERIC -> (value as? String)?.toFloatOrNull()?.let { f ->
                if (f == f.toInt().toFloat()) f.toInt().toString() else value as String
            }
            QuestionType.DATETIME -> (value as? Calendar)?.let {
                DateTimeUtils.formatDate(it, "yyyy-MM-dd")
            }
            QuestionType.SINGLE_SELECT -> question.options.firstOrNull { qo ->
                qo.value == value
            }?.value
            QuestionType.MULTI_SELECT -> {
                val parsedValue = question.options.filter { qo ->
                    (value as? List<*>)?.contains(qo.value) == true
                }
                // An empty selection joins to a blank string, which becomes null.
                parsedValue.joinToString(SEPARATOR, transform = QuestionsViewModelGetDatabaseAnswerClosure4).nullWhenBlank()
            }
            QuestionType.NONE -> null
        }
    }

    /**
     * `_answers` is copied into the snapshot, but `_params` is passed as the same map.
     */
    fun getSnapshot() = QuestionnaireSnapshot(_params, _answers.toMap())

    /**
     * The new params are used for this load only, and `_params` stays as it was. NotifyReady is
     * not posted again.
     */
    fun reload(newParams: List<PassedParamForCommand>) {
        loadData(_path, newParams.associate { p -> p.name to p.value }, false)
    }

    /**
     * The key may be wrapped in braces, so "{CustomerId}" is compared as "CustomerId". A reload
     * happens only when the key is the command's questionnaire field and the value differs from
     * the current "idSource", ignoring case.
     */
    fun newValueReceived(key: String, value: String?) {
        val oldValue = _params?.get(VALUE_PLACEHOLDER)?.toLower() ?: ""
        val field = key.trim('{', '}')

        val questionnaireField = _command?.questionnaireField

        if (field.equals(questionnaireField, true) && !oldValue.equals(value, true)) {
            _params?.put(VALUE_PLACEHOLDER, value)
            loadData(_path, _params)
        }
    }

    companion object {
        /**
         * Joins the option values of a MULTI_SELECT answer into its saved form.
         */
        const val SEPARATOR = ","
        /**
         * The param key that `loadData` needs before it loads the questions of a command that
         * names a questionnaire field.
         */
        private const val VALUE_PLACEHOLDER = "idSource"
    }
}
