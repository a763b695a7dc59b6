/* Stand-in shared by the TWAIN surrogate and the native bridge stand-ins: the device list file
 * and the BMP pages they "scan". Not the real hosts' code. */
#ifndef STUB_H
#define STUB_H

#define STUB_SCANNER 1
#define STUB_CAMERA  2
#define STUB_MAX_DEVICES 64

/* the flatbed is 2 x 3 inches, the feeder holds 3 sheets */
#define STUB_BED_WIDTH  2
#define STUB_BED_HEIGHT 3
#define STUB_FEEDER_SHEETS 3
/* a camera picture is 320 x 240 */
#define STUB_CAMERA_WIDTH  320
#define STUB_CAMERA_HEIGHT 240

typedef struct {
	long id;
	int type;
	char name[256];
} stub_device;

/* Reads the file named by STUB_DEVICES ("id;type;name" a line); returns the number of devices. */
int stub_read_devices(stub_device *devices, int max);

/* Finds one device of the list file by id; returns 0 when it is not there. */
int stub_find_device(long id, stub_device *device);

/* Image kind of a scan mode: 1 or -1 black and white, negative gray, positive colour. */
int stub_bits_of_mode(int mode);

/* Writes one page of width x height pixels with 1, 8 or 24 bits, one level raised or lowered by
 * brightness (-1000 to 1000); returns 0 when it is written. */
int stub_write_bmp(const char *path, int bits, int width, int height, int brightness);

/* Pages of one transfer: 1 from the flatbed; from the feeder the count asked (when above 0, at
 * most the sheets it holds) or all its sheets, twice with duplex on the feeder. *emptied tells whether the
 * feeder ran out before the count asked. */
int stub_page_count(int feeder, int asked, int duplex, int *emptied);

#endif
