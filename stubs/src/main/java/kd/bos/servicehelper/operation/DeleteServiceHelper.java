// Stand-in for the host platform's type: deletes objects from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.matching(entity, filters)) {
            count += Store.remove(entity, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    /**
     * The batch size is ignored here, and every match is removed in one pass, whereas the platform
     * uses it to delete in batches of that many rows.
     */
    public static int delete(String entity, QFilter[] filters, int batchSize) {
        return delete(entity, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.remove(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
