/*
 * Cleans up around project deletion. When the transaction begins, it finds the purchase list
 * templates whose parentid is a deleted project and stores per-project source entry ids and
 * organizations as JSON variables on the operation option. It then deletes those templates through
 * the delete operation. At the end of the transaction it sets linked scenes to status A, deletes
 * supplier invitations whose billid matches a project and removes the projects' cost records.
 */
package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.PdsCostDetailUtils;
import kd.scm.src.common.util.SrcDemandUtils;

public class SrcProjectDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("scene");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] billObjs = e.getDataEntities();
        // Bills with no scene, or a scene with a null primary key, add nothing, so the status
        // update runs only when at least one scene is linked.
        Object[] sceneIds = Arrays.stream(billObjs).map(obj -> Optional.ofNullable(obj.getDynamicObject("scene"))
                .map(DataEntityBase::getPkValue).orElse(null)).filter(Objects::nonNull).toArray();
        if(sceneIds.length > 0) {
           SrcDemandUtils.updateSceneStatus(sceneIds,"A");
        }

        List<Long> parentIdList = new ArrayList<>(billObjs.length);
        for (DynamicObject data : billObjs) {
            long projectId = PdsCommonUtils.object2Long(data.getPkValue());
            parentIdList.add(projectId);
        }
        // The list holds one id per data entity, so this returns only when the operation has no
        // entities.
        if (parentIdList.size() == 0) {
            return;
        }
        // remove the supplier invitations of the deleted projects
        QFilter filter = new QFilter("billid", "in", parentIdList);
        DeleteServiceHelper.delete("src_supplierinvite", new QFilter[]{filter}, 10000);

        PdsCostDetailUtils.deleteCostByProjectIds(parentIdList);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // delete the purchase list templates of the projects
        DynamicObject[] billObjs = args.getDataEntities();
        // Templates are queried before they are deleted, so the variables below still see their
        // entry rows.
        DynamicObjectCollection tpls = getPurlistData(billObjs);
        setOperateVariables(args, tpls);
        HashSet<Object> tplIdSet = new HashSet<Object>();
        // The query returns one row per template entry row, so a template can appear several
        // times; the set keeps each template id once.
        for(DynamicObject tpl : tpls){
            tplIdSet.add(tpl.getLong("id"));
        }
        if (!tplIdSet.isEmpty()) {
            OperationServiceHelper.executeOperate("delete", "src_purlistcomptpl", tplIdSet.toArray(), null);
        }
    }

    /**
     * Builds two maps and stores them as JSON on this operation's option. reqids maps each project
     * id to the srcentryid of every queried template entry row, and reqorgs maps each project id
     * to its org id. Example: two entry rows of a template whose parentid is 7, with srcentryid 11
     * and 12, put the list 11, 12 under key 7.
     */
    private void setOperateVariables(BeginOperationTransactionArgs args, DynamicObjectCollection tpls) {
        DynamicObject[] dataEntity = args.getDataEntities();
        HashMap<Long, List<String>> reqidmap = new HashMap<Long, List<String>>();
        HashMap<Long, String> orgmap = new HashMap<Long, String>();
        for(DynamicObject dynamicObject:dataEntity){
            orgmap.put(dynamicObject.getLong("id"), dynamicObject.getString("org.id"));
        }
        List<String> srcEntryIdlist = new ArrayList<String>();
        for(DynamicObject entry : tpls){
            Long billId = Long.valueOf(entry.getString("parentid"));
            // Fetching the project's existing list and putting it back appends to one list per
            // project.
            srcEntryIdlist = reqidmap.get(billId);
            if(null == srcEntryIdlist){
                srcEntryIdlist = new ArrayList<String>(8);
            }
            srcEntryIdlist.add(entry.getString("srcentryid"));
            reqidmap.put(billId, srcEntryIdlist);
        }
        operateOption.setVariableValue("reqids", SerializationUtils.toJsonString(reqidmap));
        operateOption.setVariableValue("reqorgs", SerializationUtils.toJsonString(orgmap));
    }

    private DynamicObjectCollection getPurlistData(DynamicObject[] billObjs) {
        Object[] ids = Arrays.stream(billObjs).map(obj -> obj.getString("id")).toArray();
        QFilter idfilter = new QFilter("parentid", "in", ids);
        // The entry column is aliased srcentryid so setOperateVariables can read it by that name.
        return QueryServiceHelper.query("src_purlistcomptpl", "id,parentid,entryentity.id,entryentity.srcentryid srcentryid", idfilter.toArray());
    }
}
