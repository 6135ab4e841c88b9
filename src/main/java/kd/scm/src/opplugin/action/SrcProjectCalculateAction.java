/*
 * Runs the project's calculations for the source bill. Rank calculation runs only when requested,
 * then ratio formula calculation, then total score; all three use one SrcGlobalCalcContext.
 */
package kd.scm.src.opplugin.action;

import java.util.Map;

import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.src.common.calc.SrcGlobalCalcContext;
import kd.scm.src.common.calc.rank.SrcRankFacade;
import kd.scm.src.common.calc.ratio.SrcRatioFacade;
import kd.scm.src.common.calc.total.SrcTotalFacade;

/**
 * 采购项目：公式计算-总分、名次、价格、公式计算
 *
 */
public class SrcProjectCalculateAction extends SrcPurDataHandleAction {

    /**
     * 开始计算
     */
    @Override
    public void doExecute() {
        Map<String, Object> params = this.context.getInputArgs().getParams();

        String entityId = this.context.getInputArgs().getSourceBillkey();
        long projectId = PdsCommonUtils.object2Long(this.context.getInputArgs().getSourceBillId());

        // A missing isRankCalculate param becomes the string "null" and so false; only text equal
        // to true, ignoring case, enables ranking.
        Boolean isRankCalculate = Boolean.valueOf(String.valueOf(params.get("isRankCalculate")));

        // The same context instance is passed to every facade call below.
        SrcGlobalCalcContext gcontext = new SrcGlobalCalcContext();

        if(isRankCalculate){
            //计算主观分和排名
            SrcRankFacade.getInstance().calculate( entityId,projectId,  gcontext,Boolean.TRUE);
        }

        // 公式计算
        SrcRatioFacade.getInstance().calculate(entityId,projectId,  gcontext,Boolean.FALSE);

        // 计算总分
        SrcTotalFacade.getInstance().calculate( entityId,projectId,  gcontext,Boolean.FALSE);


    }
}
