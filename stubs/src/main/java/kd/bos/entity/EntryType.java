// Stand-in for the host platform's type: the type of the rows of an entry; its name is the entry key.
package kd.bos.entity;

import kd.bos.stub.EntityTypeBase;

public class EntryType extends EntityTypeBase {
    public EntryType(String name) {
        super(name);
    }
}
