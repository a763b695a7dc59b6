/* Stand-in for the native ICA (macOS Image Capture) bridge: it reports the devices of the
 * STUB_DEVICES file, describes each scanner and writes the pages it "scans" as BMP files, keeping
 * the progress of the transfer. Not the real bridge's code. */
#include "bridge.h"
#include "../common/stub.h"

/* progress and cancel request of each scanner, by handle */
static struct {
	jlong handle;
	volatile int progress, cancel;
} states[STUB_MAX_DEVICES];

static int state(jlong handle)
{
	int i = 0;
	while (i < STUB_MAX_DEVICES - 1 && states[i].handle && states[i].handle != handle)
		i++;
	states[i].handle = handle;
	return i;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAManager__1poll(JNIEnv *env, jobject manager)
{
	bridge_report_devices(env, manager, "J");
}

static void call(JNIEnv *env, jobject scanner, const char *method, int value)
{
	(*env)->CallVoidMethod(env, scanner, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, scanner), method, "(I)V"), value);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1initialize(JNIEnv *env, jobject scanner, jlong handle)
{
	call(env, scanner, "addBitDepth", 1);
	call(env, scanner, "addBitDepth", 8);
	call(env, scanner, "addResolution", 75);
	call(env, scanner, "addResolution", 150);
	call(env, scanner, "addResolution", 300);
	bridge_set_int(env, scanner, "flatbedFU", 0);
	bridge_set_int(env, scanner, "feederFU", 1);
	bridge_set_int(env, scanner, "duplexSupported", 1);
	bridge_set_int(env, scanner, "initialized", 1);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1transfer(JNIEnv *env, jobject scanner, jlong handle, jint unit)
{
	int s = state(handle), emptied, resolution = bridge_int(env, scanner, "resolution");
	int width = bridge_int(env, scanner, "width"), height = bridge_int(env, scanner, "height");
	int count = stub_page_count(unit == bridge_int(env, scanner, "feederFU"), 0, bridge_int(env, scanner, "duplexEnabled"), &emptied);
	states[s].progress = 0;
	states[s].cancel = 0;
	for (int i = 0; i < count && !states[s].cancel && !(*env)->ExceptionCheck(env); i++) {
		bridge_page(env, scanner, stub_bits_of_mode(bridge_int(env, scanner, "bitDepth")),
				width > 0 ? width : STUB_BED_WIDTH * resolution, height > 0 ? height : STUB_BED_HEIGHT * resolution, 0);
		states[s].progress = (i + 1) * 100 / count;
	}
	states[s].progress = 100;
}

JNIEXPORT jdouble JNICALL Java_eu_almevik_morena_ica_ICAScanner__1getProgress(JNIEnv *env, jobject scanner, jlong handle)
{
	return states[state(handle)].progress;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICAScanner__1cancelTransfer(JNIEnv *env, jobject scanner, jlong handle)
{
	states[state(handle)].cancel = 1;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICACamera__1initialize(JNIEnv *env, jobject camera, jlong handle)
{
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_ica_ICACamera__1transfer(JNIEnv *env, jobject camera, jlong handle)
{
	bridge_page(env, camera, 24, STUB_CAMERA_WIDTH, STUB_CAMERA_HEIGHT, 0);
}
