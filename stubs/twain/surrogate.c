/* Stand-in for the real TWAIN surrogate (a Windows program driving TWAIN sources): it answers
 * TwainManager's text commands on stdin/stdout for the scanners of the STUB_DEVICES file and
 * writes the pages it "scans" as BMP files. */
#include "../common/stub.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int caps[][2] = {
	{1, -1},	/* transfer count, -1 all */
	{257, 2},	/* pixel type: 0 b/w, 1 gray, 2 RGB */
	{258, 0},	/* units: 0 inches */
	{4098, 0},	/* feeder enabled */
	{4103, 0},	/* auto feed */
	{4114, 1},	/* duplex supported */
	{4115, 0},	/* duplex enabled */
	{4353, 0},	/* brightness */
	{4355, 0},	/* contrast */
	{4376, 150},	/* x resolution */
};

static long source = -1;
static char dir[4096];
static double frame[4];
static int frameSet = 0;
static int pages = 0;

static int *cap(int id)
{
	for (unsigned i = 0; i < sizeof caps / sizeof caps[0]; i++)
		if (caps[i][0] == id)
			return &caps[i][1];
	return NULL;
}

static void error(const char *message, long value)
{
	printf("ERRT;50;1;0;");
	printf(message, value);
	printf("\n");
}

/* frame edge in the current units to pixels */
static int pixels(double value)
{
	int units = *cap(258), resolution = *cap(4376);
	if (units == 0)
		return (int)(value * resolution + 0.5);
	if (units == 1)
		return (int)(value * resolution / 2.54 + 0.5);
	return (int)value;
}

static void transfer(void)
{
	static const int bits[] = {1, 8, 24};
	int pixelType = *cap(257), resolution = *cap(4376), emptied;
	int width = frameSet ? pixels(frame[2]) : STUB_BED_WIDTH * resolution;
	int height = frameSet ? pixels(frame[3]) : STUB_BED_HEIGHT * resolution;
	int count = stub_page_count(*cap(4098), *cap(1), *cap(4115), &emptied);
	char path[4200];
	if (source < 0) {
		error("no source selected", 0);
		return;
	}
	for (int i = 0; i < count; i++) {
		snprintf(path, sizeof path, "%s/twain_%d_%d.bmp", dir, (int)getpid(), ++pages);
		if (stub_write_bmp(path, bits[pixelType < 0 || pixelType > 2 ? 2 : pixelType], width, height, *cap(4353)))
			error("page %ld cannot be written", pages);
		else
			printf("%s\n", path);
	}
}

static void command(char *line)
{
	char *rest;
	long code = strtol(line, &rest, 10), id = strtol(rest, &rest, 10);
	int *value = cap((int)id);
	stub_device device;
	switch (code) {
	case 1: {
		stub_device devices[STUB_MAX_DEVICES];
		int n = stub_read_devices(devices, STUB_MAX_DEVICES);
		for (int i = 0; i < n; i++)
			if (devices[i].type == STUB_SCANNER)
				printf("%ld;%d;%s\n", devices[i].id, devices[i].type, devices[i].name);
		break;
	}
	case 2:
		if (stub_find_device(id, &device) && device.type == STUB_SCANNER) {
			source = id;
			snprintf(dir, sizeof dir, "%s", rest + strspn(rest, " "));
		}
		else
			error("source %ld not found", id);
		break;
	case 10:
		if (value)
			printf("%d\n", *value);
		else
			error("capability %ld not supported", id);
		break;
	case 11:
		if (id == 4376)
			printf("L;%d;75;150;300\n", *value);
		else if (id == 4353 || id == 4355)
			printf("R;-1000;0;1000;1\n");
		else
			error("capability %ld has no supported values", id);
		break;
	case 20:
	case 21:
		if (!value)
			error("capability %ld not supported", id);
		else {
			*value = (int)strtol(rest, NULL, 10);
			if (code == 21)
				printf("%d\n", *value);
		}
		break;
	case 22:
		frame[0] = strtod(line + 2, &rest);
		for (int i = 1; i < 4; i++)
			frame[i] = strtod(rest, &rest);
		frameSet = 1;
		printf("%g %g %g %g\n", frame[0], frame[1], frame[2], frame[3]);
		break;
	case 50:
	case 51:
		transfer();
		break;
	case 99:
		exit(0);
	default:
		error("unknown command %ld", code);
	}
}

int main(void)
{
	char line[8192];
	while (fgets(line, sizeof line, stdin)) {
		line[strcspn(line, "\r\n")] = 0;
		if (line[0])
			command(line);
		printf("\n");
		fflush(stdout);
	}
	return 0;
}
