/*
 * Declares a type with no fields or methods, so an instance carries nothing but its type.
 */
package cn.calsavia.android.bean;

public class BookUploadChunkBean {
}
