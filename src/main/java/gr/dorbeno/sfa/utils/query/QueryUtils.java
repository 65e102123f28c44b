/*
 * Replaces $$-delimited tokens in query text with the company, company-site or warehouse id from
 * AppSettings, or with a fresh random UUID. Text without "$$" is returned untouched, and tokens
 * naming none of these are left in place.
 */
package gr.dorbeno.sfa.utils.query;

import gr.dorbeno.sfa.utils.appparams.AppSettings;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryUtils {

    public static String resolveQuery(String query) {
        if (!query.contains("$$"))
            return query;
        return resolveQueryFilter(query, "$$");
    }

    private static String resolveQueryFilter(String query, String delimiter) {

        // The reluctant .*? makes each match stop at the next delimiter, so "$$A$$ x $$B$$" yields
        // two matches instead of one spanning both.
        Pattern pattern = Pattern.compile(Pattern.quote(delimiter) + "(.*?)" + Pattern.quote(delimiter));
        Matcher matcher = pattern.matcher(query);

        // The matcher walks the original text while query is rewritten. Each replace swaps every
        // occurrence of the matched token, so a repeated newGID token gets one UUID shared by all
        // its occurrences.
        while (matcher.find()) {
            if (matcher.group().contains("CompanyId"))
                query = query.replace(matcher.group(), AppSettings.instance().getCompanyId());
            else if (matcher.group().contains("CompanySiteId"))
                query = query.replace(matcher.group(), AppSettings.instance().getCompanySiteId());
            else if (matcher.group().contains("WarehouseId"))
                query = query.replace(matcher.group(), AppSettings.instance().getWarehouseId());
            else if (matcher.group().contains("newGID"))
                query = query.replace(matcher.group(), UUID.randomUUID().toString());
        }

        return query;
    }

}
