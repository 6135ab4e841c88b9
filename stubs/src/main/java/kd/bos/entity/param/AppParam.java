// Stand-in for the host platform's type: which application parameters to read (app, org, view type).
package kd.bos.entity.param;

public class AppParam {
    private String viewType;
    private String appId;
    private Long orgId;

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
