// Stand-in internals for the host platform: a schemaless entity type whose properties are the names set on its objects.
package kd.bos.stub;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * addProperty keeps each name once, in first-added order; getProperties builds a new collection
 * from these names on each call.
 */
public abstract class EntityTypeBase implements IDataEntityType {
    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<>();

    protected EntityTypeBase(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    public void addProperty(String property) {
        propertyNames.add(property);
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String property : propertyNames) {
            properties.add((IDataEntityProperty) () -> property);
        }
        return properties;
    }

    @Override
    public String toString() {
        return name;
    }
}
