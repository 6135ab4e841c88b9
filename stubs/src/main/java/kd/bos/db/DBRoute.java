// Stand-in for the host platform's type: the name of a database route.
package kd.bos.db;

public class DBRoute {
    /**
     * The route key is dropped here; the platform's DBRoute keeps it.
     */
    public DBRoute(String routeKey) {
    }
}
