// Stand-in for the host platform's type: a transaction; a rollback mark restores the store when it closes.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class TXHandle implements AutoCloseable {
    private final Map<String, Map<Object, DynamicObject>> snapshot;

    TXHandle(boolean outermost) {
        this.snapshot = outermost ? Store.snapshot() : null;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.close(this, snapshot);
    }
}
