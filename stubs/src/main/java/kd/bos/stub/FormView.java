// Stand-in internals for the host platform: a page with no user interface, showing one bill, opened from a
// parent page; child pages are found by page id. Operations invoked on it are recorded.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class FormView implements IFormView, IDataModel {
    private final DynamicObject bill;
    private final IFormView parent;
    private final Map<String, IFormView> children = new HashMap<>();
    public final List<String> invoked = new ArrayList<>();

    public FormView(DynamicObject bill, IFormView parent) {
        this.bill = bill;
        this.parent = parent;
    }

    public void addView(String pageId, IFormView view) {
        children.put(pageId, view);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return children.get(pageId);
    }

    @Override
    public String getEntityId() {
        return bill.getDataEntityType().getName();
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public void invokeOperation(String operationKey) {
        // This stub only appends the operation key to invoked and runs nothing, unlike the host
        // platform's page, which carries out the operation invoked on it.
        invoked.add(operationKey);
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return bill.getDataEntityType();
    }

    @Override
    public void setValue(String key, Object value) {
        bill.set(key, value);
    }
}
