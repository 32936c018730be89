// Stand-in for the platform's HR base constants interface: shared field and operation keys of HR base data.
package kd.hr.hbp.common.constants;

public interface HRBaseConstants {
}
