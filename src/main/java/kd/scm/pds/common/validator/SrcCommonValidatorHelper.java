/*
 * Resolves the checks registered for an entity and operation, filters them by the bill's source
 * type, creates each by class name and runs them in registration order. All checks share one
 * SrcValidatorData. The run details are set once, while the plug-in id, success flag and message
 * are reset before every check, so each check's verdict and message are read right after it
 * returns. The registrations file and the config table are read anew on every call.
 */
package kd.scm.pds.common.validator;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.enums.SourceTypeEnums;
import kd.scm.pds.common.extfilter.ExtFilterUtils;

/**
 * Runs the sourcing checks (ISrcValidator) registered for an entity and operation in
 * {@code registrations/srcvalidators.properties} ({@code <entity>.<operation>=<class>[,<class>...]}), in order,
 * on one shared SrcValidatorData, and gives the messages of the checks that failed. A check bound to source types
 * ({@code <class>.sourcetypes=<SourceTypeEnums name>[,...]}) runs only on bills of one of those source types.
 * <p>
 * A check's configuration row is the pds_validatorconfig row whose {@code pluginname} is the check's class name;
 * its id is the check's plug-in id (0 when there is none).
 */
public class SrcCommonValidatorHelper {

    private static final String REGISTRATIONS = "/registrations/srcvalidators.properties";

    /** The failure messages of the checks of the entity + operation on the bill; empty when all pass. */
    public static List<String> validate(DynamicObject billObj, String entityName, String operation,
            IFormView view) {
        return validate(billObj, entityName, operation, view, null);
    }

    /**
     * Same as {@link #validate(DynamicObject, String, String, IFormView)}, the purchase-list checks limited to
     * those purchase lists (none: all).
     */
    public static List<String> validate(DynamicObject billObj, String entityName, String operation,
            IFormView view, Set<Long> purlistIds) {
        SrcValidatorData context = new SrcValidatorData();
        context.setBillObj(billObj);
        context.setBizObject(entityName);
        context.setOperation(operation);
        context.setView(view);
        context.setPurlistIds(purlistIds);
        List<String> messages = new ArrayList<>();
        // The key joins entity and operation with a dot, e.g. "src_project" and "submit" give
        // "src_project.submit".
        for (String className : getClassNames(entityName + "." + operation, billObj)) {
            ISrcValidator validator = newValidator(className);
            context.setPluginId(getPluginId(className));
            // Resetting here keeps one check's failure from being reported again for the next
            // check.
            context.setSucced(true);
            context.setMessage(null);
            validator.validate(context);
            if (!context.isSucced()) {
                // A failed check without a message still adds an entry, an empty string, so the
                // list size equals the number of failed checks.
                messages.add(context.getMessage() == null ? "" : context.getMessage());
            }
        }
        return messages;
    }

    private static long getPluginId(String className) {
        DynamicObject configObj = QueryServiceHelper.queryOne("pds_validatorconfig", "id",
                new QFilter[] {new QFilter("pluginname", "=", className)});
        return configObj == null ? 0L : configObj.getLong("id");
    }

    private static ISrcValidator newValidator(String className) {
        try {
            // Needs a no-argument constructor. Reflective failures become IllegalStateException,
            // while a class not implementing ISrcValidator fails with ClassCastException.
            return (ISrcValidator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create validator " + className, e);
        }
    }

    private static List<String> getClassNames(String key, DynamicObject billObj) {
        Properties registrations = new Properties();
        try (InputStream in = SrcCommonValidatorHelper.class.getResourceAsStream(REGISTRATIONS)) {
            // A missing file leaves the properties empty, so no check runs and validate returns an
            // empty list.
            if (in != null) {
                registrations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + REGISTRATIONS, e);
        }
        List<String> classNames = new ArrayList<>();
        // An unregistered key gives "", whose split yields one empty name that the emptiness test
        // drops. Names are trimmed, so "a.B, a.C" gives a.B and a.C.
        for (String className : registrations.getProperty(key, "").split(",")) {
            String sourceTypes = registrations.getProperty(className.trim() + ".sourcetypes");
            // A check without a sourcetypes entry always runs.
            if (!className.trim().isEmpty() && (sourceTypes == null || hasSourceType(billObj, sourceTypes))) {
                classNames.add(className.trim());
            }
        }
        return classNames;
    }

    private static boolean hasSourceType(DynamicObject billObj, String sourceTypes) {
        DynamicObject sourceType = ExtFilterUtils.getBaseObjFromBillObj(billObj,
                ExtFilterUtils.getSourceTypeField(billObj));
        for (String name : sourceTypes.split(",")) {
            // A bill without a source type matches no name. A name that is not a SourceTypeEnums
            // constant makes valueOf throw IllegalArgumentException.
            if (sourceType != null
                    && SourceTypeEnums.valueOf(name.trim()).getValue().equals(sourceType.getString("number"))) {
                return true;
            }
        }
        return false;
    }
}
