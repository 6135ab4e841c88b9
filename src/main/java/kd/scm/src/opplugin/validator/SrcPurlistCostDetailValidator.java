package kd.scm.src.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 *
 *
 * @Description 校验招标清单成本明细必填
 */
public class SrcPurlistCostDetailValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        // 获取成本明细启用规则
        String isEnableCostDetail = PdsCostDetailUtils.isEnableCostDetail(billObj.getDynamicObject("projectf7"));
        if ("1".equals(isEnableCostDetail) || "2".equals(isEnableCostDetail)) {
            DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
            // An empty line table passes.
            if (rows.size() == 0) {
                return;
            }
            String pentitykey = billObj.getString("pentitykey");
            // index counts only checked lines, so skipped lines use up no number; with lines
            // [discarded, missing detail], the second line is reported as item 1.
            int index = 0;// 实际的校验的标的数量
            StringBuilder message = new StringBuilder();
            for (DynamicObject row : rows) {
                String entryStatus = row.getString("entrystatus");
                // 已弃标或状态为H/I/J的标的不需要校验
                if (row.getBoolean("isdiscarded") || "H".equals(entryStatus)
                        || "I".equals(entryStatus) || "J".equals(entryStatus)) {
                    continue;
                }
                if (isInvalidCostDetail(row, isEnableCostDetail, pentitykey)) {
                    message.append(buildMessage(row, index));
                }
                index++;
            }
            if (StringUtils.isNotBlank(message.toString())) {
                context.setSucced(false);
                context.setMessage(message.toString());
            }
        }
    }

    private boolean isInvalidCostDetail(DynamicObject row, String isEnableCostDetail, String pentitykey) {
        // In a supplier scene only the costdetail flag is checked, even under rule "2". Elsewhere,
        // rule "1" checks the costdetail flag and rule "2" checks that a cost model is chosen,
        // where id 0 means none.
        if (isSupplierScene(row, pentitykey)) {
            // 供应商场景下需要校验成本明细
            return "0".equals(row.getString("costdetail"));
        }
        // 其他场景根据不同的启用规则做不同的校验
        // 1-需要录入成本明细
        // 2-需要录入成本模型
        return "1".equals(isEnableCostDetail) && "0".equals(row.getString("costdetail"))
                || "2".equals(isEnableCostDetail) && row.getLong("costmodel.id") == 0L;
    }

    private boolean isSupplierScene(DynamicObject row, String pentitykey) {
        String billType = row.getString("billtype");
        // Line bill types "2" and "4" count as supplier scenes, as does any bill whose owner
        // entity is a tender or quote bill.
        if ("2".equals(billType) || "4".equals(billType)) {
            return true;
        } else {
            return "tnd_tenderbill".equals(pentitykey) || "tnd_quotebill".equals(pentitykey);
        }
    }

    /**
     * 
     * @Description 构建提示词
     * @param row
     * @param index
     * @return
     */
    private StringBuilder buildMessage(DynamicObject row, int index) {
        StringBuilder sb = new StringBuilder();
        // MessageFormat renders the number with locale grouping, so item 1000 prints as 1,000.
        sb.append(MessageFormat.format(
                ResManager.loadKDString("标的{0}：成本明细未处理。", "SrcPurlistCostDetailValidator_1", "scm-src-opplugin", new Object[0]),
                index + 1));
        sb.append('\n');
        return sb;
    }
}
