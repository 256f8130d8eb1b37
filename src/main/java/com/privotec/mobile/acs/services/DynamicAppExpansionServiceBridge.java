/*
 * Holds only a private helper that splits a string on commas into a fixed-size list.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.List;

@Singleton
public class DynamicAppExpansionServiceBridge
{
  /**
   * String.split drops trailing empty parts, and Arrays.asList returns a list that cannot grow.
   */
  private List<String> split(String toSplit)
  {
    return Arrays.asList(toSplit.split(","));
  }
}
