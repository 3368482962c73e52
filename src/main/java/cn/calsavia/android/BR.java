/*
 * Holds data-binding property ids, with 0 for all properties.
 */
package cn.calsavia.android;

/**
 * DataBinding-generated resources.
 */
public class BR {
  public static final int _all = 0;

  public static final int bean = 1;
}
