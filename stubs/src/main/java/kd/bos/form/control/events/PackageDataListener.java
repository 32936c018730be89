// Stand-in for the platform's cell packaging listener of a grid: sees each packaged cell value.
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.PackageDataEvent;

@FunctionalInterface
public interface PackageDataListener {

    void packageData(PackageDataEvent e);
}
