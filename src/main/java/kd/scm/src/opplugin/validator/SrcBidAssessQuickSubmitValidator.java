/*
 * Checks a quick bid-assessment result bill before it is submitted. It takes the winning suppliers
 * from the bill's decision-summary component and fails if any of them has no row in the bill's
 * entry. It then checks each supplier row's total score range. Last, it looks for repeated rows,
 * using a key that depends on the scheme's summary type. Rows without a supplier are ignored in
 * every step. The missing-supplier failure returns before the later checks, so the range and
 * duplicate checks can each call getUnSuccedResult in the same run.
 */
package kd.scm.src.opplugin.validator;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @Description 报价比选结果单据提交前校验--供应商必须全部录入
 */
public class SrcBidAssessQuickSubmitValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObjectCollection rows = context.getBillObj()
                .getDynamicObjectCollection("entryentity");
        //获取决策汇总单上的供应商
        DynamicObject supplierObj = TemplateUtil.getCompData(context.getBillObj(),
                "src_decisionsum_sup");
        // When the bill has no decision-summary component data, the method returns at once and
        // none of the checks run, including the score and duplicate checks.
        if (Objects.isNull(supplierObj)) {
            return;
        }
        DynamicObjectCollection supRows = supplierObj.getDynamicObjectCollection("entryentity");
        // The winning suppliers are gathered as primary-key strings, and each supplier row of the
        // bill then removes its own key. Any key left over is a winner with no result row.
        // Example: winners {A, B} and rows A, A leave {B}, so the check fails.
        Set<String> supSet = supRows.stream()
                .filter(row -> Objects
                        .nonNull(row.getDynamicObject("supplier")))
                .map(row -> row.getDynamicObject("supplier")
                        .getPkValue().toString()).collect(Collectors.toSet());
        for (DynamicObject row : rows) {
            if(Objects.isNull(row.getDynamicObject("supplier"))){
                continue;
            }
            supSet.remove(row.getDynamicObject("supplier")
                    .getPkValue().toString());
        }
        if (!CollectionUtils.isEmpty(supSet)) {
            getUnSuccedResult(context, ResManager.loadKDString("请录入全部中标供应商的评标结果。",
                    "SrcBidAssessQuickSubmitValidator_0",
                    "scm-src-opplugin", new Object[]{}));
            return;
        }
        // The counter only goes up for rows that have a supplier. With entry rows [no supplier,
        // X], X is reported as row 1 rather than row 2.
        int i =1;
        for (DynamicObject row : rows) {
            if(Objects.isNull(row.getDynamicObject("supplier"))){
                continue;
            }
            // The allowed range is -1000 to 100 inclusive, since TEN times TEN is 100. A score of
            // 100 passes and 100.01 fails. Each row outside the range calls getUnSuccedResult on
            // its own, and the loop carries on.
            if(BigDecimal.TEN.multiply(BigDecimal.TEN).compareTo(row.getBigDecimal("sumscore")) <0
            || new BigDecimal(-1000).compareTo(row.getBigDecimal("sumscore")) > 0){
                getUnSuccedResult(context, String.format(ResManager.loadKDString(
                        "第%1$s行必须-1000≤总得分≤100。",
                        "SrcBidAssessQuickSubmitValidator_4",
                        "scm-src-opplugin", new Object[]{}),i));
            }
            i++;
        }
        //判断是否重复录入
        String message = ResManager.loadKDString("评标结果同一供应商重复录入。",
                "SrcBidAssessQuickSubmitValidator_2",
                "scm-src-opplugin", new Object[]{});
        // The rows with a null key field are filtered out before the set is built, and the set is
        // compared with the rows that have a supplier, so a row with a supplier but missing another
        // key field also raises the duplicate message.
        long supplierRowCount = rows.stream().filter(row -> Objects.nonNull(row.getDynamicObject("supplier"))).count();
        // The key set is compared with supplierRowCount. Any collision between keys means the set
        // is smaller than the count.
        Set set = null;
        String sumtype = context.getBillObj().getString("scheme.sumtype");
        switch (sumtype){
            case "1":
                // With summary type "1" the key is the supplier alone. Example: three supplier
                // rows with two distinct suppliers give 3 != 2, so the duplicate message is
                // raised.
                set = rows.stream().filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                        .map(row -> row.getDynamicObject("supplier").getPkValue())
                        .collect(Collectors.toSet());
                if(supplierRowCount != set.size()){
                    getUnSuccedResult(context, message);
                }
                break;
            case "2":
                // With summary type "2" the key is the package pk and the supplier pk joined by
                // "|". The same supplier under two different packages is therefore allowed.
                set = rows.stream()
                        .filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                        .filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                        .map(row -> row.getDynamicObject("package").getPkValue() +"|"+ row.getDynamicObject("supplier").getPkValue())
                        .collect(Collectors.toSet());
                if(supplierRowCount != set.size()){
                    getUnSuccedResult(context, message);
                }
                break;
            case "3":
                // With summary type "3" the key also includes the purchase-list pk, so a supplier
                // may appear once per package and purchase-list pair.
                set = rows.stream()
                        .filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                        .filter(row -> Objects.nonNull(row.getDynamicObject("purlist")))
                        .filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                        .map(row -> row.getDynamicObject("package").getPkValue() +"|"+ row.getDynamicObject("purlist").getPkValue()
                                +"|"+row.getDynamicObject("supplier").getPkValue())
                        .collect(Collectors.toSet());
                if(supplierRowCount != set.size()){
                    getUnSuccedResult(context, message);
                }
                break;
            case "4":
                // With summary type "4" the key uses the material name text in place of a
                // purchase-list reference, alongside the package and supplier.
                set = rows.stream()
                        .filter(row -> Objects.nonNull(row.getDynamicObject("package")))
                        .filter(row -> Objects.nonNull(row.getString("materialname")))
                        .filter(row -> Objects.nonNull(row.getDynamicObject("supplier")))
                        .map(row -> row.getDynamicObject("package").getPkValue()+"|"+ row.getString("materialname") +"|"+ row.getDynamicObject("supplier").getPkValue())
                        .collect(Collectors.toSet());
                if(supplierRowCount != set.size()){
                    getUnSuccedResult(context, message);
                }
                break;
            // Any other summary type skips the duplicate check completely.
            default:
               break;
        }

    }
}
