// Stand-in for the host platform's type: the licence service. It grants nothing: syncing a user's
// licence groups changes nothing here.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static void syncUserGroup(Long userId) {
        System.err.println("[license] no licence groups to sync for user " + userId);
    }
}
