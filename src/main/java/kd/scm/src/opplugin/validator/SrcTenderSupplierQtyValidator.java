/*
 * Blocks bid-opening, aptitude-opening and submit operations when too few suppliers hold a valid
 * tender compared with the project's winner-plus-alternate count. validate first drops operations
 * that need no check, then loads supplier rows for the project: enrolled suppliers for aptitude
 * audit bills whose supplier type is "1", bid-open suppliers otherwise. Depending on the bill's
 * managetype it counts per package through byPackage, or per distinct supplier through
 * byProjectAndNoExistPackage, and both append to one shared StringBuilder. buildMessage turns
 * failing package IDs into a comma-joined name list, and any collected text is reported once at
 * the end.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.SupplierUtil;
import kd.scm.pds.common.validator.ISrcValidator;
import kd.scm.pds.common.validator.SrcValidatorData;
import kd.scm.src.common.bidopen.SrcBidOpenFacade;
import kd.scm.src.common.util.SrcAptitudeUtils;

/**
 * 校验有效投标供应商数量不少于中标原则的中标+备选供应商数量
 */
public class SrcTenderSupplierQtyValidator implements ISrcValidator {
    private static final long serialVersionUID = 1L;

    /**
     *
     * @param context
     *            校验验证信息
     */
    @Override
    public void validate(final SrcValidatorData context) {
        // A null operation key cannot match any case of the switch below, so the check is skipped
        // rather than failed.
        String operateKey = context.getOperation();
        if(Objects.isNull(operateKey)){
            return;
        }

        //无需校验投标供应商数量时返回
        if(!SrcAptitudeUtils.isNeedTenderSupplierValidate(context, operateKey)){
            return;
        }

        // 启用了扩展插件，则不进行投标供应商数量的限制
        if(PdsCommonUtils.isExistEnabledData("pds_extplugin", 1825304620017369088L)){
            return;
        }

        // The helper methods append into this buffer instead of returning results; an empty buffer
        // at the end means the bill passes.
        StringBuilder errMessage = new StringBuilder();

        // 校验数量
        switch (operateKey) {
            case "allopen":
            case "tecopen":
            case "bizopen":
            case "aptopen":
            case "submit": {
                // projectId defaults to the bill's own primary key. For a supplier-select bill the
                // parent ID is used instead and the context's bill is replaced by the loaded
                // parent, so later reads of sourcetype, managetype and the entity name see the
                // project, not the selection bill.
                long projectId = PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
                if("src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())) {
                    projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
                    String entityName = context.getBillObj().getString("pentitykey");
                    context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, entityName));
                }
                DynamicObject[] openSuppliers = null;
                // isEnrollSupplier must run after the bill swap above, because it inspects the
                // entity name and suppliertype of the current bill.
                if(isEnrollSupplier(context.getBillObj())){
                    openSuppliers = queryEnrollSupplier(projectId);
                }else{
                    openSuppliers = queryOpenSupplier(projectId);
                }
                // An empty supplier list is a hard failure that sets the message directly and
                // returns, bypassing the errMessage buffer.
                if (openSuppliers.length == 0) {
                    context.setMessage(ResManager.loadKDString("中标供应商数量校验：暂无供应商投标，或已废标，或全部弃标的，不允许操作。", "SrcTenderSupplierQtyValidator_10", "scm-src-opplugin", new Object[0]));
                    context.setSucced(false);
                    return;
                }

                // The confirm-price exemption is checked only after the empty-supplier check has
                // passed, so an exempt bill with no suppliers still fails.
                String sourcetype = context.getBillObj().getString("sourcetype.number");
                //该寻源方式无需校验
                if(SourceTypeEnums.getValues(SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(sourcetype)){
                    return;
                }

                DynamicObject projectObj = QueryServiceHelper.queryOne("src_projectf7",
                        "winerqty,alterqty,isbypackage,isbypackage_apt", new QFilter[]{new QFilter("fid", "=", projectId)});
                //中标数量+备选数量
                int winerQty = Optional.ofNullable(projectObj)
                        .map(obj -> obj.getInt("winerqty") + obj.getInt("alterqty")).orElse(1);
                // A missing project row already yields 1 through orElse, and this guard also lifts
                // a zero or negative sum to 1. Example: winerqty 2 plus alterqty 1 gives 3, so a
                // package with two valid tenders fails.
                if(winerQty <= 0){
                    winerQty = 1;
                }

                String manageType = context.getBillObj().getString("managetype");
                // manageType is matched as a string; "1" and "3" choose between package and
                // project counting by whether any row carries a real package, "2" uses the
                // project's package flag, and any other value adds no error.
                switch (manageType){
                    case "1":    // 按整个项目组织
                    case "3":    // 整个包组
                        //控制到标项
                        if(isExistPackage(openSuppliers)){
                            byPackage(openSuppliers, winerQty, errMessage, null);
                        }else{
                            //不存在包组，控制项目
                            byProjectAndNoExistPackage(openSuppliers, winerQty, errMessage);
                        }
                        break;
                    case "2":  // 按包组组织
                        // 控制到包组
                        boolean isByPackage = projectObj.getBoolean("isbypackage");
                        // Aptitude audit bills read the separate flag isbypackage_apt in place of
                        // isbypackage.
                        if(context.getBillObj().getDataEntityType().getName().equals("src_aptitudeaudit")){
                            isByPackage = projectObj.getBoolean("isbypackage_apt");
                        }

                        if(isByPackage){    //按包组控制
                            // Only the selected packages are checked here; if getSelectPackageIds
                            // returns an empty set, byPackage falls back to checking every package
                            // in the rows.
                            Set<Long> packageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, context.getBizObject());
                            byPackage(openSuppliers, winerQty, errMessage, packageIds);
                        }else{
                            //包组模式，但是没有勾选包组，控制到标项
                            byPackage(openSuppliers, winerQty, errMessage, null);
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }

        // Messages from the counting helpers accumulate, and the collected text is passed once to
        // getUnSuccedResult.
        if (errMessage.length() > 0) {
            getUnSuccedResult(context,errMessage.toString());
        }
    }

    /**
     * 按包组控制
     * @param openSuppliers 开标供应商
     * @param winerQty 中标原则中标方案中的【中标+备选数量】
     * @param errMessage 错误信息
     */
    private void byPackage(DynamicObject[] openSuppliers, int winerQty, StringBuilder errMessage, Set<Long> packageIds){
        // Filled from inside the forEach lambda below, which is why failing package IDs are
        // gathered in a set declared outside it.
        Set<Long> packageSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> groupMap;
        //未指定包组时，按全部包组分组
        if(CollectionUtils.isEmpty(packageIds)){
            // Rows are grouped by package ID; when packageIds is null or empty every package
            // present is checked, otherwise rows of unselected packages are dropped before
            // grouping.
            groupMap = Arrays.stream(openSuppliers)
                    .collect(Collectors.groupingBy(row->row.getLong("package.id")));
        }else{
            groupMap = Arrays.stream(openSuppliers)
                    .filter(row->packageIds.contains(row.getLong("package.id")))
                    .collect(Collectors.groupingBy(row->row.getLong("package.id")));
        }

        // A valid tender is a row with istender true and isdiscard false; rows are counted per
        // package without removing repeated suppliers.
        groupMap.forEach((key,value)->{
            //有效投标的供应商数量
            long count = value.stream().filter(row-> Objects.equals(row.getBoolean("istender"), true))
                    .filter(row-> Objects.equals(row.getBoolean("isdiscard"), false)).count();
            // Example: winerQty 3 and two valid tenders puts the package in the failing set; with
            // zero valid tenders and one discarded tendered row the package passes.
            if(count > 0){
                if(count < winerQty){
                    // 投标供应商数量小于 【中标+备选】数量
                    packageSet.add(key);
                }
            }else{
                //无有效投标：若也没有已弃标的投标，则不满足
                long discard = value.stream().filter(row-> Objects.equals(row.getBoolean("istender"), true))
                        .filter(row-> Objects.equals(row.getBoolean("isdiscard"), true)).count();
                if(discard == 0){
                    packageSet.add(key);
                }
            }
        });

        //拼接错误消息
        if(!CollectionUtils.isEmpty(packageSet)){
            // buildMessage is only reached with at least one failing package ID.
            buildMessage(packageSet, openSuppliers, errMessage);
        }
    }

    /**
     * 获取不满足错误消息
     * @param packageSet 包组ID
     * @param rows 投标供应商
     * @param errMessage 错误消息
     */
    private void buildMessage(Set<Long> packageSet, DynamicObject[] rows, StringBuilder errMessage){
        //所有包组名称
        String packageNames = Arrays.stream(rows)
                .filter(row -> packageSet.contains(row.getLong("package.id")))
                .map(row -> row.getString("package.packagename"))
                .distinct()
                .collect(Collectors.joining(","));
        // Names are taken from the rows, de-duplicated and joined with commas, so packages A and B
        // yield "A,B"; if the joined text is empty no message is appended.
        if (!StringUtils.isEmpty(packageNames)) {
            errMessage.append(String.format(ResManager.loadKDString(
                    "%1$s标段有效投标供应商数量少于中标原则的中标+备选供应商数量， 不允许操作。",
                    "SrcTenderSupplierQtyValidator_11", "scm-src-opplugin", new Object[0]), packageNames));
        }
    }

    /**
     * 按项目控制：没有包组，整个项目模式
     * @param openSuppliers 开标供应商
     * @param winerQty 中标+备选数量
     * @param errMessage 错误消息
     */
    private void byProjectAndNoExistPackage(DynamicObject[] openSuppliers, int winerQty, StringBuilder errMessage){
        // Counts distinct supplier.id values rather than rows. Example: valid tender rows for
        // suppliers X, X and Y give tenderQty 2, which fails against winerQty 3.
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(openSuppliers)
                .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                .collect(Collectors.groupingBy(row -> row.getString("supplier.id")));
        int tenderQty = groupMap.size();
        if(tenderQty < winerQty){
            errMessage.append(String.format(ResManager.loadKDString(
                    "有效投标供应商数量(%1$s)少于中标原则的中标+备选供应商数量(%2$s)， 不允许操作。",
                    "SrcTenderSupplierQtyValidator_12", "scm-src-opplugin", new Object[0]), tenderQty,winerQty));
        }
    }
    
    /**
     * 是否存在包组（存在名称不为ByItem的包组即存在）
     * @param openSuppliers 开标供应商
     * @return boolean
     */
    private boolean isExistPackage(DynamicObject[] openSuppliers){
        // Returns true at the first row whose package exists and is not named "ByItem"; rows
        // without a package never match, so an empty array gives false.
        return Arrays.stream(openSuppliers).anyMatch(row->{
            DynamicObject packageObj = row.getDynamicObject("package");
            if(Objects.isNull(packageObj)){
                return false;
            }else{
                // 名称为ByItem的视为无包组
                return !Objects.equals(packageObj.getString("packagename"), "ByItem");
            }
        });
    }

    /**
     * 开标供应商查询：有效数据查询
     * @param projectId 项目ID
     * @return DynamicObject[]
     */
    private DynamicObject[] queryOpenSupplier(long projectId) {
        // 只取有效投标供应商数据
        QFilter qFilters = SupplierUtil.getValidTenderSupplierFilter(projectId, 0L);
        // Both supplier queries select the same fields, so the counting helpers can read package,
        // istender and isdiscard whichever source was used.
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_bidopensupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 已报名供应商查询
     * @param projectId 项目ID
     * @return DynamicObject[]
     */
    private DynamicObject[] queryEnrollSupplier(long projectId) {
        // Enrolled suppliers are filtered only by billid, with no validity filter like the one
        // queryOpenSupplier applies.
        QFilter qFilters = new QFilter("billid", "=", projectId);
        String selectProperties = "suppliertype,supplier,billid,package,istender,isdiscard";
        return BusinessDataServiceHelper.load("src_enrollsupplier", selectProperties, qFilters.toArray());
    }

    /**
     * 是否取已报名供应商：资审单据且供应商类型为1
     * @param billObj
     * @return boolean 是:true,不是:false
     */
    private boolean isEnrollSupplier(DynamicObject billObj){
        // Only these two aptitude audit entity types with suppliertype "1" qualify; any other bill
        // reads bid-open suppliers.
        if("src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) ||
                "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())){
            String suppliertype = billObj.getString("suppliertype");
            if("1".equals(suppliertype)){
                return true;
            }
        }
        return false;
    }
}
