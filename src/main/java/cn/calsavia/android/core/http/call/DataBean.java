package cn.calsavia.android.core.http.call;

/**
 * 接口统一返回 {code, msg, data}，code 为 0 表示成功
 */
public class DataBean<T> {
    public int code;
    public String msg;
    public T data;

    public T getData() {
        return data;
    }
}
