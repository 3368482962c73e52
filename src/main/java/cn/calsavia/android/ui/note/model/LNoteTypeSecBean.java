/*
 * Holds a two-level note type tree: each type's id, its name and its subtypes, whose own subTypes
 * list is left untyped.
 */
package cn.calsavia.android.ui.note.model;

import java.util.List;

public class LNoteTypeSecBean {


    public Integer id;
    public String name;
    public List<SubTypesDTO> subTypes;

    public static class SubTypesDTO {

        public Integer id;
        public String name;
        public List<?> subTypes;
    }
}
