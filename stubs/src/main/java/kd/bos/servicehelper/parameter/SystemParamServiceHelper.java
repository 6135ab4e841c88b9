// Stand-in for the host platform's type: application parameters, kept in the store as rows of
// bos_appparam {appid, org, <parameter>...}; the row of the app for the org, else the app's row with no org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject found = null;
        for (DynamicObject row : Store.rows("bos_appparam")) {
            if (!param.getAppId().equals(row.getString("appid"))) {
                continue;
            }
            if (param.getOrgId() != null && Values.toLong(row.get("org")) == param.getOrgId()) {
                found = row;
                break;
            }
            if (Values.isBlankId(row.get("org"))) {
                found = row;
            }
        }
        Map<String, Object> values = new HashMap<>();
        if (found != null) {
            values.putAll(Store.copy(found, null).getValues());
        }
        return values;
    }
}
