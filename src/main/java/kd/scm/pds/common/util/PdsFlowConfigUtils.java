/*
 * Finds the sourcing flow behind a bill and checks whether that flow includes a given business
 * node. The private lookup first tries the flow reference on the bill, then the one through
 * projectf7, then the one through project. As a last step it queries the project whose id equals
 * the bill's key, and the first non-zero id wins.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Sourcing flow configuration (pds_flowconfig: node entries "entrynode" with the node "biznode").
 */
public class PdsFlowConfigUtils {

    /**
     * Whether the sourcing flow of the bill contains the node with that number (e.g.
     * "src_publishnotice"). The flow is the bill's srctype, else its project's srctype (projectf7 /
     * project, or the project sharing the bill's id).
     */
    public static boolean existsSpecificNode(DynamicObject billObj, String nodeNumber) {
        long flowId = getFlowId(billObj);
        // No flow means no node, so the answer is false without a query.
        if (flowId == 0L) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", flowId).and("entrynode.biznode.number", "=", nodeNumber);
        return QueryServiceHelper.exists("pds_flowconfig", filter.toArray());
    }

    private static long getFlowId(DynamicObject billObj) {
        long flowId = billObj.getLong("srctype.id");
        if (flowId == 0L) {
            flowId = billObj.getLong("projectf7.srctype.id");
        }
        if (flowId == 0L) {
            flowId = billObj.getLong("project.srctype.id");
        }
        // This last step covers node bills that share the project's primary key.
        if (flowId == 0L && billObj.getPkValue() != null) {
            DynamicObject project = QueryServiceHelper.queryOne("src_project", "srctype.id",
                    new QFilter("id", "=", billObj.getPkValue()).toArray());
            flowId = project == null ? 0L : project.getLong("srctype.id");
        }
        return flowId;
    }
}
