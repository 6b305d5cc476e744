/*
 * JNI side of com.ralnelia.gkbd.automata.TSKoreanAutomata. Handles are small positive ints
 * (1, 2, ...) naming instances that live for the whole process; handle 0 or an unknown handle
 * makes every call do nothing.
 */
#include <jni.h>
#include <stdlib.h>

#include "korautomata.h"

#define FN(name) Java_com_ralnelia_gkbd_automata_TSKoreanAutomata_##name

static KorAutomata **instances;
static int ninstances;

static KorAutomata *get(jint handle)
{
	if (handle < 1 || handle > ninstances) {
		return NULL;
	}
	return instances[handle - 1];
}

/* Copies out to the Java buffer; returns n, or -1 when n is negative or does not fit */
static jint copyOut(JNIEnv *env, jcharArray buffer, const korchar *out, int n)
{
	if (n < 0 || buffer == NULL || n > (*env)->GetArrayLength(env, buffer)) {
		return -1;
	}
	(*env)->SetCharArrayRegion(env, buffer, 0, n, (const jchar *) out);
	return n;
}

static int bufferSize(JNIEnv *env, jcharArray buffer)
{
	return buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
}

JNIEXPORT jint JNICALL FN(nativeCreateNativeInstance)(JNIEnv *env, jclass cls)
{
	KorAutomata **grown = realloc(instances, (ninstances + 1) * sizeof(KorAutomata *));
	KorAutomata *a;

	if (grown == NULL) {
		return 0;
	}
	instances = grown;

	a = calloc(1, sizeof(KorAutomata));
	if (a == NULL) {
		return 0;
	}
	kor_init(a);
	instances[ninstances++] = a;
	return ninstances;
}

JNIEXPORT void JNICALL FN(nativeSetAutomataInfo)(JNIEnv *env, jclass cls, jint handle,
		jint imeType, jintArray keyMappings, jint count, jboolean usesMultitap)
{
	KorAutomata *a = get(handle);
	jint keys[KOR_MAX_SLOTS];
	jint n = count;

	if (a == NULL) {
		return;
	}
	if (keyMappings == NULL) {
		n = 0;
	} else if (n > (*env)->GetArrayLength(env, keyMappings)) {
		n = (*env)->GetArrayLength(env, keyMappings);
	}
	if (n > KOR_MAX_SLOTS) {
		n = KOR_MAX_SLOTS;
	}
	if (n < 0) {
		n = 0;
	}
	if (n > 0) {
		(*env)->GetIntArrayRegion(env, keyMappings, 0, n, keys);
	}
	kor_set_info(a, imeType, (const int *) keys, n, usesMultitap ? 1 : 0);
}

JNIEXPORT void JNICALL FN(nativeAddMultitap)(JNIEnv *env, jclass cls, jint handle, jint keyValue,
		jstring candidates)
{
	KorAutomata *a = get(handle);
	jchar chars[KOR_MAX_CHARS];
	jsize n;

	if (a == NULL || candidates == NULL) {
		return;
	}
	n = (*env)->GetStringLength(env, candidates);
	if (n > KOR_MAX_CHARS) {
		n = KOR_MAX_CHARS;
	}
	(*env)->GetStringRegion(env, candidates, 0, n, chars);
	kor_add_multitap(a, keyValue, (const korchar *) chars, n);
}

JNIEXPORT void JNICALL FN(nativeInitAutomata)(JNIEnv *env, jclass cls, jint handle)
{
	KorAutomata *a = get(handle);

	if (a != NULL) {
		kor_init(a);
	}
}

JNIEXPORT void JNICALL FN(nativeTimerExpred)(JNIEnv *env, jclass cls, jint handle)
{
	KorAutomata *a = get(handle);

	if (a != NULL) {
		kor_timer_expired(a);
	}
}

JNIEXPORT jboolean JNICALL FN(nativeIsMultitapRunning)(JNIEnv *env, jclass cls, jint handle)
{
	KorAutomata *a = get(handle);

	return a != NULL && kor_multitap_running(a) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(nativeCanHandleKey)(JNIEnv *env, jclass cls, jint handle,
		jint keyCode, jboolean usesShift)
{
	KorAutomata *a = get(handle);

	return a != NULL && kor_can_handle(a, keyCode) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(nativeHandleKeyV2)(JNIEnv *env, jclass cls, jint handle, jint keyCode,
		jboolean usesShift, jcharArray keyBuffer)
{
	KorAutomata *a = get(handle);
	korchar out[KOR_MAX_TOKENS + 16];
	int size = bufferSize(env, keyBuffer);

	if (a == NULL) {
		return -1;
	}
	if (size > (int) (sizeof(out) / sizeof(out[0]))) {
		size = sizeof(out) / sizeof(out[0]);
	}
	return copyOut(env, keyBuffer, out, kor_handle_key(a, keyCode, usesShift ? 1 : 0, out, size));
}

JNIEXPORT jchar JNICALL FN(nativeGetLastOutputCharacter)(JNIEnv *env, jclass cls, jint handle)
{
	KorAutomata *a = get(handle);

	return a != NULL ? kor_last_char(a) : 0;
}

JNIEXPORT jint JNICALL FN(nativeGetCompositionLength)(JNIEnv *env, jclass cls, jint handle)
{
	KorAutomata *a = get(handle);

	return a != NULL ? kor_composition_length(a) : 0;
}

JNIEXPORT jint JNICALL FN(nativeGetStringForBubbleV2)(JNIEnv *env, jclass cls, jint handle,
		jint keyCode, jboolean usesShift, jcharArray keyBuffer)
{
	KorAutomata *a = get(handle);
	korchar out[4];
	int size = bufferSize(env, keyBuffer);

	if (a == NULL) {
		return -1;
	}
	if (size > 4) {
		size = 4;
	}
	return copyOut(env, keyBuffer, out, kor_bubble(a, keyCode, usesShift ? 1 : 0, out, size));
}

JNIEXPORT jint JNICALL FN(nativeAddCharacterV2)(JNIEnv *env, jclass cls, jint handle, jchar ch,
		jboolean shift, jcharArray buffer)
{
	KorAutomata *a = get(handle);
	korchar out[KOR_MAX_TOKENS + 16];
	int size = bufferSize(env, buffer);

	if (a == NULL) {
		return -1;
	}
	if (size > (int) (sizeof(out) / sizeof(out[0]))) {
		size = sizeof(out) / sizeof(out[0]);
	}
	return copyOut(env, buffer, out, kor_add_char(a, ch, shift ? 1 : 0, out, size));
}
