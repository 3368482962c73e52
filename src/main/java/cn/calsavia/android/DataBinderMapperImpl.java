/*
 * Resolves a layout resource id plus the tag on an inflated root view to the generated binding
 * class for that layout variant, and maps tag strings back to layout ids and binding-variable ids
 * back to names. getDataBinder first turns the resource id into a small local code through a
 * static table, then checks the root view's tag to choose the variant. getLayoutId goes the other
 * way, from tag to resource id. All lookup tables are filled once in static initializers and only
 * read afterwards. collectDependencies hands over the base adapters' mapper as well.
 */
package cn.calsavia.android;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import cn.calsavia.android.databinding.ActivitySplashBindingImpl;
import cn.calsavia.android.databinding.FragmentHomeBindingImpl;
import cn.calsavia.android.databinding.ItemBookListBindingImpl;
import cn.calsavia.android.databinding.ItemBookListBindingSw600dpImpl;
import cn.calsavia.android.databinding.ItemBookListModeBindingImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps the app's data-binding layouts to their bindings. The root of each compiled layout carries
 * the tag "layout[-qualifier]/name_0", which picks the implementation for that variant.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 stands for
   * a layout this mapper does not know.
   */
  private static final int LAYOUT_ACTIVITYSPLASH = 1;

  private static final int LAYOUT_FRAGMENTHOME = 2;

  private static final int LAYOUT_ITEMBOOKLIST = 3;

  private static final int LAYOUT_ITEMBOOKLISTMODE = 4;

  /**
   * One entry per layout resource; item_book_list has two file variants but a single resource id,
   * so the variant is told apart later by the tag alone.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(4);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.activity_splash, LAYOUT_ACTIVITYSPLASH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_home, LAYOUT_FRAGMENTHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_book_list, LAYOUT_ITEMBOOKLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.item_book_list_mode, LAYOUT_ITEMBOOKLISTMODE);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For example R.layout.item_book_list gives 3, and an id not in the table gives 0, which skips
    // to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if (localizedLayoutId > 0) {
      // A known layout whose root has no tag is treated as an error rather than as a miss.
      final Object tag = view.getTag();
      if (tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch (localizedLayoutId) {
        case LAYOUT_ACTIVITYSPLASH: {
          if ("layout/activity_splash_0".equals(tag)) {
            return new ActivitySplashBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_splash is invalid. Received: " + tag);
        }
        case LAYOUT_FRAGMENTHOME: {
          if ("layout/fragment_home_0".equals(tag)) {
            return new FragmentHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_home is invalid. Received: " + tag);
        }
        case LAYOUT_ITEMBOOKLIST: {
          if ("layout/item_book_list_0".equals(tag)) {
            return new ItemBookListBindingImpl(component, view);
          }
          // The sw600dp file shares the resource id with the default one, so only this tag chooses
          // the wider variant's binding class.
          if ("layout-sw600dp/item_book_list_0".equals(tag)) {
            return new ItemBookListBindingSw600dpImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_book_list is invalid. Received: " + tag);
        }
        case LAYOUT_ITEMBOOKLISTMODE: {
          if ("layout/item_book_list_mode_0".equals(tag)) {
            return new ItemBookListModeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for item_book_list_mode is invalid. Received: " + tag);
        }
      }
    }
    // Null tells the caller that this mapper does not own the layout.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // Only the first root is used for bindings with several roots; a null or empty array yields no
    // binding.
    if (views == null || views.length == 0) {
      return null;
    }
    return getDataBinder(component, views[0], layoutId);
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag gives 0, the same "not found" value the local table uses.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // An id not in the table gives null.
    return InnerBrLookup.sKeys.get(localId);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Id 0 is kept for "_all"; bean is the only binding variable registered here.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(2);

    static {
      sKeys.put(0, "_all");
      sKeys.put(BR.bean, "bean");
    }
  }

  private static class InnerLayoutIdLookup {
    static final java.util.HashMap<String, Integer> sKeys = new java.util.HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/activity_splash_0", R.layout.activity_splash);
      sKeys.put("layout/fragment_home_0", R.layout.fragment_home);
      sKeys.put("layout/item_book_list_0", R.layout.item_book_list);
      // Both tag variants map to the same resource id, so getLayoutId agrees with the switch in
      // getDataBinder.
      sKeys.put("layout-sw600dp/item_book_list_0", R.layout.item_book_list);
      sKeys.put("layout/item_book_list_mode_0", R.layout.item_book_list_mode);
    }
  }
}
