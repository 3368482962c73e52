package androidx.databinding;

/**
 * Found by DataBindingUtil by name: hands every layout lookup to the app's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new cn.calsavia.android.DataBinderMapperImpl());
  }
}
