// Stand-in for the host platform's type: the org tree, kept in the store as rows of bos_org {parent}.
package kd.bos.servicehelper.org;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class OrgUnitServiceHelper {
    /** The org with no parent; the session's org when the store holds no org tree. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.rows("bos_org")) {
            if (Values.isBlankId(org.get("parent") instanceof DynamicObject
                    ? ((DynamicObject) org.get("parent")).getPkValue() : org.get("parent"))) {
                return Values.toLong(org.getPkValue());
            }
        }
        return RequestContext.get().getOrgId();
    }
}
