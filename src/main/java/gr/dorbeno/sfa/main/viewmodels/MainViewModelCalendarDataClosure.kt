package gr.dorbeno.sfa.main.viewmodels

import java.util.Calendar

internal object MainViewModelCalendarDataClosure: (Calendar?, String?) -> Pair<Calendar, String>? {
    /**
     * A null calendar gives null; a null company id becomes an empty string, so a non-null pair always
     * has both parts.
     */
    override fun invoke(calendar: Calendar?, companyId: String?) = calendar?.to(companyId ?: "")
}
