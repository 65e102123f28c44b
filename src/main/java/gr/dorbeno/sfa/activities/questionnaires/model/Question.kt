/*
 * Models each kind of question as a subclass of one sealed base, so a `when` over a Question must
 * cover every kind. Each subclass re-declares the shared fields and passes a fixed type code to
 * the base constructor, so a question's kind and its type code cannot disagree. Only the two
 * select kinds also carry a list of options.
 */
package gr.dorbeno.sfa.activities.questionnaires.model

/**
 * The type is a plain val that no subclass overrides, so it is always the code its subclass passes
 * in.
 */
sealed class Question(
    open val id: String,
    open val title: String,
    open val readOnly: Boolean,
    open val required: Boolean,
    val type: Int
) {

    /**
     * Group passes the literal 0 as its type code, not a QuestionType value like the other kinds.
     */
    data class Group(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean
    ) : Question(id, title, readOnly, required, 0)

    data class Text(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean
    ) : Question(id, title, readOnly, required, QuestionType.TEXT.value)

    data class Bool(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean
    ) : Question(id, title, readOnly, required, QuestionType.BOOLEAN.value)

    data class Numeric(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean
    ) : Question(id, title, readOnly, required, QuestionType.NUMERIC.value)

    data class DateTime(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean
    ) : Question(id, title, readOnly, required, QuestionType.DATETIME.value)

    /**
     * Data class equality compares these primary-constructor fields, including options, but not
     * type.
     */
    data class SingleSelect(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean,
        val options: List<QuestionOption>
    ) : Question(id, title, readOnly, required, QuestionType.SINGLE_SELECT.value)

    data class MultiSelect(
        override val id: String,
        override val title: String,
        override val readOnly: Boolean,
        override val required: Boolean,
        val options: List<QuestionOption>
    ) : Question(id, title, readOnly, required, QuestionType.MULTI_SELECT.value)

}
