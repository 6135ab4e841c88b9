/*
 * Acts only on the submit operation of sourcing schemes, with one step before the transaction and
 * one after it. Before the transaction, for each scheme that has a source, it turns the
 * comma-separated state codes in sourcestate into their display texts. The texts are written,
 * comma-joined, to sourcestateprint. After the transaction, and only if the operation succeeded,
 * it takes the first main-flow row of each scheme. For each sub-flow row of that row it calls
 * createOrUpdateExtObjEntry.
 */
package kd.scm.src.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.util.StringUtils;
import kd.scm.src.common.enums.SrcSourceStateEnum;
import kd.scm.src.common.util.SrcBidCompTplUtil;

/**
 * SRM-寻源方案操作插件
 */
public class SrcProjectOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These fields are loaded so both steps can read and write them on the data entities.
        List<String> fields = e.getFieldKeys();
        fields.add("source");
        fields.add("amount");
        fields.add("sourcestate");
        fields.add("sourcestateprint");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        String operationKey = args.getOperationKey();
        switch (operationKey) {
            case "submit":
                DynamicObject[] dataEntities = args.getDataEntities();
                for (DynamicObject dynamicObject : dataEntities) {
                    DynamicObject source = dynamicObject.getDynamicObject("source");
                    // A scheme with no source keeps its sourcestateprint unchanged.
                    if (null == source) {
                        continue;
                    }

                    //寻源来源状态
                    String sourceState = dynamicObject.getString("sourcestate");
                    // If sourcestate is empty, sourcestateprint is left as it was rather than
                    // cleared.
                    if (StringUtils.isNotEmpty(sourceState)) {
                        // For example, codes "A,,B" split into A, an empty string and B. The empty
                        // string is dropped, and the result is the content of A, a comma, then the
                        // content of B.
                        String[] stateCodes = sourceState.split(",");
                        //将状态编码转换为显示内容
                        String sourceStatePrint = Arrays.stream(stateCodes)
                                .filter(code -> StringUtils.isNotEmpty(code))
                                .map(code -> SrcSourceStateEnum.fromCode(code).getContent())
                                .collect(Collectors.joining(","));
                        dynamicObject.set("sourcestateprint", sourceStatePrint);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        String operationKey = args.getOperationKey();
        OperationResult operationResult = getOperationResult();
        switch (operationKey) {
            case "submit":
                // If the submit failed, no extension entries are created or updated.
                if (operationResult.isSuccess()) {
                    DynamicObject[] dataEntities = args.getDataEntities();
                    for (DynamicObject dynamicObject : dataEntities) {
                        DynamicObjectCollection entryNodeCols = dynamicObject.getDynamicObjectCollection("entrymainflow");
                        int entryNodeSize = entryNodeCols.size();
                        // A scheme with no main-flow rows is skipped.
                        if (entryNodeSize == 0) {
                            continue;
                        }
                        //取第一行主流程分录
                        DynamicObject entryNodeCol = entryNodeCols.get(0);
                        //循环子分录，创建或更新扩展对象分录
                        DynamicObjectCollection subEntryCols = entryNodeCol.getDynamicObjectCollection("entrysubflow");
                        int subEntrySize = subEntryCols.size();
                        // Only the sub-flow rows of the first main-flow row are processed, each
                        // with 0 as the third argument.
                        for (int j = 0; j < subEntrySize; j++) {
                            DynamicObject subEntryCol = subEntryCols.get(j);
                            SrcBidCompTplUtil.createOrUpdateExtObjEntry(dynamicObject, subEntryCol, 0);
                        }
                    }
                }
                break;
            default:
                break;
        }

    }
}
