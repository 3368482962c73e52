/*
 * An empty class with no members.
 */
package cn.calsavia.android.ui.book.adapter;

public class BookAdapter {
}
