/*
 * Gives tests a fixture loader and a store lookup. load reads a JSON resource from the classpath
 * root and passes it to DataFile.load, and stored fetches one row by entity and id.
 */
package kd.scm.src.opplugin;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataFile;
import kd.bos.stub.Store;

/** Loads a test's JSON fixture through the runner's loader, as the runner does. */
public abstract class JobTestBase {
    protected static void load(String fixture) {
        try (InputStream in = JobTestBase.class.getResourceAsStream("/" + fixture)) {
            DataFile.load(in);
        } catch (IOException e) {
            // Wrapping the read error as an unchecked exception lets setup methods call load
            // without a throws clause.
            throw new IllegalStateException(e);
        }
    }

    protected static DynamicObject stored(String entity, long id) {
        return Store.get(entity, id);
    }
}
