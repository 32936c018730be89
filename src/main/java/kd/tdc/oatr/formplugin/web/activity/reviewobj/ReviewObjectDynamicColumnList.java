/*
 * Adds per-activity columns to a review-object list and fills them when each page loads. Column
 * building reads the activity named by the activityId show parameter. It inserts placement columns
 * for each talent-map entry, then a score group for each review dimension, all after the errormsg
 * column. It then drops the comprehensive-evaluation columns the activity does not enable and
 * caches its comprehensiveeval string in the page cache. The nested data provider registers
 * non-saved text properties on each row, named like those column keys, and packageData copies them
 * into the cells, so the prefixes fi_, af_, be_, dim_, origdim_ and eval_ must match on both
 * sides.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.TextProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.DimValueConvertEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.SetDimColumnNameEventArgs;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;

/**
 * 评审对象动态列表插件
 */
public final class ReviewObjectDynamicColumnList extends AbstractListPlugin {

    /**
     * 日志对象
     */
    private static final Log LOG = LogFactory.getLog(ReviewObjectDynamicColumnList.class);
    /**
     * 评审对象元数据
     */
    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * Runs before the list creates its columns. It adds nothing when nodeId is empty or "notjoin",
     * or when the list is opened as oatr_reviewgroup or oatr_colreviewgroup. Otherwise every new
     * column gets a parent group and is inserted into args' column list just after the errormsg
     * column: placement columns first, then one group per dimension. Last come the pruning of
     * comprehensive-evaluation columns and the page-cache write, which the data provider reads
     * later, so this must run before data is loaded.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        ReviewActivityService reviewActivityService = new ReviewActivityService();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 获取top所在的nodeid
        String nodeId = (String) parameter.getCustomParam("nodeId");
        // 获取列表类型
        String openPage = (String) parameter.getCustomParam("openKey");
        // Both early returns also skip the page-cache write at the end, so on these paths this
        // method caches no comprehensiveEval value for fillComprehensiveEvalData.
        if (HRStringUtils.isEmpty(nodeId) || HRStringUtils.equals(nodeId, "notjoin")) {
            return;
        }
        if (HRStringUtils.equals(openPage, "oatr_reviewgroup")
                || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
            return;
        }
        List<IListColumn> columns = args.getListColumns();
        // The joinreviewobj control is hidden only on the path that builds dynamic columns.
        this.getView().setVisible(false, "joinreviewobj");
        // 获取评审活动id
        Long activityId = (Long) parameter.getCustomParam("activityId");
        // A group already declared in args is reused. Otherwise a new group with that key is
        // returned, so the new columns still get a parent and a parent view key.
        ListColumnGroup finalListColumnGroup = getListColumnGroup(args, "calibratefinal");
        ListColumnGroup afterListColumnGroup = getListColumnGroup(args, "calibrateresult");
        ListColumnGroup beforeListColumnGroup = getListColumnGroup(args, "calibrateresultbefore");
        // 获取评审活动信息
        DynamicObject activity = reviewActivityService.queryOne(
                "activitystatus,talentmapentry.xaxisdim,talentmapentry.yaxisdim,dimesionentry.reviewdimension,"
                        + "dimesionentry.evaluationscheme,dimesionentry.dimevaluation,comprehensiveeval",
                activityId);
        // Seeds one name map per dimension entry, keyed by the entry's primary key, not the review
        // dimension id. Both caption fields start as the dimension name; the extension in
        // getExtendServiceData may rename them.
        DynamicObjectCollection dimensionEntry = activity.getDynamicObjectCollection("dimesionentry");
        List<Map<String, String>> nameList = new ArrayList<>(dimensionEntry.size());
        for (DynamicObject dimObj : dimensionEntry) {
            Map<String, String> dimNameMap = new HashMap<>(3);
            dimNameMap.put("dimId", dimObj.getPkValue().toString());
            dimNameMap.put("transformColumnName", dimObj.getString("reviewdimension.name"));
            dimNameMap.put("originalColumnName", dimObj.getString("reviewdimension.name"));
            nameList.add(dimNameMap);
        }
        Map<String, Object> extendArgs = getExtendServiceData(nameList);
        // The cast is safe because getExtendServiceData always puts a Boolean under
        // isShowOriginalColumn, as a default or from the plugin flags.
        boolean isShowOriginalColumn = (Boolean) extendArgs.get("isShowOriginalColumn");
        List<Map<String, String>> dimNameList = (List<Map<String, String>>) extendArgs.get("dimNameList");
        // Indexes the possibly renamed maps by dimId. A map without dimId lands under the literal
        // key "dimId", and on a duplicate id the later map wins.
        Map<String, Map<String, String>> dimNameMap = dimNameList.stream()
                .collect(Collectors.toMap(nameMap1 -> nameMap1.get("dimId") != null ? nameMap1.get("dimId") : "dimId",
                        nameMap1 -> nameMap1, (v1, v2) -> v2));
        // 获取异常信息所在的列索引
        int createColumnIndex = getErrorMsgColumnIndex(args);
        // 如果评审对象没有确认人才盘点矩阵，则不创建列
        if (!CollectionUtils.isEmpty(activity.getDynamicObjectCollection("talentmapentry"))) {
            // 获取人才盘点矩阵列表
            DynamicObjectCollection talentMapEntries = activity.getDynamicObjectCollection("talentmapentry");
            // This loop and the dimension loop below sit in the same branch, so an activity
            // without talent-map entries gets neither placement columns nor dimension columns.
            for (DynamicObject mapEntry : talentMapEntries) {
                DynamicObject xDimension = mapEntry.getDynamicObject("xaxisdim");
                DynamicObject yDimension = mapEntry.getDynamicObject("yaxisdim");
                // 如果任一维度为空，则不创建列
                if (isDimAxisEmpty(xDimension, yDimension)) {
                    // An entry with a missing axis gets no columns and does not change the group
                    // sizes used for positions.
                    continue;
                }
                // 构建终轮落位列表
                int finalListSize = 0;
                // finalListSize stays 0 unless the activity status is END, so the after and before
                // offsets count final columns only when such columns exist.
                String activityStatus = activity.getString("activitystatus");
                // 如果活动状态为结束，则创建终轮落位列表
                if (ActivityStatusEnum.END.getCode().equals(activityStatus)) {
                    // Final-round placement column, keyed fi_<talent-map entry id>. Its caption
                    // joins the x and y axis dimension names through resource pattern
                    // ReviewObjectDynamicColumnList_1.
                    DynamicTextListColumn finalListColumn = new DynamicTextListColumn();
                    finalListColumn.setParent(finalListColumnGroup);
                    finalListColumn.setParentViewKey(finalListColumnGroup.getKey());
                    finalListColumn.setKey(this.getMapFinalListKey(mapEntry));
                    String finalCaption = String.format(ResManager.loadKDString("%1$s%2$s落位", "ReviewObjectDynamicColumnList_1", "tdc-oatr-formplugin"),
                            HRDyObjectPropUtil.getName(xDimension),HRDyObjectPropUtil.getName(yDimension));
                    finalListColumn.setCaption(new LocaleString(finalCaption));
                    finalListColumnGroup.getItems().add(finalListColumn);
                    finalListSize = finalListColumnGroup.getItems().size();
                    // Offset trace: with errormsg at index 5 and an empty final group, the first
                    // final column goes to 5 + 1 = 6, right after errormsg.
                    int finalIndex = createColumnIndex + finalListSize;
                    columns.add(finalIndex, finalListColumn);
                }

                // Post-calibration placement column, keyed af_<entry id>. Its offset adds the
                // final group's size: with errormsg at 5 and one final column, the first after
                // column goes to 5 + 1 + 1 = 7, or to 6 when the status is not END.
                DynamicTextListColumn mapAfterListColumn = new DynamicTextListColumn();
                mapAfterListColumn.setParent(afterListColumnGroup);
                mapAfterListColumn.setParentViewKey(afterListColumnGroup.getKey());
                mapAfterListColumn.setKey(this.getMapAfterListKey(mapEntry));
                String caption = String.format(ResManager.loadKDString("%1$s%2$s落位", "ReviewObjectDynamicColumnList_1", "tdc-oatr-formplugin"),
                        HRDyObjectPropUtil.getName(xDimension), HRDyObjectPropUtil.getName(yDimension));
                mapAfterListColumn.setCaption(new LocaleString(caption));
                afterListColumnGroup.getItems().add(mapAfterListColumn);
                int afterListSize = afterListColumnGroup.getItems().size();
                int afterIndex = createColumnIndex + finalListSize + afterListSize;
                columns.add(afterIndex, mapAfterListColumn);

                // Pre-calibration placement column, keyed be_<entry id>. Continuing the trace, it
                // lands at 5 + 1 + 1 + 1 = 8.
                DynamicTextListColumn mapBeforeListColumn = new DynamicTextListColumn();
                mapBeforeListColumn.setParent(beforeListColumnGroup);
                mapBeforeListColumn.setParentViewKey(beforeListColumnGroup.getKey());
                mapBeforeListColumn.setKey(this.getMapBeforeListKey(mapEntry));
                String beforeCaption = String.format(ResManager.loadKDString("%1$s%2$s落位", "ReviewObjectDynamicColumnList_1", "tdc-oatr-formplugin"),
                        HRDyObjectPropUtil.getName(xDimension), HRDyObjectPropUtil.getName(yDimension));
                mapBeforeListColumn.setCaption(new LocaleString(beforeCaption));
                beforeListColumnGroup.getItems().add(mapBeforeListColumn);
                int beforeListSize = beforeListColumnGroup.getItems().size();
                int beforeIndex = createColumnIndex + finalListSize + afterListSize + beforeListSize;
                columns.add(beforeIndex, mapBeforeListColumn);

            }
            // 动态创建列表列索引
            int evalIndex = createColumnIndex + finalListColumnGroup.getItems().size()
                    +afterListColumnGroup.getItems().size() +beforeListColumnGroup.getItems().size();
            // 循环评审维度列表，构建评审维度和维度评分项文本列
            for (DynamicObject entry : dimensionEntry) {
                // evalIndex starts at createColumnIndex plus the current item counts of the three
                // placement groups, including any items they held before. With errormsg at 5 and
                // three placement columns, it is 8.
                long dimensionId = entry.getLong("reviewdimension.id");
                String dimensionName = entry.getString("reviewdimension.name");
                // Each dimension gets its own group keyed dimgroup<review dimension id>, with the
                // same visibility as the pre-calibration group. It is registered in args so the
                // grid shows it as a header.
                ListColumnGroup dimensionColumnGroup = new ListColumnGroup();
                dimensionColumnGroup.setKey("dimgroup" + dimensionId);
                dimensionColumnGroup.setName(new LocaleString(dimensionName));
                dimensionColumnGroup.setParentViewKey("gridview");
                dimensionColumnGroup.setVisible(beforeListColumnGroup.getVisible());
                args.getListGroupColumns().add(dimensionColumnGroup);

                // 添加评审维度
                DynamicTextListColumn dimDynamicTextListColumn = new DynamicTextListColumn();
                dimDynamicTextListColumn.setParent(dimensionColumnGroup);
                dimDynamicTextListColumn.setParentViewKey(dimensionColumnGroup.getKey());
                // 添加评审维度列 dim_维度id
                dimDynamicTextListColumn.setKey(this.getDimensionListKey(entry));
                // Total-score column keyed dim_<review dimension id>. The provider fills a
                // property of the same name from dimension.id. The default caption comes from
                // resource ReviewObjectDynamicColumnList_4.
                String columnDimName = ResManager.loadKDString("总分", "ReviewObjectDynamicColumnList_4", "tdc-oatr-formplugin");
                dimDynamicTextListColumn.setCaption(new LocaleString(columnDimName));
                // When original columns are on, the extension's transformColumnName replaces the
                // default caption. The lookup uses the entry's primary key, the same key nameList
                // was seeded with.
                if (isShowOriginalColumn) {
                    Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                    if (nameMap != null && nameMap.get("transformColumnName") != null) {
                        dimDynamicTextListColumn.setCaption(new LocaleString(nameMap.get("transformColumnName")));
                    }
                }
                dimensionColumnGroup.getItems().add(dimDynamicTextListColumn);
                // Pre-incrementing before each add keeps a dimension's columns consecutive. In the
                // trace the total score goes to 9, the original score to 10, then the items
                // follow.
                ++evalIndex;
                columns.add(evalIndex, dimDynamicTextListColumn);
                // The original-score column exists only when the extension turns it on. Its key is
                // "orig" plus the dim key, e.g. origdim_7, which matches the property the provider
                // fills from dimorigvalue.
                if (isShowOriginalColumn) {
                    DynamicTextListColumn scoreDimColumn = new DynamicTextListColumn();
                    scoreDimColumn.setParent(dimensionColumnGroup);
                    scoreDimColumn.setParentViewKey(dimensionColumnGroup.getKey());
                    // 添加评审维度原始分列 origdim_维度id
                    scoreDimColumn.setKey("orig" + this.getDimensionListKey(entry));
                    Map<String, String> nameMap = dimNameMap.get(entry.getPkValue().toString());
                    // Falls back to the dimension name when the extension left no
                    // originalColumnName.
                    if (nameMap != null && nameMap.get("originalColumnName") != null) {
                        scoreDimColumn.setCaption(new LocaleString(nameMap.get("originalColumnName")));
                    } else {
                        scoreDimColumn.setCaption(new LocaleString(entry.getString("reviewdimension.name")));
                    }
                    dimensionColumnGroup.getItems().add(scoreDimColumn);
                    ++evalIndex;
                    columns.add(evalIndex, scoreDimColumn);
                }

                // One column per evaluation item, keyed eval_<dimension id>_<item id>. Rows whose
                // fbasedataid is empty are skipped and take no index.
                DynamicObjectCollection dimEvaluationObjs = entry.getDynamicObjectCollection("dimevaluation");
                for (DynamicObject dimEvaluationEntry : dimEvaluationObjs) {
                    DynamicObject dimEvaluation = dimEvaluationEntry.getDynamicObject("fbasedataid");
                    if (dimEvaluation == null) {
                        continue;
                    }
                    DynamicTextListColumn itemDynamicTextListColumn = new DynamicTextListColumn();
                    itemDynamicTextListColumn.setParent(dimensionColumnGroup);
                    itemDynamicTextListColumn.setParentViewKey(dimensionColumnGroup.getKey());
                    long evalId = dimEvaluation.getLong("id");
                    String evalName = dimEvaluation.getString("name");
                    itemDynamicTextListColumn.setKey(this.getEvaluationListKey(dimensionId, evalId));
                    itemDynamicTextListColumn.setCaption(new LocaleString(evalName));
                    dimensionColumnGroup.getItems().add(itemDynamicTextListColumn);
                    ++evalIndex;
                    columns.add(evalIndex, itemDynamicTextListColumn);
                }
            }
        }
        // 处理综合评估项列
        String comprehensiveEval = activity.getString("comprehensiveeval");
        // Blank values are cached as an empty string. This cache entry is the only link between
        // column building and fillComprehensiveEvalData.
        this.getView().getPageCache().put("comprehensiveEval", HRStringUtils.isEmpty(comprehensiveEval) ? "" : comprehensiveEval);
        // Pruning runs after all dynamic inserts and works on the same column and group lists.
        buildComprehensiveEvalColumns(columns, args.getListGroupColumns(), comprehensiveEval);

    }

    /**
     * 构建综合评估项列
     */
    private void buildComprehensiveEvalColumns(List<IListColumn> columns,
                                               List<ListColumnGroup> groupColumns,
                                               String comprehensiveEval) {
        // 优势亮点和待改进项
        boolean hasStrengthsWeaknesses = HRStringUtils.isNotEmpty(comprehensiveEval) &&
                comprehensiveEval.contains(ComprehensiveEvalEnum.STRENGTHS_WEAKNESSES.getValue());
        // Each option is a substring test on the comprehensiveeval string, so a null or empty
        // string removes every optional column. These two columns are removed from the flat column
        // list only.
        if (!hasStrengthsWeaknesses) {
            columns.removeIf(col -> "advantage".equals(col.getListFieldKey()));
            columns.removeIf(col -> "disadvantage".equals(col.getListFieldKey()));
        }

        // 未来发展方向：发展方向、其他方向、一句话发展建议，属于同一个判断条件
        boolean hasDevelopmentPlan = HRStringUtils.isNotEmpty(comprehensiveEval) &&
                comprehensiveEval.contains(ComprehensiveEvalEnum.DEVELOPMENT_PLAN.getValue());
        // The three development-plan columns share one flag and are removed together.
        if (!hasDevelopmentPlan) {
            columns.removeIf(col -> "devdirection".equals(col.getListFieldKey()));
            columns.removeIf(col -> "otherdirection".equals(col.getListFieldKey()));
            columns.removeIf(col -> "devplanexp".equals(col.getListFieldKey()));
        }

        // 建议梯队/人才池：按照建议分别处理各列，两者都没有时移除整个发展建议分组，避免出现空列
        boolean hasRecommendReserve = HRStringUtils.isNotEmpty(comprehensiveEval) &&
                comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
        boolean hasRecommendSuccession = HRStringUtils.isNotEmpty(comprehensiveEval) &&
                comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());

        // With neither recommendation enabled, the whole devidea group and all its columns go.
        // With one enabled, only the other's count column is removed.
        if (!hasRecommendReserve && !hasRecommendSuccession) {
            removeDevIdeaGroup(columns, groupColumns);
        } else {
            if (!hasRecommendReserve) {
                // 先找到目标列，避免重复遍历
                Optional<IListColumn> targetColumnOpt = columns.stream()
                        .filter(col -> "rectalentpoolnum".equals(col.getListFieldKey()))
                        .findFirst();
                // 安全移除列
                targetColumnOpt.ifPresent(col -> {
                    // The column leaves both the flat list and its parent group's items, so the
                    // group no longer holds it.
                    columns.remove(col);
                    if (col.getParent() instanceof ListColumnGroup) {
                        col.getParent().getItems().remove(col);  // 仅在 parent 是 ListColumnGroup 时调用
                    }
                });
            }
            // Same removal for the succession count column echelonnum when succession is not
            // enabled.
            if (!hasRecommendSuccession) {
                Optional<IListColumn> targetColumnOpt = columns.stream()
                        .filter(col -> "echelonnum".equals(col.getListFieldKey()))
                        .findFirst();
                targetColumnOpt.ifPresent(col -> {
                    columns.remove(col);
                    if (col.getParent() instanceof ListColumnGroup) {
                        col.getParent().getItems().remove(col);  // 仅在 parent 是 ListColumnGroup 时调用
                    }
                });
            }
        }
    }

    // 移除发展建议的父列组
    private void removeDevIdeaGroup(List<IListColumn> columns, List<ListColumnGroup> groupColumns) {
        // 移除发展建议的父字段组
        groupColumns.removeIf(group -> "devidea".equals(group.getKey()));
        // Matches on the parent group's key, so every column under devidea is removed whatever its
        // own field key is.
        columns.removeIf(col ->
                col.getParent() instanceof ListColumnGroup &&
                        "devidea".equals(((ListColumnGroup) col.getParent()).getKey())
        );
    }

    /**
     * 获取列表分组列
     *
     * @param args 列表参数
     * @param groupKey 分组标识
     * @return 列表分组列
     */
    private ListColumnGroup getListColumnGroup(BeforeCreateListColumnsArgs args, String groupKey) {
        // Returns the first group in args with this key. When none exists, a new group carrying
        // the key is returned but is not added to args.getListGroupColumns().
        Optional<ListColumnGroup> calibrateResultGroupOptional = args.getListGroupColumns().stream()
                .filter(listColumnGroup -> listColumnGroup.getKey().equals(groupKey))
                .findFirst();
        ListColumnGroup afterListColumnGroup = new ListColumnGroup();
        afterListColumnGroup.setKey(groupKey);
        if (calibrateResultGroupOptional.isPresent()) {
            afterListColumnGroup = calibrateResultGroupOptional.get();
        }
        return afterListColumnGroup;
    }

    /**
     * 校准列表判断维度列能否创建
     *
     * @param xDimension X轴维度
     * @param yDimension Y轴维度
     * @return 任一维度为空时返回true，不创建维度列
     */
    protected boolean isDimAxisEmpty(DynamicObject xDimension, DynamicObject yDimension) {
        // True when either axis is empty as judged by HRObjectUtils.isEmpty; the caller then skips
        // that talent-map entry.
        return HRObjectUtils.isEmpty(xDimension) || HRObjectUtils.isEmpty(yDimension);
    }

    /**
     * 从扩展服务获取维度列名称、是否显示原始分列及是否启用维度值校验的标记
     *
     * @return 扩展参数
     */
    protected Map<String, Object> getExtendServiceData(List<Map<String, String>> nameList) {
        // These defaults are what the caller gets when the plugin lambda does not run: original
        // columns hidden, validator flag true, names unchanged.
        Map<String, Object> extendArgs = new HashMap<>(16);
        // 默认值
        extendArgs.put("isShowOriginalColumn", false);
        extendArgs.put("isEnableDimValueValidator", true);
        extendArgs.put("dimNameList", nameList);
        // 获取维度名称转换服务
        HRPluginProxy<IDimensionOriginalValueExtPlugin> pluginProxy = HRPlugInProxyFactory.create(null, IDimensionOriginalValueExtPlugin.class, "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IDimensionOriginalValueExtPlugin", null);
        // The lambda fills extendArgs as a side effect and returns null because its result is not
        // read.
        pluginProxy.callReplaceIfPresent(plugin -> {
            if (plugin != null) {
                // onDimValueConvert is called with null arguments and is read only for its two
                // flags.
                DimValueConvertEventArgs eventArgs = new DimValueConvertEventArgs(null, null);
                plugin.onDimValueConvert(eventArgs);
                boolean showOriginalColumn = eventArgs.isShowOriginalColumn();
                boolean enableValidator = eventArgs.isEnableDimValueValidator();
                // onSetColumnName receives nameList itself, and extendArgs stores that same
                // reference. Renamed captions reach beforeCreateListColumns only through changes
                // made to that list or its maps.
                SetDimColumnNameEventArgs nameArgs = new SetDimColumnNameEventArgs(nameList);
                plugin.onSetColumnName(nameArgs);
                extendArgs.put("isShowOriginalColumn", showOriginalColumn);
                extendArgs.put("isEnableDimValueValidator", enableValidator);
                extendArgs.put("dimNameList", nameList);
            }
            return null;
        });
        return extendArgs;
    }

    /**
     * 获取终轮落位列表key
     */
    private String getMapFinalListKey(DynamicObject entry) {
        // fi_ plus the talent-map entry id pairs with the provider's fi_ plus mapkeyres. A
        // final-placement cell shows data only when the stored mapkeyres equals that entry id.
        return "fi_" +
                entry.getString("id");
    }

    /**
     * 获取校准后落位列表key
     */
    private String getMapAfterListKey(DynamicObject entry) {
        // Pairs with the provider's af_ plus mapkey, so mapkey must hold the talent-map entry id
        // for the after column to fill.
        return "af_" +
                entry.getString("id");
    }

    /**
     * Pairs with the provider's be_ plus mapbeforekey, under the same rule as the other placement
     * keys.
     */
    private String getMapBeforeListKey(DynamicObject mapEntry) {
        return "be_" +
                mapEntry.getString("id");
    }

    /**
     * 获取评审维度列表key
     */
    private String getDimensionListKey(DynamicObject entry) {
        // Review dimension 7 gives dim_7, which the provider builds from dim_ plus dimension.id.
        // Original-score columns prefix this with "orig".
        return "dim_" +
                entry.getLong("reviewdimension.id");
    }

    /**
     * 获取评审维度评分项列表key
     */
    private String getEvaluationListKey(Long dimId, Long evalItemId) {
        // Dimension 12 and item 34 give eval_12_34, the same text the provider builds from
        // evaldim.id and dimevalitem.id.
        return "eval_" + dimId + '_' + evalItemId;
    }

    /**
     * Swaps in the nested provider and passes this plugin, so the provider can read show
     * parameters and the page cache when data loads.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        ReviewObjectListDataProvider listDataProvider = new ReviewObjectListDataProvider(this);
        args.setListDataProvider(listDataProvider);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String nodeId = (String) parameter.getCustomParam("nodeId");
        // Lists opened for the notjoin node keep default cell formatting, matching the provider,
        // which adds nothing for them.
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            return;
        }
        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) evt.getSource();
        String key = abstractColumnDesc.getFieldKey();
        // The prefix tests use contains, so origdim_ keys are caught by dim_ as well. The two
        // count fields are matched exactly.
        if (key.contains("dim_")
                || key.contains("af_")
                || key.contains("be_")
                || key.contains("eval_")
                || key.contains("fi_")
                || "rectalentpoolnum".equals(key)
                || "echelonnum".equals(key)) {
            DynamicObject rowData = evt.getRowData();
            // Only rows whose type has the property registered by the provider are formatted. A
            // row with no entry for that column keeps the default value.
            if(rowData.getDataEntityType().getProperties().containsKey(key)){
                evt.setFormatValue(rowData.getString(key));
            }
        }
    }


    /**
     * 获取异常信息列的索引
     *
     * @param args 列表参数
     * @return 异常信息列的索引，不存在时为最后一列的索引
     */
    private int getErrorMsgColumnIndex(BeforeCreateListColumnsArgs args) {
        List<IListColumn> listColumns = args.getListColumns();
        Optional<IListColumn> errorMsgOptional = listColumns.stream()
                .filter(listColumn -> listColumn.getListFieldKey() != null && listColumn.getListFieldKey().equals("errormsg"))
                .findFirst();
        // When no errormsg column exists, a new ListColumn that the list does not hold is looked
        // up, so the result falls back to the last index. With 8 columns that is 7, and the first
        // insert lands at 8, the end. An empty list gives -1, so inserts start at 0.
        int index = listColumns.indexOf(errorMsgOptional.orElseGet(ListColumn::new));
        if (index != -1) {
            return index;
        } else {
            return listColumns.size() - 1;
        }
    }

    /**
     * 评审对象列表数据提供者
     */
    private static class ReviewObjectListDataProvider extends ListDataProvider {
        /**
         * Sources for the recommended talent-pool and succession-echelon records counted in
         * fillComprehensiveEvalData.
         */
        private static final HRBaseServiceHelper TOPOOL_HELPER =
                new HRBaseServiceHelper("oatr_topool");
        private static final HRBaseServiceHelper TOECHELON_HELPER =
                new HRBaseServiceHelper("oatr_toechelon");
        /**
         * 列表插件
         */
        private final AbstractFormPlugin plugin;

        /**
         * Keeps the list plugin so getData can read the view's show parameters and the page cache
         * when data loads.
         */
        public ReviewObjectListDataProvider(AbstractFormPlugin plugin) {
            this.plugin = plugin;
        }

        /**
         * Loads one page through the standard provider, then adds derived values to the same row
         * objects and returns them.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection pageData = super.getData(start, limit);
            FormShowParameter parameter = plugin.getView().getFormShowParameter();
            // 获取top所在的nodeid
            String nodeId = (String) parameter.getCustomParam("nodeId");
            // 未加入的节点直接返回原始数据
            if (HRStringUtils.equals(nodeId, "notjoin")) {
                return pageData;
            }
            // 按ID索引pageData
            Map<Long, DynamicObject> pageDataMap = pageData.stream().collect(
                    Collectors.toMap(data -> data.getLong("id"), data -> data, (v1, v2) -> v1)
            );
            // pageDataMap keeps the first row on a duplicate id, while ids keeps every row's id.
            // Both are passed on to fillComprehensiveEvalData.
            List<Long> ids = pageData.stream()
                    .map(data -> data.getLong("id"))
                    .collect(Collectors.toList());
            QFilter idQFilter = new QFilter("id", "in", ids);
            // A single query loads every entry collection needed for the page's review objects.
            // Only the fields selected here are read below.
            DynamicObject[] reviewObjects = REVIEWOBJECT_HELPER.query("entryentity_dimeval,"
                            + "entryentity_dimeval.evaldim,"
                            + "entryentity_dimeval.dimevalitem,"
                            + "entryentity_dimeval.dimevalvalue,"
                            + "entryentity_mapbefore,"
                            + "entryentity_mapbefore.mapbeforekey,"
                            + "entryentity_mapbefore.mapbeforevalue,"
                            + "entryentity_dimension,"
                            + "entryentity_dimension.dimension,"
                            + "entryentity_dimension.dimensionvalue,"
                            + "entryentity_dimension.dimorigvalue,"
                            + "entryentity_map,"
                            + "entryentity_map.mapkey,"
                            + "entryentity_map.mapvalue,"
                            + "reviewgroup.id,"
                            + "errormsgentry.errormsgcontent,"
                            + "entryentity_mapres.mapkeyres,"
                            + "entryentity_mapres.mapvalueres,"
                            + "superevalstatus",
                    new QFilter[]{idQFilter});
            Arrays.stream(reviewObjects)
                    .forEach(reviewObject -> {
                        // Rows are found by id. Each value goes into a property registered on
                        // demand with dbIgnore, so it is shown but never saved.
                        DynamicObject pageDataRow = pageDataMap.get(reviewObject.getLong("id"));
                        // 获取评分项列表
                        DynamicObjectCollection evals = reviewObject.getDynamicObjectCollection("entryentity_dimeval");
                        evals.forEach(eval -> {
                            // Property names come from the value-key helpers and must equal the
                            // column keys made in beforeCreateListColumns, or packageData finds
                            // nothing.
                            String evaluationKey = this.getEvaluationValueKey(eval);
                            // 判断模型是否存在
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey(evaluationKey)) {
                                // The containsKey check registers each name only once on the row's
                                // type, however many rows carry it.
                                TextProp prop1 = new TextProp();
                                prop1.setName(evaluationKey);
                                prop1.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop1);
                            }
                            pageDataRow.set(evaluationKey, eval.getString("dimevalvalue"));
                        });
                        // Final-round placements from entryentity_mapres become fi_ plus mapkeyres
                        // properties holding mapvalueres.
                        DynamicObjectCollection finalMaps = reviewObject.getDynamicObjectCollection("entryentity_mapres");
                        finalMaps.forEach(map -> {
                            String mapFinalValueKey = this.getMapFinalValueKey(map);
                            // 获取最终落位的字段值
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey(mapFinalValueKey)) {
                                TextProp prop1 = new TextProp();
                                prop1.setName(mapFinalValueKey);
                                prop1.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop1);
                            }
                            pageDataRow.set(mapFinalValueKey, map.getString("mapvalueres"));
                        });
                        // 获取校准后的值
                        DynamicObjectCollection maps = reviewObject.getDynamicObjectCollection("entryentity_map");
                        // Post-calibration placements from entryentity_map become af_ plus mapkey
                        // properties holding mapvalue.
                        maps.forEach(map -> {
                            String mapAfterValueKey = this.getMapAfterValueKey(map);
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey(mapAfterValueKey)) {
                                TextProp prop1 = new TextProp();
                                prop1.setName(mapAfterValueKey);
                                prop1.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop1);
                            }
                            pageDataRow.set(mapAfterValueKey, map.getString("mapvalue"));
                        });
                        // 获取校准前的值
                        DynamicObjectCollection beforeMaps = reviewObject.getDynamicObjectCollection("entryentity_mapbefore");
                        // Pre-calibration placements from entryentity_mapbefore become be_ plus
                        // mapbeforekey properties holding mapbeforevalue.
                        beforeMaps.forEach(map -> {
                            String mapBeforeValueKey = this.getMapBeforeValueKey(map);
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey(mapBeforeValueKey)) {
                                TextProp prop1 = new TextProp();
                                prop1.setName(mapBeforeValueKey);
                                prop1.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop1);
                            }
                            pageDataRow.set(mapBeforeValueKey, map.getString("mapbeforevalue"));
                        });
                        DynamicObjectCollection dimensions = reviewObject.getDynamicObjectCollection("entryentity_dimension");
                        dimensions.forEach(dimension -> {
                            // Each dimension row fills two properties: dimension 7 gives dim_7
                            // with dimensionvalue and origdim_7 with dimorigvalue.
                            String dimensionValueKey = this.getDimensionValueKey(dimension);
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueKey)) {
                                TextProp prop1 = new TextProp();
                                prop1.setName(dimensionValueKey);
                                prop1.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop1);
                            }
                            pageDataRow.set(dimensionValueKey, dimension.getString("dimensionvalue"));
                            // 获取评审维度原始分数字段
                            String dimensionValueScoreKey = "orig" + dimensionValueKey;
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey(dimensionValueScoreKey)) {
                                TextProp prop1 = new TextProp();
                                prop1.setName(dimensionValueScoreKey);
                                prop1.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop1);
                            }
                            pageDataRow.set(dimensionValueScoreKey, dimension.getString("dimorigvalue"));
                        });
                        DynamicObjectCollection exeInfos = reviewObject.getDynamicObjectCollection("errormsgentry");
                        // Messages are joined with commas and the trailing comma is stripped:
                        // contents A and B give "A,B," and then "A,B". With no error entries the
                        // string stays empty and errormsg is not set for the row.
                        StringBuilder exeMsgBuilder = new StringBuilder();
                        for (DynamicObject exeInfo : exeInfos) {
                            exeMsgBuilder.append(exeInfo.getString("errormsgcontent"))
                                    .append(",");
                        }
                        String exeMsg = exeMsgBuilder.toString();
                        if (HRStringUtils.isNotEmpty(exeMsg)) {
                            exeMsg = exeMsg.substring(0, exeMsg.length() - 1);
                            // 添加异常信息到pageDataRow，不参与数据库存取
                            if (!pageDataRow.getDataEntityType().getProperties().containsKey("errormsg")) {
                                TextProp prop = new TextProp();
                                prop.setName("errormsg");
                                prop.setDbIgnore(true);
                                pageDataRow.getDynamicObjectType().registerSimpleProperty(prop);
                            }
                            pageDataRow.set("errormsg", exeMsg);
                        }

                    });
            // 填充综合评估项数据
            fillComprehensiveEvalData(pageDataMap, ids);
            // By this point fillComprehensiveEvalData has added the count properties to the same
            // row objects.
            return pageData;
        }

        private String getDimensionValueKey(DynamicObject dimension) {
            return "dim_" +
                    dimension.getString("dimension.id");
        }

        private String getMapBeforeValueKey(DynamicObject map) {
            return "be_" +
                    map.getString("mapbeforekey");
        }

        private String getMapAfterValueKey(DynamicObject map) {
            return "af_" +
                    map.getString("mapkey");
        }

        private String getMapFinalValueKey(DynamicObject map) {
            return "fi_" +
                    map.getString("mapkeyres");
        }

        /**
         * Joins two ids with an underscore: evaldim 12 and item 34 give eval_12_34.
         */
        private String getEvaluationValueKey(DynamicObject eval) {
            return "eval_" +
                    eval.getString("evaldim.id") + '_' +
                    eval.getString("dimevalitem.id");
        }

        /**
         * 填充综合评估项数据
         */
        private void fillComprehensiveEvalData(Map<Long, DynamicObject> pageDataMap, List<Long> ids) {
            // Reads the value cached by beforeCreateListColumns. Without it both flags are false
            // and no count property is added.
            String comprehensiveEval = plugin.getView().getPageCache().get("comprehensiveEval");
            boolean hasRecommendReserve = HRStringUtils.isNotEmpty(comprehensiveEval) &&
                    comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
            boolean hasRecommendSuccession = HRStringUtils.isNotEmpty(comprehensiveEval) &&
                    comprehensiveEval.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());

            // Both count queries are limited to this page's review objects.
            QFilter objFilter = new QFilter("reviewobject.id", "in", ids);

            // 处理推荐人才池数量
            if (hasRecommendReserve) {
                // Counts oatr_topool rows per review object. Two rows for object 101 and none for
                // 102 give rectalentpoolnum "2" and "0", since every page row gets a value.
                DynamicObject[] toPoolRecords = TOPOOL_HELPER.queryOriginalArray("reviewobject.id", new QFilter[]{objFilter
                });
                Map<Long, Long> toPoolCountMap = Arrays.stream(toPoolRecords)
                        .collect(Collectors.groupingBy(r -> r.getLong("reviewobject.id"),
                                Collectors.counting()));

                pageDataMap.forEach((reviewObjId, row) -> {
                    long count = toPoolCountMap.getOrDefault(reviewObjId, 0L);
                    setDynamicProp(row, "rectalentpoolnum", String.valueOf(count));
                });
            }

            // 处理继承计划数量
            if (hasRecommendSuccession) {
                // Unlike pool records, echelon records are also limited to the current activity,
                // taken from the activityId show parameter.
                FormShowParameter parameter = plugin.getView().getFormShowParameter();
                Long activityId = (Long) parameter.getCustomParam("activityId");
                QFilter activityFilter = new QFilter("reviewactivity.id", "=", activityId);
                DynamicObject[] toEchelonRecords = TOECHELON_HELPER.queryOriginalArray("reviewobject.id", new QFilter[]{activityFilter, objFilter
                });
                Map<Long, Long> echelonCountMap = Arrays.stream(toEchelonRecords)
                        .collect(Collectors.groupingBy(r -> r.getLong("reviewobject.id"),
                                Collectors.counting()));

                // Same per-object count from oatr_toechelon; an object with no record shows "0".
                pageDataMap.forEach((reviewObjId, row) -> {
                    long count = echelonCountMap.getOrDefault(reviewObjId, 0L);
                    setDynamicProp(row, "echelonnum", String.valueOf(count));
                });
            }
        }

        /**
         * 设置动态属性值
         */
        private void setDynamicProp(DynamicObject row, String key, String value) {
            // Registers a non-saved text property named and labelled by the key only when the row
            // type lacks it, then stores the value as text.
            if (!row.getDataEntityType().getProperties().containsKey(key)) {
                TextProp prop = new TextProp();
                prop.setName(key);
                prop.setDisplayName(new LocaleString(key));
                prop.setDbIgnore(true);
                prop.setAlias("");
                row.getDynamicObjectType().registerSimpleProperty(prop);
            }
            row.set(key, value);
        }

    }

}
