// Stand-in for the host platform's type: starts or joins a transaction over the in-memory store.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class TX {
    private static int depth;
    private static boolean rollback;

    public static synchronized TXHandle required() {
        depth++;
        if (depth == 1) {
            rollback = false;
        }
        return new TXHandle(depth == 1);
    }

    static synchronized void markRollback() {
        rollback = true;
    }

    static synchronized void close(TXHandle handle, Map<String, Map<Object, DynamicObject>> snapshot) {
        depth--;
        if (depth == 0 && rollback && snapshot != null) {
            Store.restore(snapshot);
        }
    }
}
