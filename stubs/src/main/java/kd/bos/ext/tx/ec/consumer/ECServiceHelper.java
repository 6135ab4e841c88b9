// Stand-in for the host platform's type: the distributed-transaction service. It records each call and runs nothing.
package kd.bos.ext.tx.ec.consumer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;

public class ECServiceHelper {
    public static final List<Object[]> CALLS = new ArrayList<>();

    public static Object execute(String cloudId, String appId, String serviceName, CommonParam param, DBRoute route,
            IDataEntityType entityType, List<Long> businessIds, boolean async) {
        CALLS.add(new Object[] {cloudId, appId, serviceName, param, route, entityType, businessIds, async});
        System.err.println("[ec] " + appId + "." + serviceName + " " + param);
        return null;
    }
}
