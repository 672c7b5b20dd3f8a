/*
 * Stand-in for the Windows WIA layer and a scanner, for machines without either. It implements the
 * natives that Manager, WIADevice and WIAScanner declare, for one scanner:
 *   - its name is the environment variable WIA_STUB_NAME ("WIA Stub Scanner" when unset);
 *   - a flatbed item and a feeder item with data type, depth, resolution, frame, brightness and
 *     contrast as WIA properties, and duplex on the feeder;
 *   - its pages are the files in the folder WIA_STUB_PAGES: the flatbed gives the first in name
 *     order, the feeder gives each in name order, then reports the feeder empty (code 0) and starts
 *     again at the first. A page is copied to the transfer path and its extension reported.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define UID "{6BDD1FC6-810F-11D0-BEC7-08002BE2092F}\\0000"
#define READ 0x1
#define WRITE 0x2
#define RANGE 0x10
#define LIST 0x20
#define FLAG 0x40
#define MAX_PROPS 12
#define ROOT (-1)
#define FLATBED 0
#define FEEDER 1

typedef struct {
	int id;
	const char *desc;
	int flag;
	int current;
	int count;
	int values[8];
} prop;

typedef struct {
	const char *name;
	int category;
	int itemType;
	int count;
	prop props[MAX_PROPS];
} item;

#define IMAGE_PROPS \
	{4103, "Data type", READ | WRITE | LIST, 3, 5, {3, 3, 0, 2, 3}}, \
	{4104, "Bits per pixel", READ | WRITE | LIST, 24, 5, {3, 24, 1, 8, 24}}, \
	{6147, "Horizontal resolution", READ | WRITE | LIST, 300, 7, {5, 300, 75, 150, 300, 600, 1200}}, \
	{6148, "Vertical resolution", READ | WRITE | LIST, 300, 7, {5, 300, 75, 150, 300, 600, 1200}}, \
	{6149, "Horizontal start position", READ | WRITE | RANGE, 0, 4, {0, 0, 10200, 1}}, \
	{6150, "Vertical start position", READ | WRITE | RANGE, 0, 4, {0, 0, 14400, 1}}, \
	{6151, "Horizontal extent", READ | WRITE | RANGE, 2550, 4, {1, 2550, 10200, 1}}, \
	{6152, "Vertical extent", READ | WRITE | RANGE, 3508, 4, {1, 3508, 14400, 1}}, \
	{6154, "Brightness", READ | WRITE | RANGE, 0, 4, {-1000, 0, 1000, 1}}, \
	{6155, "Contrast", READ | WRITE | RANGE, 0, 4, {-1000, 0, 1000, 1}}

/* The device as it starts: the root, then the items in functional unit order */
static const item DEVICE[3] = {
	{"Root", 5, 0x8 | 0x40 | 0x4, 1, {
		{3086, "Document handling capabilities", READ | FLAG, 7, 2, {7, 7}}}},
	{"Flatbed", 2, 0x1 | 0x2000 | 0x80000, 10, {IMAGE_PROPS}},
	{"Feeder", 3, 0x1 | 0x2000 | 0x40000 | 0x80000, 11, {IMAGE_PROPS,
		{3088, "Document handling select", READ | WRITE | FLAG, 1, 2, {1, 5}}}},
};

/* The next page of the feeder, shared by every open handle as the paper is */
static int feederPage = 0;
static pthread_mutex_t feederLock = PTHREAD_MUTEX_INITIALIZER;

static void throwException(JNIEnv *env, const char *msg) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

static const char *scannerName(void) {
	const char *name = getenv("WIA_STUB_NAME");
	return name != NULL ? name : "WIA Stub Scanner";
}

JNIEXPORT jint JNICALL Java_eu_almevik_morena_Manager__1getDeviceCount(JNIEnv *env, jobject self) {
	return 1;
}

JNIEXPORT jstring JNICALL Java_eu_almevik_morena_Manager__1getDeviceID(JNIEnv *env, jobject self, jint index) {
	return (*env)->NewStringUTF(env, UID);
}

JNIEXPORT jstring JNICALL Java_eu_almevik_morena_Manager__1getDeviceName(JNIEnv *env, jobject self, jint index) {
	return (*env)->NewStringUTF(env, scannerName());
}

JNIEXPORT jint JNICALL Java_eu_almevik_morena_Manager__1getDeviceType(JNIEnv *env, jobject self, jint index) {
	return 1; /* StiDeviceTypeScanner */
}

static void addProperty(JNIEnv *env, jobject jitem, const prop *p) {
	jclass cls = (*env)->GetObjectClass(env, jitem);
	jmethodID add = (*env)->GetMethodID(env, cls, "addProperty", "(ILjava/lang/String;ZII[I)V");
	jintArray values = (*env)->NewIntArray(env, p->count);
	(*env)->SetIntArrayRegion(env, values, 0, p->count, p->values);
	(*env)->CallVoidMethod(env, jitem, add, p->id, (*env)->NewStringUTF(env, p->desc), JNI_TRUE,
			p->current, p->flag, values);
}

/* The Java WIAItem of an item index: the root field, or the items list */
static jobject javaItem(JNIEnv *env, jobject self, int index) {
	jclass cls = (*env)->GetObjectClass(env, self);
	if (index == ROOT) {
		return (*env)->GetObjectField(env, self,
				(*env)->GetFieldID(env, cls, "root", "Leu/almevik/morena/wia/WIAItem;"));
	}
	jobject items = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "items", "Ljava/util/List;"));
	jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, items), "get", "(I)Ljava/lang/Object;");
	return (*env)->CallObjectMethod(env, items, get, index);
}

JNIEXPORT jlong JNICALL Java_eu_almevik_morena_wia_WIAScanner__1open(JNIEnv *env, jobject self, jstring uid) {
	const char *id = (*env)->GetStringUTFChars(env, uid, NULL);
	int known = strcmp(id, UID) == 0;
	(*env)->ReleaseStringUTFChars(env, uid, id);
	if (!known) {
		throwException(env, "No such device");
		return 0;
	}
	item *device = malloc(sizeof(DEVICE));
	memcpy(device, DEVICE, sizeof(DEVICE));

	jclass itemClass = (*env)->FindClass(env, "eu/almevik/morena/wia/WIAItem");
	jmethodID newItem = (*env)->GetMethodID(env, itemClass, "<init>", "(Ljava/lang/String;II)V");
	jclass cls = (*env)->GetObjectClass(env, self);
	jobject items = (*env)->GetObjectField(env, self, (*env)->GetFieldID(env, cls, "items", "Ljava/util/List;"));
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, items), "add", "(Ljava/lang/Object;)Z");
	for (int i = 0; i < 3; i++) {
		jobject jitem = (*env)->NewObject(env, itemClass, newItem,
				(*env)->NewStringUTF(env, device[i].name), device[i].category, device[i].itemType);
		for (int p = 0; p < device[i].count; p++) {
			addProperty(env, jitem, &device[i].props[p]);
		}
		if (i == 0) {
			(*env)->SetObjectField(env, self,
					(*env)->GetFieldID(env, cls, "root", "Leu/almevik/morena/wia/WIAItem;"), jitem);
		} else {
			(*env)->CallBooleanMethod(env, items, add, jitem);
		}
	}
	return (jlong) (intptr_t) device;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIADevice__1release(JNIEnv *env, jobject self, jlong handle) {
	free((item *) (intptr_t) handle);
}

static int allowed(const prop *p, int value) {
	if (p->flag & LIST) {
		for (int i = 2; i < p->count; i++) {
			if (p->values[i] == value) return 1;
		}
		return 0;
	}
	if (p->flag & RANGE) {
		return value >= p->values[0] && value <= p->values[2];
	}
	if (p->flag & FLAG) {
		return (value & ~p->values[1]) == 0;
	}
	return 1;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAScanner__1setProperty(JNIEnv *env, jobject self,
		jlong handle, jint index, jint propId, jint value) {
	item *device = (item *) (intptr_t) handle;
	if (index < ROOT || index > FEEDER) {
		throwException(env, "No such item");
		return;
	}
	item *it = &device[index + 1];
	for (int i = 0; i < it->count; i++) {
		prop *p = &it->props[i];
		if (p->id != propId) continue;
		char msg[96];
		if (!(p->flag & WRITE) || !allowed(p, value)) {
			snprintf(msg, sizeof(msg), "Property %d of %s cannot take %d", propId, it->name, value);
			throwException(env, msg);
			return;
		}
		p->current = value;
		addProperty(env, javaItem(env, self, index), p);
		return;
	}
	throwException(env, "No such property");
}

static int isPage(const struct dirent *e) {
	return e->d_name[0] != '.' && e->d_type != DT_DIR;
}

JNIEXPORT void JNICALL Java_eu_almevik_morena_wia_WIAScanner__1transfer(JNIEnv *env, jobject self,
		jlong handle, jint index, jstring jpath) {
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID failed = (*env)->GetMethodID(env, cls, "fireTransferFailed", "(ILjava/lang/String;)V");
	const char *dir = getenv("WIA_STUB_PAGES");
	struct dirent **pages = NULL;
	int n = dir != NULL ? scandir(dir, &pages, isPage, alphasort) : -1;
	if (n < 0) {
		throwException(env, "WIA_STUB_PAGES names no folder of pages");
		return;
	}

	int page = 0;
	if (index == FEEDER) {
		pthread_mutex_lock(&feederLock);
		page = feederPage < n ? feederPage++ : (feederPage = 0, -1);
		pthread_mutex_unlock(&feederLock);
	} else if (n == 0) {
		page = -1;
	}
	if (page < 0) {
		if (index == FEEDER) {
			(*env)->CallVoidMethod(env, self, failed, 0, (*env)->NewStringUTF(env, "Feeder empty"));
		} else {
			(*env)->CallVoidMethod(env, self, failed, 3, (*env)->NewStringUTF(env, "No page on the flatbed"));
		}
	} else {
		char source[4096];
		snprintf(source, sizeof(source), "%s/%s", dir, pages[page]->d_name);
		const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
		FILE *in = fopen(source, "rb");
		FILE *out = fopen(path, "wb");
		if (in == NULL || out == NULL) {
			(*env)->CallVoidMethod(env, self, failed, 1, (*env)->NewStringUTF(env, "Page cannot be copied"));
		} else {
			jmethodID progress = (*env)->GetMethodID(env, cls, "fireTransferProgress", "(IIJ)V");
			fseek(in, 0, SEEK_END);
			long remaining = ftell(in);
			fseek(in, 0, SEEK_SET);
			char buffer[65536];
			size_t size;
			while ((size = fread(buffer, 1, sizeof(buffer), in)) > 0) {
				fwrite(buffer, 1, size, out);
				remaining -= size;
				(*env)->CallVoidMethod(env, self, progress, 1, (jint) size, (jlong) remaining);
			}
		}
		if (in != NULL) fclose(in);
		if (out != NULL) {
			fclose(out);
			if (in != NULL) {
				const char *ext = strrchr(pages[page]->d_name, '.');
				jmethodID done = (*env)->GetMethodID(env, cls, "fireTransferDone", "(Ljava/lang/String;Ljava/lang/String;)V");
				(*env)->CallVoidMethod(env, self, done, jpath, ext != NULL ? (*env)->NewStringUTF(env, ext + 1) : NULL);
			}
		}
		(*env)->ReleaseStringUTFChars(env, jpath, path);
	}
	for (int i = 0; i < n; i++) free(pages[i]);
	free(pages);
}
