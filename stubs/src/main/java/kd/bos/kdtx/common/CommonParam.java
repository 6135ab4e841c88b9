// Stand-in for the host platform's type: the parameters of a distributed-transaction call.
package kd.bos.kdtx.common;

import java.util.LinkedHashMap;

public class CommonParam extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
