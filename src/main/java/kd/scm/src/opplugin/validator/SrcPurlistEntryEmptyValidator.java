/*
 * Rejects a bill whose subject entry is empty, but only when its pentitykey is src_project,
 * src_purlist or src_bidpublish; any other key passes unchecked. The entry counts as filled when
 * its first row has a non-empty materialnane or request; otherwise a single failure message is
 * reported through getUnSuccedResult.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @description : 标的分录为空校验
 */
public class SrcPurlistEntryEmptyValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    /**
     * Names the entry fields to load before validate reads the bill.
     */
    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("entryentity");
        propertys.add("entryentity.material");
        propertys.add("entryentity.materialnane");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {
        String pentitykey = context.getBillObj().getString("pentitykey");
        Set<String> pentitykeySet = new HashSet<String>(4);
        pentitykeySet.add("src_project");
        pentitykeySet.add("src_purlist");
        pentitykeySet.add("src_bidpublish");
        if (!pentitykeySet.contains(pentitykey)) {
            return;
        }
        DynamicObjectCollection rows = context.getBillObj().getDynamicObjectCollection("entryentity");
        //对标的分录为空做校验
        if (null != rows && rows.size() != 0) {
            // 至少有一行，且有有效数据,则不需要进行是否为空校验
            if (!StringUtils.isEmpty(rows.get(0).getString("materialnane")) || !StringUtils.isEmpty(rows.get(0).getString("request"))) {
                return;
            }
        }
        getUnSuccedResult(context, ResManager.loadKDString("标的分录为空，请先填写。",
                "SrcPurlistEntryEmptyValidator_0", "scm-src-opplugin"));
    }

}
