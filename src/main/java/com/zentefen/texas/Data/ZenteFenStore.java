/*
 * Declares an empty public class with no fields or methods.
 */
package com.zentefen.texas.Data;

public class ZenteFenStore {
}
