/*
 * Applies an approved expert qualification bill to its expert's aptitude entries, or removes the
 * matching entry on unaudit. process reloads the bill by id and entity name and stops unless
 * "ischanged" is true. It then loads the expert by the bill's expert id and calls updateExpert.
 * The "audit" key goes to auditHandle, which overwrites a matching aptitude row or adds a new one.
 * Any other key goes to unAuditHandle, which drops the row this bill created. The expert is saved
 * after either path.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>供应商专家资质单审核/取消审核时,更新引用的供应商专家资质信息
 */
public class SrcExpertTrainHandler implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // Reloading replaces the bill in the context, so the check and the field copies below read
        // stored values.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), context.getBillObj().getDataEntityType().getName());
        context.setBillObj(billObj);

        //检查是否需要更新供应商专家信息
        if (!context.getBillObj().getBoolean("ischanged")) {
            return;
        }

        //获取绑定的专家信息
        DynamicObject expertObj = getExpertObj(context);
        // If no expert has that id, the result is null and the handler stops. Unlike the
        // evaluation handlers, no enable filter is applied.
        if (null == expertObj) {
            return;
        }

        //更新专家资质信息
        updateExpert(context, expertObj);

    }

    /**
     * 根据操作类型更新专家资质信息并保存
     *
     * @param context   扩展的上下文
     * @param expertObj 专家信息
     */
    public void updateExpert(ExtPluginContext context, DynamicObject expertObj) {

        DynamicObject billObj = context.getBillObj();

        //审核
        if ("audit".equals(context.getOperationKey())) {

            auditHandle(billObj, expertObj);

        } else {

            //取消审核
            unAuditHandle(billObj, expertObj);
        }

        //保存数据
        PdsCommonUtils.saveDynamicObjects(expertObj);
    }

    /**
     * <p>审核时将单据资质写入专家资质分录,已有相同资质则覆盖
     *
     * @param billObj   资质单
     * @param expertObj 专家信息
     */
    public void auditHandle(DynamicObject billObj, DynamicObject expertObj) {

        DynamicObjectCollection rows = expertObj.getDynamicObjectCollection("entry_aptitude");

        //按资质类型、名称、编号匹配已有行
        DynamicObject newRow = null;
        // A row matches only when its type id, name and number all equal the bill's. For example,
        // the same type and name with a new number adds a new row.
        for (DynamicObject row : rows) {

            if (row.getLong("aptitudetype.id") == billObj.getLong("aptitudetype.id")
                && row.getString("aptitudename").equals(billObj.getString("aptitudename"))
                && row.getString("aptitudenumber").equals(billObj.getString("aptitudenumber"))) {

                newRow = row;
                // The loop stops at the first match, so only one row is overwritten.
                break;
            }
        }

        // A new row gets its primary key before its fields are filled.
        if (null == newRow) {

            newRow = rows.addNew();
            PdsCommonUtils.setPrimaryKey(newRow);
        }

        // The bill id is stored on the row, and unAuditHandle later finds the row by this
        // reference.
        newRow.set("experttrain", SrmCommonUtil.getPkValue(billObj));
        newRow.set("aptitudetype", billObj.getLong("aptitudetype.id"));
        newRow.set("aptitudename", billObj.getString("aptitudename"));
        newRow.set("aptitudenumber", billObj.getString("aptitudenumber"));
        newRow.set("issueorg", billObj.getString("issueorg"));
        newRow.set("aptitudegrade", billObj.getString("aptitudegrade"));
        newRow.set("issuedate", billObj.getDate("issuedate"));
        newRow.set("dateto", billObj.getDate("dateto"));
        newRow.set("aptitudenote", billObj.getString("aptitudenote"));

        //复制附件信息
        newRow.set("aptitude_fj", PdsCommonUtils.cloneAttachment(billObj, "aptitude_fj"));

    }

    /**
     * <p>取消审核时删除由该单据生成的专家资质行
     *
     * @param billObj   资质单
     * @param expertObj 专家信息
     */
    public void unAuditHandle(DynamicObject billObj, DynamicObject expertObj) {

        DynamicObjectCollection rows = expertObj.getDynamicObjectCollection("entry_aptitude");

        for (DynamicObject row : rows) {

            // Rows are found by the bill id stored in experttrain; rows written by other bills
            // stay in place.
            if (row.getLong("experttrain.id") == billObj.getLong("id")) {

                rows.remove(row);
                // break ends the loop right after the removal, so iteration never continues over
                // the changed collection and at most one row is removed.
                break;
            }
        }

    }

    /**
     * 直接获取绑定的供应商的专家信息
     * @param context 扩展的上下文
     * @return 专家信息
     */
    public DynamicObject getExpertObj(ExtPluginContext context) {

        // Loads the expert by its id alone.
        return BusinessDataServiceHelper.loadSingle(context.getBillObj().getLong("expert.id"), "src_expert");
    }

}
