// Stand-in for the platform's before-package-data listener of a list control.
package kd.bos.entity.list.events;

import kd.bos.entity.datamodel.events.BeforePackageDataEvent;

public interface BeforePackageDataListener {
    void beforePackageData(BeforePackageDataEvent e);
}
