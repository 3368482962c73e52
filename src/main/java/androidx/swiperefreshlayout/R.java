package androidx.swiperefreshlayout;

public final class R {
  private R() {}

  public static final class attr {
    public static final int swipeRefreshLayoutProgressSpinnerBackgroundColor = 2130970059;

    private attr() {}
  }

  public static final class styleable {
    public static final int[] SwipeRefreshLayout;

    public static final int SwipeRefreshLayout_swipeRefreshLayoutProgressSpinnerBackgroundColor = 0;

    static {
      SwipeRefreshLayout = new int[]{
          2130970059
      };
    }

    private styleable() {}
  }
}
