/*
 * Declares an empty final class with no fields or methods.
 */
package com.fenvalia.engine;

public final class EngineConstants {
}
