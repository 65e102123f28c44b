/*
 * Maps a ColumnInfo to its name after passing it through toLower.
 */
package gr.dorbeno.sfa.data.db

import gr.dorbeno.sfa.utils.toLower

internal object DatabaseImplPrepareStatementClosure3 : Function1<ColumnInfo, String> {
    override fun invoke(it: ColumnInfo): String {
        return it.name.toLower()
    }
}
