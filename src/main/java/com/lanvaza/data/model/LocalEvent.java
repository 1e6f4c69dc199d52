/*
 * Declares an empty model type with no fields or methods.
 */
package com.lanvaza.data.model;

public class LocalEvent {
}
