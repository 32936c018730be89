/*
 * Backs a popup where one reviewed person's talent-pool suggestions are edited and then returned
 * to the opening form. beforeBindData copies reviewobject and createorg into the model. It then
 * fills entryentity from the source named by dataSource: RecommendToPoolService records for the
 * review object, the matching questionnaire's topool_entry, or an online calibration's
 * topool_entry. Any loader that copies rows sets the hasInitialData page-cache flag, and confirm
 * reads that flag to choose between closing quietly and returning the rows as plain maps. A
 * nonzero cancel right on the parent form blocks every operation.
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
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;

/**
 * 建议入池单个人员弹窗插件
 */
public final class SingleToPoolPlugin extends HRDynamicFormBasePlugin {

	private static final String OPKEY_NEWENTRY = "newentry";
	private static final String OPKEY_CONFIRM = "confirm";
	private static final String ENTRY_ENTRYENTITY = "entryentity";
	/**
	 * Set to "true" only when a loader copied at least one source row; confirm reads it in a later
	 * operation event to tell an untouched empty table from one the user emptied.
	 */
	private static final String CACHE_KEY_HAS_INITIAL_DATA = "hasInitialData";

	@Override
	public void beforeBindData(EventObject evt) {
		// Header values are written before loadData, and everything happens before binding, so the
		// form opens with its rows already filled.
		super.beforeBindData(evt);
		setReviewObject();
		setCreateOrg();
		loadData();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Any nonzero cancel right on the parent's show parameter cancels the operation after the
		// permission-changed message is shown; newentry and confirm are both blocked.
		int cancelRight = getView().getParentView().getFormShowParameter().getCancelRight();
		if (cancelRight != 0) {
			getView().showConfirm(
					ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", "SingleToPoolPlugin_0",
							"tdc-oatr-formplugin", new Object[0]),
					MessageBoxOptions.None);
			args.setCancel(true);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// Defaulting the recommender and returning data each wait for a successful result, so a
		// failed operation leaves the table and the parent untouched.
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
			// Text such as "2048" parses to 2048L; non-numeric text throws NumberFormatException.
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
		// Only questionnaire and calibration are matched exactly; everything else, including the
		// midtable default, loads from the service.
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
	 * 从中间表取入池数据填充到分录
	 */
	private void loadFromMidTable() {
		Object reviewObjIdObj = getView().getFormShowParameter().getCustomParam("reviewobject");
		// With no review object the loader adds no row, leaving an empty table that confirm simply
		// closes.
		if (reviewObjIdObj == null) {
			return;
		}
		Long reviewObjId = Long.parseLong(reviewObjIdObj.toString());
		DynamicObject[] toPoolRecords = new RecommendToPoolService()
				.queryByReviewObjectId(reviewObjId);
		// No records gives one blank row, with the current user as its recommender and the flag
		// left unset.
		if (toPoolRecords == null || toPoolRecords.length == 0) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}
		getPageCache().put(CACHE_KEY_HAS_INITIAL_DATA, "true");
		// Rows are created in one batch, and record i fills entryRows[i], keeping the service's
		// order.
		int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, toPoolRecords.length);
		for (int i = 0; i < toPoolRecords.length; i++) {
			DynamicObject record = toPoolRecords[i];
			int entryRow = entryRows[i];

			// A zero pool id leaves the field blank; the reason is copied even when it is empty.
			long poolId = record.getLong("talentpool.id");
			if (poolId != 0L) {
				getModel().setValue("talentpool", poolId, entryRow);
			}

			getModel().setValue("reason", record.getString("reason"), entryRow);

			// The recommender is read as an object and copied whenever present, without the id
			// check applied to talentpool.
			DynamicObject recommendUser = record.getDynamicObject("recommenduser");
			if (recommendUser != null) {
				getModel().setValue("recommenduser", recommendUser.getLong("id"), entryRow);
			}
		}
	}

	/**
	 * 从调查问卷的topool_entry分录取入池数据
	 */
	private void loadFromQuestionnaire() {
		// Reads the oatr_evaquestion record filtered by reviewobject, then copies its topool_entry
		// rows the same way the mid-table loader does.
		Object reviewObjIdObj = getView().getFormShowParameter().getCustomParam("reviewobject");
		if (reviewObjIdObj == null) {
			return;
		}
		long reviewObjId = Long.parseLong(reviewObjIdObj.toString());

		// 查询当前评估对象的调查问卷记录
		HRBaseServiceHelper questionHelper = new HRBaseServiceHelper("oatr_evaquestion");
		QFilter objFilter = new QFilter("reviewobject", "=", reviewObjId);
		DynamicObject question = questionHelper.queryOne(
				"id,topool_entry.talentpool,topool_entry.reason,topool_entry.recommenduser",
				new QFilter[] { objFilter});

		// 如果没有找到记录，则创建一行空数据
		if (question == null) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		DynamicObjectCollection poolEntry = question.getDynamicObjectCollection("topool_entry");
		// 如果调查问卷中没有入池数据，则创建一行空数据
		if (poolEntry == null || poolEntry.isEmpty()) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		getPageCache().put(CACHE_KEY_HAS_INITIAL_DATA, "true");
		int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, poolEntry.size());
		for (int i = 0; i < poolEntry.size(); i++) {
			DynamicObject poolRow = poolEntry.get(i);
			int entryRow = entryRows[i];

			DynamicObject talentpool = poolRow.getDynamicObject("talentpool");
			// A missing pool object or a non-positive id leaves the field blank; the recommender
			// below follows the same rule.
			if (talentpool != null && talentpool.getLong("id") > 0) {
				getModel().setValue("talentpool", talentpool.getLong("id"), entryRow);
			}

			getModel().setValue("reason", poolRow.getString("reason"), entryRow);

			DynamicObject recommendUser = poolRow.getDynamicObject("recommenduser");
			if (recommendUser != null && recommendUser.getLong("id") > 0) {
				getModel().setValue("recommenduser", recommendUser.getLong("id"), entryRow);
			}
		}
	}

	/**
	 * 从在线校准记录的topool_entry分录取入池数据
	 */
	private void loadFromCalibration() {
		// Depends on onlineCalibrationId rather than reviewobject; when that parameter is absent
		// the table stays empty.
		Object calIdObj = getView().getFormShowParameter().getCustomParam("onlineCalibrationId");
		if (calIdObj == null) {
			return;
		}
		long onlineCalibrationId = Long.parseLong(calIdObj.toString());

		HRBaseServiceHelper calHelper = new HRBaseServiceHelper("oatr_onlinecalibration");
		// Fetched by id with the same topool_entry fields the questionnaire loader selects.
		DynamicObject onlineCalibration = calHelper.queryOne(
				"id,topool_entry.talentpool,topool_entry.reason,topool_entry.recommenduser",
				onlineCalibrationId);

		// 如果没有找到记录，则创建一行空数据
		if (onlineCalibration == null) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		DynamicObjectCollection poolEntry = onlineCalibration.getDynamicObjectCollection("topool_entry");
		// 如果校准中没有入池数据，则创建一行空数据
		if (poolEntry == null || poolEntry.isEmpty()) {
			getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, 1);
			setDefaultRecommendUser();
			return;
		}

		// The flag is set only after a non-empty topool_entry is found, so an empty calibration
		// behaves like a missing one.
		getPageCache().put(CACHE_KEY_HAS_INITIAL_DATA, "true");
		int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, poolEntry.size());
		for (int i = 0; i < poolEntry.size(); i++) {
			DynamicObject poolRow = poolEntry.get(i);
			int entryRow = entryRows[i];

			DynamicObject talentpool = poolRow.getDynamicObject("talentpool");
			if (talentpool != null && talentpool.getLong("id") > 0) {
				getModel().setValue("talentpool", talentpool.getLong("id"), entryRow);
			}

			getModel().setValue("reason", poolRow.getString("reason"), entryRow);

			DynamicObject recommendUser = poolRow.getDynamicObject("recommenduser");
			if (recommendUser != null && recommendUser.getLong("id") > 0) {
				getModel().setValue("recommenduser", recommendUser.getLong("id"), entryRow);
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
		int lastRow = entryRows.size() - 1;
		// Only the last row is checked, on the assumption that newentry appends there; e.g. four
		// rows means index 3.
		DynamicObject recommendUser = (DynamicObject) getModel().getValue("recommenduser", lastRow);
		// An existing recommender is kept; only an empty or zero-id one becomes the signed-in
		// user.
		if (recommendUser == null || recommendUser.getLong("id") == 0L) {
			long currentUserId = RequestContext.get().getCurrUserId();
			getModel().setValue("recommenduser", currentUserId, lastRow);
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
		if (reviewObjIdObj == null) {
			// Without a review object nothing is returned and the popup stays open.
			return;
		}
		long reviewObjId = Long.parseLong(reviewObjIdObj.toString());

		List<Map<String, Object>> rowList = new ArrayList<>(entryRows.size());
		for (DynamicObject entryRow : entryRows) {
			// Each row becomes a three-key map with talentpool and recommenduser as id longs plus
			// the reason text, in table order.
			Map<String, Object> rowData = new HashMap<>(3);

			rowData.put("talentpool", entryRow.getLong("talentpool.id"));
			rowData.put("reason", entryRow.getString("reason"));
			rowData.put("recommenduser", entryRow.getLong("recommenduser.id"));
			rowList.add(rowData);
		}
		Map<String, Object> returnData = new HashMap<>(4);
		// The parent receives the dataSource it sent, or midtable if none was sent, along with the
		// review object id.
		returnData.put("dataSource", getDataSource());
		returnData.put("reviewobject", reviewObjId);
		returnData.put("entryData", rowList);

		// 传入了在线校准记录id时一并返回
		Object calIdObj = getView().getFormShowParameter().getCustomParam("onlineCalibrationId");
		if (calIdObj != null) {
			returnData.put("onlineCalibrationId", Long.parseLong(calIdObj.toString()));
		}
		getView().returnDataToParent(returnData);
		getView().close();
	}

	/**
	 * 获取弹窗的数据源标识
	 */
	private String getDataSource() {
		Object dsObj = getView().getFormShowParameter().getCustomParam("dataSource");
		// Falls back to midtable when the parameter is absent.
		return dsObj != null ? dsObj.toString() : "midtable";
	}

	// 判断操作事件是否成功
	private boolean isOpSuccess(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// No operation result is treated as failure.
		if (afterDoOperationEventArgs.getOperationResult() != null) {
			return afterDoOperationEventArgs.getOperationResult().isSuccess();
		}
		return false;
	}
}
