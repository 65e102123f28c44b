/*
 * Maps a ColumnInfo to its name, shaped to serve as a joinToString transform.
 */
package gr.dorbeno.sfa.data.db

internal object DBManagerImplBuildCreateTableClosure : Function1<ColumnInfo, CharSequence> {
    override fun invoke(it: ColumnInfo): CharSequence {
        return it.name
    }
}
