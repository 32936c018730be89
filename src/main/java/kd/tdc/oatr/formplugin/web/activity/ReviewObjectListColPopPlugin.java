/*
 * Opens as a popup carrying review objects with their collaborators from a list copy-all action,
 * and fills entryentity with one row per pair.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.utils.JsonUtils;

/**
 * 评估对象列表全部复制插件
 */
public final class ReviewObjectListColPopPlugin extends HRDynamicFormBasePlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
	}

	/**
	 * 打开表单时，初始化评估对象及协同人分录
	 * @param e 事件参数
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The custom parameter is a JSON string, parsed into CollaboratorObject items that each
		// carry a review object id and a collaborator user id.
		String objListStr = formShowParameter.getCustomParam("list_select_review_objs");
		List<CollaboratorObject> objList = JsonUtils.toObject(objListStr, new TypeReference<List<CollaboratorObject>>() {
		});
		this.setEntryReviewObjectValue(objList);
	}

	/**
	 * 评估对象列表全部复制时，设置评估对象带出的人员内容
	 *
	 * @param customParam 评估对象带出信息
	 */
	private void setEntryReviewObjectValue(List<CollaboratorObject> customParam) {
		TableValueSetter tableValueSetter = new TableValueSetter();
		// Both fields are added once per object in the same order, so each row pairs a review
		// object with its collaborator; an empty list adds no rows.
		customParam.forEach(obj -> {
			tableValueSetter.addField("reviewobject", obj.getObjId());
			tableValueSetter.addField("user", obj.getCollId());
		});

		FormDataModel model = (FormDataModel) this.getModel();
		model.batchCreateNewEntryRow("entryentity", tableValueSetter);
	}

}
