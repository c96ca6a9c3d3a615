/*
 * Declares an empty public class Movement with no fields or methods.
 */
package com.taldevik.ace;

public class Movement {
}
