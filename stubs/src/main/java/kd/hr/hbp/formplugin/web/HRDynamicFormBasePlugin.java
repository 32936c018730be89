// Stand-in for the platform's HR dynamic form plug-in base: a form plug-in with nothing added here.
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
