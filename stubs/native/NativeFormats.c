/*
 * Stand-in for the reader's native format library (libNativeFormats): it implements the native
 * methods of org.zenvovel.text.format.TextPluginCollection by constructing the format plugins,
 * which are written in Java (package org.zenvovel.nativeformats, under stubs/java).
 */
#include <jni.h>

static const char *const PLUGIN_CLASSES[] = {
	"org/zenvovel/nativeformats/EpubPlugin",
	"org/zenvovel/nativeformats/Fb2Plugin",
	"org/zenvovel/nativeformats/MobiPlugin",
	"org/zenvovel/nativeformats/HtmlPlugin",
	"org/zenvovel/nativeformats/TxtPlugin",
	"org/zenvovel/nativeformats/RtfPlugin",
	"org/zenvovel/nativeformats/PdfPlugin",
};

JNIEXPORT jobjectArray JNICALL
Java_org_zenvovel_text_format_TextPluginCollection_nativePlugins(JNIEnv *env, jobject self, jstring tempDirectory) {
	const jsize count = sizeof(PLUGIN_CLASSES) / sizeof(PLUGIN_CLASSES[0]);
	jclass base = (*env)->FindClass(env, "org/zenvovel/text/format/TextFormatPlugin");
	if (base == NULL) {
		return NULL;
	}
	jobjectArray plugins = (*env)->NewObjectArray(env, count, base, NULL);
	if (plugins == NULL) {
		return NULL;
	}
	for (jsize i = 0; i < count; ++i) {
		jclass cls = (*env)->FindClass(env, PLUGIN_CLASSES[i]);
		if (cls == NULL) {
			return NULL;
		}
		jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
		if (init == NULL) {
			return NULL;
		}
		jobject plugin = (*env)->NewObject(env, cls, init, tempDirectory);
		if (plugin == NULL) {
			return NULL;
		}
		(*env)->SetObjectArrayElement(env, plugins, i, plugin);
		(*env)->DeleteLocalRef(env, plugin);
		(*env)->DeleteLocalRef(env, cls);
	}
	return plugins;
}

/* The plugins live on the Java heap, so nothing native is held per collection. */
JNIEXPORT void JNICALL
Java_org_zenvovel_text_format_TextPluginCollection_free(JNIEnv *env, jobject self) {
}
