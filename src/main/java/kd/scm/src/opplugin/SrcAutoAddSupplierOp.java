/*
 * After audit, suppliers are added automatically to bills whose source class number is C011402 and
 * that have supplier invitation records. For each such bill, an unsaved src_addsupplier object is
 * built from the bill and its invitations and passed to SrcAddSupplierFacade.addSupplier. After
 * unaudit, the same check selects bills whose src_purlistf7 rows of bill type 2 are deleted.
 * isAutoAddSupplier gates both paths, and createAddSupplierObj fills the header before
 * createEntryEntity adds the rows.
 */
package kd.scm.src.opplugin;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.src.opplugin.addsupplier.SrcAddSupplierFacade;

/**
 *
 * 对接寻源单据，审核后自动添加供应商
 *
 */
public class SrcAutoAddSupplierOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // sourceclass is needed for the sourceclass.number check, and id gives the primary key
        // used in every query.
        evt.getFieldKeys().add("id");
        evt.getFieldKeys().add("sourceclass");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        String opKey = args.getOperationKey();
        switch (opKey) {
            case "audit":
                autoAddSupplier(args);
                break;
            case "unaudit":
                autoDeletePurlist(args);
                break;
            default:
                break;
        }
    }

    private void autoAddSupplier(EndOperationTransactionArgs evt) {
        DynamicObject[] billObjs = evt.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            if (isAutoAddSupplier(billObj)) {
                DynamicObject addSupplierObj = createAddSupplierObj(billObj);
                SrcAddSupplierFacade.addSupplier(addSupplierObj);
            }
        }
    }

    private void autoDeletePurlist(EndOperationTransactionArgs evt) {
        DynamicObject[] billObjs = evt.getDataEntities();
        for (DynamicObject billObj : billObjs) {
            if (isAutoAddSupplier(billObj)) {
                QFilter qfilter = new QFilter("project", "=", SrmCommonUtil.getPkValue(billObj));
                qfilter.and("billtype", "=", "2");
                // Deletion is limited to rows of the bill's project with billtype 2; other
                // purchase list rows stay.
                DeleteServiceHelper.delete("src_purlistf7", qfilter.toArray());
            }
        }
    }

    private boolean isAutoAddSupplier(DynamicObject billObj) {
        // Any other source class, including a missing one, ends the check before the database is
        // queried.
        String sourceclass = billObj.getString("sourceclass.number");
        if (!"C011402".equals(sourceclass)) {
            return false;
        }
        QFilter qfilter = new QFilter("billid", "=", SrmCommonUtil.getPkValue(billObj));
        if (QueryServiceHelper.exists("src_supplierinvite", qfilter.toArray())) { // 存在供应商邀请记录
            return true;
        }
        return false;
    }

    private DynamicObject createAddSupplierObj(DynamicObject billObj) {
        DynamicObject addSupplierObj = BusinessDataServiceHelper.newDynamicObject("src_addsupplier");
        // The header marks the target as src_decision for turn 1 and uses the audited bill as both
        // the project and the billid source.
        addSupplierObj.set("entityname", "src_decision");
        addSupplierObj.set("project", billObj);
        addSupplierObj.set("billid", SrmCommonUtil.getPkValue(billObj));
        addSupplierObj.set("turns", "1");
        createEntryEntity(billObj, addSupplierObj);
        return addSupplierObj;
    }

    private void createEntryEntity(DynamicObject billObj, DynamicObject addSupplierObj) {
        long projectId = SrmCommonUtil.getPkValue(billObj);
        QFilter supplierFilter = new QFilter("billid", "=", projectId);
        DynamicObjectCollection supplierRows = QueryServiceHelper.query("src_supplierinvite", "suppliertype,supplier.id", supplierFilter.toArray());
        // Collecting into a set removes duplicates: invitations with suppliers 11, 11 and 12 give
        // {11, 12}.
        Set<Long> supplierIds = supplierRows.stream().map(e -> e.getLong("supplier.id")).collect(Collectors.toSet());

        QFilter purlistFilter = new QFilter("project", "=", projectId);
        // Only purchase list rows of the project with no supplier set (id 0) are loaded.
        purlistFilter.and("supplier", "=", 0l);
        String selectFields = DynamicObjectUtil.getSelectfields("src_purlistf7", false);
        DynamicObject[] purlistObjs = BusinessDataServiceHelper.load("src_purlistf7", selectFields, purlistFilter.toArray());
        DynamicObjectCollection rows = addSupplierObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject purlistObj : purlistObjs) {
            DynamicObject row = rows.addNew();
            row.set("purlist", purlistObj);
            // Every entry row gets the full set of invited suppliers, so three empty rows and
            // suppliers {11, 12} give three rows each holding 11 and 12.
            MultiBasedataUtils.setMultiBasedataForEntryRow(row, supplierIds, "supplier");
        }
    }
}
