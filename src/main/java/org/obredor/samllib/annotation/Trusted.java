package org.obredor.samllib.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a value that comes from the library itself and not from a request, so it needs no escaping.
 */
@Target(ElementType.PARAMETER)
public @interface Trusted {
}
