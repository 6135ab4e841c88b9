// Stand-in for the host platform's type: what every operation event hands its plug-ins.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private final List<ExtendedDataEntity> validExtDataEntities;

    public OperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = new ArrayList<>(validExtDataEntities);
        this.dataEntities = validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }
}
