package cn.calsavia.android.ui.note.engine;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Image engine handed to the Matisse picker; the picker in use draws its own thumbnails, so its
 * interface asks nothing of it.
 */
public class GlideEngine implements ImageEngine {
}
