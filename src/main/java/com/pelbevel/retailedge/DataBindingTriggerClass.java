/*
 * An empty public class that declares no fields, methods or constructors.
 */
package com.pelbevel.retailedge;

public class DataBindingTriggerClass {
}
