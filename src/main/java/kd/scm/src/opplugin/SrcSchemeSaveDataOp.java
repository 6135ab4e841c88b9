/*
 * After a scheme save, reads the entryentity rows of the first saved entity and turns their
 * primary keys into longs. It then loads the src_indexf7 records with those ids and saves them
 * again.
 */
package kd.scm.src.opplugin;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

public class SrcSchemeSaveDataOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        DynamicObjectCollection rows = billObjs[0].getDynamicObjectCollection("entryentity");
        // If the first entity has no entry rows, the index records are neither loaded nor saved.
        if (null == rows || rows.size() == 0) {
            return;
        }

        // Each entry row's primary key is taken as an index record id and converted to a long.
        List<Long> pkIds = rows.stream().map(e -> e.getPkValue()).map(PdsCommonUtils::object2Long).collect(Collectors.toList());
        //保存完成后重新加载分录对应的指标并再保存一次
        String selectFields = DynamicObjectUtil.getSelectfields("src_indexf7" , false);

        // Matches ids in the list, so an entry with no index record of the same id loads nothing.
        QFilter qfilter = new QFilter("id","in",pkIds);
        DynamicObject[] indexObjs = BusinessDataServiceHelper.load("src_indexf7",
                selectFields,qfilter.toArray());
        PdsCommonUtils.saveDynamicObjects(indexObjs);

    }


}
