// Stand-in for the platform's entity property interface: a named property of a DynamicObjectType.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
