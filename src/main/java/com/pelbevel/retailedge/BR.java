/*
 * Declares one public constant, _all, with value zero, and nothing else.
 */
package com.pelbevel.retailedge;

public class BR {
    public static final int _all = 0;
}
