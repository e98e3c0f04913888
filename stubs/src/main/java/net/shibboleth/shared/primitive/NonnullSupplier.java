// Stand-in for Shibboleth's shared library (not served): a supplier that never gives null.
package net.shibboleth.shared.primitive;

import java.util.function.Supplier;

@FunctionalInterface
public interface NonnullSupplier<T> extends Supplier<T> {
}
