/*
 * Checks the exchange rate on every entry row and reports all failing rows in one message. Each
 * row's exrate is judged by PdsCompConfigUtil.isValidate, and each failing row adds its own line
 * with a 1-based row number, so failures on rows 2 and 5 give two lines naming 2 and 5.
 */
package kd.scm.src.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.util.PdsCompConfigUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;

/**
 * @description : 汇率校验
 */
public class SrcPurlistExchangeRateValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    public Set<String> getOnPreparePropertys() {
        Set<String> propertys = new HashSet<String>(8);
        propertys.add("entryentity");
        propertys.add("entryentity.exrate");
        return propertys;
    }

    @Override
    public void validate(SrcValidatorData context) {
        StringBuilder validateMsg = new StringBuilder();
        Object proVal = "";
        boolean isValidate = true;
        DynamicObjectCollection cols = context.getBillObj().getDynamicObjectCollection("entryentity");
        for (int i = 0; i < cols.size(); i++) {

            proVal = cols.get(i).get("exrate");
            // The flag is overwritten for each row, so only the current row decides whether a line
            // is appended.
            isValidate = PdsCompConfigUtil.isValidate(proVal, "exrate");
            if(!isValidate){
                validateMsg.append(String.format(ResManager.loadKDString("第%1$s行汇率不能为空。\r\n",
                        "SrcPurlistExchangeRateValidator_0", "scm-src-opplugin"), i + 1));
            }
        }
        // An empty builder means every row passed, or there were no rows, and nothing is reported.
        if(StringUtils.isNotBlank(validateMsg.toString())){
            getUnSuccedResult(context, validateMsg.toString());
        }

    }

}
