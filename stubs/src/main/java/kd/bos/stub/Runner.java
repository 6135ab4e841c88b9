// Stand-in for the host platform: the runner that does the host's part. It loads a JSON data file into the
// store, runs one job from its start, and prints the result and then the whole store as JSON.
// Usage: <data.json> operate <entity> <op> <id>[,<id>...] [name=value ...]
//        <data.json> validate <entity> <op> <id>
//        <data.json> extplugin <number> <entity> <op> <id>
//        <data.json> task <config number> <entity> <id> [name=value ...]
//        <data.json> enroll <project id> <supplier row ids> [name=value ...]
package kd.bos.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enroll.IPdsEnrollHandler;
import kd.scm.pds.common.enroll.PdsEnrollContext;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.ExtPluginFactory;
import kd.scm.pds.common.util.TemplateUtil;
import kd.scm.pds.common.validator.SrcCommonValidatorHelper;
import kd.scm.src.common.util.SrcAppCache;
import kd.scm.src.common.util.SrcTaskDataUtil;
import kd.scm.src.opplugin.SrcExtPluginOp;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <data.json> operate|validate|extplugin|task|enroll <args...>");
            System.exit(2);
        }
        DataFile.load(new File(args[0]));
        System.out.println(run(args[1], Arrays.copyOfRange(args, 2, args.length)));
        System.out.println(DataFile.dump());
    }

    /** Runs one command on the loaded store and gives its result as text. */
    public static String run(String command, String... args) {
        switch (command) {
            case "operate":
                return operate(args[0], args[1], ids(args[2]), variables(args, 3)).toString();
            case "task":
                return task(args[0], args[1], Long.parseLong(args[2].trim()), args, 3);
            case "validate": {
                List<String> messages = validate(args[0], args[1], Long.parseLong(args[2].trim()));
                return "success=" + messages.isEmpty() + ", messages=" + messages;
            }
            case "extplugin": {
                ExtPluginContext context = extplugin(args[0], args[1], args[2], Long.parseLong(args[3].trim()));
                return "success=" + context.isSucced()
                        + (context.getMessage() == null ? "" : ", message=" + context.getMessage());
            }
            case "enroll": {
                PdsEnrollContext context = enroll(Long.parseLong(args[0].trim()), ids(args[1]),
                        variables(args, 2).getVariables());
                List<Object> enrollIds = new ArrayList<>();
                for (DynamicObject row : context.getEnrollSupplierList()) {
                    enrollIds.add(row.getPkValue());
                }
                return "success=" + context.isSucced() + ", errors=" + context.getErrorMessages() + ", enrolled="
                        + enrollIds;
            }
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    /** validate <entity> <op> <id>: the failure messages of the sourcing checks of entity + op on the stored bill. */
    public static List<String> validate(String entity, String op, long id) {
        DynamicObject bill = load(entity, id);
        // a component bill (pentitykey + parentid) is shown inside its parent bill's page, as the host opens it
        String parentEntity = bill.getString("pentitykey");
        DynamicObject parentBill = parentEntity == null || parentEntity.isEmpty() ? null
                : BusinessDataServiceHelper.loadSingle(Values.toLong(bill.get("parentid")), parentEntity);
        FormView parent = parentBill == null ? null : page(parentBill, null);
        return SrcCommonValidatorHelper.validate(bill, entity, op, page(bill, parent));
    }

    /**
     * The page of a bill; a project's page opens its rule components' data (src_win_rule, src_vie_rule) as
     * sub-pages and keeps their page ids ("winrulepageid", "vierulepageid"), as the project page does.
     */
    private static FormView page(DynamicObject bill, FormView parent) {
        FormView view = new FormView(bill, parent);
        if ("src_project".equals(bill.getDataEntityType().getName())) {
            for (String compKey : TemplateUtil.getAllCompKeyListByTplEntry(bill)) {
                String cacheKey = "src_win_rule".equals(compKey) ? "winrulepageid"
                        : "src_vie_rule".equals(compKey) ? "vierulepageid" : null;
                if (cacheKey != null) {
                    String pageId = compKey + "-" + bill.getPkValue();
                    view.addView(pageId, new FormView(TemplateUtil.getComponentData(Values.toLong(bill.getPkValue()),
                            "src_project", compKey), view));
                    SrcAppCache.put(cacheKey, pageId, view);
                }
            }
        }
        return view;
    }

    /**
     * extplugin <number> <entity> <op> <id>: runs the extension handlers of the number (failures recorded on the
     * context, the rest still run) with the stored bill, its id, the operation key and the project (the bill's
     * "project" reference, else the bill itself); gives the context.
     */
    public static ExtPluginContext extplugin(String number, String entity, String op, long id) {
        DynamicObject bill = load(entity, id);
        ExtPluginContext context = SrcExtPluginOp.buildContext(bill, entity, op);
        context.setView(new FormView(bill, null));
        ExtPluginFactory.executeExtplugin(number, context, true);
        return context;
    }

    /**
     * enroll <project id> <supplier row ids> [name=value ...]: runs the registered IPdsEnrollHandlers on one
     * context holding the project (src_project), the selected src_supplierinvite rows and the variables
     * supplier (default: the first selected row's supplier), bill (id of the enrolment bill, any entity; default
     * an empty new src_enroll; its "package" rows are the enrolled packages, else one row without a package), managetype (default: the project's),
     * autopublish and succed ("true"/"1"); under autopublish saves the enrolment rows the handlers leave to it, as
     * the host's caller does; gives the context.
     */
    public static PdsEnrollContext enroll(long projectId, Object[] supplierRowIds, Map<String, String> variables) {
        DynamicObject project = load("src_project", projectId);
        PdsEnrollContext context = new PdsEnrollContext();
        context.setProjectObj(project);
        context.setProjectId(projectId);
        List<DynamicObject> selected = new ArrayList<>();
        for (Object rowId : supplierRowIds) {
            selected.add(load("src_supplierinvite", rowId));
        }
        context.setSelectSupplierList(selected);
        long supplierId = selected.isEmpty() ? 0L : selected.get(0).getLong("supplier.id");
        context.setSupplierId(variables.containsKey("supplier") ? Long.parseLong(variables.get("supplier"))
                : supplierId);
        context.setManageType(variables.getOrDefault("managetype", project.getString("managetype")));
        context.setAutoPublish(Values.toBoolean(variables.getOrDefault("autopublish", "false")));
        context.setSucced(Values.toBoolean(variables.getOrDefault("succed", "true")));
        DynamicObject bill = variables.containsKey("bill") ? Store.findById(Long.parseLong(variables.get("bill")))
                : BusinessDataServiceHelper.newDynamicObject("src_enroll");
        context.setBillObj(bill);
        List<DynamicObject> packages = new ArrayList<>(bill.getDynamicObjectCollection("package"));
        if (packages.isEmpty()) {
            packages.add(new DynamicObject(new EntryType("package")));
        }
        context.setPackageObjs(packages);
        List<IPdsEnrollHandler> handlers = ExtPluginFactory.getInstance()
                .getExtPluginInstances(IPdsEnrollHandler.class.getSimpleName());
        for (IPdsEnrollHandler handler : handlers) {
            handler.process(context);
        }
        if (context.isAutoPublish()) {
            SaveServiceHelper.save(context.getEnrollSupplierList().toArray(new DynamicObject[0]));
        }
        return context;
    }

    private static DynamicObject load(String entity, Object id) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entity);
        if (bill == null) {
            throw new IllegalArgumentException("no " + entity + " with id " + id);
        }
        return bill;
    }

    public static OperationResult operate(String entity, String op, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
    }

    /** task <config number> <entity> <id> [name=value ...]: SrcTaskDataUtil.dispatchService; gives the task's outcome. */
    public static String task(String configNumber, String entity, long id, String[] args, int from) {
        DynamicObject config = SrcTaskDataUtil.getTaskConfigObj(configNumber);
        if (config == null) {
            return "success=false message=no task config " + configNumber;
        }
        DynamicObject task = SrcTaskDataUtil.dispatchService(config, entity, id,
                new HashMap<>(variables(args, from).getVariables()));
        return "success=" + SrcTaskDataUtil.STATUS_SUCCESS.equals(task.getString("status")) + " message="
                + task.getString("message");
    }

    public static Object[] ids(String list) {
        List<Object> ids = new ArrayList<>();
        for (String id : list.split(",")) {
            ids.add(Long.parseLong(id.trim()));
        }
        return ids.toArray();
    }

    public static OperateOption variables(String[] args, int from) {
        OperateOption option = OperateOption.create();
        for (int i = from; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        return option;
    }
}
