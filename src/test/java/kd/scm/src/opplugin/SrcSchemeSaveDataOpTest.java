/*
 * Saves scheme 1 and checks that its index rows 31 and 32 still have the names "price" and "tech"
 * after the save writes them again.
 */
package kd.scm.src.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Runner;

class SrcSchemeSaveDataOpTest extends JobTestBase {
    @Test
    void saveResavesTheEntryIndexesIntact() {
        load("ops/SrcSchemeSaveDataOp.json");
        assertTrue(Runner.operate("src_scheme", "save", new Object[] {1L}, null).isSuccess());
        assertEquals("price", stored("src_indexf7", 31L).getString("name"));
        assertEquals("tech", stored("src_indexf7", 32L).getString("name"));
    }
}
