/*
 * Maps each column to a ? placeholder, giving one bound parameter per column.
 */
package gr.dorbeno.sfa.data.db

internal object DatabaseImplPrepareStatementClosure4 : Function1<ColumnInfo, String> {
    override fun invoke(it: ColumnInfo): String {
        return "?"
    }
}
