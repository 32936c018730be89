/*
 * Supports the online talent-calibration form. It keeps person cards, grid placement and
 * recommendation data in the page cache as JSON strings, and loads, saves and syncs them through
 * the domain services. The cache keys are "personCardInfoMap" (person id to card),
 * "gridPersonIdMap" (grid number to person ids), "personIdToOnlineCalId", the two "isInitRec…"
 * flags and "tempCalibrationInfo"; every reader reparses these strings, so every writer must put
 * the whole serialized map back. Talent pool and echelon maps are read from the database on the
 * first call and rebuilt from the cached cards after that, then joined with the talent-map grid to
 * build popup rows. A card edit goes through updateTempCalibrationInfo, which either saves,
 * re-caches and syncs in one transaction or only stages the card in the cache, while the remaining
 * methods build dimension scores and comprehensive-evaluation details from review-object,
 * activity, scheme and evaluation-item records.
 */
package kd.tdc.oatr.formplugin.web.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.EvalItemDetail;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardComprehensiveEval;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardEvalResult;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.RecommendEchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.RecommendTalentPoolInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.constants.activity.calibration.OnlineCalibrationConstants;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.tdcs.bussiness.domain.cfgparam.service.CommCfgParamDomainService;

/**
 * 在线校准模块帮助类
 */
public class OnlineCalibrationHelper implements OnlineCalibrationConstants {

    /**
     * Shared logger, used only by the transactional save path; the evaluation builders further
     * down obtain their own Log instance instead.
     */
    private static final Log LOGGER = LogFactory.getLog(OnlineCalibrationHelper.class);

    /**
     * 从缓存获取组装后的人员卡片数据
     *
     * @param pageCache 页面缓存
     * @return 组装后的人员卡片数据
     */
	public static Map<String, PersonCardInfo> getPersonCardInfoMapFormCache(IPageCache pageCache) {
		// A missing or empty cache entry gives Collections.emptyMap(), which is immutable, so
		// callers must check isEmpty before writing into the result, as updateCachePersonInfo
		// does.
		String personCardInfoMapCacheStr = pageCache.get("personCardInfoMap");
		if (HRStringUtils.isEmpty(personCardInfoMapCacheStr)) {
			return Collections.emptyMap();
		}

        // Parsing against the raw Map type gives no target type for the values, so they are not
        // PersonCardInfo objects here. Each value is therefore written back to JSON and parsed
        // again as PersonCardInfo in the loop below, while the keys stay the cached person ids.
        Map<String, Object> personCardObjMap = SerializationUtils.fromJsonString(personCardInfoMapCacheStr, Map.class);
        Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(personCardObjMap.size());
        for (Map.Entry<String, Object> perEntry : personCardObjMap.entrySet()) {
            String value = SerializationUtils.toJsonString(perEntry.getValue());
            personCardInfoMap.put(perEntry.getKey(), SerializationUtils.fromJsonString(value, PersonCardInfo.class));
        }
        return personCardInfoMap;
	}

    /**
     * 根据在线校准id，从缓存获取组装后的人员卡片数据
     *
     * @param pageCache 页面缓存
     * @param onlineCalibrationId 在线校准id
     * @return 组装后的人员卡片数据
     */
    public static PersonCardInfo getPersonCardInfoMapFormCacheById(IPageCache pageCache, String onlineCalibrationId) {
        // The cache is keyed by person id, not calibration id, so finding a card here needs a
        // linear scan over the values. The first card whose online calibration id matches is
        // returned; an empty cache, an empty id or no match all give null.
        Map<String, PersonCardInfo> personCardInfoMapFormCache = getPersonCardInfoMapFormCache(pageCache);
        if (personCardInfoMapFormCache.isEmpty() || HRStringUtils.isEmpty(onlineCalibrationId)) {
            return null;
        }
        for (PersonCardInfo personCardInfo : personCardInfoMapFormCache.values()) {
            if (!HRStringUtils.equals(onlineCalibrationId, personCardInfo.getOnlineCalibrationId())) {
                continue;
            }
            return personCardInfo;
        }
        return null;
    }

    /**
     * 从缓存取人员人才地图离散格子数据
     *
     * @param pageCache 页面缓存
     * @return 离散格子数据
     */
	public static Map<String, List<String>> getGridPersonIdMapFormCache(IPageCache pageCache) {
		// Maps each grid number to its ordered list of person ids; an absent entry gives an
		// immutable empty map, which updateCachePersonInfo checks for before editing.
		String gridPersonIdMapCacheStr = pageCache.get("gridPersonIdMap");
		if (HRStringUtils.isEmpty(gridPersonIdMapCacheStr)) {
			return Collections.emptyMap();
		}
		return SerializationUtils.fromJsonString(gridPersonIdMapCacheStr, Map.class);
	}

    /**
     * 更新缓存中的人员信息
     *
     * @param pageCache 页面缓存
     * @param personCardInfo 人员信息
     */
    public static void updateCachePersonInfo(IPageCache pageCache, PersonCardInfo personCardInfo) {
        // A card without a person id cannot be located in either cache, so neither key is touched.
        String personId = personCardInfo.getPersonId();
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }

        // 人员卡片 key:格子号 v:人员id列表
        Map<String, List<String>> gridPersonIdMap = getGridPersonIdMapFormCache(pageCache);
        // With no grid data cached there is nothing to move the person within, and both cache keys
        // stay as they were.
        if (gridPersonIdMap.isEmpty()) {
            return;
        }
        // Takes the person out of the first grid list that contains them; a person is expected in
        // one grid only, so the loop stops after the first removal.
        for (Map.Entry<String, List<String>> personIdEntry : gridPersonIdMap.entrySet()) {
            if (!personIdEntry.getValue().contains(personId)) {
                continue;
            }
            personIdEntry.getValue().remove(personId);
            break;
        }
        // The target grid comes from the after-calibration path, for example "A(3)->B(5)" gives
        // "5". A path without parentheses gives "", and the person is then filed under an
        // empty-string grid key.
        String afterCalibratePath = personCardInfo.getCalibratePath().getAfterCard();
        String gridNumberAft = getGridNumberFormCalibratePath(afterCalibratePath);
        List<String> personIdsAft = gridPersonIdMap.get(gridNumberAft);
        // A grid with no list yet gets a fresh one, registered in the map so that it is serialized
        // with the rest.
        if (CollectionUtils.isEmpty(personIdsAft)) {
            personIdsAft = new ArrayList<>(10);
            gridPersonIdMap.put(gridNumberAft, personIdsAft);
        }
        // Inserting at index 0 puts the recalibrated person at the head of the target grid's list
        // instead of at the end.
        personIdsAft.add(0, personId);

        // 人员卡片 key:人员id v:人员信息
        Map<String, PersonCardInfo> personCardInfoMap = getPersonCardInfoMapFormCache(pageCache);
        // Both maps are written back only after this check, so when no cards are cached, the grid
        // move made above is also not saved.
        if (personCardInfoMap.isEmpty()) {
            return;
        }
        // Replaces the card stored under this person id, or adds it if absent. Both maps are then
        // serialized back, because every reader parses the cache strings afresh.
        personCardInfoMap.put(personId, personCardInfo);
        pageCache.put("gridPersonIdMap", SerializationUtils.toJsonString(gridPersonIdMap));
        pageCache.put("personCardInfoMap", SerializationUtils.toJsonString(personCardInfoMap));
    }

    /**
     * 从校准路径中获取格子号
     *
     * @param calibratePath 校准路径
     * @return 格子号
     */
    public static String getGridNumberFormCalibratePath(String calibratePath) {
        // Empty or null paths give "" instead of throwing, which callers then use as a grid key.
        if (HRStringUtils.isEmpty(calibratePath)) {
            return "";
        }
        // Splitting on either parenthesis drops trailing empty pieces, so the last piece is the
        // text inside the final pair: "A(3)->B(5)" splits into ["A","3","->B","5"] and yields "5".
        String[] split = calibratePath.trim().split("[()]");
        // A path with no parenthesis splits into one piece, so the result is "".
        if (split.length < 2) {
            return "";
        }
        return split[split.length - 1];
    }

    /**
     * 打开人才池数据推荐页面
     *
     * @param formPlugin 表单插件
     * @param onlineCalibrationId 在线校准id
     */
    public static void openRecommendTalentPoolPage(AbstractFormPlugin formPlugin, String onlineCalibrationId) {
        if (HRStringUtils.isEmpty(onlineCalibrationId)) {
            return;
        }
        // Long.valueOf needs a numeric id string. The loaded record supplies the review object,
        // activity, creating organization and session status used to build the popup parameters.
        DynamicObject onlineCalibration = new OnlineCalibrationQueryService().getOnlineCalibrationById(Long.valueOf
                (onlineCalibrationId));
        if (onlineCalibration == null) {
            return;
        }

        Long reviewObjectId = onlineCalibration.getLong("reviewobject.id");
        Long activityId = onlineCalibration.getLong("reviewactivity.id");
        Long createOrgId = onlineCalibration.getLong("reviewactivity.createorg.id");
        // With a zero review-object id the popup is not opened.
        if (reviewObjectId == 0) {
            return;
        }

        String calibrateStatus = onlineCalibration.getString("calibratesession.calibratestatus");
        // Ended sessions read recommendations from the calibration record itself ("calibration");
        // any other status, null included, reads from "midtable".
        String dataSource = HRStringUtils.equals(CalibrateSessionStatusEnum.END.getCode(), calibrateStatus)
                ? "calibration" : "midtable";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_singletopool");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setCustomParam("createorg", createOrgId);
        formShowParameter.setCustomParam("reviewobject", String.valueOf(reviewObjectId));
        formShowParameter.setCustomParam("dataSource", dataSource);
        // Only the "calibration" source receives the calibration id, so the popup can locate the
        // saved entries of that record.
        if (HRStringUtils.equals("calibration", dataSource)) {
            formShowParameter.setCustomParam("onlineCalibrationId", onlineCalibrationId);
        }
        // The caller's form plugin gets the popup's result through the
        // "recTalentPoolCloseCallback" action when the modal closes.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin,
                "recTalentPoolCloseCallback"));
        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * 打开梯队数据推荐页面
     *
     * @param formPlugin 表单插件
     * @param onlineCalibrationId 在线校准id
     */
    public static void openRecommendEchelonPage(AbstractFormPlugin formPlugin, String onlineCalibrationId) {
        if (HRStringUtils.isEmpty(onlineCalibrationId)) {
            return;
        }
        // Follows the same steps as openRecommendTalentPoolPage: a numeric calibration id, a
        // non-zero review object and a data source chosen by session status. It differs only in
        // the form it opens and the close-callback action it registers.
        DynamicObject onlineCalibration = new OnlineCalibrationQueryService().getOnlineCalibrationById(Long.valueOf
                (onlineCalibrationId));
        if (onlineCalibration == null) {
            return;
        }

        Long reviewObjectId = onlineCalibration.getLong("reviewobject.id");
        Long activityId = onlineCalibration.getLong("reviewactivity.id");
        Long createOrgId = onlineCalibration.getLong("reviewactivity.createorg.id");
        if (reviewObjectId == 0) {
            return;
        }

        String calibrateStatus = onlineCalibration.getString("calibratesession.calibratestatus");
        String dataSource = HRStringUtils.equals(CalibrateSessionStatusEnum.END.getCode(), calibrateStatus)
                ? "calibration" : "midtable";
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_singletoechelonpop");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setCustomParam("createorg", createOrgId);
        formShowParameter.setCustomParam("reviewobject", String.valueOf(reviewObjectId));
        formShowParameter.setCustomParam("dataSource", dataSource);
        if (HRStringUtils.equals("calibration", dataSource)) {
            formShowParameter.setCustomParam("onlineCalibrationId", onlineCalibrationId);
        }
        // Results come back to the plugin through "recEchelonCloseCallback", which is separate
        // from the talent-pool callback.
        formShowParameter.setCloseCallBack(new CloseCallBack(formPlugin,
                "recEchelonCloseCallback"));
        formPlugin.getView().showForm(formShowParameter);
    }

    /**
     * 封装推荐人才池数据
     *
     * @param pageCache 页面缓存
     * @param onlineCalibrationIds 在线校准单id
     * @param activityId 测评活动id
     * @param reviewObjToOnlineCalIdMap 测评对象与在线校准单id映射
     * @param calibrateStatus 校准状态
     * @return 推荐人才池数据
     */
    public static Map<String, List<TalentPoolInfo>> getTalentPoolInfoMap(IPageCache pageCache,
                                                                          List<Long> onlineCalibrationIds,
                                                                          Long activityId,
                                                                          Map<Long, Long> reviewObjToOnlineCalIdMap,
                                                                          String calibrateStatus) {
        // 为空表示尚未初始化，需从数据库加载；否则从缓存的人员卡片组装
        String isInitRecTalentPoolStr = pageCache.get("isInitRecTalentPoolMap");
        // Keyed by online calibration id as a string; each value lists the talent pools
        // recommended for that calibration.
        Map<String, List<TalentPoolInfo>> recTalentPoolMap = new HashMap<>(16);

        // The first call for a page reads from the database and then sets the flag. Every later
        // call rebuilds the map from the cached person cards, so those cards must carry any later
        // pool edits.
        if (HRStringUtils.isEmpty(isInitRecTalentPoolStr)) {
            // A single status argument covers every id in onlineCalibrationIds. When it is the
            // ended code, the pools come from each calibration record's topool_entry rows.
            if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
                OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
                DynamicObject[] calibrations = onlineCalibrationQueryService
                        .listOnlineCalibrationRecTalentPool(onlineCalibrationIds);
                Arrays.stream(calibrations).forEach(calibration -> {
                    DynamicObjectCollection recTalentPoolEntry = calibration
                            .getDynamicObjectCollection("topool_entry");
                    // Calibrations with no rows get no key, so lookups for them return null rather
                    // than an empty list.
                    if (!recTalentPoolEntry.isEmpty()) {
                        List<TalentPoolInfo> recTalentPools = recTalentPoolEntry.stream()
                                .map(recTalentPool -> new TalentPoolInfo(recTalentPool.getString("talentpool.id"),
                                        recTalentPool.getString("talentpool.name"),
                                        recTalentPool.getString("reason"),
                                        recTalentPool.getString("recommenduser.id")))
                                .collect(Collectors.toList());
                        recTalentPoolMap.put(calibration.getString("id"), recTalentPools);
                    }
                });
            } else {
                // 获取该测评活动下的所有推荐人才池记录
                if (activityId != null && activityId != 0L
                        && reviewObjToOnlineCalIdMap != null && !reviewObjToOnlineCalIdMap.isEmpty()) {
                    // The records cover the whole activity and are narrowed to this page's
                    // calibrations through the review-object mapping.
                    DynamicObject[] toPoolRecords = new RecommendToPoolService().queryByActivityId(activityId);
                    if (toPoolRecords != null && toPoolRecords.length > 0) {
                        // 根据测评对象映射，将人才池数据按在线校准单ID分组
                        for (DynamicObject record : toPoolRecords) {
                            Long reviewObjId = record.getLong("reviewobject.id");
                            // Records whose review object is not in the mapping belong to no
                            // calibration on this page and are skipped.
                            Long onlineCalId = reviewObjToOnlineCalIdMap.get(reviewObjId);
                            if (onlineCalId != null) {
                                String onlineCalIdStr = onlineCalId.toString();
                                TalentPoolInfo talentPoolInfo = new TalentPoolInfo(
                                        record.getString("talentpool.id"),
                                        record.getString("talentpool.name"),
                                        record.getString("reason"),
                                        record.getString("recommenduser.id"));
                                // Several records for the same review object build up one list, in
                                // the order the query returned them.
                                recTalentPoolMap.computeIfAbsent(onlineCalIdStr,
                                        k -> new ArrayList<>()).add(talentPoolInfo);
                            }
                        }
                    }
                }
            }
            // The flag is set even when nothing was found, so this page never queries the database
            // again here and the cached cards become the only source.
            pageCache.put("isInitRecTalentPoolMap", "1");
        } else {
            //组装人才池数据
            Map<String, PersonCardInfo> personCardInfoMapFormCache = getPersonCardInfoMapFormCache(pageCache);
            recTalentPoolMap.putAll(
                    personCardInfoMapFormCache.values()
                            .stream()
                            .filter(personCardInfo ->  !CollectionUtils.isEmpty(personCardInfo.getTalentPools()))
                            .collect(Collectors.toMap(
                                    PersonCardInfo::getOnlineCalibrationId, PersonCardInfo::getTalentPools,
                                    (v1, v2) -> v2)
                            )
            );
        }
        return recTalentPoolMap;
    }

    /**
     * 封装推荐梯队数据
     *
     * @param pageCache 页面缓存
     * @param onlineCalibrationIds 在线校准单id
     * @return 推荐梯队数据
     */
    public static Map<String, List<EchelonInfo>> getEchelonInfoMap(IPageCache pageCache, List<Long> onlineCalibrationIds) {
        // 为空表示尚未初始化，需从数据库加载；否则从缓存的人员卡片组装
        String isInitRecEchelonStr = pageCache.get("isInitRecEchelonMap");
        // Keyed by online calibration id as a string, like the talent-pool map.
        Map<String, List<EchelonInfo>> recEchelonMap = new HashMap<>(16);

        // Uses the same first-call flag pattern as getTalentPoolInfoMap, keyed by
        // "isInitRecEchelonMap".
        if (HRStringUtils.isEmpty(isInitRecEchelonStr)) {
            //组装梯队数据
            OnlineCalibrationQueryService onlineCalibrationQueryService = new OnlineCalibrationQueryService();
            // Unlike the talent-pool loader, each calibration's own session status decides where
            // its echelons are read from.
            DynamicObject[] calibrations = onlineCalibrationQueryService
                    .listOnlineCalibrationRecEchelon(onlineCalibrationIds);
            ToEchelonQueryService toEchelonQueryService = new ToEchelonQueryService();
            Arrays.stream(calibrations).forEach(calibration -> {
                String calibrateStatus = calibration.getString("calibratesession.calibratestatus");
                List<EchelonInfo> recEchelons;

                // For ended sessions, each toechelon_entry row becomes an EchelonInfo without a
                // row id.
                if (HRStringUtils.equals(CalibrateSessionStatusEnum.END.getCode(), calibrateStatus)) {
                    // 已结束的会议，从校准数据实体中获取推荐梯队数据
                    DynamicObjectCollection recEchelonEntry = calibration
                            .getDynamicObjectCollection("toechelon_entry");
                    recEchelons = recEchelonEntry.stream()
                            .map(recEchelon -> {
                                return new EchelonInfo(recEchelon.getLong("echelontarget.id"),
                                        recEchelon.getLong("echelonready.id"),
                                        recEchelon.getString("echelonreason"),
                                        recEchelon.getLong("echelonreferrer.id"),
                                        recEchelon.getLong("echelonsource.id"),
                                        recEchelon.getString("echelontarget.name"));
                            })
                            .collect(Collectors.toList());
                } else {
                    // For sessions that have not ended, rows are read by review object, and the
                    // constructor also receives each row's own id as its first argument.
                    Long reviewObjectId = calibration.getLong("reviewobject.id");
                    DynamicObject[] toEchelonRows = toEchelonQueryService.queryByReviewObjectId(reviewObjectId);
                    recEchelons = Arrays.stream(toEchelonRows)
                            .map(row -> {
                                return new EchelonInfo(row.getLong("id"),
                                        row.getLong("echelontarget.id"),
                                        row.getLong("echelonready.id"),
                                        row.getString("echelonreason"),
                                        row.getLong("echelonreferrer.id"),
                                        row.getLong("echelonsource.id"),
                                        row.getString("echelontarget.name"));
                            })
                            .collect(Collectors.toList());
                }
                // Calibrations with no echelons get no key.
                if (!recEchelons.isEmpty()) {
                    recEchelonMap.put(calibration.getString("id"), recEchelons);
                }
            });
            // Set even when no echelons were found, so the cached cards are the only source from
            // here on.
            pageCache.put("isInitRecEchelonMap", "1");
        } else {
            //组装推荐梯队数据
            Map<String, PersonCardInfo> personCardInfoMapFormCache = getPersonCardInfoMapFormCache(pageCache);
            recEchelonMap.putAll(
                    personCardInfoMapFormCache.values()
                            .stream()
                            // 过滤掉没有推荐梯队数据的人员
                            .filter(personCardInfo ->  !CollectionUtils.isEmpty(personCardInfo.getEchelonInfos()))
                            .collect(Collectors.toMap(
                                    PersonCardInfo::getOnlineCalibrationId, PersonCardInfo::getEchelonInfos,
                                    (v1, v2) -> v2)
                            )
            );
        }
        return recEchelonMap;
    }

    /**
     * 从缓存中获取人员id到在线校准id的映射
     * map:<key:人员id,v:在线校准id>
     *
     * @param pageCache 页面缓存
     * @return personIdToOnlineCalIdMap
     */
    public static Map<String, String> getPersonIdToOnlineCalIdMapFormCache(IPageCache pageCache) {
        // Links each person id to the online calibration id that owns the person's card; an absent
        // entry gives an immutable empty map.
        String personIdToOnlineCalIdMapStr = pageCache.get("personIdToOnlineCalId");
        if (HRStringUtils.isEmpty(personIdToOnlineCalIdMapStr)) {
            return Collections.emptyMap();
        }
        return SerializationUtils.fromJsonString(personIdToOnlineCalIdMapStr, Map.class);
    }

    /**
     * 封装推荐人才池与人才地图人员数据
     *
     * @param pageCache 页面缓存
     * @param talentMapInfo 人才地图人员数据
     * @param recTalentPoolMap 推荐人才池信息
     * @return 推荐人才池与人才地图人员数据
     */
    public static List<RecommendTalentPoolInfo> getRecommendTalentPoolInfos(IPageCache pageCache,
                                                                             TalentMapInfo talentMapInfo,
                                         Map<String, List<TalentPoolInfo>> recTalentPoolMap) {
        // With no grids there are no people, and an empty list is returned.
        GridPersonInfo[] gridPersonInfos = talentMapInfo.getGridPersonInfo();
        if (gridPersonInfos  == null || gridPersonInfos.length == 0) {
            return Collections.emptyList();
        }
        // The list holds one entry per person, so the capacity, which is the number of grids, is
        // only a starting size.
        List<RecommendTalentPoolInfo> recommendTalentPoolInfos = new ArrayList<>(gridPersonInfos.length);

        // 获取人员id到在线校准id的映射，用于将人员与其所属的校准会议关联起来，从而获取人才池数据
        Map<String, String> personIdToOnlineCalIdMap = getPersonIdToOnlineCalIdMapFormCache(pageCache);

        // Grids are ordered by the integer value of the grid number, so "10" comes after "9".
        // Every grid number must parse as an integer.
        Arrays.stream(gridPersonInfos)
                .sorted(Comparator.comparing(gridPersonInfo -> Integer.valueOf(gridPersonInfo.getGridNumber())))
                .forEach(gridPersonInfo -> {
                    String gridNumber = gridPersonInfo.getGridNumber();
                    PersonInfo[] personInfos = gridPersonInfo.getPersonInfo();

                    // Grids with no people add nothing.
                    if (personInfos == null || personInfos.length <= 0) {
                        return;
                    }
                    Arrays.stream(personInfos).forEach(personInfo -> {
                        RecommendTalentPoolInfo recommendTalentPoolInfo = new RecommendTalentPoolInfo();
                        // The entry is added before its fields are set; the list holds the same
                        // object that is then filled in.
                        recommendTalentPoolInfos.add(recommendTalentPoolInfo);
                        // 关联人才池数据
                        String personId = personInfo.getPersonId();
                        // A person missing from the mapping gets a null id, and the pool lookup is
                        // then made with a null key.
                        String onlineCalibrationId = personIdToOnlineCalIdMap.get(personId);
                        List<TalentPoolInfo> talentPoolInfos = recTalentPoolMap.get(onlineCalibrationId);
                        recommendTalentPoolInfo.setId(onlineCalibrationId);
                        recommendTalentPoolInfo.setPersonId(personId);
                        recommendTalentPoolInfo.setHeadSculpture(personInfo.getHeadSculpture());
                        recommendTalentPoolInfo.setPersonName(personInfo.getPersonName());
                        recommendTalentPoolInfo.setPersonNumber(personInfo.getPersonNumber());
                        // The grid number is carried as the entry's custom number, so the popup
                        // can show each person under their grid.
                        recommendTalentPoolInfo.setCustomNumber(gridNumber);
                        recommendTalentPoolInfo.setTalentPools(talentPoolInfos);
                    });
                });
        return recommendTalentPoolInfos;
    }

    /**
     * 是否启用了推荐人才池配置（综合评价中是否配置了推荐人才池评价维度数据）
     *
     * @param comprehensiveEval 综合评价代码串
     * @return true-启用，false-未启用
     */
    public static boolean isEnableRecommendTalentPool(String comprehensiveEval) {
        // Plain substring test: true when the code string contains the RECOMMEND_RESERVE value
        // anywhere, and false for null or empty input.
        return HRStringUtils.isNotEmpty(comprehensiveEval)
                && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
    }

    /**
     * 是否启用了推荐梯队配置（综合评价中是否配置了推荐梯队评价维度数据）
     *
     * @param comprehensiveEval 综合评价代码串
     * @return true-启用，false-未启用
     */
    public static boolean isEnableRecommendEchelon(String comprehensiveEval) {
        // Same substring test as isEnableRecommendTalentPool, using the RECOMMEND_SUCCESSION
        // value.
        return HRStringUtils.isNotEmpty(comprehensiveEval)
                && comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());
    }

    /**
     * 是否启用校准会议
     *
     * @return true-启用，false-未启用
     */
    public static boolean isEnableCalibrationMeeting() {
        CommCfgParamDomainService commCfgParamDomainService = new CommCfgParamDomainService();
        String calibrationMeetingEnabled = commCfgParamDomainService
                .getConfigParamByNumber("onlinecalibration_meeting_enabled");
        // Meetings count as enabled unless the parameter reads exactly "false"; a missing value or
        // any other text enables them.
        return !HRStringUtils.equals(calibrationMeetingEnabled, "false");
    }

    /**
     * 封装推荐梯队与人才地图人员数据
     *
     * @param pageCache 页面缓存
     * @param talentMapInfo 人才地图人员数据
     * @param echelonInfoMap 推荐梯队信息
     * @return 推荐梯队与人才地图人员数据
     */
    public static List<RecommendEchelonInfo> getRecommendEchelonInfos(IPageCache pageCache,
                                                                           TalentMapInfo talentMapInfo,
                                                                           Map<String, List<EchelonInfo>> echelonInfoMap) {
        // Builds the echelon popup rows in the same way getRecommendTalentPoolInfos builds pool
        // rows: grids are sorted by integer grid number and each person is linked to their
        // calibration id.
        GridPersonInfo[] gridPersonInfos = talentMapInfo.getGridPersonInfo();
        if (gridPersonInfos  == null || gridPersonInfos.length == 0) {
            return Collections.emptyList();
        }
        List<RecommendEchelonInfo> recommendEchelonInfos = new ArrayList<>(gridPersonInfos.length);

        // 获取人员id到在线校准id的映射，用于将人员与其所属的校准会议关联起来，从而获取推荐梯队数据
        Map<String, String> personIdToOnlineCalIdMap = getPersonIdToOnlineCalIdMapFormCache(pageCache);

        Arrays.stream(gridPersonInfos)
                .sorted(Comparator.comparing(gridPersonInfo -> Integer.valueOf(gridPersonInfo.getGridNumber())))
                .forEach(gridPersonInfo -> {
                    String gridNumber = gridPersonInfo.getGridNumber();
                    PersonInfo[] personInfos = gridPersonInfo.getPersonInfo();

                    if (personInfos == null || personInfos.length <= 0) {
                        return;
                    }
                    Arrays.stream(personInfos).forEach(personInfo -> {
                        RecommendEchelonInfo recommendEchelonInfo = new RecommendEchelonInfo();
                        recommendEchelonInfos.add(recommendEchelonInfo);
                        // 关联推荐梯队数据
                        String personId = personInfo.getPersonId();
                        // A person missing from the mapping gets a null id, and the echelon lookup
                        // uses a null key.
                        String onlineCalibrationId = personIdToOnlineCalIdMap.get(personId);
                        List<EchelonInfo> echelonInfos = echelonInfoMap.get(onlineCalibrationId);
                        recommendEchelonInfo.setId(onlineCalibrationId);
                        recommendEchelonInfo.setPersonId(personId);
                        recommendEchelonInfo.setHeadSculpture(personInfo.getHeadSculpture());
                        recommendEchelonInfo.setPersonName(personInfo.getPersonName());
                        recommendEchelonInfo.setPersonNumber(personInfo.getPersonNumber());
                        recommendEchelonInfo.setCustomNumber(gridNumber);
                        // The echelon list is the one stored in the map, not a copy, so edits to
                        // it also change the map passed in.
                        recommendEchelonInfo.setEchelons(echelonInfos);
                    });
                });
        return recommendEchelonInfos;
    }

    /**
     * 更新暂存的校准数据
     *
     * @param pageCache 页面缓存
     * @param personCardInfo 人员卡片信息
     * @param calibrateSessionId 校准批次id
     * @param activityId 测评活动id
     */
    public static void updateTempCalibrationInfo(IPageCache pageCache,
                                            PersonCardInfo personCardInfo, Long calibrateSessionId, Long activityId) {
        // 判断默认暂存的还是自动保存
        boolean autoSaveParam = getIsAutoSaveParam();
        // In auto-save mode the card is saved at once and related data is synced; otherwise it is
        // only staged in the page cache.
        if (autoSaveParam) {
            // Everything in the try block runs under one transaction handle: the result update,
            // the collaboration record and both syncs.
            TXHandle txhandle = TX.required("updateTempCalibrationInfo");
            try {
                // The save call takes a person-id-to-card map, so the single card is wrapped in a
                // one-entry map.
                Map<String, PersonCardInfo> personCardInfoMap = Maps.newHashMapWithExpectedSize(1);
                personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
                OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
                String updateResult = calibrationApplicationService.updateOnlineCalibrateResult(calibrateSessionId, personCardInfoMap);
                // A non-empty result string counts as success. Only then are the collaboration
                // record, the page cache and the pool and echelon syncs updated; an empty result
                // leaves them all unchanged.
                if (HRStringUtils.isNotEmpty(updateResult)) {
                    calibrationApplicationService.recordCollaborationBusinessData(activityId);
                    // The cache is updated after the save succeeds, so the grid moves to the
                    // card's new path only once the save has gone through.
                    updateCachePersonInfo(pageCache, personCardInfo);
                    // 同步在线校准数据到人才池中
                    syncToPoolData(activityId, calibrateSessionId, personCardInfo);
                    // 同步在线校准数据到梯队中
                    syncToEchelonData(activityId, calibrateSessionId, personCardInfo);
                }
            } catch (Exception exception) {
                // Any failure is logged with its cause, the transaction is marked for rollback,
                // and the user sees a localized business message instead of the original
                // exception.
                LOGGER.error("updateTempCalibrationInfo error", exception);
                txhandle.markRollback();
                throw new KDBizException(ResManager.loadKDString("更新在线校准数据失败。", "OnlineCalibrationHelper_0", "tdc-oatr-formplugin", new Object[0]));
            } finally {
                // Closing in finally releases the handle on both the success and the failure path.
                txhandle.close();
            }
        } else {
            // In staging mode the cards are kept as a Base64 Java-serialized map, not JSON, under
            // their own key, separate from the display caches.
            String tempCalInfoStr = pageCache.get("tempCalibrationInfo");
            Map<String, PersonCardInfo> tempCalInfoMap = HRStringUtils.isNotEmpty(tempCalInfoStr)
                    ? (Map<String, PersonCardInfo>) SerializationUtils.deSerializeFromBase64(tempCalInfoStr)
                    : Maps.newHashMapWithExpectedSize(16);
            // A later edit of the same person replaces the card staged before it, so only the
            // latest card per person is kept.
            tempCalInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
            // The whole staged map is written back after every edit.
            pageCache.put("tempCalibrationInfo", SerializationUtils.serializeToBase64(tempCalInfoMap));
        }
    }

    /**
     * 同步在线校准数据到人才池中
     *
     * @param activityId 测评活动id
     * @param calibrateSessionId 校准批次id
     * @param personCardInfo 人员卡片信息
     */
    private static void syncToPoolData(Long activityId, Long calibrateSessionId, PersonCardInfo personCardInfo) {
        // A null card is ignored.
        if (personCardInfo == null)
            return;
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        // The calibration record is found by session and employee. The card's person id must be
        // numeric for Long.valueOf.
        QFilter sessionFilter = new QFilter("calibratesession.id", QFilter.equals, calibrateSessionId);
        QFilter empFilter = new QFilter("employee.id", QFilter.equals, Long.valueOf(personCardInfo.getPersonId()));
        DynamicObject[] onlineCalibrations = calibrationApplicationService.queryOnlineCalibrate("employee,reviewobject",
                new QFilter[]{ sessionFilter, empFilter });
        // With no calibration record for this employee in the session there is no review object to
        // sync.
        if (HRArrayUtils.isEmpty(onlineCalibrations)) {
            return;
        }
        // When several records match, the first one supplies the review object.
        Long reviewObjectId = onlineCalibrations[0].getLong("reviewobject.id");
        if (reviewObjectId == 0L)
            return;
        List<TalentPoolInfo> talentPools = personCardInfo.getTalentPools();
        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = Maps.newHashMapWithExpectedSize(1);
        // An empty pool list is still sent under the review object, so the sync service receives
        // an entry even when no pool is recommended.
        if (CollectionUtils.isEmpty(talentPools)) {
            reviewObjEntryMap.put(reviewObjectId, Collections.emptyList());
        } else {
            List<Map<String, Object>> rows = Lists.newArrayListWithCapacity(talentPools.size());
            for (TalentPoolInfo info : talentPools) {
                // Each row carries the pool id, reason and recommender; both ids are parsed as
                // Long, so they must be numeric strings.
                Map<String, Object> row = Maps.newHashMapWithExpectedSize(3);
                row.put("talentpool", Long.valueOf(info.getId()));
                row.put("reason", info.getReason());
                row.put("recommenduser", Long.valueOf(info.getRecommendUserId()));
                rows.add(row);
            }
            reviewObjEntryMap.put(reviewObjectId, rows);
        }
        // The service is called with the activity and a one-entry map keyed by review object.
        new RecommendToPoolService().batchSyncToPoolData(activityId, reviewObjEntryMap);
    }

    /**
     * 同步在线校准数据到梯队中
     *
     * @param activityId 测评活动id
     * @param calibrateSessionId 校准批次id
     * @param personCardInfo 人员卡片信息
     */
    private static void syncToEchelonData(Long activityId, Long calibrateSessionId, PersonCardInfo personCardInfo) {
        // Finds the review object in the same way syncToPoolData does, selecting the id fields
        // directly.
        if (personCardInfo == null)
            return;
        OnlineCalibrationApplicationService calibrationApplicationService = new OnlineCalibrationApplicationService();
        QFilter sessionFilter = new QFilter("calibratesession.id", QFilter.equals, calibrateSessionId);
        QFilter empFilter = new QFilter("employee.id", QFilter.equals, Long.valueOf(personCardInfo.getPersonId()));
        DynamicObject[] onlineCalibrations = calibrationApplicationService.queryOnlineCalibrate("employee.id,reviewobject.id",
                new QFilter[]{ sessionFilter, empFilter });
        if (HRArrayUtils.isEmpty(onlineCalibrations)) {
            return;
        }
        Long reviewObjectId = onlineCalibrations[0].getLong("reviewobject.id");
        // A zero review-object id skips the echelon sync.
        if (reviewObjectId == 0L)
            return;
        List<EchelonInfo> echelonInfos = personCardInfo.getEchelonInfos();
        Map<Long, List<EchelonInfo>> reviewObjEchelonMap = Maps.newHashMapWithExpectedSize(1);
        // A null echelon list is replaced by an empty one; otherwise the card's list is passed on
        // as it is.
        reviewObjEchelonMap.put(reviewObjectId, echelonInfos != null ? echelonInfos : Collections.emptyList());
        new ToEchelonQueryService().batchSaveToEchelon(activityId, reviewObjEchelonMap);
    }

    /**
     * 从系统参数获取是否自动保存，true-自动保存，false-暂存
     *
     * @return true-自动保存，false-暂存
     */
    public static boolean getIsAutoSaveParam() {
        // 是否自动保存
        AppParam appParam = new AppParam("32J2T2KEXE6T", Long.valueOf(RequestContext.get().getOrgId()));
        // The "isautosave" value is read from the cached application parameters of the current
        // request's organization.
        Boolean paramIsAutoSave = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam, "isautosave");
        // A missing value counts as false, so staging is the default when the parameter is not
        // set.
        return Boolean.TRUE.equals(paramIsAutoSave);
    }

    /**
     * 批量查询测评对象的综合评价详情（优劣势和发展方向）
     *
     * @param reviewObjIds 测评对象ID列表
     * @param comprehensiveEval 综合评价值（包含STRENGTHS_WEAKNESSES和/或DEVELOPMENT_PLAN）
     * @return Map<测评对象ID, PersonCardComprehensiveEval>
     */
    public static Map<Long, PersonCardComprehensiveEval> buildComprehensiveEvalMap(List<Long> reviewObjIds, String comprehensiveEval) {
        // A null id list starts with capacity 16 and returns at once; an empty list also returns
        // an empty map.
        Map<Long, PersonCardComprehensiveEval> resultMap = new HashMap<>(reviewObjIds == null ? 16 : reviewObjIds.size());
        if (reviewObjIds == null || reviewObjIds.isEmpty()) {
            return resultMap;
        }
        // Each flag is a substring test against the evaluation code string, like the
        // recommendation checks above.
        boolean hasStrength = HRStringUtils.isNotEmpty(comprehensiveEval)
                && comprehensiveEval.contains(ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue());
        boolean hasDevDirection = HRStringUtils.isNotEmpty(comprehensiveEval)
                && comprehensiveEval.contains(ComprehensiveEvalEnum.DEVELOPMENT_PLAN.getValue());

        // When neither section is configured, no query is made and the map stays empty.
        if (!hasStrength && !hasDevDirection) {
            return resultMap;
        }

        // 先初始化所有 reviewObjId 的空 CompEval，标记 showStrength / showDevelopDirection
        for (Long objId : reviewObjIds) {
            // Every requested id gets an entry with the two flags before the query, so ids with no
            // matching record still return a flagged, empty evaluation. Duplicate ids collapse
            // into one entry.
            PersonCardComprehensiveEval empty = new PersonCardComprehensiveEval();
            empty.setShowStrength(hasStrength);
            empty.setShowDevelopDirection(hasDevDirection);
            resultMap.put(objId, empty);
        }

        HRBaseServiceHelper reviewObjHelper = new HRBaseServiceHelper("oatr_reviewobject");
        // One query covers all ids instead of one query per review object.
        QFilter objFilter = new QFilter("id", QFilter.in, reviewObjIds);
        DynamicObject[] reviewObjs = reviewObjHelper.query(
                "id,advantage,disadvantage,devdirection,otherdirection,devplanexp",
                new QFilter[]{objFilter}
        );

        for (DynamicObject obj : reviewObjs) {
            Long objId = obj.getLong("id");
            PersonCardComprehensiveEval compEval = resultMap.get(objId);
            // Only rows for ids seeded above are filled.
            if (compEval == null) {
                continue;
            }
            // All five text fields are copied whichever flags are set; the flags only tell the
            // card which parts to show.
            compEval.setStrength(obj.getString("advantage"));
            compEval.setWeakness(obj.getString("disadvantage"));
            compEval.setDevelopDirection(obj.getString("devdirection"));
            compEval.setOtherDevelopDirection(obj.getString("otherdirection"));
            compEval.setDevelopPlan(obj.getString("devplanexp"));
        }
        return resultMap;
    }

    /**
     * 批量构建测评维度分数
     *
     * @param reviewObjIds 测评对象ID列表
     * @param activity     测评活动
     * @return Map<测评对象ID, List<PersonCardEvalResult>>，评价项列表为空，仅用 hasEvalItems 标识是否有评价项
     */
    public static Map<Long, List<PersonCardEvalResult>> buildDimScoreMap(List<Long> reviewObjIds, DynamicObject activity) {
        // Keyed by review object id; objects the query does not return get no entry.
        Map<Long, List<PersonCardEvalResult>> resultMap = new HashMap<>(reviewObjIds.size());
        Log log = LogFactory.getLog(OnlineCalibrationHelper.class);
        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");
        // With no dimension rows on the activity, no review object gets an entry.
        if (dimensionEntry == null || dimensionEntry.isEmpty()) {
            log.info("buildDimScoreMap: dimesionentry is empty for activity");
            return resultMap;
        }

        // 收集维度ID和名称
        Map<Long, String> dimIdToName = new LinkedHashMap<>();
        // Only dimensions that have an evaluation scheme get a scheme id, and only those can
        // resolve an evaluation method below.
        Map<Long, Long> dimIdToSchemeId = new HashMap<>();
        Set<Long> schemeIds = new HashSet<>();
        // Rows without a dimension are skipped; if a dimension appears twice, the later row's name
        // and scheme win.
        for (DynamicObject dimRow : dimensionEntry) {
            DynamicObject dimension = dimRow.getDynamicObject("reviewdimension");
            if (dimension == null) {
                continue;
            }
            long dimId = dimension.getLong("id");
            dimIdToName.put(dimId, dimension.getString("name"));
            DynamicObject scheme = dimRow.getDynamicObject("evaluationscheme");
            if (scheme != null) {
                long schemeId = scheme.getLong("id");
                dimIdToSchemeId.put(dimId, schemeId);
                schemeIds.add(schemeId);
            }
        }

        // 批量查询评价方案，获取评价方法（dimevalmethod: 1=分数，其他=等级）
        Map<Long, String> dimIdToMethod = new HashMap<>();
        // Methods are resolved only when some scheme exists; a dimension without one falls back to
        // "grade" when results are built.
        if (!schemeIds.isEmpty()) {
            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("oatr_evascheme");
            DynamicObject[] schemes = schemeHelper.query(
                    "id,dimevalmethod",
                    new QFilter[]{ new QFilter("id", QFilter.in, new ArrayList<>(schemeIds)) });
            Map<Long, String> schemeMethodMap = Maps.newHashMapWithExpectedSize(schemes.length);
            for (DynamicObject s : schemes) {
                schemeMethodMap.put(s.getLong("id"), s.getString("dimevalmethod"));
            }
            for (Map.Entry<Long, Long> entry : dimIdToSchemeId.entrySet()) {
                String method = schemeMethodMap.getOrDefault(entry.getValue(), "");
                // Here "1" means score and any other value means grade, including a scheme the
                // query did not return. For example, a dimension whose scheme has dimevalmethod
                // "1" becomes "score".
                dimIdToMethod.put(entry.getKey(), "1".equals(method) ? "score" : "grade");
            }
        }

        // Logs how many configured dimensions and requested objects are being matched.
        log.info("buildDimScoreMap: dimIdToName size={}, reviewObjIds size={}", dimIdToName.size(), reviewObjIds.size());

        // 重新查询测评活动，收集配置了评价项（dimevaluation）的维度ID
        Long activityId = activity.getLong("id");
        // Collects the dimensions whose activity entry has evaluation items configured, using a
        // second read of the activity by its id.
        Set<Long> dimsWithEvalItems = new HashSet<>();
        HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        DynamicObject actWithEval = entryHelper.queryOne("dimesionentry,dimesionentry.reviewdimension,dimesionentry.dimevaluation",
                new QFilter[]{ new QFilter("id", QFilter.equals, activityId) });
        // If that read finds no activity, the set stays empty and no result is marked as having
        // evaluation items.
        if (actWithEval != null) {
            DynamicObjectCollection dimEntries = actWithEval.getDynamicObjectCollection("dimesionentry");
            if (dimEntries != null) {
                for (DynamicObject dimRow : dimEntries) {
                    DynamicObject dim = dimRow.getDynamicObject("reviewdimension");
                    if (dim == null) {
                        continue;
                    }
                    DynamicObjectCollection evalCol = dimRow.getDynamicObjectCollection("dimevaluation");
                    if (evalCol != null && !evalCol.isEmpty()) {
                        dimsWithEvalItems.add(dim.getLong("id"));
                    }
                }
            }
        }

        // 批量查询所有测评对象
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        // One query for all review objects loads their dimension values and evaluation rows
        // together.
        DynamicObject[] objs = helper.query(
                "id,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue,entryentity_dimeval.evaldim,entryentity_dimeval.dimevalitem",
                new QFilter[]{ new QFilter("id", QFilter.in, reviewObjIds) });
        log.info("buildDimScoreMap: query reviewobject count={}", objs.length);

        for (DynamicObject obj : objs) {
            Long objId = obj.getLong("id");

            // 检查该测评对象是否有实际填写的评价项数据（entryentity_dimeval 按 evaldim 分组）
            Set<Long> dimsWithData = new HashSet<>();
            // Records which dimensions this object actually has evaluation-item rows for; rows
            // with a zero dimension id are ignored.
            DynamicObjectCollection dimEvalCol = obj.getDynamicObjectCollection("entryentity_dimeval");
            if (dimEvalCol != null) {
                for (DynamicObject e : dimEvalCol) {
                    long dimId = e.getLong("evaldim.id");
                    if (dimId != 0L) {
                        dimsWithData.add(dimId);
                    }
                }
            }

            List<PersonCardEvalResult> results = new ArrayList<>();
            DynamicObjectCollection dimCol = obj.getDynamicObjectCollection("entryentity_dimension");
            if (dimCol != null) {
                for (DynamicObject dim : dimCol) {
                    long dId = dim.getLong("dimension.id");
                    String dimValue = dim.getString("dimensionvalue");
                    // Dimensions with no value, or not configured on the activity, are left out of
                    // this object's results.
                    if (HRStringUtils.isEmpty(dimValue) || !dimIdToName.containsKey(dId)) {
                        continue;
                    }
                    PersonCardEvalResult result = new PersonCardEvalResult();
                    result.setDimId(String.valueOf(dId));
                    result.setDimName(dimIdToName.get(dId));
                    // 根据评价方案的 dimevalmethod 决定分数格式：分数追加"分"，等级不加
                    String evalMethod = dimIdToMethod.getOrDefault(dId, "grade");
                    if ("score".equals(evalMethod)) {
                        // For score dimensions the value gets a localized unit suffix, for example
                        // "85" plus the suffix; grade values are shown unchanged.
                        result.setDimScore(dimValue + ResManager.loadKDString("分", "OnlineCalibrationHelper_1", "tdc-oatr-formplugin", new Object[0]));
                    } else {
                        result.setDimScore(dimValue);
                    }
                    result.setDimEvalMethod(evalMethod);
                    // evalItems 置为空列表，只用 hasEvalItems 标识
                    result.setEvalItems(Collections.emptyList());
                    // 判断该维度是否有评价项：
                    // 1. activity.dimension 配置了 dimevaluation
                    // 2. 是该评价对象填写了评价项数据
                    result.setHasEvalItems(dimsWithEvalItems.contains(dId) && dimsWithData.contains(dId));
                    // Results follow the order of the object's dimension rows, not the activity's
                    // order.
                    results.add(result);
                }
            }
            // An object with no qualifying dimensions still gets an entry, with an empty list.
            resultMap.put(objId, results);
        }
        return resultMap;
    }

    /**
     * 查询单个人员的维度评价明细
     * 按 activityId + personId 定位测评对象，构建含评价项的 PersonCardEvalResult
     *
     * @param personId   人员ID
     * @param activityId 测评活动ID
     * @return 维度评价列表
     */
    public static List<PersonCardEvalResult> queryEvalDetailByPerson(Long personId, Long activityId) {
        // Either id missing gives an empty list without any query.
        if (personId == null || activityId == null) {
            return Collections.emptyList();
        }
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        // The review object is located by the activity and person pair; without one, the person
        // has no evaluation in this activity.
        DynamicObject reviewObj = reviewObjectQueryService.getReviewObject("id", activityId, personId);
        if (reviewObj == null) {
            return Collections.emptyList();
        }
        Long reviewObjId = reviewObj.getLong("id");

        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("oatr_reviewactivity");
        // The activity is loaded with the dimension, scheme and evaluation-item entries that
        // buildFullEvalResults reads.
        DynamicObject activity = activityHelper.queryOne(
                "dimesionentry,dimesionentry.reviewdimension,dimesionentry.evaluationscheme,dimesionentry.dimevaluation",
                new QFilter[]{ new QFilter("id", QFilter.equals, activityId) });
        if (activity == null) {
            return Collections.emptyList();
        }
        return buildFullEvalResults(reviewObjId, activity);
    }

    /**
     * 构建完整的维度评价结果列表（含每个维度下的评价项明细）
     *
     * @param reviewObjId 测评对象ID
     * @param activity    测评活动
     * @return 维度评价列表，每个维度含 evalItems
     */
    public static List<PersonCardEvalResult> buildFullEvalResults(Long reviewObjId, DynamicObject activity) {
        // A fresh logger records each step, including early exits.
        Log log = LogFactory.getLog(OnlineCalibrationHelper.class);
        log.info("buildFullEvalResults: reviewObjId={}", reviewObjId);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        // Loads the single review object with its dimension values and its evaluation rows,
        // including each entered value.
        DynamicObject obj = helper.queryOne(
                "id,entryentity_dimension.dimension,entryentity_dimension.dimensionvalue,entryentity_dimeval.evaldim,entryentity_dimeval.dimevalitem,entryentity_dimeval.dimevalvalue",
                new QFilter[]{ new QFilter("id", QFilter.equals, reviewObjId) });
        if (obj == null) {
            log.info("buildFullEvalResults: reviewObject not found");
            return Collections.emptyList();
        }

        // With no dimension rows on the activity there is nothing to build.
        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");
        if (dimensionEntry == null || dimensionEntry.isEmpty()) {
            log.info("buildFullEvalResults: dimesionentry is empty");
            return Collections.emptyList();
        }
        log.info("buildFullEvalResults: dimensionEntry.size={}", dimensionEntry.size());

        // 收集维度、方法和评价项信息
        // Map<dimId, dimName>
        Map<Long, String> dimIdToName = new LinkedHashMap<>();
        // Map<dimId, method>
        Map<Long, String> dimIdToMethod = new HashMap<>();
        // Map<dimId, evalItemIds>
        Map<Long, List<Long>> dimIdToEvalItemIds = new HashMap<>();
        // 所有评价项ID（去重）
        Set<Long> allEvalItemIds = new HashSet<>();
        // 所有评价方案ID
        Set<Long> schemeIds = new HashSet<>();

        // For each configured dimension, records its name, its scheme and its evaluation item ids
        // in configured order. Each dimension gets an item list, even an empty one.
        for (DynamicObject dimRow : dimensionEntry) {
            DynamicObject dimension = dimRow.getDynamicObject("reviewdimension");
            if (dimension == null) {
                continue;
            }
            long dimId = dimension.getLong("id");
            dimIdToName.put(dimId, dimension.getString("name"));

            DynamicObject scheme = dimRow.getDynamicObject("evaluationscheme");
            if (scheme != null) {
                schemeIds.add(scheme.getLong("id"));
            }

            List<Long> itemIds = new ArrayList<>();
            DynamicObjectCollection evalCol = dimRow.getDynamicObjectCollection("dimevaluation");
            if (evalCol != null) {
                for (DynamicObject e : evalCol) {
                    // Each evaluation entry references its item through fbasedataid; entries
                    // without one are skipped.
                    DynamicObject item = e.getDynamicObject("fbasedataid");
                    if (item != null) {
                        long itemId = item.getLong("id");
                        itemIds.add(itemId);
                        allEvalItemIds.add(itemId);
                    }
                }
            }
            dimIdToEvalItemIds.put(dimId, itemIds);
        }

        // 批量查询评价方案，获取评价方法（dimevalmethod: 2=等级，其他=分数）
        if (!schemeIds.isEmpty()) {
            // The schemes are queried only when at least one dimension has one.
            HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("oatr_evascheme");
            DynamicObject[] schemes = schemeHelper.query(
                    "id,dimevalmethod",
                    new QFilter[]{ new QFilter("id", QFilter.in, new ArrayList<>(schemeIds)) });
            Map<Long, String> schemeMethodMap = Maps.newHashMapWithExpectedSize(schemes.length);
            for (DynamicObject s : schemes) {
                schemeMethodMap.put(s.getLong("id"), s.getString("dimevalmethod"));
            }
            // A second pass over the entries maps each dimension to its scheme's method; a scheme
            // the query did not return maps to "".
            for (DynamicObject dimRow : dimensionEntry) {
                DynamicObject dimension = dimRow.getDynamicObject("reviewdimension");
                DynamicObject scheme = dimRow.getDynamicObject("evaluationscheme");
                if (dimension != null && scheme != null) {
                    long dimId = dimension.getLong("id");
                    dimIdToMethod.put(dimId, schemeMethodMap.getOrDefault(scheme.getLong("id"), ""));
                }
            }
        }

        // 批量查询所有评价项（含等级录入分数）
        Map<Long, String> evalItemNameMap = new HashMap<>(); // <evalItemId, name>
        // Map<evalItemId, Map<gradeName, gradeScore>>
        Map<Long, Map<String, Double>> evalItemGradeMap = new HashMap<>();
        // Map<evalItemId, maxScore>
        Map<Long, Double> evalItemMaxScoreMap = new HashMap<>();
        // Map<evalItemId, minScore>
        Map<Long, Double> evalItemMinScoreMap = new HashMap<>();

        if (!allEvalItemIds.isEmpty()) {
            // One query loads every referenced item with its grade rows, which give the
            // grade-name-to-score lookup and the score range.
            HRBaseServiceHelper evalHelper = new HRBaseServiceHelper("oatr_evaitem");
            DynamicObject[] items = evalHelper.query(
                    "id,name,gradeentry.gradename,gradeentry.gradescore",
                    new QFilter[]{ new QFilter("id", QFilter.in, new ArrayList<>(allEvalItemIds)) });
            for (DynamicObject item : items) {
                long itemId = item.getLong("id");
                evalItemNameMap.put(itemId, item.getString("name"));

                Map<String, Double> gradeMap = new HashMap<>();
                // The running maximum and minimum start at the opposite infinities, so the first
                // grade sets both.
                double max = Double.NEGATIVE_INFINITY;
                double min = Double.POSITIVE_INFINITY;
                DynamicObjectCollection grades = item.getDynamicObjectCollection("gradeentry");
                if (grades != null) {
                    for (DynamicObject g : grades) {
                        String gradeName = g.getString("gradename");
                        BigDecimal gradeScore = g.getBigDecimal("gradescore");
                        double gradeScoreDouble = gradeScore.doubleValue();
                        // A grade name listed twice keeps the later score.
                        gradeMap.put(gradeName, gradeScoreDouble);
                        if (gradeScoreDouble > max) {
                            max = gradeScoreDouble;
                        }
                        if (gradeScoreDouble < min) {
                            min = gradeScoreDouble;
                        }
                    }
                }
                // An item with no grades has both bounds set to 0. For grades scoring 90, 70 and
                // 50, the bounds are 90 and 50.
                if (max == Double.NEGATIVE_INFINITY) {
                    max = 0.0D;
                }
                if (min == Double.POSITIVE_INFINITY) {
                    min = 0.0D;
                }
                evalItemGradeMap.put(itemId, gradeMap);
                evalItemMaxScoreMap.put(itemId, max);
                evalItemMinScoreMap.put(itemId, min);
            }
        }

        // 构建维度分数查找表
        DynamicObjectCollection dimCol = obj.getDynamicObjectCollection("entryentity_dimension");
        Map<Long, String> dimValueMap;
        if (dimCol != null) {
            // Lookup from dimension id to this object's dimension value; a repeated dimension
            // keeps its last value.
            dimValueMap = Maps.newHashMapWithExpectedSize(dimCol.size());
            for (DynamicObject d : dimCol) {
                dimValueMap.put(d.getLong("dimension.id"), d.getString("dimensionvalue"));
            }
        } else {
            dimValueMap = Collections.emptyMap();
        }

        // 构建维度评价项分数查找表：key = evalDimId + "_" + itemId -> value
        DynamicObjectCollection evalCol = obj.getDynamicObjectCollection("entryentity_dimeval");
        Map<String, String> evalValueMap;
        if (evalCol != null) {
            evalValueMap = Maps.newHashMapWithExpectedSize(evalCol.size());
            for (DynamicObject e : evalCol) {
                // The composite key joins the dimension and item ids; dimension 101 with item 202
                // gives "101_202", matching the key built in the results loop.
                String key = e.getLong("evaldim.id") + "_" + e.getLong("dimevalitem.id");
                evalValueMap.put(key, e.getString("dimevalvalue"));
            }
        } else {
            evalValueMap = Collections.emptyMap();
        }

        // 构建结果列表
        List<PersonCardEvalResult> results = Lists.newArrayListWithExpectedSize(dimIdToName.size());
        // Walks the dimensions in activity entry order, which the LinkedHashMap keeps.
        for (Map.Entry<Long, String> dimEntry : dimIdToName.entrySet()) {
            Long dimId = dimEntry.getKey();
            String dimValue = dimValueMap.get(dimId);
            // Dimensions with no value for this object produce no result.
            if (HRStringUtils.isEmpty(dimValue)) {
                continue;
            }

            PersonCardEvalResult result = new PersonCardEvalResult();
            result.setDimId(String.valueOf(dimId));
            result.setDimName(dimEntry.getValue());
            result.setDimScore(dimValue);
            String method2 = dimIdToMethod.getOrDefault(dimId, "");
            // Here "2" means grade and anything else, including no scheme, means score; the
            // dimension value is shown unchanged, with no unit suffix.
            result.setDimEvalMethod("2".equals(method2) ? "grade" : "score");

            // 构建该维度下的评价项列表
            List<Long> dimItemIds = dimIdToEvalItemIds.getOrDefault(dimId, Collections.emptyList());
            List<EvalItemDetail> details = Lists.newArrayListWithExpectedSize(dimItemIds.size());
            // Every configured item gets a detail, even when the object has no value for it.
            for (Long itemId : dimItemIds) {
                String evalKey = dimId + "_" + itemId;
                String ev = evalValueMap.get(evalKey);

                EvalItemDetail detail = new EvalItemDetail();
                detail.setEvalItemId(String.valueOf(itemId));
                detail.setEvalItemName(evalItemNameMap.getOrDefault(itemId, ""));
                // Items missing from the item query default to an empty name and a 0 to 0 range.
                detail.setMaxScore(evalItemMaxScoreMap.getOrDefault(itemId, 0.0D));
                detail.setMinScore(evalItemMinScoreMap.getOrDefault(itemId, 0.0D));
                if (HRStringUtils.isNotEmpty(ev)) {
                    detail.setCurrentScore(ev);
                    // 从等级录入映射反查分数
                    Map<String, Double> gm = evalItemGradeMap.getOrDefault(itemId, Collections.emptyMap());
                    // The entered value is looked up as a grade name. With grade B scoring 70, "B"
                    // gives 70.0; a value that is not a grade name gives 0.0 while the raw text
                    // stays as the current score.
                    Double sn = gm.get(ev);
                    detail.setCurrentScoreNum(sn != null ? sn : 0.0D);
                } else {
                    // Items without a value get an empty score and 0.0.
                    detail.setCurrentScore("");
                    detail.setCurrentScoreNum(0.0D);
                }
                details.add(detail);
            }
            result.setEvalItems(details);
            results.add(result);
        }
        return results;
    }
}
