/*
 * Handles the delete operation for negotiation bills. Inside the transaction, for each bill whose
 * project has cost detail enabled, it finds the purchase-list entries whose parentid is the bill's
 * id and deletes their cost details. At transaction end it recomputes each bill's project open
 * status.
 */
package kd.scm.src.opplugin;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;

/**
 * 寻源议价单删除操作插件
 */
public class SrcNegotiateBillDeleteOp extends AbstractOperationServicePlugIn {
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The project id is the only field requested, and both hooks read it through this dotted
        // path.
        e.getFieldKeys().add("project.id");
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args){
        super.beginOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            long projectId = billObj.getLong("project.id");
            long billId = billObj.getLong("id");
            
            // The returned flag means disabled only when it equals "0". Any other value, null
            // included, counts as enabled and is passed unchanged to the delete call.
            String isEnableCostDetail = PdsCostDetailUtils.isEnableCostDetail(projectId);
            //项目已启用构成明细
            if (!"0".equals(isEnableCostDetail)) {
                //查询本单据对应的采购清单分录
                QFilter purlistFilter = new QFilter("project", "=", projectId).and("parentid", "=", String.valueOf(billId));
                DynamicObjectCollection rows = QueryServiceHelper.query("src_purlistf7", "id",
                    purlistFilter.toArray());
                // Collecting into a set drops duplicate ids, and with no matching rows an empty
                // set is passed on.
                Set<String> entryIds = rows.stream().map(e -> e.getString("id")).collect(Collectors.toSet());
                
                //删除构成明细
                PdsCostDetailUtils.deleteCostByEntryIds(projectId, entryIds, isEnableCostDetail);
            }
        }
    }

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs args) {
		 // Recomputes the status once per bill, so a project shared by several deleted bills is
		 // recomputed more than once.
		 DynamicObject[] billObjs = args.getDataEntities();
	        for (DynamicObject billObj : billObjs) {
	        	long projectId = billObj.getLong("project.id");
	        	SrcBidOpenFacade.setProjectOpenStatus(projectId);
	    	}
	}
}
