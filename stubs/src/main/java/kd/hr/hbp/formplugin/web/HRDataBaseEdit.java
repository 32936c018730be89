// Stand-in for the HR platform's base-data edit plug-in: the edit form plug-in base of HR base data.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends HRDynamicFormBasePlugin {
}
