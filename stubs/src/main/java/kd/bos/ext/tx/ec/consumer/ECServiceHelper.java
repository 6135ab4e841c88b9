// Stand-in for the host platform's type: the distributed-transaction service. It calls, synchronously, the
// application service registered for the app and service name (registrations/ecservices.properties,
// <app>.<service>=<class>) and gives its result.
package kd.bos.ext.tx.ec.consumer;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.KdtxService;
import kd.bos.stub.Registry;

public class ECServiceHelper {
    public static Object execute(String cloudId, String appId, String serviceName, CommonParam param, DBRoute route,
            IDataEntityType entityType, List<Long> businessIds, boolean async) {
        List<KdtxService> services = Registry.instances("ecservices", appId + "." + serviceName);
        if (services.isEmpty()) {
            throw new IllegalStateException("no service " + appId + "." + serviceName);
        }
        return services.get(0).execute(param);
    }
}
