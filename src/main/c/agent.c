/*
 * The native half of sun.tools.agent: answers the package's native methods over JVMTI and JNI.
 * The JVM loads it with -agentpath, which is the only time the capabilities below can be had.
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <jvmti.h>

static jvmtiEnv *jvmti;

JNIEXPORT jint JNICALL
Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	jvmtiCapabilities caps;

	if ((*vm)->GetEnv(vm, (void **)&jvmti, JVMTI_VERSION_1_2) != JNI_OK)
		return JNI_ERR;
	memset(&caps, 0, sizeof(caps));
	caps.can_get_bytecodes = 1;
	caps.can_get_line_numbers = 1;
	caps.can_get_source_file_name = 1;
	caps.can_access_local_variables = 1;
	caps.can_generate_breakpoint_events = 1;
	if ((*jvmti)->AddCapabilities(jvmti, &caps) != JVMTI_ERROR_NONE)
		return JNI_ERR;
	return JNI_OK;
}

/*
 * Throws a JVMTI error as the Java side takes it: ABSENT_INFORMATION as AbsentInformationException,
 * any other as IllegalArgumentException, each with the error's name. Returns nonzero on an error.
 */
static int
failed(JNIEnv *env, jvmtiError err)
{
	char *name = NULL;
	const char *cls = "java/lang/IllegalArgumentException";

	if (err == JVMTI_ERROR_NONE)
		return 0;
	if (err == JVMTI_ERROR_ABSENT_INFORMATION)
		cls = "sun/tools/agent/AbsentInformationException";
	(*jvmti)->GetErrorName(jvmti, err, &name);
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), name);
	(*jvmti)->Deallocate(jvmti, (unsigned char *)name);
	return 1;
}

/* A Java string of a JVMTI buffer, which is given back. */
static jstring
string(JNIEnv *env, char *s)
{
	jstring result = (*env)->NewStringUTF(env, s);

	(*jvmti)->Deallocate(jvmti, (unsigned char *)s);
	return result;
}

/* A long[] of JVMTI's method or field IDs, whose buffer is given back. */
static jlongArray
ids(JNIEnv *env, jint count, void **id)
{
	jlongArray result = (*env)->NewLongArray(env, count);
	jint i;

	for (i = 0; result != NULL && i < count; i++) {
		jlong l = (jlong)(intptr_t)id[i];
		(*env)->SetLongArrayRegion(env, result, i, 1, &l);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *)id);
	return result;
}

/* JNI's ID of a method or field by name and signature; kind picks GetMethodID, GetStaticMethodID,
 * GetFieldID or GetStaticFieldID. When nothing matches, JNI leaves NoSuchMethodError or
 * NoSuchFieldError pending and 0 is returned. */
static jlong
lookup(JNIEnv *env, jclass realClass, jstring name, jstring sig, int kind)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *s = (*env)->GetStringUTFChars(env, sig, NULL);
	void *id;

	switch (kind) {
	case 0: id = (*env)->GetMethodID(env, realClass, n, s); break;
	case 1: id = (*env)->GetStaticMethodID(env, realClass, n, s); break;
	case 2: id = (*env)->GetFieldID(env, realClass, n, s); break;
	default: id = (*env)->GetStaticFieldID(env, realClass, n, s); break;
	}
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->ReleaseStringUTFChars(env, sig, s);
	return (jlong)(intptr_t)id;
}

JNIEXPORT jstring JNICALL
Java_sun_tools_agent_CachedClass_getSourceFileName(JNIEnv *env, jclass cls, jclass realClass)
{
	char *name;

	if (failed(env, (*jvmti)->GetSourceFileName(jvmti, realClass, &name)))
		return NULL;
	return string(env, name);
}

JNIEXPORT jlongArray JNICALL
Java_sun_tools_agent_CachedClass_getMethodIDs(JNIEnv *env, jclass cls, jclass realClass)
{
	jint count;
	jmethodID *methods;

	if (failed(env, (*jvmti)->GetClassMethods(jvmti, realClass, &count, &methods)))
		return NULL;
	return ids(env, count, (void **)methods);
}

JNIEXPORT jlongArray JNICALL
Java_sun_tools_agent_CachedClass_getFieldIDs(JNIEnv *env, jclass cls, jclass realClass)
{
	jint count;
	jfieldID *fields;

	if (failed(env, (*jvmti)->GetClassFields(jvmti, realClass, &count, &fields)))
		return NULL;
	return ids(env, count, (void **)fields);
}

/* The method's name, or its signature where signature is set. */
static jstring
methodName(JNIEnv *env, jlong methodID, int signature)
{
	char *name, *sig;

	if (failed(env, (*jvmti)->GetMethodName(jvmti, (jmethodID)(intptr_t)methodID, &name, &sig, NULL)))
		return NULL;
	(*jvmti)->Deallocate(jvmti, (unsigned char *)(signature ? name : sig));
	return string(env, signature ? sig : name);
}

JNIEXPORT jstring JNICALL
Java_sun_tools_agent_CachedMethod_getMethodName(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	return methodName(env, methodID, 0);
}

JNIEXPORT jstring JNICALL
Java_sun_tools_agent_CachedMethod_getMethodSignature(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	return methodName(env, methodID, 1);
}

JNIEXPORT jlong JNICALL
Java_sun_tools_agent_CachedMethod_getMethodID(JNIEnv *env, jclass cls, jclass realClass, jstring name, jstring sig)
{
	return lookup(env, realClass, name, sig, 0);
}

JNIEXPORT jlong JNICALL
Java_sun_tools_agent_CachedMethod_getStaticMethodID(JNIEnv *env, jclass cls, jclass realClass, jstring name, jstring sig)
{
	return lookup(env, realClass, name, sig, 1);
}

JNIEXPORT jbyteArray JNICALL
Java_sun_tools_agent_CachedMethod_getCode(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jint count;
	unsigned char *bytes;
	jbyteArray result;

	if (failed(env, (*jvmti)->GetBytecodes(jvmti, (jmethodID)(intptr_t)methodID, &count, &bytes)))
		return NULL;
	result = (*env)->NewByteArray(env, count);
	if (result != NULL)
		(*env)->SetByteArrayRegion(env, result, 0, count, (jbyte *)bytes);
	(*jvmti)->Deallocate(jvmti, bytes);
	return result;
}

JNIEXPORT jobjectArray JNICALL
Java_sun_tools_agent_CachedMethod_getLineTable(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jmethodID m = (jmethodID)(intptr_t)methodID;
	jint mods, count = 0, i;
	jvmtiLineNumberEntry *table = NULL;
	jclass entry = (*env)->FindClass(env, "sun/tools/agent/LineEntry");
	jmethodID init;
	jobjectArray result;

	if (entry == NULL || failed(env, (*jvmti)->GetMethodModifiers(jvmti, m, &mods)))
		return NULL;
	/* A native or abstract method has no code, so its line table is empty. */
	if (!(mods & (0x0100 | 0x0400))
	    && failed(env, (*jvmti)->GetLineNumberTable(jvmti, m, &count, &table)))
		return NULL;
	init = (*env)->GetMethodID(env, entry, "<init>", "(IJ)V");
	result = init == NULL ? NULL : (*env)->NewObjectArray(env, count, entry, NULL);
	for (i = 0; result != NULL && i < count; i++) {
		jobject e = (*env)->NewObject(env, entry, init, table[i].line_number, table[i].start_location);
		(*env)->SetObjectArrayElement(env, result, i, e);
		(*env)->DeleteLocalRef(env, e);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *)table);
	return result;
}

JNIEXPORT jlong JNICALL
Java_sun_tools_agent_CachedMethod_getEndLocation(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jlocation start, end = -1;

	/* A method without code has no end: -1. */
	(*jvmti)->GetMethodLocation(jvmti, (jmethodID)(intptr_t)methodID, &start, &end);
	return end;
}

/* Orders the variable table by slot, then start. */
static int
bySlot(const void *a, const void *b)
{
	const jvmtiLocalVariableEntry *x = a, *y = b;

	if (x->slot != y->slot)
		return x->slot < y->slot ? -1 : 1;
	return x->start_location < y->start_location ? -1 : x->start_location > y->start_location;
}

JNIEXPORT jobjectArray JNICALL
Java_sun_tools_agent_CachedMethod_getVariableTable(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jint count, i;
	jvmtiLocalVariableEntry *table;
	jclass entry = (*env)->FindClass(env, "sun/tools/agent/VariableEntry");
	jmethodID init;
	jobjectArray result;

	if (entry == NULL
	    || failed(env, (*jvmti)->GetLocalVariableTable(jvmti, (jmethodID)(intptr_t)methodID, &count, &table)))
		return NULL;
	qsort(table, count, sizeof(*table), bySlot);
	init = (*env)->GetMethodID(env, entry, "<init>", "(Ljava/lang/String;Ljava/lang/String;JII)V");
	result = init == NULL ? NULL : (*env)->NewObjectArray(env, count, entry, NULL);
	for (i = 0; i < count; i++) {
		if (result != NULL && !(*env)->ExceptionCheck(env)) {
			jstring name = (*env)->NewStringUTF(env, table[i].name);
			jstring sig = (*env)->NewStringUTF(env, table[i].signature);
			jobject e = (*env)->NewObject(env, entry, init, name, sig, table[i].start_location,
						      table[i].length, table[i].slot);

			(*env)->SetObjectArrayElement(env, result, i, e);
			(*env)->DeleteLocalRef(env, e);
			(*env)->DeleteLocalRef(env, name);
			(*env)->DeleteLocalRef(env, sig);
		}
		(*jvmti)->Deallocate(jvmti, (unsigned char *)table[i].name);
		(*jvmti)->Deallocate(jvmti, (unsigned char *)table[i].signature);
		(*jvmti)->Deallocate(jvmti, (unsigned char *)table[i].generic_signature);
	}
	(*jvmti)->Deallocate(jvmti, (unsigned char *)table);
	return result;
}

JNIEXPORT jclass JNICALL
Java_sun_tools_agent_CachedMethod_getDeclaringClass(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jclass declaring;

	if (failed(env, (*jvmti)->GetMethodDeclaringClass(jvmti, (jmethodID)(intptr_t)methodID, &declaring)))
		return NULL;
	return declaring;
}

JNIEXPORT jint JNICALL
Java_sun_tools_agent_CachedMethod_getModifiers(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jint mods = 0;

	failed(env, (*jvmti)->GetMethodModifiers(jvmti, (jmethodID)(intptr_t)methodID, &mods));
	return mods;
}

JNIEXPORT jint JNICALL
Java_sun_tools_agent_CachedMethod_getArgumentsSize(JNIEnv *env, jclass cls, jclass realClass, jlong methodID)
{
	jint size = 0;

	failed(env, (*jvmti)->GetArgumentsSize(jvmti, (jmethodID)(intptr_t)methodID, &size));
	return size;
}

/* The field's name, or its signature where signature is set. */
static jstring
fieldName(JNIEnv *env, jclass realClass, jlong fieldID, int signature)
{
	char *name, *sig;

	if (failed(env, (*jvmti)->GetFieldName(jvmti, realClass, (jfieldID)(intptr_t)fieldID, &name, &sig, NULL)))
		return NULL;
	(*jvmti)->Deallocate(jvmti, (unsigned char *)(signature ? name : sig));
	return string(env, signature ? sig : name);
}

JNIEXPORT jstring JNICALL
Java_sun_tools_agent_CachedField_getFieldName(JNIEnv *env, jclass cls, jclass realClass, jlong fieldID)
{
	return fieldName(env, realClass, fieldID, 0);
}

JNIEXPORT jstring JNICALL
Java_sun_tools_agent_CachedField_getFieldSignature(JNIEnv *env, jclass cls, jclass realClass, jlong fieldID)
{
	return fieldName(env, realClass, fieldID, 1);
}

JNIEXPORT jlong JNICALL
Java_sun_tools_agent_CachedField_getFieldID(JNIEnv *env, jclass cls, jclass realClass, jstring name, jstring sig)
{
	return lookup(env, realClass, name, sig, 2);
}

JNIEXPORT jlong JNICALL
Java_sun_tools_agent_CachedField_getStaticFieldID(JNIEnv *env, jclass cls, jclass realClass, jstring name, jstring sig)
{
	return lookup(env, realClass, name, sig, 3);
}

/* The JVM needs only the method and the bci: the class is not used. */
JNIEXPORT void JNICALL
Java_sun_tools_agent_Breakpoint_setBreakpoint(JNIEnv *env, jclass cls, jclass realClass, jlong methodID, jint bci)
{
	failed(env, (*jvmti)->SetBreakpoint(jvmti, (jmethodID)(intptr_t)methodID, bci));
}

JNIEXPORT void JNICALL
Java_sun_tools_agent_Breakpoint_clrBreakpoint(JNIEnv *env, jclass cls, jclass realClass, jlong methodID, jint bci)
{
	failed(env, (*jvmti)->ClearBreakpoint(jvmti, (jmethodID)(intptr_t)methodID, bci));
}
