/*
 * Keeps one process-wide map from view name to ViewEntity.QueryInfo, created on the first
 * getInstance call. cacheQueryInfo replaces any earlier entry for a view, and getQueryInfo returns
 * null for an unknown key.
 */
package gr.dorbeno.sfa.commands.appcommands.components.viewentity;

import java.util.HashMap;

class QueryInfoCacher {
    private static QueryInfoCacher instance;
    HashMap<String, ViewEntity.QueryInfo> mInfos;

    public static QueryInfoCacher getInstance() {
        if (instance == null) {
            instance = new QueryInfoCacher();
        }
        return instance;
    }

    private QueryInfoCacher() {
        mInfos = new HashMap<>();
    }

    public ViewEntity.QueryInfo getQueryInfo(String key) {
        if (mInfos.containsKey(key)) {
            return mInfos.get(key);
        }
        return null;
    }

    public void cacheQueryInfo(String view, ViewEntity.QueryInfo queryInfo) {
        mInfos.put(view, queryInfo);
    }
}
