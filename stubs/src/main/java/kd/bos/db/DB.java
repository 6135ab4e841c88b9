// Stand-in for the host platform's type: database helpers; here only the generator of new primary keys,
// which hands out ids from the in-memory store's sequence.
package kd.bos.db;

import kd.bos.stub.Store;

public class DB {
    /** A new primary key for a row of the given table (unique over the whole store). */
    public static long genLongId(String tableName) {
        return Store.newId();
    }
}
