/* Stand-in shared by the TWAIN surrogate and the native bridge stand-ins: the device list file
 * and the BMP pages they "scan". Not the real hosts' code. */
#include "stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int stub_read_devices(stub_device *devices, int max)
{
	const char *path = getenv("STUB_DEVICES");
	FILE *f = path ? fopen(path, "r") : NULL;
	char line[512];
	int n = 0;
	if (!f)
		return 0;
	while (n < max && fgets(line, sizeof line, f)) {
		char *name;
		line[strcspn(line, "\r\n")] = 0;
		if (!line[0])
			continue;
		name = strchr(line, ';');
		name = name ? strchr(name + 1, ';') : NULL;
		if (!name)
			continue;
		devices[n].id = strtol(line, NULL, 10);
		devices[n].type = atoi(strchr(line, ';') + 1);
		snprintf(devices[n].name, sizeof devices[n].name, "%s", name + 1);
		n++;
	}
	fclose(f);
	return n;
}

int stub_find_device(long id, stub_device *device)
{
	stub_device devices[STUB_MAX_DEVICES];
	int n = stub_read_devices(devices, STUB_MAX_DEVICES);
	for (int i = 0; i < n; i++) {
		if (devices[i].id == id) {
			*device = devices[i];
			return 1;
		}
	}
	return 0;
}

int stub_bits_of_mode(int mode)
{
	if (mode == 1 || mode == -1)
		return 1;
	return mode < 0 ? 8 : 24;
}

static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, unsigned v) { put16(p, v); put16(p + 2, v >> 16); }

int stub_write_bmp(const char *path, int bits, int width, int height, int brightness)
{
	int level = 128 + brightness * 127 / 1000;
	int colours = bits == 24 ? 0 : 1 << bits;
	unsigned row = ((width * bits + 31) / 32) * 4;
	unsigned offset = 54 + colours * 4;
	unsigned char header[54] = {'B', 'M'};
	unsigned char *line;
	FILE *f;
	if (width < 1 || height < 1)
		return -1;
	level = level < 0 ? 0 : level > 255 ? 255 : level;
	f = fopen(path, "wb");
	if (!f)
		return -1;
	put32(header + 2, offset + row * height);
	put32(header + 10, offset);
	put32(header + 14, 40);
	put32(header + 18, width);
	put32(header + 22, height);
	put16(header + 26, 1);
	put16(header + 28, bits);
	put32(header + 34, row * height);
	put32(header + 46, colours);
	fwrite(header, 1, sizeof header, f);
	for (int i = 0; i < colours; i++) {
		int v = bits == 1 ? i * 255 : i;
		unsigned char entry[4] = {v, v, v, 0};
		fwrite(entry, 1, 4, f);
	}
	line = calloc(1, row);
	if (bits == 1)
		memset(line, level >= 128 ? 0xFF : 0, (width + 7) / 8);
	else
		memset(line, level, width * bits / 8);
	for (int y = 0; y < height; y++)
		fwrite(line, 1, row, f);
	free(line);
	return fclose(f);
}

int stub_page_count(int feeder, int asked, int duplex, int *emptied)
{
	int sheets = 1;
	*emptied = 0;
	if (feeder) {
		sheets = STUB_FEEDER_SHEETS;
		if (asked > 0 && asked <= STUB_FEEDER_SHEETS)
			sheets = asked;
		else
			*emptied = 1;
	}
	return feeder && duplex ? 2 * sheets : sheets;
}
