/*
 * Applies an approved expert award or punishment bill to the expert it names, or handles the
 * unaudit of such a bill. process reloads the bill from the database and puts it back into the
 * context. It stops when the bill has no grade, then loads the expert, but only if that expert is
 * enabled. updateExpert sends the "audit" operation key to auditHandle and every other key to
 * unAuditHandle, then saves the expert on both paths. Audit writes the bill reference, source
 * type, grade and pause period onto the expert; unaudit only writes a log entry, and only when the
 * expert's latest source is this same bill.
 */
package kd.scm.src.opplugin.audithandle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.enums.EvaluateGradeEnums;
import kd.scm.pds.common.expertitem.PdsExpertItemUtils;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <p>专家奖励/处罚单审核或取消审核时更新供应商专家信息
 */
public class SrcExpertAwardOrPunishHandler implements IExtPluginHandler {
    
    private static final long serialVersionUID = 1L;

    @Override
    public void process(ExtPluginContext context) {

        // The bill is reloaded by its id and entity name, so the grade, expert and other field
        // reads below use the stored data. The context then carries the reloaded object for every
        // later step.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(context.getBillId(), context.getBillObj().getDataEntityType().getName());
        context.setBillObj(billObj);

        //未设置等级则不处理
        if (null == context.getBillObj().get("grade")) {
            return;
        }

        //获取绑定的专家信息
        DynamicObject expertObj = getExpertObj(context);
        // Null means no enabled expert has the bill's expert id, for example when that expert is
        // disabled, so nothing is saved.
        if (null == expertObj) {
            return;
        }

        //更新专家状态信息或者操作日志
        updateExpert(context, expertObj);

    }

    /**
     * 根据操作类型更新专家信息并保存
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
     * <p>奖罚单审核统一处理
     *
     * @param billObj   奖罚单
     * @param expertObj 专家信息
     */
    public void auditHandle(DynamicObject billObj, DynamicObject expertObj) {

        // 记录专家变更日志
        PdsExpertItemUtils.expertUpdateLog(expertObj, "audit");

        // The expert's fields are set only after the audit log call above.
        expertObj.set("evaluatedate", TimeServiceHelper.now());

        // Any entity other than src_expertaward is handled as a punishment bill.
        if ("src_expertaward".equals(billObj.getDataEntityType().getName())) {

            expertObj.set("expertaward", SrmCommonUtil.getPkValue(billObj));
            expertObj.set("srcbilltype", "2"); //单据类型（1.供应商评估 2.专家奖励 3.专家处罚）

        } else {

            // 专家处罚单
            expertObj.set("expertpunish", SrmCommonUtil.getPkValue(billObj));
            expertObj.set("srcbilltype", "3");
        }

        // The grade id is copied even when the pause and disable rules below do not apply.
        expertObj.set("evaluategrade", billObj.getLong("grade.id"));

        Object valueObj = billObj.get("grade.paramvalue");

        // The grade parameter holds a month count: "3" pauses the expert from now until now plus 3
        // months. A blank value clears both pause dates, and text that is not an integer throws
        // NumberFormatException.
        if (!StringUtils.isBlank(valueObj)) {

            int month = Integer.parseInt(valueObj.toString());

            expertObj.set("pausefrom", TimeServiceHelper.now());
            expertObj.set("pauseto", DateUtil.addMonth(TimeServiceHelper.now(), month));

        } else {
            expertObj.set("pausefrom", null);
            expertObj.set("pauseto", null);
        }

        // Only the terminate grade disables the expert; every other grade leaves enable as it was.
        if (EvaluateGradeEnums.TERMINATE.getId() == billObj.getLong("grade.id")) {
            expertObj.set("enable", "0"); //淘汰后设为停用
        }

    }

    /**
     * <p>奖罚单取消审核统一处理
     *
     * @param billObj   奖罚单
     * @param expertObj 专家信息
     */
    public void unAuditHandle(DynamicObject billObj, DynamicObject expertObj) {

        // Unaudit is allowed only when the expert's last recorded source is this bill: type "2"
        // with a matching award id, or type "3" with a matching punishment id. If another bill has
        // updated the expert since, no log is written.
        boolean isAllowUnAudit = false;
        if ("src_expertaward".equals(billObj.getDataEntityType().getName())) {

            isAllowUnAudit = "2".equals(expertObj.getString("srcbilltype")) && SrmCommonUtil.getPkValue(billObj) == expertObj.getLong("expertaward.id");
        } else {

            isAllowUnAudit = "3".equals(expertObj.getString("srcbilltype")) && SrmCommonUtil.getPkValue(billObj) == expertObj.getLong("expertpunish.id");
        }

        // Only the log call runs here; the expert's fields are not changed, though updateExpert
        // still saves the object.
        if (isAllowUnAudit) {

            PdsExpertItemUtils.expertUpdateLog(expertObj, "unaudit");
        }

    }

    /**
     * 根据奖罚单中的专家查询可用的供应商专家信息
     *
     * @param context 扩展的上下文
     * @return 可用的供应商专家信息
     */
    public DynamicObject getExpertObj(ExtPluginContext context) {

        // The filter matches the bill's expert id and requires enable = "1", so a disabled expert
        // yields null.
        QFilter qfilters = new QFilter("id", "=", context.getBillObj().getLong("expert.id"));
        qfilters.and("enable", "=", "1");

        // Loads the fields that DynamicObjectUtil lists for the src_expert entity.
        String selectFields = DynamicObjectUtil.getSelectfields("src_expert", false);
        return BusinessDataServiceHelper.loadSingle("src_expert", selectFields, qfilters.toArray());
    }
}
