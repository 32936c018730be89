// Stand-in for the platform's dynamic text list column: a column added at run time whose text comes from packageData.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {
}
