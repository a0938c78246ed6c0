/*
 * The native half of sun.tools.agent: answers the package's native methods over JVMTI and JNI.
 * The JVM loads it with -agentpath, which is the only time the capabilities below can be had.
 */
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
