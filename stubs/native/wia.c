/* Stand-in for the native WIA bridge: it reports the devices of the STUB_DEVICES file, gives each
 * scanner an item tree, applies the properties it is sent and writes the pages it "scans" as BMP
 * files. Not the real bridge's code. */
#include "bridge.h"
#include "../common/stub.h"

#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define CATEGORY_FLATBED 1
#define CATEGORY_FEEDER  2
#define E_ACCESSDENIED ((int)0x80070005)

/* the device's own property values, as the transfers set them */
typedef struct {
	volatile int cancel;
	int bits, resolution, brightness, contrast;
	int frame[4];
} wia_device;

/* WIA properties of every item: id, name, current value, flags, values (list: count, current,
 * entries; range: min, default, max, step) */
static const struct {
	int id;
	const char *name;
	int current, flags, count, values[5];
} properties[] = {
	{6147, "Horizontal Resolution", 150, 0x23, 5, {3, 150, 75, 150, 300}},
	{6148, "Vertical Resolution", 150, 0x23, 5, {3, 150, 75, 150, 300}},
	{4104, "Bits Per Pixel", 24, 0x23, 5, {3, 24, 1, 8, 24}},
	{4103, "Data Type", 3, 0x21, 5, {3, 3, 0, 2, 3}},
	{6154, "Brightness", 0, 0x13, 4, {-1000, 0, 1000, 1}},
	{6155, "Contrast", 0, 0x13, 4, {-1000, 0, 1000, 1}},
	{6149, "Horizontal Start Position", 0, 0x13, 4, {0, 0, 599, 1}},
	{6150, "Vertical Start Position", 0, 0x13, 4, {0, 0, 899, 1}},
	{6151, "Horizontal Extent", 300, 0x13, 4, {1, 300, 600, 1}},
	{6152, "Vertical Extent", 450, 0x13, 4, {1, 450, 900, 1}},
};
#define PROPERTIES (int)(sizeof properties / sizeof properties[0])

static int version(JNIEnv *env)
{
	jclass manager = (*env)->FindClass(env, "eu/almevik/morena/wia/WIAManager");
	return (*env)->GetStaticIntField(env, manager, (*env)->GetStaticFieldID(env, manager, "wiaver", "I"));
}

JNIEXPORT jlong JNICALL Java_eu_almevik_morena_wia_WIAManager__1initialize(JNIEnv *env, jobject manager, jint mode, jboolean debug)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jstring key = (*env)->NewStringUTF(env, "stub.wia.version");
	jstring value = (*env)->CallStaticObjectMethod(env, system,
			(*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"), key);
	int wiaver = 2;
	jclass cls = (*env)->GetObjectClass(env, manager);
	if (value) {
		const char *text = (*env)->GetStringUTFChars(env, value, NULL);
		wiaver = atoi(text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	(*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, "wiaver", "I"), wiaver);
	bridge_report_devices(env, manager, "Ljava/lang/String;");
	return 1;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAManager__1poll(JNIEnv *env, jobject manager)
{
	bridge_report_devices(env, manager, "Ljava/lang/String;");
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAManager__1release(JNIEnv *env, jobject manager)
{
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIADevice__1release(JNIEnv *env, jobject device, jlong handle)
{
	free((wia_device *)(intptr_t)handle);
}

static void addItem(JNIEnv *env, jobject scanner, const char *name, int category, int type)
{
	(*env)->CallVoidMethod(env, scanner,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, scanner), "addItem", "(Ljava/lang/String;II)V"),
			(*env)->NewStringUTF(env, name), category, type);
}

static void addProperties(JNIEnv *env, jobject scanner, int item)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, scanner), "addItemProperty", "(IILjava/lang/String;ZII[I)V");
	for (int i = 0; i < PROPERTIES; i++) {
		jintArray values = (*env)->NewIntArray(env, properties[i].count);
		jstring name = (*env)->NewStringUTF(env, properties[i].name);
		(*env)->SetIntArrayRegion(env, values, 0, properties[i].count, properties[i].values);
		(*env)->CallVoidMethod(env, scanner, add, item, properties[i].id, name, JNI_TRUE,
				properties[i].current, properties[i].flags, values);
		(*env)->DeleteLocalRef(env, values);
		(*env)->DeleteLocalRef(env, name);
	}
}

static wia_device *newDevice(void)
{
	wia_device *device = calloc(1, sizeof *device);
	device->bits = 24;
	device->resolution = 150;
	memset(device->frame, -1, sizeof device->frame);
	return device;
}

JNIEXPORT jlong JNICALL Java_eu_almevik_morena_wia_WIAScanner__1initialize(JNIEnv *env, jobject scanner, jstring uid)
{
	addItem(env, scanner, "Root", 0, 0xC);
	if (version(env) == 1) {
		addItem(env, scanner, "Scan", CATEGORY_FLATBED, 0x3);
		addProperties(env, scanner, 0);
		/* feeder, flatbed and duplex */
		bridge_set_int(env, scanner, "handlingCapab", 7);
	}
	else {
		addItem(env, scanner, "Flatbed", CATEGORY_FLATBED, 0x3);
		addItem(env, scanner, "Feeder", CATEGORY_FEEDER, 0x3);
		addProperties(env, scanner, 0);
		addProperties(env, scanner, 1);
	}
	return (jlong)(intptr_t)newDevice();
}

/* Sets one property from the scanner's fields; 0 when it is read-only. */
static int apply(JNIEnv *env, jobject scanner, wia_device *device, int id)
{
	static const char *frame[] = {"x", "y", "width", "height"};
	switch (id) {
	case 4103:
		return 0;
	case 4104:
		device->bits = stub_bits_of_mode(bridge_int(env, scanner, "bitDepth"));
		break;
	case 6147:
	case 6148:
		device->resolution = bridge_int(env, scanner, "resolution");
		break;
	case 6154:
		device->brightness = bridge_int(env, scanner, "brightness");
		break;
	case 6155:
		device->contrast = bridge_int(env, scanner, "contrast");
		break;
	case 6149:
	case 6150:
	case 6151:
	case 6152: {
		/* -1: the edge is not set */
		int edge = bridge_int(env, scanner, frame[id - 6149]);
		if (edge >= 0)
			device->frame[id - 6149] = edge;
		break;
	}
	}
	return 1;
}

static void transfer(JNIEnv *env, jobject scanner, jlong handle, jint unit, jintArray list)
{
	wia_device *device = (wia_device *)(intptr_t)handle;
	int emptied, count;
	char message[64];
	if (!device) {
		bridge_throw(env, -1, "scanner not initialized");
		return;
	}
	if (list) {
		jsize n = (*env)->GetArrayLength(env, list);
		jint *ids = (*env)->GetIntArrayElements(env, list, NULL);
		for (int i = 0; i < n; i++) {
			if (!apply(env, scanner, device, ids[i])) {
				snprintf(message, sizeof message, "property %d is read-only", ids[i]);
				(*env)->ReleaseIntArrayElements(env, list, ids, JNI_ABORT);
				bridge_throw(env, E_ACCESSDENIED, message);
				return;
			}
		}
		(*env)->ReleaseIntArrayElements(env, list, ids, JNI_ABORT);
	}
	else {
		for (int i = 0; i < PROPERTIES; i++)
			if (properties[i].flags & 0x2)
				apply(env, scanner, device, properties[i].id);
	}
	/* unit 1 is the feeder: the WIA 1 unit number and the WIA 2 feeder item alike */
	count = stub_page_count(unit == 1, bridge_int(env, scanner, "pgcount"), bridge_int(env, scanner, "duplex"), &emptied);
	device->cancel = 0;
	for (int i = 0; i < count && !device->cancel && !(*env)->ExceptionCheck(env); i++) {
		int width = device->frame[2] > 0 ? device->frame[2] : STUB_BED_WIDTH * device->resolution;
		int height = device->frame[3] > 0 ? device->frame[3] : STUB_BED_HEIGHT * device->resolution;
		bridge_page(env, scanner, device->bits, width, height, device->brightness);
		usleep(100000);
	}
	if (unit == 1 && emptied && !device->cancel)
		bridge_failed(env, scanner, 0, "feeder empty");
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAScanner__1transfer__JZIZ_3I(JNIEnv *env, jobject scanner, jlong handle,
		jboolean nativeUI, jint unit, jboolean progress, jintArray properties)
{
	transfer(env, scanner, handle, unit, properties);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAScanner__1transfer__JZIZ(JNIEnv *env, jobject scanner, jlong handle,
		jboolean nativeUI, jint unit, jboolean progress)
{
	transfer(env, scanner, handle, unit, NULL);
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAScanner__1cancelTransfer(JNIEnv *env, jobject scanner, jlong handle)
{
	if (handle)
		((wia_device *)(intptr_t)handle)->cancel = 1;
}

JNIEXPORT jlong JNICALL Java_eu_almevik_morena_wia_WIACamera__1initialize(JNIEnv *env, jobject camera, jstring uid)
{
	return (jlong)(intptr_t)newDevice();
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIACamera__1transfer(JNIEnv *env, jobject camera, jlong handle, jboolean nativeUI)
{
	bridge_page(env, camera, 24, STUB_CAMERA_WIDTH, STUB_CAMERA_HEIGHT, 0);
}
