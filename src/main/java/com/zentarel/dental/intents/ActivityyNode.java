/*
 * An empty public class that declares no fields or methods.
 */
package com.zentarel.dental.intents;

public class ActivityyNode{
}
