/*
 * Declares an empty final class with no members in the app package.
 */
package com.jaldeza.phone;

public final class MainActivity$$ExternalSyntheticBackport0 {
}
