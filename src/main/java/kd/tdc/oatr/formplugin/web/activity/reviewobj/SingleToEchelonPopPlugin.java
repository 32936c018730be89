/*
 * Backs a popup where one reviewed person's echelon-entry suggestions are edited and then sent
 * back to the opening form. Before binding, it copies the reviewobject and createorg custom
 * parameters into the model. It then fills the entryentity rows from one of three sources, chosen
 * by the dataSource parameter: a service query by review object, the matching questionnaire
 * record, or an online calibration record. A page-cache flag records whether any source rows were
 * loaded, and confirm reads it later to decide between closing quietly and returning the rows.
 * Every operation is cancelled while the parent form reports a nonzero cancel right.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;

/**
 * 建议进梯单个人员弹窗插件
 */
public final class SingleToEchelonPopPlugin extends HRDynamicFormBasePlugin {

	private static final String OPKEY_NEWENTRY = "newentry";
	private static final String OPKEY_CONFIRM = "confirm";
	private static final String ENTRY_ENTRYENTITY = "entryentity";
	/**
	 * Page-cache key set to "true" by any loader that copied at least one source row, so that
	 * confirm, which runs in a later operation event, can read it; it stays absent when nothing
	 * was loaded.
	 */
	private static final String CACHE_KEY_HAS_INITIAL_DATA = "hasInitialData";

	/**
	 * Header fields are set before the rows are loaded, and all three steps run before binding, so
	 * the form first appears with its rows already filled.
	 */
	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		setReviewObject();
		setCreateOrg();
		loadData();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// This reads the parent view's show parameter, so the popup needs a parent view; any
		// nonzero value blocks every operation here, including newentry and confirm, after showing
		// the permission-changed message.
		int cancelRight = getView().getParentView().getFormShowParameter().getCancelRight();
		if (cancelRight != 0) {
			getView().showConfirm(
					ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", "SingleToEchelonPopPlugin_0",
							"tdc-oatr-formplugin", new Object[0]),
					MessageBoxOptions.None);
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Both follow-ups run only when an operation result exists and reports success, so a
		// failed newentry gets no default referrer and a failed confirm returns nothing.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (HRStringUtils.equals(operateKey, OPKEY_NEWENTRY)) {
			if (isOpSuccess(afterDoOperationEventArgs)) {
				setDefaultRecommendUser();
			}
		}
		if (HRStringUtils.equals(operateKey, OPKEY_CONFIRM)) {
			if (isOpSuccess(afterDoOperationEventArgs)) {
				confirm();
			}
		}
	}

	/**
	 * 设置评估对象
	 */
	private void setReviewObject() {
		Object reviewObjIdObj = getView().getFormShowParameter().getCustomParam("reviewobject");
		if (reviewObjIdObj != null) {
			// Parsing toString() accepts any parameter whose text is a number, e.g. "1024" becomes
			// 1024L; non-numeric text throws NumberFormatException.
			long reviewObjId = Long.parseLong(reviewObjIdObj.toString());
			getModel().setValue("reviewobject", reviewObjId);
		}
	}

	/**
	 * 设置创建组织
	 */
	private void setCreateOrg() {
		Object createOrg = getView().getFormShowParameter().getCustomParam("createorg");
		if (createOrg != null) {
			getModel().setValue("createorg", Long.valueOf(createOrg.toString()));
		}
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Any value other than questionnaire or calibration, including the midtable default, falls
		// through to the mid-table loader.
		String dataSource = getDataSource();
		if (HRStringUtils.equals("questionnaire", dataSource)) {
			loadFromQuestionnaire();
		} else if (HRStringUtils.equals("calibration", dataSource)) {
			loadFromCalibration();
		} else {
			loadFromMidTable();
		}
	}

	/**
	 * 从中间表取进梯数据填充到分录
	 */
	private void loadFromMidTable() {
		Object reviewObjIdObj = getView().getFormShowParameter().getCustomParam("reviewobject");
		// Without a review object no row is created at all, so the entry stays empty and confirm
		// later just closes the popup.
		if (reviewObjIdObj == null) {
			return;
		}
		Long reviewObjId = Long.parseLong(reviewObjIdObj.toString());
		DynamicObject[] echelonRecords = new ToEchelonQueryService()
				.queryByReviewObjectId(reviewObjId);
		// With no stored records, one blank row is added and the current user becomes its default
		// referrer; the initial-data flag stays unset.
		if (echelonRecords == null || echelonRecords.length == 0) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}
		getPageCache().put(CACHE_KEY_HAS_INITIAL_DATA, "true");
		// The i-th record fills entryRows[i], so three records give three new rows filled in
		// record order.
		int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, echelonRecords.length);
		for (int i = 0; i < echelonRecords.length; i++) {
			DynamicObject record = echelonRecords[i];
			int entryRow = entryRows[i];

			// An id of 0 means an empty reference, so the field is left blank rather than pointed
			// at id 0; the reason text is copied unconditionally.
			long targetId = record.getLong("echelontarget.id");
			if (targetId != 0L) {
				getModel().setValue("echelontarget", targetId, entryRow);
			}

			long readyId = record.getLong("echelonready.id");
			if (readyId != 0L) {
				getModel().setValue("echelonready", readyId, entryRow);
			}

			getModel().setValue("echelonreason", record.getString("echelonreason"), entryRow);

			long referrerId = record.getLong("echelonreferrer.id");
			if (referrerId != 0L) {
				getModel().setValue("echelonreferrer", referrerId, entryRow);
			}
		}
	}

	/**
	 * 从调查问卷的toechelon_entry分录取进梯数据
	 */
	private void loadFromQuestionnaire() {
		// Uses the same row-filling scheme as the mid-table loader, but takes the rows from the
		// toechelon_entry collection of the oatr_evaquestion record whose reviewobject matches.
		Object reviewObjIdObj = getView().getFormShowParameter().getCustomParam("reviewobject");
		if (reviewObjIdObj == null) {
			return;
		}
		long reviewObjId = Long.parseLong(reviewObjIdObj.toString());

		// 查询当前评估对象的调查问卷记录
		HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("oatr_evaquestion");
		QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
		DynamicObject question = questionHelper.queryOne(
				"id,toechelon_entry.echelontarget,toechelon_entry.echelonready,toechelon_entry.echelonreason,toechelon_entry.echelonreferrer",
				new QFilter[] { objFilter});

		// 如果没有找到记录，则创建一行空数据
		if (question == null) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		DynamicObjectCollection echelonEntry = question.getDynamicObjectCollection("toechelon_entry");
		// 如果调查问卷中没有进梯数据，则创建一行空数据
		if (echelonEntry == null || echelonEntry.isEmpty()) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		getPageCache().put(CACHE_KEY_HAS_INITIAL_DATA, "true");
		int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, echelonEntry.size());
		for (int i = 0; i < echelonEntry.size(); i++) {
			DynamicObject echelonRow = echelonEntry.get(i);
			int entryRow = entryRows[i];

			DynamicObject target = echelonRow.getDynamicObject("echelontarget");
			// References are read here as objects, so both a missing object and a non-positive id
			// leave the field blank.
			if (target != null && target.getLong("id") > 0) {
				getModel().setValue("echelontarget", target.getLong("id"), entryRow);
			}

			DynamicObject ready = echelonRow.getDynamicObject("echelonready");
			if (ready != null && ready.getLong("id") > 0) {
				getModel().setValue("echelonready", ready.getLong("id"), entryRow);
			}

			getModel().setValue("echelonreason", echelonRow.getString("echelonreason"), entryRow);

			DynamicObject referrer = echelonRow.getDynamicObject("echelonreferrer");
			if (referrer != null && referrer.getLong("id") > 0) {
				getModel().setValue("echelonreferrer", referrer.getLong("id"), entryRow);
			}
		}
	}

	/**
	 * 从在线校准记录的toechelon_entry分录取进梯数据
	 */
	private void loadFromCalibration() {
		// Keyed by the onlineCalibrationId parameter instead of reviewobject; without it nothing
		// is loaded and the entry stays empty.
		Object calIdObj = getView().getFormShowParameter().getCustomParam("onlineCalibrationId");
		if (calIdObj == null) {
			return;
		}
		long onlineCalibrationId = Long.parseLong(calIdObj.toString());

		HRBaseServiceHelper calHelper = new HRBaseServiceHelper("oatr_onlinecalibration");
		// Looked up directly by id instead of by a filter, selecting the same toechelon_entry
		// fields as the questionnaire loader.
		DynamicObject onlineCalibration = calHelper.queryOne(
				"id,toechelon_entry.echelontarget,toechelon_entry.echelonready,toechelon_entry.echelonreason,toechelon_entry.echelonreferrer",
				onlineCalibrationId);

		// 如果没有找到记录，则创建一行空数据
		if (onlineCalibration == null) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		DynamicObjectCollection echelonEntry = onlineCalibration.getDynamicObjectCollection("toechelon_entry");
		// 如果校准中没有进梯数据，则创建一行空数据
		if (echelonEntry == null || echelonEntry.isEmpty()) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		// Reached only when the calibration record has at least one entry row, so the flag always
		// marks data that was actually loaded.
		getPageCache().put(CACHE_KEY_HAS_INITIAL_DATA, "true");
		int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, echelonEntry.size());
		for (int i = 0; i < echelonEntry.size(); i++) {
			DynamicObject echelonRow = echelonEntry.get(i);
			int entryRow = entryRows[i];

			DynamicObject target = echelonRow.getDynamicObject("echelontarget");
			if (target != null && target.getLong("id") > 0) {
				getModel().setValue("echelontarget", target.getLong("id"), entryRow);
			}

			DynamicObject ready = echelonRow.getDynamicObject("echelonready");
			if (ready != null && ready.getLong("id") > 0) {
				getModel().setValue("echelonready", ready.getLong("id"), entryRow);
			}

			getModel().setValue("echelonreason", echelonRow.getString("echelonreason"), entryRow);

			DynamicObject referrer = echelonRow.getDynamicObject("echelonreferrer");
			if (referrer != null && referrer.getLong("id") > 0) {
				getModel().setValue("echelonreferrer", referrer.getLong("id"), entryRow);
			}
		}
	}

	/**
	 * 最后一行未填推荐人时，默认设为当前用户
	 */
	private void setDefaultRecommendUser() {
		DynamicObjectCollection entryRows = getModel().getDataEntity(true)
				.getDynamicObjectCollection(ENTRY_ENTRYENTITY);
		if (entryRows.isEmpty()) {
			return;
		}
		// Only the last row is examined, which after newentry is taken to be the row just added;
		// e.g. with three rows the index is 2 and rows 0 and 1 keep their referrers.
		int lastRow = entryRows.size() - 1;
		DynamicObject recommendUser = (DynamicObject) getModel().getValue("echelonreferrer", lastRow);
		// A referrer that is already present, such as one copied from a source, is never
		// overwritten; only an empty or zero-id value is replaced by the signed-in user.
		if (recommendUser == null || recommendUser.getLong("id") == 0L) {
			long currentUserId = RequestContext.get().getCurrUserId();
			getModel().setValue("echelonreferrer", currentUserId, lastRow);
		}
	}

	/**
	 * 确认操作
	 */
	private void confirm() {
		DynamicObjectCollection entryRows = getModel().getDataEntity(true)
				.getDynamicObjectCollection(ENTRY_ENTRYENTITY);
		// 如果表体数据为空，且页面加载时也没有数据，直接关闭界面
		if (entryRows.isEmpty() && !"true".equals(getPageCache().get(CACHE_KEY_HAS_INITIAL_DATA))) {
			getView().close();
			return;
		}
		Object reviewObjIdObj = getView().getFormShowParameter().getCustomParam("reviewobject");
		// Without a review object the popup stays open and nothing is returned.
		if (reviewObjIdObj == null) {
			return;
		}
		long reviewObjId = Long.parseLong(reviewObjIdObj.toString());

		// Each table row becomes one EchelonInfo, in table order, holding the target, readiness,
		// reason and referrer.
		List<EchelonInfo> echelonInfoList = new ArrayList<>(entryRows.size());
		for (DynamicObject entryRow : entryRows) {
			Long targetId = entryRow.getLong("echelontarget.id");
			Long readyId = entryRow.getLong("echelonready.id");
			Long referrerId = entryRow.getLong("echelonreferrer.id");
			String reason = entryRow.getString("echelonreason");
			// 这里只初始化部分属性
			EchelonInfo echelonInfo = new EchelonInfo(null, targetId, readyId, reason, referrerId, null);
			echelonInfoList.add(echelonInfo);
		}
		Map<String, Object> returnData = new HashMap<>(4);
		// Echoes the dataSource that was sent, or midtable if none was sent, together with the
		// review object id.
		returnData.put("dataSource", getDataSource());
		returnData.put("reviewobject", reviewObjId);
		returnData.put("entryData", echelonInfoList);

		// 传入了在线校准记录id时一并返回
		Object calIdObj = getView().getFormShowParameter().getCustomParam("onlineCalibrationId");
		if (calIdObj != null) {
			returnData.put("onlineCalibrationId", Long.parseLong(calIdObj.toString()));
		}
		// The popup closes only after the result map has been handed to the parent.
		getView().returnDataToParent(returnData);
		getView().close();
	}

	/**
	 * 获取弹窗的数据源标识
	 */
	private String getDataSource() {
		Object dsObj = getView().getFormShowParameter().getCustomParam("dataSource");
		// A missing parameter defaults to midtable, which loadData handles like any unrecognised
		// value.
		return dsObj != null ? dsObj.toString() : "midtable";
	}

	// 判断操作事件是否成功
	private boolean isOpSuccess(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// A null operation result counts as failure, so follow-up actions run only after a
		// reported success.
		if (afterDoOperationEventArgs.getOperationResult() != null) {
			return afterDoOperationEventArgs.getOperationResult().isSuccess();
		}
		return false;
	}
}
