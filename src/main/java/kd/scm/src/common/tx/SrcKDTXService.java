/*
 * Serves the distributed-transaction call that runs a configured data-handling task. execute
 * accepts only its one event and rebuilds the arguments from JSON. It then loads the task config
 * and passes the source bill key, the bill id and the extra parameters to
 * SrcTaskDataUtil.dispatchService, returning that call's result.
 */
package kd.scm.src.common.tx;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.KdtxService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.src.common.util.SrcTaskDataUtil;

/**
 * The sourcing application's distributed-transaction service. Event "srcProjectAuditAuto": runs the task config
 * of the PurDataHandleArgs (JSON in "dataHandleArgs") on its source bill; gives the task row.
 */
public class SrcKDTXService implements KdtxService {

    @Override
    public Object execute(CommonParam param) {
        // Any other event does nothing and returns null.
        if (!"srcProjectAuditAuto".equals(param.get("event"))) {
            return null;
        }
        PurDataHandleArgs args = SerializationUtils.fromJsonString((String) param.get("dataHandleArgs"),
                PurDataHandleArgs.class);
        // The config is looked up by the task config id the arguments carry, in SrcTaskDataUtil's
        // config entity.
        DynamicObject config = BusinessDataServiceHelper.loadSingle(args.getTaskConfigId(),
                SrcTaskDataUtil.CONFIG_ENTITY);
        return SrcTaskDataUtil.dispatchService(config, args.getSourceBillkey(), args.getSourceBillId(),
                args.getParams());
    }
}
