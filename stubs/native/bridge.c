/* Stand-in for the native WIA and ICA bridges: JNI helpers they share to read the device's
 * fields and hand pages back to the Java side. Not the real bridges' code. */
#include "bridge.h"
#include "../common/stub.h"

#include <stdio.h>
#include <string.h>

static int pages = 0;

int bridge_int(JNIEnv *env, jobject device, const char *field)
{
	return (*env)->GetIntField(env, device, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, device), field, "I"));
}

void bridge_set_int(JNIEnv *env, jobject device, const char *field, int value)
{
	(*env)->SetIntField(env, device, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, device), field, "I"), value);
}

void bridge_page(JNIEnv *env, jobject device, int bits, int width, int height, int brightness)
{
	jclass base = (*env)->FindClass(env, "eu/almevik/morena/DeviceBase");
	jstring dir = (*env)->GetStaticObjectField(env, base, (*env)->GetStaticFieldID(env, base, "IMAGE_DIR", "Ljava/lang/String;"));
	jstring name = (*env)->GetObjectField(env, device, (*env)->GetFieldID(env, base, "fileName", "Ljava/lang/String;"));
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	char path[4096];
	snprintf(path, sizeof path, "%s/%s_%d.bmp", d, n, __atomic_add_fetch(&pages, 1, __ATOMIC_SEQ_CST));
	(*env)->ReleaseStringUTFChars(env, dir, d);
	(*env)->ReleaseStringUTFChars(env, name, n);
	(*env)->DeleteLocalRef(env, dir);
	(*env)->DeleteLocalRef(env, name);
	if (stub_write_bmp(path, bits, width, height, brightness))
		bridge_failed(env, device, -1, "the page cannot be written");
	else {
		jstring file = (*env)->NewStringUTF(env, path);
		(*env)->CallVoidMethod(env, device, (*env)->GetMethodID(env, base, "fireTransferDone", "(Ljava/lang/String;)V"), file);
		(*env)->DeleteLocalRef(env, file);
	}
	(*env)->DeleteLocalRef(env, base);
}

void bridge_failed(JNIEnv *env, jobject device, int code, const char *message)
{
	jclass base = (*env)->FindClass(env, "eu/almevik/morena/DeviceBase");
	(*env)->CallVoidMethod(env, device, (*env)->GetMethodID(env, base, "fireTransferFailed", "(ILjava/lang/String;)V"),
			code, (*env)->NewStringUTF(env, message));
}

void bridge_throw(JNIEnv *env, int code, const char *message)
{
	jclass cls = (*env)->FindClass(env, "eu/almevik/morena/MorenaException");
	jobject err = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V"),
			code, (*env)->NewStringUTF(env, message));
	(*env)->Throw(env, err);
}

void bridge_report_devices(JNIEnv *env, jobject manager, const char *idSignature)
{
	stub_device devices[STUB_MAX_DEVICES];
	int n = stub_read_devices(devices, STUB_MAX_DEVICES);
	int text = strcmp(idSignature, "Ljava/lang/String;") == 0;
	char signature[64], id[32];
	jmethodID add;
	snprintf(signature, sizeof signature, "(%sILjava/lang/String;)V", idSignature);
	add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, manager), "add", signature);
	for (int i = 0; i < n && !(*env)->ExceptionCheck(env); i++) {
		jstring name = (*env)->NewStringUTF(env, devices[i].name);
		snprintf(id, sizeof id, "%ld", devices[i].id);
		if (text)
			(*env)->CallVoidMethod(env, manager, add, (*env)->NewStringUTF(env, id), devices[i].type, name);
		else
			(*env)->CallVoidMethod(env, manager, add, (jlong)devices[i].id, devices[i].type, name);
	}
}
