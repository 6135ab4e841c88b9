/*
 * Base class for supplier-account validators; it supplies the shared text listing suppliers
 * without an account.
 */
package kd.scm.src.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.pds.common.validator.ISrcValidator;

public abstract class SrcSupplierAccountValidator implements ISrcValidator {

    private static final long serialVersionUID = 1L;

    public String getUnAccountMsg(Map<Long, DynamicObject> bizpartnerIDSupMap) {
        StringBuilder sb = new StringBuilder();
        // An empty map gives an empty string, which SrcSelectSupplierAccountValidator treats as
        // passing.
        if (bizpartnerIDSupMap.size() > 0) {
            sb.append(ResManager.loadKDString("以下供应商无账号，请联系管理员维护供应商账号后再提交。",
                    "SrcSupplierAccountValidator_0", "scm-src-opplugin", new Object[0]));
        }

        for (Map.Entry<Long, DynamicObject> bizpartnerIDMapEntry : bizpartnerIDSupMap.entrySet()) {
            // Puts each supplier's name on its own line after the heading.
            sb.append("\n").append(bizpartnerIDMapEntry.getValue().getString("name"));
        }

        return sb.toString();
    }
}
