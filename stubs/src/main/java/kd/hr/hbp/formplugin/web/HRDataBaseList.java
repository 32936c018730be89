// Stand-in for the platform's HR base data list plug-in: the list plug-in base the project's HR lists extend.
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class HRDataBaseList extends AbstractListPlugin {
}
