/*
 * Unaudits src_project and src_decision bills and clears the notice each one produced. Inside the
 * transaction it finds the bill's notice and stores its id in an operation variable named tbillid
 * plus the bill's primary key. It then deletes the notice, clears the notice flags and saves the
 * bills. After the transaction, afterExecuteOperationTransaction reads that same variable and
 * deletes the tracker rows that link the bill to the notice. The tracker cleanup therefore depends
 * on endOperationTransaction having run first in the same operation.
 */
package kd.scm.src.opplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/*
 *寻源项目的通知和定标的通知的反审核操作插件
 */

public class SrcProjectNoticeUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * @Description: 添加操作所需字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        super.onPreparePropertys(evt);
        evt.getFieldKeys().add("isbidnotice");
        evt.getFieldKeys().add("iswinnotice");
        evt.getFieldKeys().add("isendnotice");
    }

    /**
     * @Description: 反审核事务提交时，删除通知并重置通知标识
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] billObjs = args.getDataEntities();
        // The entity type is read from the first bill and applied to every bill in the batch.
        String billType = billObjs[0].getDynamicObjectType().getName();
        for (DynamicObject billObj : billObjs) {
            //清空用于存储该单通知id的变量
            getOption().setVariableValue("tbillid" + billObj.getPkValue(), "0");
            switch (billType) {
                case "src_project":
                    //删除该操作对应的通知单,并记下此通知单id(用于后面删除流程追踪)
                    deleteNotice(billObj, billType);
                    billObj.set("isbidnotice", false);
                    break;
                case "src_decision":
                    //删除该操作对应的通知单,并记下此通知单id(用于后面删除流程追踪)
                    deleteNotice(billObj, billType);
                    billObj.set("iswinnotice", false);
                    break;
                default:
                    break;
            }
            // isendnotice is cleared for every bill, including types that neither switch case
            // handles.
            billObj.set("isendnotice", false);
        }
        // All changed flags are saved in one batch after the loop.
        PdsCommonUtils.saveDynamicObjects(billObjs);
    }

    /**
     * @Description: 删除通知对应的流程追踪记录
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs evt) {
        DynamicObject[] billObjs = evt.getDataEntities();
        String billType = billObjs[0].getDynamicObjectType().getName();
        for (DynamicObject billObj : billObjs) {
            // Both bill types take the same path. A bill of any other type leaves its tracker rows
            // untouched.
            switch (billType) {
                case "src_project":
                    deleteBilltracker(billObj, billType);
                    break;
                case "src_decision":
                    deleteBilltracker(billObj, billType);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @param billObj  寻源项目实体每一条记录
     * @param billType 寻源项目实体名称
     * @return 过滤条件
     * @Description: 辅助方法，返回某个通知的查询条件
     */
    private QFilter getNoticeFilter(DynamicObject billObj, String billType) {
        // Matches notices whose parentid is the bill's primary key as a string. The entitykey
        // condition narrows this to the notice entity for the bill type. Any other type filters on
        // parentid alone.
        QFilter qfilter = new QFilter("parentid", "=", billObj.getPkValue().toString());
        if (Objects.equals("src_project", billType)) {
            qfilter.and("entitykey", "=", "src_sourcenotice");
        } else if (Objects.equals("src_decision", billType)) {
            qfilter.and("entitykey", "=", "src_decisionnotice");
        }
        return qfilter;
    }

    /**
     * @Description: 辅助函数,用来删除通知
     */
    private void deleteNotice(DynamicObject billObj, String billType) {
        //构造查询条件
        QFilter qfilter = getNoticeFilter(billObj, billType);
        //查询数据库
        if (Objects.equals("src_project", billType)) {
            // Only the id is fetched, because it is needed only to find tracker rows after the
            // transaction.
            DynamicObject sourceNotice = QueryServiceHelper.queryOne("src_sourcenotice", "id", qfilter.toArray());
            if (!Objects.isNull(sourceNotice)) {
                //如果非空，说明有待删除通知是存在的，此时需要为后面删除记录里的流跟踪记录做准备，即存储通知Id
                getOption().setVariableValue("tbillid" + billObj.getPkValue(), sourceNotice.getString("id"));
            }
        } else if (Objects.equals("src_decision", billType)) {
            DynamicObject decisionNotice = QueryServiceHelper.queryOne("src_decisionnotice", "id", qfilter.toArray());
            if (!Objects.isNull(decisionNotice)) {
                //如果非空，说明有待删除通知是存在的，此时需要为后面删除记录里的流跟踪记录做准备，即存储通知Id
                getOption().setVariableValue("tbillid" + billObj.getPkValue(), decisionNotice.getString("id"));
            }
        }
        //删除通知表
        DeleteServiceHelper.delete("src_sourcenotice", qfilter.toArray());
    }

    /**
     * @param billObj  寻源项目实体一条
     * @param billType 实体名称
     * @Description: 辅助方法，删除某条记录对应的通知的流程追踪记录
     */
    private void deleteBilltracker(DynamicObject billObj, String billType) {
        //根据待反审核的单据id和前面记下的通知id，删除追踪表中通知签发的追踪记录
        long tbillid = PdsCommonUtils.object2Long(getOption().getVariableValue("tbillid" + billObj.getPkValue()));
        // A stored value of 0, or no positive id, means no notice was found, so nothing is
        // deleted.
        if(tbillid>0){
            // Deletes only the tracker rows whose source is this bill and whose target is the
            // deleted notice.
            QFilter botpQfilter = new QFilter("sbillid", "=", billObj.getPkValue());
            botpQfilter.and("tbillid", "=", tbillid);
            DeleteServiceHelper.delete("botp_billtracker", botpQfilter.toArray());
        }

    }
}
