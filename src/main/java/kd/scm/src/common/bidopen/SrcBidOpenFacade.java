/*
 * Marks a project's bid-open packages technically and/or commercially open, then derives the
 * project's open status and creates the score tasks the opened step calls for. autoOpenByOpenType
 * drives the sequence. It saves the packages first, because setProjectOpenStatus reloads them from
 * the store, then hands the project id through a SrcBidOpenContext to pushScoreTask.
 * getSelectPackageIds supplies package sets for the open call. Task creation and status derivation
 * can also be invoked alone.
 */
package kd.scm.src.common.bidopen;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.BidOpenStatusEnums;
import kd.scm.pds.common.enums.ProjectStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 开标：the project's bid-open packages (src_bidopenpackage: billid = project, package, istecopen,
 * isbizopen, isselect, entitykey) and what follows from them.
 */
public class SrcBidOpenFacade {

    private static final String PACKAGE = "src_bidopenpackage";

    private static final String TECOPEN = "tecopen";

    private static final String BIZOPEN = "bizopen";

    private static final String ALLOPEN = "allopen";

    /**
     * Opens the project's packages (all, or those given) for the open step: the step named by
     * srcBillType ("tecopen", "bizopen", "allopen"), else the one the open type implies (open type
     * "2", technical first then business: technical while a package is not technically open, then
     * business; any other type: both at once). Business before technical under open type "2" fails.
     * Then the project's open status is set and the score tasks of the step are pushed.
     */
    public static ExtPluginContext autoOpenByOpenType(String srcBillType, long projectId, String openType,
            Set<Long> packageIds) {
        ExtPluginContext result = new ExtPluginContext();
        QFilter filter = new QFilter("billid", "=", projectId);
        if (packageIds != null && !packageIds.isEmpty()) {
            // A null or empty set applies no package filter, so all the project's packages are
            // opened; an empty result of getSelectPackageIds therefore means every package here,
            // not none.
            filter.and("package", "in", packageIds);
        }
        DynamicObject[] openObjs = BusinessDataServiceHelper.load(PACKAGE,
                "id,package,istecopen,tecopendate,tecopenuser,isbizopen,bizopendate,bizopenuser", filter.toArray());
        if (openObjs.length == 0) {
            result.setSucced(false);
            result.setMessage(ResManager.loadKDString("没有可开标的包件。", "SrcBidOpenFacade_0", "scm-src-common"));
            return result;
        }
        boolean allTecOpen = true;
        for (DynamicObject openObj : openObjs) {
            // Example: packages with istecopen true and false give false. This value picks the
            // step under open type "2" and guards business opening.
            allTecOpen = allTecOpen && openObj.getBoolean("istecopen");
        }
        String step = srcBillType;
        if (!TECOPEN.equals(step) && !BIZOPEN.equals(step) && !ALLOPEN.equals(step)) {
            // A step is derived only when srcBillType is not one of the three names. Under open
            // type "2", packages where one is technically open and one is not give tecopen, and
            // once all are open, bizopen. Any other open type gives allopen.
            step = "2".equals(openType) ? (allTecOpen ? BIZOPEN : TECOPEN) : ALLOPEN;
        }
        // Only an explicit bizopen can reach this, since a derived bizopen needs every package
        // technically open.
        if ("2".equals(openType) && BIZOPEN.equals(step) && !allTecOpen) {
            result.setSucced(false);
            result.setMessage(ResManager.loadKDString("开标方式为先开技术标后开商务标，请先开技术标。", "SrcBidOpenFacade_1",
                    "scm-src-common"));
            return result;
        }
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        List<Long> openedPackageIds = new ArrayList<>();
        for (DynamicObject openObj : openObjs) {
            // tecopen writes only the technical fields, bizopen only the business ones and allopen
            // both; an already open package gets its date and user overwritten.
            if (!BIZOPEN.equals(step)) {
                openObj.set("istecopen", "1");
                openObj.set("tecopendate", now);
                openObj.set("tecopenuser", userId);
            }
            if (!TECOPEN.equals(step)) {
                openObj.set("isbizopen", "1");
                openObj.set("bizopendate", now);
                openObj.set("bizopenuser", userId);
            }
            // The list gathers each loaded package, so the score tasks are limited to the packages
            // this call opened.
            openedPackageIds.add(openObj.getLong("package_id"));
        }
        // Saved before the status is derived, which reads the packages back from the store.
        SaveServiceHelper.save(openObjs);
        setProjectOpenStatus(projectId);
        SrcBidOpenContext context = new SrcBidOpenContext();
        context.setProjectId(projectId);
        // A context is passed, so the billObj argument may be null here.
        pushScoreTask(context, null, step, openedPackageIds, "pushscore");
        result.setSucced(true);
        result.setMessage(ResManager.loadKDString("开标成功。", "SrcBidOpenFacade_2", "scm-src-common"));
        return result;
    }

    /**
     * Packages selected for opening on the given bill entity: the project's open packages with
     * isselect "1" whose entitykey is that entity or empty.
     */
    public static Set<Long> getSelectPackageIds(long projectId, String entityName) {
        // A row qualifies when its entitykey is this entity, empty or null; the set removes
        // duplicate package ids.
        QFilter entityFilter = new QFilter("entitykey", "=", entityName).or("entitykey", "=", "")
                .or("entitykey", "is null", null);
        QFilter filter = new QFilter("billid", "=", projectId).and("isselect", "=", "1").and(entityFilter);
        Set<Long> packageIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(PACKAGE, "package.id", filter.toArray())) {
            packageIds.add(row.getLong("package.id"));
        }
        return packageIds;
    }

    /**
     * Creates a score task (src_scoretask) per scoring config row (src_bidopenconfig: billid =
     * project, scheme set) of the open step (tecopen: non-business indexes, bizopen: business
     * indexes "2", allopen: all) and per valid bidder of the row's package, with one analysis row
     * (src_scoreanalyse) per scorer of the config row. Tasks that exist already are kept. With
     * opKey "pushscore" the tasks are issued (bizstatus "B"), otherwise only saved ("A").
     */
    public static void pushScoreTask(SrcBidOpenContext context, DynamicObject billObj, String openStep,
            List<Long> packageIds, String opKey) {
        long projectId = context != null ? context.getProjectId() : getProjectId(billObj);
        // Config rows without a scheme are skipped.
        QFilter cfgFilter = new QFilter("billid", "=", projectId).and("scheme", ">", 0);
        if (TECOPEN.equals(openStep)) {
            cfgFilter.and("indextype.basetype", "!=", "2");
        } else if (BIZOPEN.equals(openStep)) {
            cfgFilter.and("indextype.basetype", "=", "2");
        }
        if (packageIds != null && !packageIds.isEmpty()) {
            cfgFilter.and("package", "in", packageIds);
        }
        DynamicObject[] cfgRows = BusinessDataServiceHelper.load("src_bidopenconfig",
                "id,package,indextype,scheme,scorer", cfgFilter.toArray());
        // Bidders are loaded once for the whole project and matched to each config row's package
        // below; discarded bidders get no task.
        DynamicObjectCollection bidders = QueryServiceHelper.query("src_bidopensupplier",
                "package.id,supplier.id,suppliertype",
                new QFilter("billid", "=", projectId).and("isdiscard", "!=", "1").toArray());
        String status = "pushscore".equals(opKey) ? "B" : "A";
        for (DynamicObject cfgRow : cfgRows) {
            long packageId = cfgRow.getLong("package_id");
            for (DynamicObject bidder : bidders) {
                // A config row with package 0 matches every bidder, and its tasks carry package 0.
                // Example: a row of package 10 matches only bidders of package 10.
                if (packageId != 0L && packageId != bidder.getLong("package.id")) {
                    continue;
                }
                // Tasks are keyed by project, config row and supplier, so a rerun adds only
                // missing tasks, and a supplier bidding in several packages under a package-0 row
                // gets one task.
                QFilter existFilter = new QFilter("project", "=", projectId).and("srcentryid", "=", cfgRow.getLong("id"))
                        .and("supplier", "=", bidder.getLong("supplier.id"));
                if (QueryServiceHelper.exists("src_scoretask", existFilter.toArray())) {
                    continue;
                }
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("src_scoretask");
                task.set("project", projectId);
                task.set("package", packageId);
                task.set("supplier", bidder.getLong("supplier.id"));
                task.set("suppliertype", bidder.getString("suppliertype"));
                task.set("indextype", cfgRow.getLong("indextype_id"));
                task.set("scheme", cfgRow.getLong("scheme_id"));
                task.set("srcentryid", cfgRow.getLong("id"));
                task.set("isaptitude", "0");
                task.set("isaptitude2", "0");
                task.set("bizstatus", status);
                // The task is saved alone before its analysis rows are built, and each row takes
                // the task's id as billid after that save.
                SaveServiceHelper.save(new DynamicObject[] {task});
                List<DynamicObject> analyses = new ArrayList<>();
                // One analysis row per entry of the config row's scorer collection, each marked
                // not yet scored; a config row without scorers leaves the task with none.
                for (DynamicObject scorer : cfgRow.getDynamicObjectCollection("scorer")) {
                    DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject("src_scoreanalyse");
                    analysis.set("project", projectId);
                    analysis.set("billid", task.getLong("id"));
                    analysis.set("scorer", scorer.getLong("fbasedataid_id"));
                    analysis.set("scored", "0");
                    analyses.add(analysis);
                }
                if (!analyses.isEmpty()) {
                    SaveServiceHelper.save(analyses.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * Derives the project's open status (src_project.openstatus) from its open packages: all
     * technically and commercially open: OPEN; any commercially open: BIZOPEN; any technically open:
     * TECOPEN; else NOOPEN. A project without open packages is OPEN once it has opened quotes.
     */
    public static void setProjectOpenStatus(long projectId) {
        // A project id that loads nothing ends the call without any change.
        DynamicObject projectObj = BusinessDataServiceHelper.loadSingle(projectId, "src_project");
        if (projectObj == null) {
            return;
        }
        DynamicObject[] openObjs = BusinessDataServiceHelper.load(PACKAGE, "istecopen,isbizopen",
                new QFilter("billid", "=", projectId).toArray());
        BidOpenStatusEnums status;
        // Without package rows the status falls back to whether any opened purchase-list row
        // exists: OPEN if so, otherwise NOOPEN.
        if (openObjs.length == 0) {
            QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "=",
                    ProjectStatusEnums.OPENED.getValue());
            status = QueryServiceHelper.exists("src_purlistf7", filter.toArray()) ? BidOpenStatusEnums.OPEN
                    : BidOpenStatusEnums.NOOPEN;
        } else {
            boolean allOpen = true;
            boolean anyTec = false;
            boolean anyBiz = false;
            for (DynamicObject openObj : openObjs) {
                boolean tec = openObj.getBoolean("istecopen");
                boolean biz = openObj.getBoolean("isbizopen");
                allOpen = allOpen && tec && biz;
                anyTec = anyTec || tec;
                anyBiz = anyBiz || biz;
            }
            // Business opening outranks technical. (tec, biz) rows (1,1) and (1,0) give BIZOPEN,
            // rows (1,0) and (0,0) give TECOPEN, and all (1,1) give OPEN.
            status = allOpen ? BidOpenStatusEnums.OPEN
                    : anyBiz ? BidOpenStatusEnums.BIZOPEN
                            : anyTec ? BidOpenStatusEnums.TECOPEN : BidOpenStatusEnums.NOOPEN;
        }
        // The project is saved only when the status changes.
        if (!status.getValue().equals(projectObj.getString("openstatus"))) {
            projectObj.set("openstatus", status.getValue());
            SaveServiceHelper.save(new DynamicObject[] {projectObj});
        }
    }

    /** the bill's project reference, else the bill itself (a project or one of its node bills) */
    private static long getProjectId(DynamicObject billObj) {
        // A zero project reference falls back to the bill's own id.
        long projectId = billObj.getLong("project_id");
        return projectId != 0L ? projectId : billObj.getLong("id");
    }
}
