// Stand-in for the platform's serializable consumer callback.
package kd.bos.dataentity;

import java.io.Serializable;

@FunctionalInterface
public interface Consumer<T> extends java.util.function.Consumer<T>, Serializable {
}
