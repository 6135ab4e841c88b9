/*
 * For a src_decision bill, blocks submission while any opened subject still lacks a result. Rows
 * whose entrystatus equals ProjectStatusEnums.OPENED are grouped by purlist.id. A group passes
 * when at least one of its rows has a result contained in the set from
 * PdsParameterUtils.getResultValueSet, and each failing group adds its first row's materialnane to
 * the message.
 */
package kd.scm.src.opplugin.validator;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.util.PdsParameterUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

public class SrcPurlistResultValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate(SrcValidatorData context) {
        DynamicObject billObj = context.getBillObj();
        String pentitykey = billObj.getString("pentitykey");
        if (!Objects.equals(pentitykey, "src_decision")) {
            return;
        }
        DynamicObjectCollection rows = billObj.getDynamicObjectCollection("entryentity");
        if (rows.size() == 0) {
            return;
        }

        // Rows in other states are dropped before grouping, so a subject with no opened rows is
        // never reported.
        Map<Long, List<DynamicObject>> purlistMap = rows.stream().filter(e -> ProjectStatusEnums.OPENED.getValue().equals(e.getString("entrystatus"))).collect(Collectors.groupingBy(e -> e.getLong("purlist.id")));
        StringBuilder sb = new StringBuilder();

        Set<String> resultSet = PdsParameterUtils.getResultValueSet();

        for (Map.Entry<Long, List<DynamicObject>> entry : purlistMap.entrySet()) {
            if (entry.getValue().stream().anyMatch(e -> resultSet.contains(e.getString("result")))) {
                continue;
            }
            // Names are joined with 、 and no separator precedes the first; their order follows the
            // map's iteration, not the entry order.
            if (sb.length() == 0) {
                sb.append(entry.getValue().get(0).getString("materialnane"));
            } else {
                sb.append("、").append(entry.getValue().get(0).getString("materialnane"));
            }
        }
        // Failure is set directly on the context here instead of through getUnSuccedResult.
        if (sb.length() > 0) {
            context.setMessage(String.format(ResManager.loadKDString("这些标的未中标或未流标，请处理后再提交：%1$s。", "SrcPurlistResultValidator_1", "scm-src-opplugin"), sb.toString()));
            context.setSucced(false);
        }
    }

}
