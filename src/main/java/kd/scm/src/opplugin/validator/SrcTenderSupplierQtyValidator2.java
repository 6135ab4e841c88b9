/*
 * Blocks the same opening and submit operations when valid tenders fall short of the project's
 * minimum valid-quote count, or, when that is not positive, its minimum invited-supplier count.
 * validate reads the threshold and its display title before any other check and returns early when
 * the threshold is not positive or the sourcing type is exempt. It then chooses enrolled or
 * bid-open suppliers, counts per package or per distinct supplier according to managetype, and
 * collects messages in a shared StringBuilder. The title string is passed through every helper so
 * each message names which minimum was applied.
 */
package kd.scm.src.opplugin.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * 校验有效投标供应商数量不少于最低有效报价/最低邀请供应商数量
 */
public class SrcTenderSupplierQtyValidator2 implements ISrcValidator {
    private static final long serialVersionUID = 1L;


    @Override
    public void validate(final SrcValidatorData context) {
        // A null operation key cannot match the switch below, so the check is skipped.
        String operateKey = context.getOperation();
        if (Objects.isNull(operateKey)) {
            return;
        }

        // The threshold is read from the project: the bill's own key, or a supplier-select bill's parent.
        long projectId = "src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())
                ? PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"))
                : PdsCommonUtils.object2Long(context.getBillObj().getPkValue());
        // A missing project row makes both validqty and biderQty zero, so validate returns before
        // the package-mode branch reads projectObj's flags.
        DynamicObject projectObj = QueryServiceHelper.queryOne("src_projectf7",
                "biderqty, validqty,isbypackage,isbypackage_apt", new QFilter[]{new QFilter("fid", "=", projectId)});
        //最低有效报价供应商数量
        int validqty = null == projectObj ? 0 : projectObj.getInt("validqty");
        //最低有效报价供应商数量优先级最高，没有最低有效再取最低应邀供应商
        int biderQty = null == projectObj ? 0 : validqty > 0 ? validqty : projectObj.getInt("biderqty");
        // Example: validqty 3 gives a threshold of 3 whatever biderqty holds; validqty 0 with
        // biderqty 2 gives 2; when neither is positive the check is skipped.
        if (biderQty <= 0) {
            return;
        }
        // The title follows the same precedence as the threshold, and is used in both the
        // empty-supplier message and the shortfall messages.
        String title = validqty > 0 ?
                ResManager.loadKDString("最低有效报价供应商数量", "SrcTenderSupplierQtyValidator2_9", "scm-src-opplugin", new Object[0]) :
                ResManager.loadKDString("最低邀请供应商数量", "SrcTenderSupplierQtyValidator2_10", "scm-src-opplugin", new Object[0]);
        //以下寻源方式无需校验
        String sourceType = context.getBillObj().getString("sourcetype.number");
        // Five sourcing types are exempt; this exemption and the threshold lookup run before
        // isNeedTenderSupplierValidate and the extension-plugin check.
        if (SourceTypeEnums.getValues(SourceTypeEnums.INPUT_PRICE.getValue(), SourceTypeEnums.DIRECT_PUR.getValue(),
                SourceTypeEnums.INTERNAL_SALE.getValue(), SourceTypeEnums.NET_PUR.getValue(), SourceTypeEnums.CONFIRM_PRICE.getValue()).contains(sourceType)) {
            return;
        }

        //无需校验投标供应商数量时返回
        if (!SrcAptitudeUtils.isNeedTenderSupplierValidate(context, operateKey)) {
            return;
        }

        // 启用了扩展插件，则不进行投标供应商数量的限制
        if (PdsCommonUtils.isExistEnabledData("pds_extplugin", 1825304620017369088L)) {
            return;
        }

        // The counting helpers append into this buffer; an empty buffer at the end means the bill
        // passes.
        StringBuilder errMessage = new StringBuilder();

        // 校验数量
        switch (operateKey) {
            case "allopen":
            case "tecopen":
            case "bizopen":
            case "aptopen":
            case "submit": {
                // projectId was already resolved from parentid above; this block still replaces
                // the context's bill with the loaded parent so later reads of managetype and the
                // entity name see the project.
                if ("src_supplier_select2".equals(context.getBillObj().getDataEntityType().getName())) {
                    projectId = PdsCommonUtils.object2Long(context.getBillObj().getString("parentid"));
                    String entityName = context.getBillObj().getString("pentitykey");
                    context.setBillObj(BusinessDataServiceHelper.loadSingle(projectId, entityName));
                }
                DynamicObject[] openSuppliers = null;
                // Must follow the bill swap, because isEnrollSupplier inspects the current bill's
                // entity name and suppliertype.
                if (isEnrollSupplier(context.getBillObj())) {
                    openSuppliers = queryEnrollSupplier(projectId);
                } else {
                    openSuppliers = queryOpenSupplier(projectId);
                }
                // The empty case prefixes the title to the no-tender text and fails at once
                // without using errMessage.
                if (openSuppliers.length == 0) {
                    StringBuilder sb = new StringBuilder(title);
                    sb.append(ResManager.loadKDString("校验：暂无供应商投标，或已废标，或全部弃标的，不允许操作。", "SrcTenderSupplierQtyValidator2_14", "scm-src-opplugin", new Object[0]));
                    context.setMessage(sb.toString());
                    context.setSucced(false);
                    return;
                }


                String manageType = context.getBillObj().getString("managetype");
                // "1" and "3" choose package or project counting by whether any row has a real
                // package; "2" uses the package flag read from the project; other values add no
                // error.
                switch (manageType) {
                    case "1":    // 按整个项目组织
                    case "3":    // 整个包组
                        //控制到标项
                        if (isExistPackage(openSuppliers)) {
                            byPackage(openSuppliers, biderQty, errMessage, null, title);
                        } else {
                            //不存在包组，控制项目
                            byProjectAndNoExistPackage(openSuppliers, biderQty, errMessage, title);
                        }
                        break;
                    case "2":  // 按包组组织
                        // 控制到包组
                        boolean isByPackage = projectObj.getBoolean("isbypackage");
                        // Aptitude audit bills use isbypackage_apt in place of isbypackage.
                        if (context.getBillObj().getDataEntityType().getName().equals("src_aptitudeaudit")) {
                            isByPackage = projectObj.getBoolean("isbypackage_apt");
                        }

                        if (isByPackage) {    //按包组控制
                            // An empty selection from getSelectPackageIds makes byPackage check
                            // every package in the rows.
                            Set<Long> packageIds = SrcBidOpenFacade.getSelectPackageIds(projectId, context.getBizObject());
                            byPackage(openSuppliers, biderQty, errMessage, packageIds, title);
                        } else {
                            //包组模式，但是没有勾选包组，控制到标项
                            byPackage(openSuppliers, biderQty, errMessage, null, title);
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

        // The joined message and the failure flag are set directly on the context.
        if (errMessage.length() > 0) {
            context.setMessage(errMessage.toString());
            context.setSucced(false);
        }
    }

    /**
     * 按包组控制
     *
     * @param openSuppliers 开标供应商
     * @param biderQty      最低有效报价/最低邀请供应商数量
     * @param errMessage    错误信息
     */
    private void byPackage(DynamicObject[] openSuppliers, int biderQty, StringBuilder errMessage, Set<Long> packageIds, String title) {
        // Filled from inside the forEach lambda below, so failing package IDs are gathered in a
        // set declared outside it.
        Set<Long> packageSet = new HashSet<>(16);
        Map<Long, List<DynamicObject>> groupMap;
        //未指定包组时，按全部包组分组
        if (CollectionUtils.isEmpty(packageIds)) {
            // With no selected packages every package present in the rows is grouped; otherwise
            // rows of unselected packages are dropped first.
            groupMap = Arrays.stream(openSuppliers)
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        } else {
            groupMap = Arrays.stream(openSuppliers)
                    .filter(row -> packageIds.contains(row.getLong("package.id")))
                    .collect(Collectors.groupingBy(row -> row.getLong("package.id")));
        }

        // A valid tender is a row with istender true and isdiscard false, counted per package
        // without removing repeated suppliers.
        groupMap.forEach((key, value) -> {
            //有效投标的供应商数量
            long count = value.stream().filter(row -> Objects.equals(row.getBoolean("istender"), true))
                    .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false)).count();
            // Example: biderQty 3 with two valid tenders fails the package; a package with no
            // valid tenders passes only when some tendered row is discarded.
            if (count > 0) {
                if (count < biderQty) {
                    // 投标供应商数量小于 【最低有效报价/最低邀请供应商数量】
                    packageSet.add(key);
                }
            } else {
                //无有效投标：若也没有已弃标的投标，则不满足
                long discard = value.stream().filter(row -> Objects.equals(row.getBoolean("istender"), true))
                        .filter(row -> Objects.equals(row.getBoolean("isdiscard"), true)).count();
                if (discard == 0) {
                    packageSet.add(key);
                }
            }
        });

        //拼接错误消息
        if (!CollectionUtils.isEmpty(packageSet)) {
            // buildMessage is only reached with at least one failing package ID.
            buildMessage(packageSet, openSuppliers, errMessage, title);
        }
    }

    /**
     * 获取不满足错误消息
     *
     * @param packageSet 包组ID
     * @param rows       投标供应商
     * @param errMessage 错误消息
     */
    private void buildMessage(Set<Long> packageSet, DynamicObject[] rows, StringBuilder errMessage, String title) {
        //所有包组名称
        String packageNames = Arrays.stream(rows)
                .filter(row -> packageSet.contains(row.getLong("package.id")))
                .map(row -> row.getString("package.packagename"))
                .distinct()
                .collect(Collectors.joining(","));
        // Example: failing packages A and B produce one sentence naming "A,B" followed by the
        // title; an empty name list appends nothing.
        if (!StringUtils.isEmpty(packageNames)) {
            errMessage.append(String.format(ResManager.loadKDString(
                    "%1$s标段有效投标供应商数量少于%2$s， 不允许操作。",
                    "SrcTenderSupplierQtyValidator2_12", "scm-src-opplugin", new Object[0]), packageNames, title));
        }
    }

    /**
     * 按项目控制：没有包组，整个项目模式
     *
     * @param openSuppliers 开标供应商
     * @param biderQty      最低有效报价/最低邀请供应商数量
     * @param errMessage    错误消息
     */
    private void byProjectAndNoExistPackage(DynamicObject[] openSuppliers, int biderQty, StringBuilder errMessage, String title) {
        // Groups by the string read from supplier, so repeated rows for one supplier count once.
        // Example: rows for X, X and Y give tenderQty 2, which fails against biderQty 3 and the
        // message reports 2, the title and 3.
        Map<String, List<DynamicObject>> groupMap = Arrays.stream(openSuppliers)
                .filter(row -> Objects.equals(row.getBoolean("istender"), true))
                .filter(row -> Objects.equals(row.getBoolean("isdiscard"), false))
                .collect(Collectors.groupingBy(row -> row.getString("supplier")));
        int tenderQty = groupMap.size();
        if (tenderQty < biderQty) {
            errMessage.append(String.format(ResManager.loadKDString(
                    "有效投标供应商数量(%1$s)少于中标原则的%2$s(%3$s)， 不允许操作。",
                    "SrcTenderSupplierQtyValidator2_13", "scm-src-opplugin", new Object[0]), tenderQty, title, biderQty));
        }
    }

    /**
     * 是否存在包组（存在名称不为ByItem的包组即存在）
     *
     * @param openSuppliers 开标供应商
     * @return boolean
     */
    private boolean isExistPackage(DynamicObject[] openSuppliers) {
        // Returns true at the first row whose package exists and is not named "ByItem"; rows
        // without a package never match, so an empty array gives false.
        return Arrays.stream(openSuppliers).anyMatch(row -> {
            DynamicObject packageObj = row.getDynamicObject("package");
            if (Objects.isNull(packageObj)) {
                return false;
            } else {
                // 名称为ByItem的视为无包组
                return !Objects.equals(packageObj.getString("packagename"), "ByItem");
            }
        });
    }

    /**
     * 开标供应商查询：有效数据查询
     *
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
     *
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
     *
     * @param billObj
     * @return boolean 是:true,不是:false
     */
    private boolean isEnrollSupplier(DynamicObject billObj) {
        // Only these two aptitude audit entity types with suppliertype "1" qualify; any other bill
        // reads bid-open suppliers.
        if ("src_aptitudeaudit".equals(billObj.getDataEntityType().getName()) ||
                "src_aptitudeaudit2".equals(billObj.getDataEntityType().getName())) {
            String suppliertype = billObj.getString("suppliertype");
            if ("1".equals(suppliertype)) {
                return true;
            }
        }
        return false;
    }
}
