// Stand-in for the host platform's type: the metadata of a bill, entry or sub-entry.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getDisplayName();

    DataEntityPropertyCollection getProperties();
}
