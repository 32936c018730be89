// Stand-in for the platform's no-op operation: only its before/after events run.
package kd.bos.entity.operate;

public class Donothing extends DefaultEntityOperate {
}
