/*
 * Holds an attribute id array and the index constants that select each of its entries.
 */
package me.grantland.widget;

public final class AutofitTextViewIds {

  public static final int AutofitTextView_minTextSize = 0;

  public static final int AutofitTextView_precision = 1;

  public static final int AutofitTextView_sizeToFit = 2;

  /**
   * Entry order must match the index constants above, which point at positions 0, 1 and 2.
   */
  public static final int[] AutofitTextView = new int[] {2130903485,2130903515,2130903565};
}
