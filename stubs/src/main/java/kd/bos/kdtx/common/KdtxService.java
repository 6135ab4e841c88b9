// Stand-in for the host platform's type: an application's distributed-transaction service, which the host's
// ECServiceHelper calls with the caller's parameters.
package kd.bos.kdtx.common;

public interface KdtxService {
    Object execute(CommonParam param);
}
