/* JNI side of src.tools.BigWig over Debian's libBigWig (libbigwig-dev). */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <bigWig.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	bwInit(1 << 17);
	return JNI_VERSION_1_8;
}

JNIEXPORT jlong JNICALL Java_src_tools_BigWig_open(JNIEnv *env, jobject self, jstring path) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	bigWigFile_t *fp = bwOpen(p, NULL, "r");
	(*env)->ReleaseStringUTFChars(env, path, p);
	return (jlong) (intptr_t) fp;
}

JNIEXPORT void JNICALL Java_src_tools_BigWig_close(JNIEnv *env, jobject self, jlong id) {
	bwClose((bigWigFile_t *) (intptr_t) id);
}

/* One statistic over [start, end) as a java.lang.Double; null when the file lacks the chromosome. */
static jobject stat(JNIEnv *env, jlong id, jstring chrom, jint start, jint end, enum bwStatsType type) {
	const char *c = (*env)->GetStringUTFChars(env, chrom, NULL);
	double *v = bwStats((bigWigFile_t *) (intptr_t) id, c, (uint32_t) start, (uint32_t) end, 1, type);
	(*env)->ReleaseStringUTFChars(env, chrom, c);
	if (v == NULL)
		return NULL;
	double d = v[0];
	free(v);
	jclass cls = (*env)->FindClass(env, "java/lang/Double");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(D)Ljava/lang/Double;");
	return (*env)->CallStaticObjectMethod(env, cls, valueOf, d);
}

#define STAT(name, type) \
	JNIEXPORT jobject JNICALL Java_src_tools_BigWig_##name(JNIEnv *env, jobject self, jlong id, jstring chrom, \
			jint start, jint end) { return stat(env, id, chrom, start, end, type); }
STAT(mean, mean)
STAT(max, max)
STAT(min, min)
STAT(coverage, coverage)
STAT(stddev, stdev)
