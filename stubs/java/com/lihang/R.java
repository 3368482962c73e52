// Stand-in for the ShadowLayout library's R class (com.lihang): only the id this app reads, with
// the value that the linked appcompat R gives search_plate.
package com.lihang;

public final class R {
  private R() {}

  public static final class id {
    public static final int search_plate = 2131296675;
  }
}
