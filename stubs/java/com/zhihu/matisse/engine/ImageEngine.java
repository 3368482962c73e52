// Stand-in for the Matisse library (com.zhihu.matisse, the app's changed copy): only the members this app calls.
package com.zhihu.matisse.engine;

/** The picker's image loader; the system picker draws its own thumbnails, so nothing is asked of it. */
public interface ImageEngine {
}
