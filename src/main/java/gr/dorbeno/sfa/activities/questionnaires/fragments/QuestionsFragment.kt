/*
 * Hosts the questionnaire list. The view model's state stream feeds question rows into
 * QuestionAdapter, and answers entered in the rows flow back to the view model through
 * answerSelected. The view model drives the screen with commands that open a date picker or signal
 * readiness to a callback the host registers. Public methods let a host read questions, answers
 * and snapshots, load saved answers, toggle read-only mode or reload with new parameters, and each
 * of them delegates to the view model.
 */
package gr.dorbeno.sfa.activities.questionnaires.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView

import gr.dorbeno.sfa.R
import gr.dorbeno.sfa.activities.core.CoreFragment
import gr.dorbeno.sfa.activities.questionnaires.adapters.QuestionAdapter
import gr.dorbeno.sfa.activities.questionnaires.commands.QuestionScreenCommand
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionData
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionnaireSnapshot
import gr.dorbeno.sfa.activities.questionnaires.model.QuestionnaireState
import gr.dorbeno.sfa.activities.questionnaires.viewmodels.QuestionsViewModel
import gr.dorbeno.sfa.commands.appcommands.QuestionsCommand
import gr.dorbeno.sfa.screens.base.BaseFragment
import gr.dorbeno.sfa.screens.base.ScreenCommand
import gr.dorbeno.sfa.screens.details.ReceiverFragment
import gr.dorbeno.sfa.ui.commands.PassedParamForCommand

import java.util.Calendar

class QuestionsFragment : CoreFragment<QuestionsViewModel>(), ReceiverFragment {
    companion object {
        fun newInstance(
            path: String,
            params: List<PassedParamForCommand>?,
            readOnly: Boolean = false
        ) = QuestionsFragment().apply {
            // The path, params and read-only flag travel in the arguments bundle so they survive
            // recreation, and path reads PATH back from it.
            arguments = bundleOf(
                PATH to path,
                PARAMS to params,
                READ_ONLY to readOnly
            )
        }

        const val ANSWER_ID = "AnswerId"
        const val PARAMS = "PARAMS"
        const val PATH = "PATH"
        const val READ_ONLY = "READ_ONLY"
    }

    override val layout = R.layout.fragment_questions
    override val vmClass = QuestionsViewModel::class.java

    /**
     * These are looked up on every access through requireView, so they throw if used before the
     * view exists or after it is destroyed.
     */
    private val questionsList: RecyclerView get() = requireView().findViewById(R.id.questions_list)
    private val loadingView: View get() = requireView().findViewById(R.id.loading)
    /**
     * The adapter is lazy so vm is touched only on first use, and every row's answer goes to
     * vm.answerSelected.
     */
    private val adapter by lazy { QuestionAdapter(vm::answerSelected) }

    private var fragmentReady: BaseFragment.OnFragmentReadyCallback? = null

    val path get() = arguments?.getString(PATH)

    override fun initializeView(state: Bundle?) {
        questionsList.adapter = adapter
    }

    override fun setUpObservers(vm: QuestionsViewModel) {
        observe(vm.loading) { loadingView.visibility = if (it) View.VISIBLE else View.GONE }
        observe(vm.state, ::updateState)
    }

    /**
     * Returns true when the command is handled here. NotifyReady counts as handled even when no
     * callback is registered, and any other command returns false.
     */
    override fun executeCommand(command: ScreenCommand) = when (command) {
        is QuestionScreenCommand.NotifyReady -> fragmentReady?.onFragmentReady(null)
            .let { true }
        is QuestionScreenCommand.GetNewDate -> {
            command.run {
                // With no stored date the picker opens on today. Calendar months are zero-based,
                // as DatePickerDialog expects and reports, so March goes in as 2 and comes back to
                // dateSelected as 2.
                val original = original ?: Calendar.getInstance()
                DatePickerDialog(
                    requireContext(), R.style.AppDateDialog,
                    { _, year, month, day ->
                        vm.dateSelected(questionId, year, month, day)
                    }, original[Calendar.YEAR], original[Calendar.MONTH],
                    original[Calendar.DATE]
                ).show()
            }
            true
        }
        else -> false
    }

    private fun updateState(state: QuestionnaireState) {
        adapter.submitList(state.questions)
    }

    fun addOnFragmentReadyCallback(callback: BaseFragment.OnFragmentReadyCallback) {
        this.fragmentReady = callback
    }

    fun getQuestions(): List<QuestionData> = vm.getCurrentQuestions()

    fun getAnswer(questionId: String): Any? = vm.getDatabaseAnswer(questionId)

    fun setReadOnly(readOnly: Boolean) {
        vm.setReadOnly(readOnly)
    }

    fun loadAnswers(answerId: String, onFinish: () -> Unit) {
        vm.loadAnswers(answerId, onFinish)
    }

    fun getValuesSnapshot(): QuestionnaireSnapshot = vm.getSnapshot()

    fun recreate(newParams: List<PassedParamForCommand>) {
        vm.reload(newParams)
    }

    override fun valueChanged(key: String?, value: String?) {
        // Null keys are dropped, but a null value is still forwarded.
        key?.let { vm.newValueReceived(it, value) }
    }

    fun getCommand(): QuestionsCommand? = vm.questionCommand
}
