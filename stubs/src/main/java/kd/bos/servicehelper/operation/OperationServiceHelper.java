// Stand-in for the host platform's type: runs an operation on bills through the plug-ins and validators
// registered for the entity and operation (src/main/resources/registrations), in the host's order.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks,
            OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get(entity, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        return run(operationKey, entity, objs, option, true);
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        return run(operationKey, entity, List.of(objs), option, false);
    }

    /** Bills loaded here by id hold, for saving, only the fields the plug-ins prepared (and those set since). */
    private static OperationResult run(String op, String entity, List<DynamicObject> objs, OperateOption option,
            boolean loaded) {
        OperationResult result = new OperationResult();
        if (option == null) {
            option = OperateOption.create();
        }
        String key = entity + "." + op;
        List<AbstractOperationServicePlugIn> plugins = Registry.instances("opplugins", key);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.initialize(op, option, result);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        if (loaded) {
            Store.partial(objs, String.join(",", prepare.getFieldKeys()) + ",billstatus");
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        Registry.<AbstractValidator>instances("validators", key).forEach(addValidators::addValidator);
        plugins.forEach(p -> p.onAddValidators(addValidators));

        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            valid.add(new ExtendedDataEntity(objs.get(i), i));
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.setOperateKey(op);
            validator.validate();
            for (Map.Entry<ExtendedDataEntity, String> error : validator.getErrors().entrySet()) {
                valid.remove(error.getKey());
                result.addErrorInfo(error.getKey().getBillPkId(), error.getValue());
            }
        }
        if (valid.isEmpty()) {
            return fail(result, result.getAllErrorOrValidateInfo().isEmpty() ? "no bill to operate on" : null);
        }
        BeforeOperationArgs before = new BeforeOperationArgs(op, valid);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            return fail(result, before.getCancelMessage() == null ? "operation cancelled" : before.getCancelMessage());
        }
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(op, valid);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                if (begin.isCancelOperation()) {
                    return fail(result, begin.getCancelMessage() == null ? "operation cancelled" : begin.getCancelMessage());
                }
                effect(op, entity, begin.getDataEntities());
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(op, valid);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                e.printStackTrace();
                return fail(result, e.getMessage());
            }
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(op, valid);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return fail(result, e.getMessage());
        }
        for (ExtendedDataEntity data : valid) {
            result.getSuccessPkIds().add(data.getBillPkId());
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        if (message != null) {
            result.setMessage(message);
        }
        return result;
    }

    /** The operation's own effect on the store. */
    private static void effect(String op, String entity, DynamicObject[] objs) {
        String status = null;
        // Only billstatus changes here (submit gives B, audit gives C, unaudit and unsubmit give
        // A) before the bill is stored, and the status the bill had is never checked, so auditing
        // a bill that was never submitted succeeds; the platform's submit and audit also check the
        // bill's current status.
        switch (op) {
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            case "save":
                break;
            case "delete":
                for (DynamicObject obj : objs) {
                    Store.remove(entity, obj.getPkValue());
                }
                return;
            default:
                return;
        }
        for (DynamicObject obj : objs) {
            if (status != null) {
                obj.set("billstatus", status);
            }
            Store.save(obj);
        }
    }
}
