/*
 * Opens as a popup from a selection in the review object list and fills entryentity with one row
 * per selected review object id.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 评估对象列表选中时插件
 */
public final class ReviewObjectListPopPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// Unlike the copy-all popup, this parameter holds the ids directly rather than as a JSON
		// string.
		List<Long> reviewObjs = formShowParameter.getCustomParam("list_select_review_objs");
		// 初始化评估对象
		this.setEntryReviewObjectValue(reviewObjs);
	}

	/**
	 * 清空分录后，按选中的评估对象重新生成分录
	 *
	 * @param reviewObjs 评估对象信息
	 */
	private void setEntryReviewObjectValue(List<Long> reviewObjs) {
		// Existing rows are cleared first so the entry holds only the selected objects.
		this.getModel().deleteEntryData("entryentity");

		TableValueSetter tableValueSetter = new TableValueSetter();
		reviewObjs.forEach(id -> tableValueSetter.addField("reviewobject", id));

		FormDataModel model = (FormDataModel) this.getModel();
		model.batchCreateNewEntryRow("entryentity", tableValueSetter);
	}

}
