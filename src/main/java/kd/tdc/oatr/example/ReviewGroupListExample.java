/*
 * Example: the platform's part for one list. It seeds three review groups through the save helper,
 * opens the review group list (its plug-ins come from the metadata), selects a row as the user
 * would and prints what the list then shows.
 */
package kd.tdc.oatr.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class ReviewGroupListExample {

    private ReviewGroupListExample() {
    }

    public static void main(String[] args) {
        HRBaseServiceHelper groups = new HRBaseServiceHelper("oatr_reviewgroup");
        Object[][] seed = {{"G03", "Sales managers", 2}, {"G02", "R&D leads", 5}, {"G01", "Finance leads", 5}};
        for (Object[] g : seed) {
            DynamicObject group = groups.generateEmptyDynamicObject();
            group.set("number", g[0]);
            group.set("name", g[1]);
            group.set("sortnum", g[2]);
            groups.saveOne(group);
        }

        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId("oatr_reviewgroup");
        ListView list = (ListView) FormView.open(param);
        list.selectRows(list.getRows().get(0).getPkValue());

        System.out.println("Review groups (sortnum desc, number asc):");
        for (DynamicObject row : list.getRows()) {
            System.out.printf("  %s  %-15s sortnum %d%n", row.getString("number"), row.getString("name"), row.getInt("sortnum"));
        }
        for (ListSelectedRow row : list.getSelectedRows()) {
            System.out.println("Selected: " + row.getNumber() + " " + row.getName());
        }
        System.out.println("Messages: " + list.getMessages());
    }
}
