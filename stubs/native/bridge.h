/* Stand-in for the native WIA and ICA bridges: JNI helpers they share to read the device's
 * fields and hand pages back to the Java side. Not the real bridges' code. */
#ifndef BRIDGE_H
#define BRIDGE_H

#include <jni.h>

int bridge_int(JNIEnv *env, jobject device, const char *field);
void bridge_set_int(JNIEnv *env, jobject device, const char *field, int value);

/* Writes one page into IMAGE_DIR/<fileName>_<n>.bmp and hands it to fireTransferDone. */
void bridge_page(JNIEnv *env, jobject device, int bits, int width, int height, int brightness);

/* Calls the device's fireTransferFailed. */
void bridge_failed(JNIEnv *env, jobject device, int code, const char *message);

/* Throws a MorenaException into the Java caller. */
void bridge_throw(JNIEnv *env, int code, const char *message);

/* Reports each device of the STUB_DEVICES file through the manager's add(id, type, name); the
 * id is passed as a String when idSignature is "Ljava/lang/String;", else as a long. */
void bridge_report_devices(JNIEnv *env, jobject manager, const char *idSignature);

#endif
