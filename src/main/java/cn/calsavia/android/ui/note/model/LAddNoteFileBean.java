/*
 * Declares no fields or methods, so it carries no data.
 */
package cn.calsavia.android.ui.note.model;

public class LAddNoteFileBean {

}
