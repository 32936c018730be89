// Stand-in for the platform's HR core list plug-in: the HR list base for bill lists.
package kd.hr.hbp.formplugin.web;

public class HRCoreBaseList extends HRDataBaseList {
}
