// Stand-in for the host platform: the runner that does the host's part. It loads a JSON data file into the
// store, runs one job from its start, and prints the result and then the whole store as JSON.
// Usage: <data.json> operate <entity> <op> <id>[,<id>...] [name=value ...]
package kd.bos.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <data.json> operate <entity> <op> <id>[,<id>...] [name=value ...]");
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
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }

    public static OperationResult operate(String entity, String op, Object[] ids, OperateOption option) {
        return OperationServiceHelper.executeOperate(op, entity, ids, option);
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
