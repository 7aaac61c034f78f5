/*
 * Declares an interface with no methods, fields or constants at all.
 */
package com.cyledor.util;

public interface Configuration {
}
