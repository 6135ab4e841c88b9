/*
 * For bills of entity src_aptitudeaudit only, checks that the qualification-review bid has been
 * opened before submission. PdsAptitudeUtils.isOpenApt decides this from the bill and the field
 * name "isaptopen". Bills of any other entity pass without a check.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.util.PdsAptitudeUtils;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * 资审：校验是否已开资审标
 */
public class SrcAptOpenValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    /**
     * Only aptitudetype is requested for loading before validate runs.
     */
    public Set<String> getOnPreparePropertys() {
        final Set<String> propertys = new HashSet<String>(8);
        propertys.add("aptitudetype");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {
        String entityName = context.getBillObj().getDataEntityType().getName();
        if (entityName.equals("src_aptitudeaudit")) {
            if (PdsAptitudeUtils.isOpenApt(context.getBillObj(), "isaptopen")) {
                return;
            }
            getUnSuccedResult(context,
                    ResManager.loadKDString("本项目未开资审标，请先开资审标并录入资审结果后再提交。", "SrcAptOpenValidator_0",
                            "scm-src-opplugin", new Object[0]));
        }
    }

}
