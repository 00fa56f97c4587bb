/*
 * Stand-in for the native core runtime: the JNI methods of lang.NStringJNI, lang.NTypesJNI,
 * jna.NStringJNI, jna.NBufferJNI and io.NBufferJNI. NCore loads this library with System.load so
 * that the JVM binds them.
 */
#include <jni.h>
#include <stdint.h>

#define PTR(x) ((void *)(intptr_t)(x))
#define JL(x) ((jlong)(intptr_t)(x))

JNIEXPORT jstring JNICALL Java_com_pelnenor_lang_NStringJNI_newString(JNIEnv *env, jclass cls, jlong address, jint length)
{
	(void)cls;
	return (*env)->NewString(env, PTR(address), length);
}

JNIEXPORT jcharArray JNICALL Java_com_pelnenor_lang_NStringJNI_newCharArray(JNIEnv *env, jclass cls, jlong address, jint length)
{
	jcharArray result = (*env)->NewCharArray(env, length);
	(void)cls;
	if (result) (*env)->SetCharArrayRegion(env, result, 0, length, PTR(address));
	return result;
}

JNIEXPORT jlong JNICALL Java_com_pelnenor_lang_NStringJNI_getStringChars(JNIEnv *env, jclass cls, jstring s)
{
	(void)cls;
	return JL((*env)->GetStringChars(env, s, NULL));
}

JNIEXPORT void JNICALL Java_com_pelnenor_lang_NStringJNI_releaseStringChars(JNIEnv *env, jclass cls, jstring s, jlong chars)
{
	(void)cls;
	if (s && chars) (*env)->ReleaseStringChars(env, s, PTR(chars));
}

JNIEXPORT jlong JNICALL Java_com_pelnenor_jna_NStringJNI_getStringChars(JNIEnv *env, jclass cls, jstring s)
{
	return Java_com_pelnenor_lang_NStringJNI_getStringChars(env, cls, s);
}

JNIEXPORT void JNICALL Java_com_pelnenor_jna_NStringJNI_releaseStringChars(JNIEnv *env, jclass cls, jstring s, jlong chars)
{
	Java_com_pelnenor_lang_NStringJNI_releaseStringChars(env, cls, s, chars);
}

JNIEXPORT jlong JNICALL Java_com_pelnenor_lang_NTypesJNI_newGlobalRef(JNIEnv *env, jclass cls, jobject obj)
{
	(void)cls;
	return JL((*env)->NewGlobalRef(env, obj));
}

JNIEXPORT void JNICALL Java_com_pelnenor_lang_NTypesJNI_deleteGlobalRef(JNIEnv *env, jclass cls, jlong ref)
{
	(void)cls;
	if (ref) (*env)->DeleteGlobalRef(env, PTR(ref));
}

JNIEXPORT jobject JNICALL Java_com_pelnenor_lang_NTypesJNI_newLocalRef(JNIEnv *env, jclass cls, jlong ref)
{
	(void)cls;
	return ref ? (*env)->NewLocalRef(env, PTR(ref)) : NULL;
}

/* Byte arrays: the elements are copied back and released with mode 0. */
JNIEXPORT jlong JNICALL Java_com_pelnenor_io_NBufferJNI_getByteArrayElements(JNIEnv *env, jclass cls, jbyteArray array)
{
	(void)cls;
	return JL((*env)->GetByteArrayElements(env, array, NULL));
}

JNIEXPORT void JNICALL Java_com_pelnenor_io_NBufferJNI_releaseByteArrayElements(JNIEnv *env, jclass cls, jbyteArray array, jlong elems)
{
	(void)cls;
	if (array && elems) (*env)->ReleaseByteArrayElements(env, array, PTR(elems), 0);
}

JNIEXPORT jlong JNICALL Java_com_pelnenor_jna_NBufferJNI_getByteArrayElements(JNIEnv *env, jclass cls, jbyteArray array)
{
	return Java_com_pelnenor_io_NBufferJNI_getByteArrayElements(env, cls, array);
}

JNIEXPORT void JNICALL Java_com_pelnenor_jna_NBufferJNI_releaseByteArrayElements(JNIEnv *env, jclass cls, jbyteArray array, jlong elems)
{
	Java_com_pelnenor_io_NBufferJNI_releaseByteArrayElements(env, cls, array, elems);
}
