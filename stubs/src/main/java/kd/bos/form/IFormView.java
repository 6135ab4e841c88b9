// Stand-in for the host platform's type: a page of the user interface (no user interface here).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    IFormView getParentView();

    IFormView getView(String pageId);

    String getEntityId();

    IDataModel getModel();

    void invokeOperation(String operationKey);
}
