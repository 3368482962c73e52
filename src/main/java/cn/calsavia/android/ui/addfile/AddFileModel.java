/*
 * Row data: display title, absolute path, type (1 folder, 0 file) and tick state.
 */
package cn.calsavia.android.ui.addfile;

public class AddFileModel {
    String title;
    String path;
    int type;
    boolean isCheck;
}
