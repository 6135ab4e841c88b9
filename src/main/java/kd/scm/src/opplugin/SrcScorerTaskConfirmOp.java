package kd.scm.src.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.score.SrcScoreContext;
import kd.scm.src.common.score.SrcScoreHelper;

/**
 * Handles an extension-plugin call by treating the context's bill as a scorer task. It passes the
 * task, a new score context, two empty lists and false to handleAssessStatus. It then saves
 * whatever that method put into the lists, packages first and tasks second.
 */
public class SrcScorerTaskConfirmOp implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * 扩展插件执行
     *
     * @param context
     */
    @Override
    public void process(ExtPluginContext context) {
        // The capacities 1 and 8 are only starting sizes. handleAssessStatus may add any number of
        // objects.
        List<DynamicObject> scorertaskList = new ArrayList<>(1);
        List<DynamicObject> packageList = new ArrayList<>(8);
        DynamicObject scorertaskObj = context.getBillObj();
        SrcScoreContext  scoreContext= new SrcScoreContext();
        SrcScoreHelper.handleAssessStatus(scoreContext, scorertaskObj, scorertaskList, packageList, false);

        // Packages are saved before scorer tasks, and empty lists are passed to the save as they
        // are.
        PdsCommonUtils.saveDynamicObjects(packageList);
        PdsCommonUtils.saveDynamicObjects(scorertaskList);
    }

}
