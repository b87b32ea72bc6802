// Stand-in of the platform's kd.bos API, not the real platform: a field of an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
