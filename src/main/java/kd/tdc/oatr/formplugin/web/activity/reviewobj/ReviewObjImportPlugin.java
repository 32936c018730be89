/*
 * Customizes a spreadsheet import of review objects for one review activity, whose id and a
 * collaborator flag arrive as JSON extension parameters. When reference data is resolved, review
 * groups are narrowed to that activity and, for a collaborator, to the groups the current user
 * belongs to, and the template picker hides three preset templates. Before validation it installs
 * a custom row validator that loads shared context once per batch and then runs a validator chain
 * plus a license check on every row, and it turns off the data-rule permission check. Before
 * saving it passes the activity id, the saved rows and the matching talent-file ids to the
 * importobjsave operation as option variables.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.dto.ImportRowErrorLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeShowTemplateSelectListEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.tdc.oatr.bussiness.application.ext.OatrPluginExternalService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.common.bo.ValidateResult;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ImportIgnoreValidateHandler;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 评审对象导入插件
 */
public class ReviewObjImportPlugin implements HRImportPlugin, ReviewActivityDetailCommon, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = LogFactory.getLog(ReviewObjImportPlugin.class);

	/**
	 * The entity helpers are static, so they are shared by every plugin instance and are not part
	 * of the serialized state.
	 */
	private static final HRBaseServiceHelper REVIEW_OBJ_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");

	private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");

	private static final HRBaseServiceHelper REVIEW_GROUP_HELPER = new HRBaseServiceHelper("oatr_reviewgroup");

	private static final HRBaseServiceHelper REVIEW_ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

	@Override
	public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
		// 增加评审组数据范围
		HRImportPlugin.super.beforeQueryRefBd(args);

		// With empty extParams the activity id is 0, so the group filter below then matches
		// activity id 0.
		long activityId = getActivityId(args.getExtParams());
		boolean isCollaborator = getIsCollaborator(args.getExtParams());
		// Stays empty unless the current user is a collaborator.
		List<Long> userReviewGroupIds = new ArrayList<>(0);
		//协同人
		if (isCollaborator) {
			// 当前操作人
			long currUserId = RequestContext.get().getCurrUserId();
			// 查询当前协同人所在的评审组
			DynamicObject[] userReviewGroups = new ReviewGroupService().getReviewGroupByBosUser(activityId, currUserId);
			// 获取id集合，在查询列表时过滤
			userReviewGroupIds = getUserReviewGroupIds(userReviewGroups);
		}

		String fieldId = args.getFieldId();
		if (HRStringUtils.equals("reviewgroup", fieldId)) {
			QFilter[] filters = args.getFilters();
			// The activity condition is chained onto the first filter only; when the array is
			// empty the group lookup is left without any added restriction.
			if (filters.length > 0) {
				QFilter filter = filters[0];
				if (null != filter) {
					filter.and(new QFilter("reviewactivity.id", "=", activityId));
				} else {
					filter = new QFilter("reviewactivity.id", "=", activityId);
					filters[0] = filter;
				}
				//如果是协同人加上过滤条件
				if (isCollaborator) {
					// Non-collaborators see every group of the activity, while collaborators see
					// only groups returned by getUserReviewGroupIds.
					filter.and(new QFilter("id", "in", userReviewGroupIds));
				}
			}
		}
	}

	//获取用户的评审组的id
	private List<Long> getUserReviewGroupIds(DynamicObject[] userReviewGroups) {
		// An empty input array yields an empty list; a null array would throw in the loop.
		List<Long> userReviewGroupIds = new ArrayList<>(0);
		for (DynamicObject userReviewGroup : userReviewGroups) {
			userReviewGroupIds.add(userReviewGroup.getLong("id"));
		}
		return userReviewGroupIds;
	}

	@Override
	public void beforeShowTemplateSelectList(BeforeShowTemplateSelectListEventArgs args) {
		HRImportPlugin.super.beforeShowTemplateSelectList(args);
		// 增加过滤条件，模板太多，去掉那些不相关的
		List<String> templateNumbers = new ArrayList<>(5);
		templateNumbers.add("dimresult_new_preset");
		templateNumbers.add("dimresult_update_preset");
		templateNumbers.add("dimresult_updateandnew_preset");
		QFilter filter = new QFilter("number", "not in", templateNumbers);
		args.setqFilterList(new ArrayList<>(Collections.singletonList(filter)));
	}


	/**
	 * 导入校验
	 */
	@Override
	public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
		OatrPluginExternalService pluginExternalService = new OatrPluginExternalService();
		PermissionExternalService permissionExternalService = new PermissionExternalService();
		ReviewActivityApplicationService reviewActivityAppService = new ReviewActivityApplicationService();
		HRImportPlugin.super.beforeInitValidator(args);
		args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
			@Override
			public ValidatorOrderEnum setValidatorRole() {
				return ValidatorOrderEnum.DEFAULT;
			}
			@Override
			public void validate(List<ImportBillData> billDataList, ImportLog importLog) {

				// Employee ids are gathered across the whole batch so that eligible talent files
				// are loaded with one query rather than one per row; entries without an employee
				// or id are dropped.
				List<JSONObject> empJsonObj = billDataList.stream()
						.map(data -> data.getData().getJSONObject("oatr_reviewobject")
								.getJSONObject("employee"))
						.collect(Collectors.toList());
				List<Long> empIds = empJsonObj.stream().filter(empObj -> empObj != null && empObj.get("id") != null)
						.map(empObj -> empObj.getLong("id"))
						.collect(Collectors.toList());
				List<QFilter> talentFilterQFilters = new ArrayList<>(10);
				talentFilterQFilters.add(new QFilter("employee", "in", empIds));

				ReviewImportFun.ReviewImportFunBO reviewImportFunBO = new ReviewImportFun.ReviewImportFunBO();
				//设置评审活动id
				long activityId = getActivityId(args.getExtParams());
				//获取活动下的人才档案数据范围
				Pair<Boolean, DynamicObject[]> talentFileDys = new ReviewActivityApplicationService().listActivityTalentFilesByPersonScope(activityId);
				//人员范围
				List<String> talentFileIds = Lists.newArrayListWithExpectedSize(10);
				// When the pair holds no array the id list stays empty; the ids are only logged,
				// and validators receive the whole pair, Boolean included.
				if (talentFileDys.getValue() != null) {
					talentFileIds = Arrays.stream(talentFileDys.getValue()).map(dy -> String.valueOf(dy.getLong("id"))).collect(Collectors.toList());
				}
				LOG.info("ReviewObjImportPlugin validate person talentFileIds:{}", talentFileIds);
				reviewImportFunBO.addOthParam("talentFileRange", talentFileDys);
				//评审组范围
				reviewImportFunBO.addOthParam("reviewGroup", getReviewGroup(args.getExtParams()));
				//活动结束日期
				reviewImportFunBO.addOthParam("activityEnd", (new ReviewActivityQueryService()).getReviewActivityEnd(activityId));
				QFilter activityIdQF = new QFilter("reviewactivity.id", "=", activityId);
				// Only review objects of this activity that already sit in a group, meaning group
				// id other than 0, are loaded, and only their employee field.
				QFilter groupQF = new QFilter("reviewgroup.id", "!=", 0L);
				DynamicObject[] reviewObjDys = REVIEW_OBJ_REPOSITORY.load("employee", new QFilter[]{activityIdQF, groupQF});
				reviewImportFunBO.addOthParam("reviewObjDys", reviewObjDys);
				//组织适用范围
				QFilter idQF = new QFilter("id", "=", activityId);
				DynamicObject act = REVIEW_ACTIVITY_HELPER.queryOne("adminorgentry.adminorgvid,adminorgentry.includesub", new QFilter[]{idQF});
				// 业务行政组织ID集合（含下级）
				List<Long> adminorgIds = reviewActivityAppService.getActivityAdminorgIds(act);
				QFilter adminOrgFilter = null;
				// An empty admin-org list adds no admin-org restriction at all.
				if (HRCollUtil.isNotEmpty(adminorgIds)) {
					adminOrgFilter = new QFilter("affiliateadminorg", "in", adminorgIds);
				}
				//获取有权限的组织
				HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject", PermItemName.QUERY.getId());

				QFilter orgFilter = null;
				List<Long> hasPermOrgs = new ArrayList<>(10);
				// With permission on all orgs, hasPermOrgs stays empty and no org filter is added,
				// so orgscope is serialized as [] and an empty list there means unrestricted
				// rather than no access.
				if (!permOrgResult.hasAllOrgPerm()) {
					hasPermOrgs = permOrgResult.getHasPermOrgs();
					orgFilter = new QFilter("org", "in", hasPermOrgs);
				}
				//组织范围
				reviewImportFunBO.addOthParam("adminorgscope", SerializationUtils.toJsonString(adminorgIds));
				reviewImportFunBO.addOthParam("orgscope", SerializationUtils.toJsonString(hasPermOrgs));

				if (adminOrgFilter != null) {
					talentFilterQFilters.add(adminOrgFilter);
				}
				if (orgFilter != null) {
					talentFilterQFilters.add(orgFilter);
				}

				// These conditions keep only talent files with a primary, non-deleted assignment
				// and a current, primary, non-deleted position relation; the same set is repeated
				// in beforeCallOperation, so both must change together.
				talentFilterQFilters.add(new QFilter("assignment.isprimary", "=", "1"));
				talentFilterQFilters.add(new QFilter("assignment.assignmentstatus", "=", "1"));
				talentFilterQFilters.add(new QFilter("assignment.isdeleted", "=", "0"));
				talentFilterQFilters.add(new QFilter("empposrel.isprimary", "=", "1"));
				talentFilterQFilters.add(new QFilter("empposrel.iscurrentdata", "=", "1"));
				talentFilterQFilters.add(new QFilter("empposrel.isdeleted", "=", "0"));
				talentFilterQFilters.add(new QFilter("datastatus", "=", "1"));
				// The list goes to setQueryTalentFileFilter with the scene key importValidate
				// before being turned into an array, so any conditions that call adds take part in
				// the query.
				pluginExternalService.setQueryTalentFileFilter("importValidate", activityId, talentFilterQFilters);

				DynamicObject[] talentFileArr = TALENT_FILE_HELPER.load("id,employee,affiliateadminorg",
						talentFilterQFilters.toArray(new QFilter[0]));
				reviewImportFunBO.addOthParam("talentFile", talentFileArr);
				// A null result means either no talent file matched or the license check passed
				// for everyone.
				Map<String, String> certResultMap = certValidate(talentFileArr);
				for (ImportBillData importBillData : billDataList) {
					try {
						JSONObject fieldJson = importBillData.getData().getJSONObject("oatr_reviewobject");
						// Rows lacking an employee or a review group get no error from this
						// validator and are skipped.
						if (fieldJson.getJSONObject("employee") != null && fieldJson.getJSONObject("reviewgroup") != null) {
							//权限资格判断
							String forbid;
							// A FORBID entry rejects every row with the same message and skips the
							// validator chain for it.
							if (certResultMap != null && HRStringUtils.isNotEmpty(forbid = certResultMap.get("FORBID"))) {
								ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(
										importBillData.getSheetName(),
										importBillData.getStartIndex(),
										importBillData.getEndIndex(),
										forbid,
										importLog);
								importLog.writeRowLog(importRowErrorLog);
								continue;
							}
							boolean flag = true;
							// All validators run even after one fails, so one row may collect
							// several error logs; the shared BO is reused, which is why the row
							// type and JSON are reset before each call.
							for (ReviewImportFun reviewImportFun : getValidatorList()) {
								reviewImportFunBO.setRowImportType(importBillData.getOpType());
								reviewImportFunBO.setRowJson(fieldJson);
								ValidateResult validateResult = reviewImportFun.execute(reviewImportFunBO);
								if (!validateResult.getResult()) {
									ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(
											importBillData.getSheetName(),
											importBillData.getStartIndex(),
											importBillData.getEndIndex(),
											validateResult.getErrorMsg(),
											importLog);
									importLog.writeRowLog(importRowErrorLog);
									flag = false;
								}
							}
							// Per-person license errors are added only when the chain passed,
							// matched by employee number; for example a FAIL on the person
							// numbered E01 marks exactly the rows whose employee empnumber is E01.
							if (certResultMap != null && flag) {
								String number = fieldJson.getJSONObject("employee").getString("empnumber");
								String errorMessage = certResultMap.get(number);
								// 仅许可校验失败的人员记录错误
								if (HRStringUtils.isNotEmpty(errorMessage)) {
									ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(
											importBillData.getSheetName(),
											importBillData.getStartIndex(),
											importBillData.getEndIndex(),
											errorMessage,
											importLog);
									importLog.writeRowLog(importRowErrorLog);
								}
							}
						}
					} catch (Exception exception) {
						String errMsg = ResManager.loadKDString("当前行数据处理异常，请查看日志。", "ReviewObjImportPlugin_0", "tdc-oatr-formplugin");
						ImportRowErrorLog importRowErrorLog = new ImportRowErrorLog(
								importBillData.getSheetName(),
								importBillData.getStartIndex(),
								importBillData.getEndIndex(),
								errMsg,
								importLog);
						importLog.writeRowLog(importRowErrorLog);
						LOG.error("errMsg:{}", errMsg, exception);
					}

				}
			}
		});
		// 忽略导入数据权限校验
		args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new ImportIgnoreValidateHandler());
	}

	/**
	 * Returns null when there are no talent files or the state is NORMAL, a map with the single
	 * key FORBID when forbidden, a map from employee number to message for failed persons when
	 * FAIL, and an empty map for any other state.
	 */
	private Map<String, String> certValidate(DynamicObject[] talentDynamics) {
		if (talentDynamics == null || talentDynamics.length == 0) {
			return null;
		}

		Map<String, String> result = Maps.newHashMap();
		List<Long> empIdList = Lists.newArrayList();
		// key:personId, value:number,name
		Map<Long, String> personIdNumberMap = Maps.newHashMap();
		Arrays.stream(talentDynamics).forEach(talentFileDy -> {
			long empId = talentFileDy.getLong("employee.id");
			// Talent files without an employee are left out of the check.
			if(0L == empId) {
				return;
			}
			String number = talentFileDy.getString("employee.empnumber");
			String name = talentFileDy.getString("employee.name");
			empIdList.add(empId);
			// Stores number and name joined by a comma so the FAIL branch can rebuild both from a
			// person id.
			personIdNumberMap.put(empId, number + ',' + name);
		});
		// 校验权限资格
		Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("32J2T2KEXE6T", "oatr_reviewobject", empIdList);
		Object state = certResultMap.get("STATE");
		// 资格校验通过
		if ("NORMAL".equals(state)) {
			return null;
		}
		else if ("FORBID".equals(state)) {
			// DATA is round-tripped through JSON so it can be read as a Map whatever its runtime
			// type.
			Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("DATA")), Map.class);
			String message = data.get("message") == null ? "" : data.get("message").toString();
			result.put("FORBID", message);
			return result;
		}
		else if ("FAIL".equals(state)) {
			// Ids with no eligibility record and ids whose check raised an error are merged and
			// treated alike.
			List<Long> failPersonIdList = Lists.newArrayList();
			// 操作资格不存在的员工Id
			if (null != certResultMap.get("NEXISTID")) {
				List<Long> nExistPersonIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
				failPersonIdList.addAll(nExistPersonIdList);
			}
			//校验异常的员工Id
			if (null != certResultMap.get("EXCEPTID")) {
				List<Long> exceptPersonIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
				failPersonIdList.addAll(exceptPersonIdList);
			}
			failPersonIdList.forEach(failPersonId -> {
				String numberAndName = personIdNumberMap.get(failPersonId);
				// Failed ids not among the loaded talent files have no entry here and are ignored.
				if (HRStringUtils.isBlank(numberAndName)) {
					return;
				}
				String[] split = numberAndName.split(",");
				String number = split[0];
				String name = split[1];
				String errorInfo = ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。",
						"ReviewObjImportPlugin_1", "tdc-oatr-formplugin", name);
				// Keyed by employee number, so two persons with the same number keep only the
				// later message.
				result.put(number, errorInfo);
			});
		}
		return result;
	}

	/**
	 * Empty input gives 0, and fastjson getLongValue also gives 0 when the key is absent.
	 */
	private long getActivityId(String extParam) {
		if (HRStringUtils.isEmpty(extParam)) {
			return 0L;
		}
		JSONObject jsonObject = JSONObject.parseObject(extParam);
		return jsonObject.getLongValue("activityId");
	}

	private boolean getIsCollaborator(String extParam) {
		boolean isCollaborator = false;//默认不是
		if (HRStringUtils.isEmpty(extParam)) {
			return false;
		}
		JSONObject jsonObject = JSONObject.parseObject(extParam);
		// Only the value 1 counts as a collaborator; an absent key reads as 0.
		long isCollaboratorValue = jsonObject.getLongValue("isCollaborator");
		if (isCollaboratorValue == 1L) {
			isCollaborator = true;
		}
		return isCollaborator;
	}

	/**
	 * 校验器
	 */
	protected List<ReviewImportFun> getValidatorList() {
		// Validators run in list order on every row; the method is protected so a subclass can
		// change the chain.
		List<ReviewImportFun> validatorList = new LinkedList<>();
		// 校验人员权限范围
		validatorList.add(ReviewObjImportFun.personPermitRangeVerify());
		// 校验当前导入项已存在
		validatorList.add(ReviewObjImportFun.existVerify());
		// 校验是否存在其他评审组
		validatorList.add(ReviewObjImportFun.reviewGroupVerify());
		//校验评审活动状态
		validatorList.add(ReviewObjImportFun.actStatusVerify());
		return validatorList;
	}


	private DynamicObject[] getReviewGroup(String extParams) {
		long activityId = getActivityId(extParams);
		QFilter qFilter = new QFilter("reviewactivity", "=", activityId);
		// Loads number and name of every group in the activity; the result reaches validators
		// under the reviewGroup key.
		return REVIEW_GROUP_HELPER.query("number,name", qFilter.toArray());
	}

	/**
	 * 保存参数
	 */
	@Override
	public void beforeCallOperation(BeforeCallOperationEventArgs args) {
		OatrPluginExternalService pluginExternalService = new OatrPluginExternalService();
		HRImportPlugin.super.beforeCallOperation(args);
		// One option object carries all variables for the save operation on review objects.
		OperateOption option = OperateOption.create();
		long activityId = getActivityId(args.getExtParams());
		option.setVariableValue("activityId", String.valueOf(activityId));
		option.setVariableValue("successData", SerializationUtils.toJsonString(args.getDynamicObjects()));
		// The saved rows are read as DynamicObject instances to collect their employee ids.
		DynamicObject[] succDynamicObjects = (DynamicObject[]) args.getDynamicObjects();
		List<Long> empIds = Arrays.stream(succDynamicObjects).map(dyn -> dyn.getLong("employee.id")).collect(Collectors.toList());
		List<QFilter> qFilters = new ArrayList<>(10);
		QFilter empIdQFilter = new QFilter("employee", "in", empIds);
		qFilters.add(empIdQFilter);
		qFilters.add(new QFilter("assignment.isprimary", "=", "1"));
		qFilters.add(new QFilter("assignment.assignmentstatus", "=", "1"));
		qFilters.add(new QFilter("assignment.isdeleted", "=", "0"));
		qFilters.add(new QFilter("empposrel.isprimary", "=", "1"));
		qFilters.add(new QFilter("empposrel.iscurrentdata", "=", "1"));
		qFilters.add(new QFilter("empposrel.isdeleted", "=", "0"));
		qFilters.add(new QFilter("datastatus", "=", "1"));
		// Uses the scene key importBeforeOp, so the external service can tell this query apart
		// from the one made during validation.
		pluginExternalService.setQueryTalentFileFilter("importBeforeOp", activityId, qFilters);

		DynamicObject[] talentFileArr = TALENT_FILE_HELPER.load("id,employee.id,employee.name,org.id,affiliateadminorg.id",
				qFilters.toArray(new QFilter[0]));
		List<Long> talentFileIds = Arrays.stream(talentFileArr).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
		// Only the talent-file ids are passed, serialized as a JSON list under talentFiles.
		option.setVariableValue("talentFiles", SerializationUtils.toJsonString(talentFileIds));
		// Both the options and the importobjsave operation are keyed by the review object entity
		// name, so they apply only to that entity.
		args.setOperateOptions(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(), option));
		args.setSubmitOPs(ImmutableMap.of(REVIEW_OBJ_REPOSITORY.getEntityName(), "importobjsave"));
	}
}
