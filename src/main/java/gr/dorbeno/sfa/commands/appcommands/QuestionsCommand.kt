/*
 * Describes a questionnaire as a title, four ViewEntity sources for questions, sequence, groups
 * and answers, a list of SaveScriptCommand trees and an optional questionnaire field, and carries
 * them through a Parcel. After the base class state, writeToParcel and the Parcel constructor use
 * the same order: title, questionnaireField, the four entities, then a counted list of scripts.
 */
package gr.dorbeno.sfa.commands.appcommands

import android.os.Parcel
import android.os.Parcelable
import gr.dorbeno.sfa.commands.appcommands.components.CommandParameter
import gr.dorbeno.sfa.commands.appcommands.components.viewentity.ViewEntity

class QuestionsCommand : AppCommand {

    val title: String
    val questions: ViewEntity
    val sequence: ViewEntity?
    val groups: ViewEntity
    val answers: ViewEntity
    val saveScript: List<SaveScriptCommand>
    val questionnaireField: String?

    constructor(
        path: String,
        title: String,
        params: List<CommandParameter>,
        questions: ViewEntity,
        sequence: ViewEntity?,
        groups: ViewEntity,
        answers: ViewEntity,
        saveScript: List<SaveScriptCommand>,
        questionnaireField: String?
    ) : super(path) {
        this.title = title
        this.questions = questions
        this.sequence = sequence
        this.groups = groups
        this.answers = answers
        this.saveScript = saveScript
        // The inherited commandParams are replaced, not appended to, so only the given params
        // remain.
        this.commandParams.clear()
        this.commandParams.addAll(params)
        this.questionnaireField = questionnaireField
    }

    constructor(parcel: Parcel) : super(parcel) {
        title = parcel.readString() ?: ""

        questionnaireField = parcel.readString()

        // Any entity read back as null becomes ViewEntity(""), so sequence is non-null after a
        // round trip even if it was null before.
        questions = parcel.readParcelable(ViewEntity::class.java.classLoader)
            ?: ViewEntity("")

        sequence = parcel.readParcelable(ViewEntity::class.java.classLoader)
            ?: ViewEntity("")

        groups = parcel.readParcelable(ViewEntity::class.java.classLoader)
            ?: ViewEntity("")

        answers = parcel.readParcelable(ViewEntity::class.java.classLoader)
            ?: ViewEntity("")

        saveScript = mutableListOf<SaveScriptCommand>()
            .apply {
                // The count comes first; an entry whose class is not SaveScriptCommand is dropped,
                // so the list can end up shorter than the count.
                repeat(parcel.readInt()) {
                    (parcel.readParcelable<Parcelable>(SaveScriptCommand::class.java.classLoader) as? SaveScriptCommand)
                        ?.let {
                            add(it)
                        }
                }
            }
            .toList()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        writeParcel(dest)
        dest.writeString(title)

        dest.writeString(questionnaireField)
        dest.writeParcelable(questions, flags)
        dest.writeParcelable(sequence, flags)
        dest.writeParcelable(groups, flags)

        dest.writeParcelable(answers, flags)

        dest.writeInt(saveScript.size)
        saveScript.forEach {
            // writeParcelable records the class name ahead of the data, which lets readParcelable
            // find SaveScriptCommand.CREATOR through the class loader.
            dest.writeParcelable(it, flags)
        }
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<QuestionsCommand> {
        override fun createFromParcel(parcel: Parcel): QuestionsCommand {
            return QuestionsCommand(parcel)
        }

        override fun newArray(size: Int): Array<QuestionsCommand?> {
            return arrayOfNulls(size)
        }
    }
}
