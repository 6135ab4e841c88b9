// Stand-in for the host platform's type: entity types by key (schemaless; display name = key unless data sets one).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return MainEntityType.of(entity);
    }
}
