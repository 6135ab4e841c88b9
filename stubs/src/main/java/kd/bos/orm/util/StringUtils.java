// Stand-in for the host platform's type: string checks (the same checks as kd.bos.dataentity.utils.StringUtils).
package kd.bos.orm.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
