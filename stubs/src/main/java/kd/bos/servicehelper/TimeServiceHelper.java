// Stand-in for the host platform's type: the server clock (the real clock).
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
