/*
 * Tests three areas of the review-activity edit form: the person-scope filter grid and its lock
 * state, taking, declining, clearing and refreshing a template, and the dimension entry with its
 * pickers, dialogs and delete checks. Each test seeds records with ReviewSeed.save or
 * HRBaseServiceHelper and opens the edit through ReviewActivityEditTest.openEdit. It then drives
 * controls and confirm answers, and asserts the model, the controls or the stored record. json
 * turns filter conditions into strings so they are compared in serialized form, and dims reads the
 * dimension keys in row order. The template tests share the d1, d2 and tpl fields, which
 * seedTemplate fills, so it runs before they are read.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static kd.tdc.oatr.formplugin.web.activity.ReviewActivityEditTest.openEdit;
import static kd.tdc.oatr.formplugin.web.activity.ReviewActivityEditTest.scope;
import static kd.tdc.oatr.formplugin.web.ReviewSeed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.formplugin.web.StandInTestBase;

/** The person-scope grid, the template change and the dimension entry of the activity edit form. */
class ReviewActivityConfigTest extends StandInTestBase {

    /**
     * Uses the same serializer as the stored tags, so a condition built by scope equals a stored
     * perscopefilter_tag string when their rows match.
     */
    static String json(Object condition) {
        return SerializationUtils.toJsonString(condition);
    }

    /**
     * Keys in entry order, so assertions can check the sorting the form applies, e.g. [d2, d1]
     * after a template is taken.
     */
    static List<Object> dims(FormView edit) {
        return edit.getModel().getEntryEntity("dimesionentry").stream()
                .map(r -> r.getDynamicObject("reviewdimension").getPkValue()).collect(Collectors.toList());
    }

    @Test
    void personScopeGridJob() {
        DynamicObject org = save("haos_adminorghr", "number", "O1", "name", "Org");
        // The stored scope is a filter on affiliateadminorg with the org's key, and the grid must
        // load exactly this string back.
        String saved = json(scope("affiliateadminorg", org.getPkValue()));
        DynamicObject open = save("oatr_reviewactivity", "number", "A1", "name", "Open", "activitystatus", "A",
                "perscopefilter_tag", saved, "personscopectlstg", "0");
        FormView edit = openEdit(open);
        FilterGrid grid = edit.getControl("reviewperscopefilter");
        assertEquals("oatr_reviewpersonfilter", grid.getEntityNumber());
        assertTrue(grid.getFilterFieldKeys().containsAll(Arrays.asList("affiliateadminorg", "empnumber")));
        assertEquals(saved, json(grid.getFilterGridState().getFilterCondition()));
        assertTrue(grid.isEnable());
        assertEquals("允许调整", ((Label) edit.getControl("personscopectlstg_label")).getText());

        // the user's grid is saved back as JSON (the save itself needs an org row)
        edit.getModel().createNewEntryRow("adminorgentry");
        edit.getModel().setValue("adminorgvid", org.getPkValue(), 0);
        // The value 42 differs from the seeded org key, so finding it in the stored string proves
        // the grid was written back on save.
        grid.SetValue(scope("affiliateadminorg", 42L));
        edit.click("save");
        // Reads the database, not the model, to check what the save persisted.
        String stored = new HRBaseServiceHelper("oatr_reviewactivity").queryOne(open.getPkValue()).getString("perscopefilter_tag");
        assertEquals(json(scope("affiliateadminorg", 42L)), stored);

        // locked by the template ("1"): the grid is disabled; no stored scope gives an empty grid
        DynamicObject locked = save("oatr_reviewactivity", "number", "A2", "name", "Locked", "activitystatus", "A",
                "personscopectlstg", "1");
        FormView lockedEdit = openEdit(locked);
        FilterGrid lockedGrid = lockedEdit.getControl("reviewperscopefilter");
        assertFalse(lockedGrid.isEnable());
        assertTrue(lockedGrid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        assertEquals("不允许调整", ((Label) lockedEdit.getControl("personscopectlstg_label")).getText());
    }

    /**
     * Filled by seedTemplate. d1 has number D2 and d2 has number D1, so sorting by number puts d2
     * first, the reverse of the template's entry order.
     */
    DynamicObject d1;
    DynamicObject d2;
    DynamicObject tpl;
    /**
     * The template's scope, an empnumber filter, compared as a string with the grid's condition
     * after the template is taken.
     */
    String tplScope = json(scope("empnumber", "E1"));

    /** A template with settings, a locked scope and two dimensions, the first with a one-item scheme. */
    void seedTemplate() {
        d1 = save("oatr_reviewdimension", "number", "D2", "name", "Potential");
        d2 = save("oatr_reviewdimension", "number", "D1", "name", "Performance");
        DynamicObject item = save("oatr_evaitem", "number", "I1", "name", "Item");
        // Built directly because it needs an entry row holding the evaluation item; the scheme
        // belongs to d1.
        DynamicObject scheme = new HRBaseServiceHelper("oatr_evascheme").generateEmptyDynamicObject();
        scheme.set("number", "S1");
        scheme.set("name", "Scheme");
        scheme.set("dimension", d1);
        scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", item);
        new HRBaseServiceHelper("oatr_evascheme").save(new DynamicObject[]{scheme});
        tpl = new HRBaseServiceHelper("oatr_reacttpl").generateEmptyDynamicObject();
        tpl.set("number", "TPL1");
        tpl.set("name", "Template");
        // These differ from a blank activity, so their copy is observable. reviewtype 2 and
        // comprehensiveeval 1,2 are checked after taking, and personscopectlstg 1 locks the scope.
        tpl.set("allowadjust", "1");
        tpl.set("reviewtype", "2");
        tpl.set("comprehensiveeval", "1,2");
        tpl.set("personscopectlstg", "1");
        tpl.set("perscopefilter_tag", tplScope);
        // The first row is d1 with the scheme and the second is d2 without one, so after number
        // sorting the scheme-backed row ends up at index 1.
        DynamicObject row = tpl.getDynamicObjectCollection("dimesionentry").addNew();
        row.set("reviewdimension", d1);
        row.set("evaluationscheme", scheme);
        tpl.getDynamicObjectCollection("dimesionentry").addNew().set("reviewdimension", d2);
        new HRBaseServiceHelper("oatr_reacttpl").save(new DynamicObject[]{tpl});
    }

    /** The activity edit of a new waiting activity, after the user took the template and confirmed. */
    FormView takeTemplate() {
        seedTemplate();
        // A waiting activity (status A) with no template, so setting one asks for confirmation
        // before anything is copied.
        FormView edit = openEdit(save("oatr_reviewactivity", "number", "A1", "name", "Act", "activitystatus", "A"));
        edit.setItemValue("activitytemplate", tpl.getPkValue());
        // The template is applied only on the Yes answer; the prompt is checked by its prefix
        // alone.
        assertTrue(lastMessage(edit).startsWith("confirm: "));
        edit.answerConfirm(MessageBoxResult.Yes);
        return edit;
    }

    @Test
    void templateChangeJob() {
        FormView edit = takeTemplate();
        // settings, dimensions (by number) with the scheme's items, and the locked scope are copied
        assertEquals("2", edit.getModel().getValue("reviewtype"));
        assertEquals("1,2", edit.getModel().getValue("comprehensiveeval"));
        // Trace: d2 (number D1) sorts before d1 (number D2), giving [d2, d1].
        assertEquals(Arrays.asList(d2.getPkValue(), d1.getPkValue()), dims(edit));
        // Row 1 is d1, whose scheme had one item, so its dimevaluation holds one row.
        DynamicObjectCollection items = edit.getModel().getEntryEntity("dimesionentry").get(1).getDynamicObjectCollection("dimevaluation");
        assertEquals(1, items.size());
        assertEquals("1", edit.getModel().getValue("personscopectlstg"));
        FilterGrid grid = edit.getControl("reviewperscopefilter");
        assertEquals(tplScope, json(grid.getFilterGridState().getFilterCondition()));
        // Scope control 1 from the template disables the grid.
        assertFalse(grid.isEnable());
    }

    // declining a switch writes the old template back without asking again; clearing resets settings, dimensions and scope
    @Test
    void declinedSwitchKeepsTheTemplateAndClearingResets() {
        FormView edit = takeTemplate();
        DynamicObject other = save("oatr_reacttpl", "number", "TPL2", "name", "Other");
        // Message count before the switch. After Cancel exactly one more, the confirmation, is
        // expected, so writing the old template back raises no second prompt.
        int messages = edit.getMessages().size();
        edit.setItemValue("activitytemplate", other.getPkValue());
        edit.answerConfirm(MessageBoxResult.Cancel);
        // Cancel restores the previous template, and the two copied dimension rows stay.
        assertEquals(tpl.getPkValue(), ((DynamicObject) edit.getModel().getValue("activitytemplate")).getPkValue());
        assertEquals(messages + 1, edit.getMessages().size());
        assertEquals(2, dims(edit).size());

        // Clearing also asks. On Yes, comprehensiveeval resets to 1,2,3,4 rather than empty and
        // reviewtype to null. The dimensions and scope rows are emptied, and the grid is enabled
        // again.
        edit.setItemValue("activitytemplate", null);
        edit.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1,2,3,4", edit.getModel().getValue("comprehensiveeval"));
        assertNull(edit.getModel().getValue("reviewtype"));
        assertTrue(dims(edit).isEmpty());
        FilterGrid grid = edit.getControl("reviewperscopefilter");
        assertTrue(grid.getFilterGridState().getFilterCondition().getFilterRow().isEmpty());
        assertTrue(grid.isEnable());
    }

    // an activity whose template changed since: the refresh vector shows and takes the template again
    @Test
    void aChangedTemplateIsTakenAgainByTheRefreshVector() {
        seedTemplate();
        // The template's contentchangetime (2000 ms) is later than the activity's (1000 ms); that
        // gap is what makes the activity stale.
        tpl.set("contentchangetime", new java.util.Date(2000L));
        new HRBaseServiceHelper("oatr_reacttpl").save(new DynamicObject[]{tpl});
        DynamicObject stale = save("oatr_reviewactivity", "number", "A2", "name", "Stale", "activitystatus", "A",
                "activitytemplate", tpl, "contentchangetime", new java.util.Date(1000L));
        FormView staleEdit = openEdit(stale);
        // Visible because the two stamps differ. After the template is taken again, the activity
        // gets the 2000 ms stamp and the vector hides.
        assertTrue(staleEdit.getControl("refreshtmp_vectorap").isVisible());
        staleEdit.click("refreshtmp_vectorap");
        staleEdit.answerConfirm(MessageBoxResult.Yes);
        assertEquals("2", staleEdit.getModel().getValue("reviewtype"));
        assertEquals(new java.util.Date(2000L), staleEdit.getModel().getValue("contentchangetime"));
        assertEquals(2, dims(staleEdit).size());
        assertFalse(staleEdit.getControl("refreshtmp_vectorap").isVisible());
    }

    @Test
    void dimensionEntryJob() {
        // The local d1 and d2 shadow the fields; as in seedTemplate, d1 has number D2 and d2 has
        // D1, so sorting reverses them. d3 is already in the entry.
        DynamicObject d1 = save("oatr_reviewdimension", "number", "D2", "name", "Potential");
        DynamicObject d2 = save("oatr_reviewdimension", "number", "D1", "name", "Performance");
        DynamicObject d3 = save("oatr_reviewdimension", "number", "D3", "name", "Values");
        DynamicObject s1 = save("oatr_evascheme", "number", "S1", "name", "Scheme one", "dimension", d1);
        // Scheme two belongs to d2, so the scheme picker on d1's row must leave it out.
        save("oatr_evascheme", "number", "S2", "name", "Scheme two", "dimension", d2);
        DynamicObject activity = new HRBaseServiceHelper("oatr_reviewactivity").generateEmptyDynamicObject();
        activity.set("number", "A1");
        activity.set("name", "Act");
        activity.set("activitystatus", "A");
        activity.getDynamicObjectCollection("dimesionentry").addNew().set("reviewdimension", d3);
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", d1);
        map.set("yaxisdim", d3);
        // The y axis (d3) is locked and the x axis (d1) is not; this decides which dimension
        // survives the second delete.
        map.set("isyaxisdimlock", true);
        new HRBaseServiceHelper("oatr_reviewactivity").save(new DynamicObject[]{activity});

        FormView edit = openEdit(activity);
        // the picker offers the dimensions not in the entry; the picked ones come in by number
        edit.click("advconbaritem_newentrydim");
        ListView picker = (ListView) lastChild(edit);
        // d3 is already in the entry, so the picker offers 2 of the 3 dimensions.
        assertEquals(2, picker.getRows().size());
        picker.selectRows(d1.getPkValue(), d2.getPkValue());
        picker.click("btnok");
        // The picked rows are merged with d3 and sorted by number: D1 (d2), D2 (d1), D3 (d3).
        assertEquals(Arrays.asList(d2.getPkValue(), d1.getPkValue(), d3.getPkValue()), dims(edit));

        // the scheme picker lists only the row's dimension's schemes; the name follows the pick
        EntryGrid grid = edit.getControl("dimesionentry");
        // Row 1 is d1 after sorting, so its scheme picker shows only s1.
        grid.fireRowClick(1);
        BasedataEdit schemeEdit = edit.getControl("evaluationscheme");
        schemeEdit.click();
        ListView schemes = (ListView) lastChild(edit);
        assertEquals(Collections.singletonList(s1.getPkValue()),
                schemes.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        schemeEdit.selectF7(s1.getPkValue());
        // dimschemename on row 1 follows the selected scheme's name.
        assertEquals("Scheme one", edit.getModel().getValue("dimschemename", 1));

        // the questionnaire config dialog gets the rows' config; what it returns is kept
        edit.click("questionnaire_config");
        FormView config = lastChild(edit);
        assertEquals("oatr_questionnaireconfig", config.getFormShowParameter().getFormId());
        // The config data passed in carries the rows' dimension names, e.g. Potential for d1.
        assertTrue(config.getFormShowParameter().<String>getCustomParam("configData").contains("Potential"));
        // The returned JSON string is stored unchanged in questionnaireconfig_tag.
        config.returnDataToParent("[{\"key\":\"x\"}]");
        config.close();
        assertEquals("[{\"key\":\"x\"}]", edit.getModel().getValue("questionnaireconfig_tag"));

        // the preview opens the evaluation page in preview mode with the rows' dimensions
        edit.click("preview");
        FormView preview = lastChild(edit);
        assertEquals("oatr_superiorevalaggre", preview.getFormShowParameter().getFormId());
        assertEquals("true", preview.getFormShowParameter().<String>getCustomParam("isPreview"));
        // The scheme key just picked for d1 appears in the preview's dimSchemeData.
        assertTrue(preview.getFormShowParameter().<String>getCustomParam("dimSchemeData").contains(String.valueOf(s1.getPkValue())));

        // a dimension no map uses: confirm, then the rows go
        grid.selectRows(0);
        edit.click("advconbaritem_delentrydim");
        assertTrue(lastMessage(edit).startsWith("confirm: "));
        edit.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(d1.getPkValue(), d3.getPkValue()), dims(edit));

        // dimensions a map uses: asked first; the locked one stays and is reported
        grid.selectRows(0, 1);
        edit.click("advconbaritem_delentrydim");
        assertTrue(lastMessage(edit).contains("宫格地图"));
        edit.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Collections.singletonList(d3.getPkValue()), dims(edit));
        // the map loses its axis on the deleted dimension
        assertNull(edit.getModel().getValue("xaxisdim", 0));
        FormView result = lastChild(edit);
        assertEquals("bos_operationresult", result.getFormShowParameter().getFormId());
        // The operation result reports the kept locked dimension by its number, D3.
        assertTrue(result.getFormShowParameter().<List<String>>getCustomParam("errorMsg").get(0).contains("D3"));
    }
}
