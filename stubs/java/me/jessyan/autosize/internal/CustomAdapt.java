// Stand-in for the AndroidAutoSize library (me.jessyan.autosize): only the members this app calls.
package me.jessyan.autosize.internal;

/** An activity's own design size: the width (or height) in dp that its layouts are drawn for. */
public interface CustomAdapt {
    boolean isBaseOnWidth();

    float getSizeInDp();
}
