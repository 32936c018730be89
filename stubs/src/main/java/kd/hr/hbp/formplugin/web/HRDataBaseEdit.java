// Stand-in for the platform's HR base-data edit plug-in: the edit form plug-in base of HR base data.
package kd.hr.hbp.formplugin.web;

public class HRDataBaseEdit extends HRDynamicFormBasePlugin {
}
