/*
 * Lazily loads and caches the current user's resource id and mediator role id from the local
 * database, and resolves the placeholders @resourceId and @mediatorRoleId to those values. Both
 * getters call checkPersonnelValues first, which queries only while either value is still null.
 * getCompanyTIN reads the company id from AppSettings and looks up that company's TIN on every
 * call.
 */
package gr.dorbeno.sfa.utils.appparams;

import gr.dorbeno.sfa.data.prefs.IPreferences;
import gr.dorbeno.sfa.db.utils.SingleLineQueryResult;
import gr.dorbeno.sfa.utils.log.LogCat;

public class AppParams {

    /**
     * Created on the first getInstance call; the cached ids live on this instance.
     */
    private static AppParams appParams;

    private String resourceId;
    private String mediatorRoleId;

    private AppParams() {
    }

    public static AppParams getInstance() {
        if (appParams == null) {
            appParams = new AppParams();
        }
        return appParams;
    }

    public String getResourceId() {
        checkPersonnelValues();
        return appParams.resourceId;
    }

    public String getMediatorRoleId() {
        checkPersonnelValues();
        return appParams.mediatorRoleId;
    }

    private void checkPersonnelValues() {
        // Once both values are found, the query is skipped. If the query returns no row or throws,
        // the fields stay null, the getters return null, and the next call queries again.
        if (appParams.mediatorRoleId == null || appParams.resourceId == null) {
            SingleLineQueryResult singleLineQueryResult = new SingleLineQueryResult();
            try {
                singleLineQueryResult.executeQuery("select personnel.MediatorRoleId, user.ResourceId\n" +
                        "from user\n" +
                        "    inner join Resources on user.ResourceId = Resources.ResourceId \n" +
                        "    inner join Personnel on Resources.ERPLinkId = personnel.MediatorId\n" +
                        "where user.LoginName = (select u.LoginName from User u) and personnel.RoleTypeId = 2", "MediatorRoleId", "ResourceId");
                if (singleLineQueryResult.hasData()) {
                    appParams.mediatorRoleId = singleLineQueryResult.getString("MediatorRoleId");
                    appParams.resourceId = singleLineQueryResult.getString("ResourceId");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String resolve(String s) {
        // Switching on a String requires s to be non-null. Any string other than the two
        // placeholders gives null.
        switch (s) {
            case "@resourceId":
                return getResourceId();
            case "@mediatorRoleId":
                return getMediatorRoleId();
        }
        LogCat.log(()->"resolve: FROM DB");
        return null;
    }

    public String getCompanyTIN(){
        IPreferences appSettings = AppSettings.instance();
        SingleLineQueryResult companyResult = new SingleLineQueryResult();
        // Quotes are doubled so the id cannot break out of the SQL literal
        String companyId = String.valueOf(appSettings.getCompanyId()).replace("'", "''");
        String query = "SELECT TIN FROM Companies c WHERE c.CompanyId='" + companyId +"'";
        return companyResult.executeQuerySingleColumn(query);
    }
}
