/*
 * Stand-in for the maker's native diagnosis libraries (libDIAG.so with the STD and SEARCHID parts,
 * loaded by NativeLibLoader), which can't be had. One library exports every native method of
 * com.ralbevex.diag.ndk.DiagnoseMainJni, StdJni and SearchIDJni.
 *
 * Build: gcc -shared -fPIC -I${java.home}/include -I${java.home}/include/linux \
 *            stubs/native/engine.c -o target/native/libDIAG.so
 *
 * SearchIDJni reads the vehicle's .dbd (stubs/vehicle/make_dbd.py gives the layout of an entry).
 * DiagnoseMain plays a demo engine through cInvokeJava.DiagNotifyWaitAnswer (a menu with one
 * entry per kind of screen) and asks the vehicle interface through cInvokeJava.WriteAndRead.
 * Request payloads and the replies it expects (OBD-II style):
 *   03          -> 43 n (hi lo)*n          stored trouble codes
 *   07          -> 47 n (hi lo)*n          pending trouble codes
 *   04          -> 44                      clear trouble codes
 *   01 pid      -> 41 pid A [B]            live value; pids 05 0C 0D 0F 11 42
 *   09 02       -> 49 02 01 + 17 ASCII     vehicle identification number
 *   2F F0 01 03 s -> 6F F0 01 03 s         cooling fan on (s=1) / off (s=0)
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <dirent.h>
#include <unistd.h>
#include <stdint.h>

struct Shared {
	volatile int stateCode;
	int vehicleCode;
	char workDir[1024];
	char dbdPath[1400];
};
static struct Shared *S;
#define stateCode (S->stateCode)
#define vehicleCode (S->vehicleCode)
#define workDir (S->workDir)
#define dbdPath (S->dbdPath)

/*
 * The app loads this library under three names (DIAG, STD, SEARCHID) and the JVM binds each native
 * method to whichever copy it finds first, so the copies share one state block: the first copy
 * loaded allocates it and puts its address in the process environment, the others take it from there.
 */
__attribute__((constructor)) static void shareState(void)
{
	const char *p = getenv("STANDIN_ENGINE_STATE");
	char b[32];
	if (p != NULL) {
		S = (struct Shared *)(uintptr_t)strtoull(p, NULL, 16);
		return;
	}
	S = calloc(1, sizeof *S);
	snprintf(b, sizeof b, "%llx", (unsigned long long)(uintptr_t)S);
	setenv("STANDIN_ENGINE_STATE", b, 1);
}

/* ---------- .dbd reading ---------- */

static unsigned le32(const unsigned char *p) { return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned)p[3] << 24); }
static unsigned be32(const unsigned char *p) { return ((unsigned)p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }

static void joinPath(char *out, size_t n, const char *dir, const char *name)
{
	size_t l = strlen(dir);
	snprintf(out, n, "%s%s%s", dir, (l > 0 && dir[l - 1] != '/') ? "/" : "", name);
}

static int readAt(const char *path, long off, void *buf, long len)
{
	FILE *f = fopen(path, "rb");
	int n;
	if (!f) return -1;
	if (fseek(f, off, SEEK_SET) != 0) { fclose(f); return -1; }
	n = (int)fread(buf, 1, len, f);
	fclose(f);
	return n;
}

/* The open .dbd, or the one named by this.dbdName when none is open. */
static const char *currentDbd(JNIEnv *env, jobject self)
{
	if (dbdPath[0] == 0 && self != NULL) {
		jclass c = (*env)->GetObjectClass(env, self);
		jfieldID fid = (*env)->GetFieldID(env, c, "dbdName", "Ljava/lang/String;");
		jstring s = fid ? (jstring)(*env)->GetObjectField(env, self, fid) : NULL;
		if (s != NULL) {
			const char *name = (*env)->GetStringUTFChars(env, s, NULL);
			joinPath(dbdPath, sizeof dbdPath, workDir, name);
			(*env)->ReleaseStringUTFChars(env, s, name);
		}
	}
	return dbdPath;
}

/* Finds an entry by full name, or by short name (before the last '_') when byShort. */
static int findEntry(const char *path, const char *name, int byShort, unsigned *off, unsigned *size)
{
	unsigned char head[32], e[64];
	int i, count;
	if (readAt(path, 0, head, 32) != 32) return 0;
	count = head[15];
	for (i = 0; i < count; i++) {
		char en[56];
		int nl;
		if (readAt(path, 32 + 64L * i, e, 64) != 64) return 0;
		nl = e[0] > 55 ? 55 : e[0];
		memcpy(en, e + 1, nl);
		en[nl] = 0;
		if (byShort) {
			char *u = strrchr(en, '_');
			if (u != NULL && u != en) *u = 0;
		}
		if (strcasecmp(en, name) == 0) {
			*off = le32(e + 56);
			*size = le32(e + 60);
			return 1;
		}
	}
	return 0;
}

/* Entry data: BE16 n; n x (BE32 id, BE32 offset from entry+2, BE16 length with the zero);
   256-byte table; LE16 key length; key; records. */
static int findRecord(const char *path, unsigned entryOff, unsigned id, unsigned *recOff, unsigned *recLen)
{
	unsigned char cnt[2], idx[10];
	int i, n;
	if (readAt(path, entryOff, cnt, 2) != 2) return 0;
	n = (cnt[0] << 8) | cnt[1];
	for (i = 0; i < n; i++) {
		if (readAt(path, entryOff + 2 + 10L * i, idx, 10) != 10) return 0;
		if (be32(idx) == id) {
			*recOff = be32(idx + 4);
			*recLen = (idx[8] << 8) | idx[9];
			return 1;
		}
	}
	return 0;
}

static long tableOffset(const char *path, unsigned entryOff)
{
	unsigned char cnt[2];
	if (readAt(path, entryOff, cnt, 2) != 2) return -1;
	return entryOff + 2 + 10L * ((cnt[0] << 8) | cnt[1]);
}

static jbyteArray toArray(JNIEnv *env, const void *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
	return a;
}

JNIEXPORT void JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_setDiagWorkDir(JNIEnv *env, jobject self, jstring dir, jstring version)
{
	const char *d;
	if (dir == NULL) return;
	d = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(workDir, sizeof workDir, "%s", d);
	(*env)->ReleaseStringUTFChars(env, dir, d);
}

JNIEXPORT jint JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_dbdOpen(JNIEnv *env, jobject self, jstring name)
{
	const char *n;
	if (name == NULL) return 0;
	n = (*env)->GetStringUTFChars(env, name, NULL);
	joinPath(dbdPath, sizeof dbdPath, workDir, n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return access(dbdPath, R_OK) == 0 ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_dbdClose(JNIEnv *env, jobject self)
{
	dbdPath[0] = 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_dbdOpenNew(JNIEnv *env, jobject self, jstring name)
{
	unsigned char head[32];
	unsigned char *buf;
	int len;
	jbyteArray a;
	if (Java_com_ralbevex_diag_ndk_SearchIDJni_dbdOpen(env, self, name) == 0) return NULL;
	if (readAt(dbdPath, 0, head, 32) != 32) return NULL;
	len = 32 + 64 * head[15];
	buf = malloc(len);
	if (readAt(dbdPath, 0, buf, len) != len) { free(buf); return NULL; }
	a = toArray(env, buf, len);
	free(buf);
	return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_datOpenNew(JNIEnv *env, jobject self, jstring entry)
{
	const char *path = currentDbd(env, self), *n;
	unsigned off, size;
	unsigned char buf[258 + 4096];
	long t;
	int found, keyLen;
	n = (*env)->GetStringUTFChars(env, entry, NULL);
	found = findEntry(path, n, 0, &off, &size);
	(*env)->ReleaseStringUTFChars(env, entry, n);
	if (!found || (t = tableOffset(path, off)) < 0 || readAt(path, t, buf, 258) != 258) return NULL;
	keyLen = buf[256] | (buf[257] << 8);
	if (keyLen > 4096 || (keyLen > 0 && readAt(path, t + 258, buf + 258, keyLen) != keyLen)) return NULL;
	return toArray(env, buf, 258 + keyLen);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_getTextFromLibByID(JNIEnv *env, jobject self, jint id, jstring entry)
{
	const char *path = currentDbd(env, self), *n;
	unsigned off, size, recOff, recLen;
	unsigned char r[6];
	int found;
	n = (*env)->GetStringUTFChars(env, entry, NULL);
	found = findEntry(path, n, 0, &off, &size);
	(*env)->ReleaseStringUTFChars(env, entry, n);
	if (!found || !findRecord(path, off, (unsigned)id, &recOff, &recLen)) return NULL;
	r[0] = (recLen + 2) >> 8; r[1] = recLen + 2;
	r[2] = recOff >> 24; r[3] = recOff >> 16; r[4] = recOff >> 8; r[5] = recOff;
	return toArray(env, r, 6);
}

JNIEXPORT jbyteArray JNICALL Java_com_ralbevex_diag_ndk_SearchIDJni_getTextFromLibByGAGReturnByte(JNIEnv *env, jobject self, jint id, jstring table)
{
	const char *path = currentDbd(env, self), *n;
	unsigned off, size, recOff, recLen;
	unsigned char tab[258], key[256], *rec;
	long t;
	int found, keyLen, i;
	jbyteArray a;
	n = (*env)->GetStringUTFChars(env, table, NULL);
	found = findEntry(path, n, 1, &off, &size);
	(*env)->ReleaseStringUTFChars(env, table, n);
	if (!found || !findRecord(path, off, (unsigned)id, &recOff, &recLen)) return NULL;
	if ((t = tableOffset(path, off)) < 0 || readAt(path, t, tab, 258) != 258) return NULL;
	keyLen = tab[256] | (tab[257] << 8);
	if (keyLen > 256 || (keyLen > 0 && readAt(path, t + 258, key, keyLen) != keyLen)) return NULL;
	rec = malloc(recLen + 1);
	if (readAt(path, off + 2 + recOff, rec, recLen) != (int)recLen) { free(rec); return NULL; }
	for (i = 0; i < (int)recLen; i++)
		rec[i] = tab[keyLen > 0 ? (rec[i] ^ key[i % keyLen]) : rec[i]];
	a = toArray(env, rec, recLen);
	free(rec);
	return a;
}

/* ---------- StdJni ---------- */

JNIEXPORT void JNICALL Java_com_ralbevex_diag_ndk_StdJni_InitStdJniEnv(JNIEnv *env, jobject self)
{
	stateCode = 0;
}

JNIEXPORT void JNICALL Java_com_ralbevex_diag_ndk_StdJni_setStateCode(JNIEnv *env, jobject self, jint code)
{
	stateCode = code;
}

JNIEXPORT void JNICALL Java_com_ralbevex_diag_ndk_StdJni_setVehicleCode(JNIEnv *env, jobject self, jint code)
{
	vehicleCode = code;
}

/* ---------- the demo engine ---------- */

/* Text ids of stubs/vehicle/DEMO_EN.txt */
enum {
	T_TITLE = 1, T_DTC, T_DS, T_VWDS, T_ACT, T_SPEC, T_SPEC_T1, T_INPUT, T_MSG, T_NOBTN, T_FILE,
	T_ACT_TITLE = 20, T_FAN_ON, T_FAN_OFF, T_EXIT,
	T_SPEC_TITLE = 30, T_COL_ITEM, T_COL_VALUE, T_COL_STATE, T_BTN_SWITCH, T_BTN_BACK,
	T_CLEAR_TITLE = 40, T_CLEAR_ASK, T_WAIT_TITLE, T_WAIT_VIN,
	S_CURRENT = 1, S_PENDING = 2
};
#define BUFSZ 2048

typedef struct {
	JNIEnv *env;
	jclass cls;
	jmethodID ask, wr;
	jbyteArray jData, jBuf;
	unsigned char data[BUFSZ], buf[BUFSZ];
	int len;
} Engine;

typedef struct { unsigned id, unitId; unsigned char pid; } Stream;
static const Stream streams[] = {
	{ 0x100, 0x200, 0x0C }, { 0x101, 0x201, 0x0D }, { 0x102, 0x202, 0x05 },
	{ 0x103, 0x203, 0x42 }, { 0x104, 0x204, 0x11 }, { 0x105, 0x202, 0x0F },
};
#define NSTREAMS 6

static int stopped(Engine *e) { return stateCode == 1 || (*e->env)->ExceptionCheck(e->env); }

static void begin(Engine *e, int action)
{
	memset(e->data, 0, BUFSZ);
	e->data[2] = 1;
	e->data[3] = action;
	e->len = 4;
}
static void put8(Engine *e, int v) { e->data[e->len++] = v; }
static void put16(Engine *e, int v) { put8(e, v >> 8); put8(e, v); }
static void put32(Engine *e, unsigned v) { put16(e, v >> 16); put16(e, v); }
static void putStr(Engine *e, const char *s) { size_t n = strlen(s) + 1; memcpy(e->data + e->len, s, n); e->len += n; }

/* Sends the request built in data to DiagNotifyWaitAnswer; the answer is in buf. */
static int notify(Engine *e)
{
	JNIEnv *env = e->env;
	jint r;
	if ((*env)->ExceptionCheck(env)) return -1;
	e->data[0] = e->len >> 8;
	e->data[1] = e->len;
	memset(e->buf, 0, BUFSZ);
	(*env)->SetByteArrayRegion(env, e->jData, 0, BUFSZ, (jbyte *)e->data);
	(*env)->SetByteArrayRegion(env, e->jBuf, 0, BUFSZ, (jbyte *)e->buf);
	r = (*env)->CallStaticIntMethod(env, e->cls, e->ask, e->jData, e->jBuf);
	if ((*env)->ExceptionCheck(env)) return -1;
	(*env)->GetByteArrayRegion(env, e->jBuf, 0, BUFSZ, (jbyte *)e->buf);
	return r;
}
static int answer16(Engine *e) { return (e->buf[4] << 8) | e->buf[5]; }

/* One exchange with the vehicle interface; returns the reply length, 0 when none or negative. */
static int vci(Engine *e, const unsigned char *req, int n, unsigned char *rsp)
{
	JNIEnv *env = e->env;
	jbyteArray s, r;
	jint got;
	if ((*env)->ExceptionCheck(env)) return 0;
	s = (*env)->NewByteArray(env, n);
	r = (*env)->NewByteArray(env, 256);
	(*env)->SetByteArrayRegion(env, s, 0, n, (const jbyte *)req);
	got = (*env)->CallStaticIntMethod(env, e->cls, e->wr, s, n, r, 255, 3000);
	if ((*env)->ExceptionCheck(env)) got = 0;
	if (got > 0) (*env)->GetByteArrayRegion(env, r, 0, got > 256 ? 256 : got, (jbyte *)rsp);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, r);
	if (got <= 0 || got > 256 || rsp[0] != (unsigned char)(req[0] + 0x40)) return 0;
	return got;
}

static void readValue(Engine *e, unsigned char pid, char *out, size_t n)
{
	unsigned char req[2] = { 0x01, pid }, r[256];
	int got = vci(e, req, 2, r);
	if (got < 3 || r[1] != pid) { snprintf(out, n, "---"); return; }
	switch (pid) {
	case 0x0C: snprintf(out, n, "%d", got >= 4 ? (r[2] * 256 + r[3]) / 4 : 0); break;
	case 0x0D: snprintf(out, n, "%d", r[2]); break;
	case 0x05: case 0x0F: snprintf(out, n, "%d", r[2] - 40); break;
	case 0x42: snprintf(out, n, "%.2f", got >= 4 ? (r[2] * 256 + r[3]) / 1000.0 : 0); break;
	case 0x11: snprintf(out, n, "%.1f", r[2] * 100 / 255.0); break;
	default: snprintf(out, n, "%d", r[2]);
	}
}

/* Action 61: inline message box; returns the button answer. */
static int message(Engine *e, int type, const char *title, const char *text)
{
	begin(e, 61);
	put8(e, type);
	put8(e, 0);
	putStr(e, title);
	putStr(e, text);
	notify(e);
	return e->buf[4];
}

static void troubleCodes(Engine *e)
{
	unsigned char req[1], r[256];
	unsigned codes[128], status[128];
	int n = 0, k, i, got;
	for (k = 0; k < 2; k++) {
		req[0] = k == 0 ? 0x03 : 0x07;
		got = vci(e, req, 1, r);
		if (got < 2) {
			message(e, 1, "Read trouble codes", "No response from the vehicle interface.");
			return;
		}
		for (i = 0; i < r[1] && 3 + 2 * i < got && n < 128; i++, n++) {
			codes[n] = (r[2 + 2 * i] << 8) | r[3 + 2 * i];
			status[n] = k == 0 ? S_CURRENT : S_PENDING;
		}
	}
	if (n == 0) {
		message(e, 1, "Read trouble codes", "No trouble codes found.");
		return;
	}
	begin(e, 2);
	put8(e, (n >> 8) & 0x0F);
	put8(e, n);
	for (i = 0; i < n; i++) {
		put32(e, codes[i]);
		put32(e, status[i]);
	}
	notify(e); /* answer FF: back */
}

static void dataStream(Engine *e)
{
	int i, n, sel[NSTREAMS];
	char v[32];
	while (!stopped(e)) {
		begin(e, 3);
		put16(e, NSTREAMS);
		put16(e, NSTREAMS);
		for (i = 0; i < NSTREAMS; i++) put32(e, streams[i].id);
		if (notify(e) < 0 || e->buf[6] == 0) return;
		for (i = 0, n = 0; i < NSTREAMS; i++)
			if (i / 8 < e->buf[6] && (e->buf[7 + i / 8] & (0x80 >> (i % 8)))) sel[n++] = i;
		if (n == 0) return;
		begin(e, 4);
		put16(e, n);
		for (i = 0; i < n; i++) {
			readValue(e, streams[sel[i]].pid, v, sizeof v);
			put32(e, streams[sel[i]].id);
			putStr(e, v);
		}
		if (notify(e) < 0) return;
		while (!stopped(e) && e->buf[4] == 0) {
			usleep(300000);
			begin(e, 4);
			put16(e, n);
			for (i = 0; i < n; i++) {
				readValue(e, streams[sel[i]].pid, v, sizeof v);
				put32(e, streams[sel[i]].id);
				putStr(e, v);
			}
			if (notify(e) < 0) return;
		}
	}
}

static void vwDataStream(Engine *e)
{
	int block = 1, i, first = 1;
	char v[32];
	while (!stopped(e)) {
		begin(e, 19);
		put16(e, 4);
		put32(e, 0x107);
		put32(e, first ? 0x205 : 0);
		snprintf(v, sizeof v, "%03d", block);
		putStr(e, v);
		for (i = 0; i < 3; i++) {
			const Stream *s = &streams[i == 0 ? 0 : i + 1];
			readValue(e, s->pid, v, sizeof v);
			put32(e, s->id);
			put32(e, first ? s->unitId : 0);
			putStr(e, v);
		}
		first = 0;
		if (notify(e) < 0) return;
		switch ((signed char)e->buf[4]) {
		case 0: usleep(300000); break;
		case 1: block = block > 1 ? block - 1 : NSTREAMS; break;
		case 2: block = block < NSTREAMS ? block + 1 : 1; break;
		default: return;
		}
	}
}

static void activeTest(Engine *e)
{
	int fan = 0, b, i;
	char v[32];
	unsigned char req[5] = { 0x2F, 0xF0, 0x01, 0x03, 0 }, r[256];
	while (!stopped(e)) {
		begin(e, 9);
		put8(e, 3);
		put8(e, 0);
		put32(e, T_ACT_TITLE);
		put32(e, T_FAN_ON);
		put32(e, T_FAN_OFF);
		put32(e, T_EXIT);
		put16(e, 3);
		put32(e, 0x106);
		putStr(e, fan ? "ON" : "OFF");
		for (i = 0; i < 2; i++) {
			readValue(e, streams[i == 0 ? 0 : 2].pid, v, sizeof v);
			put32(e, streams[i == 0 ? 0 : 2].id);
			putStr(e, v);
		}
		if (notify(e) < 0) return;
		b = answer16(e);
		if (b == 2) return;
		if (b == 0 || b == 1) {
			req[4] = b == 0 ? 1 : 0;
			if (vci(e, req, 5, r) >= 5) fan = r[4];
		} else
			usleep(300000);
	}
}

/* Layout 0: 2 columns (T0); layout 1: 3 columns (T1). */
static void specRequest(Engine *e, int action, int layout)
{
	int cols = layout ? 3 : 2, i;
	char v[32];
	begin(e, action);
	put8(e, cols);
	put8(e, 2);
	put8(e, 3);
	put32(e, T_SPEC_TITLE);
	if (action == 37) put8(e, 0);
	for (i = 0; i < cols; i++) {
		put32(e, T_COL_ITEM + i);
		put8(e, 0);
		put8(e, layout ? (i == 0 ? 40 : 30) : (i == 0 ? 60 : 40));
	}
	put32(e, T_BTN_SWITCH);
	put32(e, T_BTN_BACK);
	for (i = 0; i < 3; i++) {
		readValue(e, streams[i].pid, v, sizeof v);
		put8(e, 2);
		put8(e, cols);
		putStr(e, i == 0 ? "Engine speed" : i == 1 ? "Vehicle speed" : "Coolant temperature");
		putStr(e, v);
		if (layout) putStr(e, strcmp(v, "---") ? "OK" : "No data");
	}
	notify(e);
}

static void specBox(Engine *e, int action, int layout)
{
	int a;
	if (layout == 1) { /* a spec box first opens as T0; a changed layout moves it to T1 */
		specRequest(e, action, 0);
		if (stopped(e)) return;
	}
	while (!stopped(e)) {
		specRequest(e, action, layout);
		a = answer16(e);
		if (a == 1) return;
		if (a == 0) layout = !layout;
		else usleep(300000);
	}
}

static void inputBox(Engine *e)
{
	char text[64];
	begin(e, 7);
	putStr(e, ""); /* the unit, then the prompt */
	putStr(e, "Enter a number");
	if (notify(e) < 0 || answer16(e) != 4) return;
	snprintf(text, sizeof text, "Value entered: %d", (int)be32(e->buf + 6));
	message(e, 1, "Input box", text);
}

static void messageBox(Engine *e)
{
	unsigned char req[1] = { 0x04 }, r[256];
	begin(e, 6);
	put8(e, 3);
	put8(e, 0);
	put32(e, T_CLEAR_ASK);
	put32(e, T_CLEAR_TITLE);
	if (notify(e) < 0 || e->buf[4] != 2) return;
	if (vci(e, req, 1, r) > 0)
		message(e, 1, "Clear trouble codes", "Trouble codes cleared.");
	else
		message(e, 1, "Clear trouble codes", "No response from the vehicle interface.");
}

static void noButtonBox(Engine *e)
{
	unsigned char req[2] = { 0x09, 0x02 }, r[256];
	char text[64];
	int got;
	begin(e, 5);
	put32(e, T_WAIT_VIN);
	put32(e, T_WAIT_TITLE);
	if (notify(e) < 0) return;
	got = vci(e, req, 2, r);
	begin(e, 51);
	putStr(e, "Please wait");
	putStr(e, "Vehicle identification read.");
	if (notify(e) < 0) return;
	sleep(1);
	if (got >= 20)
		snprintf(text, sizeof text, "VIN: %.17s", r + 3);
	else
		snprintf(text, sizeof text, "No response from the vehicle interface.");
	message(e, 1, "Vehicle identification", text);
}

static void filePicker(Engine *e)
{
	char text[300];
	int n;
	begin(e, 35);
	put8(e, 0); put8(e, 0); put8(e, 0);
	putStr(e, strstr(workDir, "/jalbenor/") ? strstr(workDir, "/jalbenor/") : workDir); /* the app adds the storage root */
	if (notify(e) < 0) return;
	n = answer16(e);
	if (n == 0xFFFF || n == 0) return;
	snprintf(text, sizeof text, "Selected file: %.*s", n > 255 ? 255 : n, (char *)e->buf + 6);
	message(e, 1, "File picker", text);
}

/* Name of the first .DBD file in the work directory. */
static int findDbd(char *out, size_t n)
{
	DIR *d = opendir(workDir);
	struct dirent *de;
	int found = 0;
	if (!d) return 0;
	while ((de = readdir(d)) != NULL) {
		size_t l = strlen(de->d_name);
		if (l > 4 && strcasecmp(de->d_name + l - 4, ".DBD") == 0 && (!found || strcmp(de->d_name, out) < 0)) {
			snprintf(out, n, "%s", de->d_name);
			found = 1;
		}
	}
	closedir(d);
	return found;
}

JNIEXPORT jint JNICALL Java_com_ralbevex_diag_ndk_DiagnoseMainJni_DiagnoseMain(JNIEnv *env, jobject self, jstring cacheDir)
{
	Engine *e;
	char dbd[256];
	int choice, i;
	if (!findDbd(dbd, sizeof dbd)) return 0;
	e = calloc(1, sizeof *e);
	e->env = env;
	e->cls = (*env)->FindClass(env, "com/ralbevex/diag/ndk/cInvokeJava");
	if (e->cls == NULL) { free(e); return 0; }
	e->ask = (*env)->GetStaticMethodID(env, e->cls, "DiagNotifyWaitAnswer", "([B[B)I");
	e->wr = (*env)->GetStaticMethodID(env, e->cls, "WriteAndRead", "([BI[BII)I");
	e->jData = (*env)->NewByteArray(env, BUFSZ);
	e->jBuf = (*env)->NewByteArray(env, BUFSZ);

	begin(e, 26);
	putStr(e, dbd);
	notify(e);

	while (!stopped(e)) {
		begin(e, 1);
		put32(e, 0);
		put16(e, 11);
		put32(e, T_TITLE);
		for (i = T_DTC; i <= T_FILE; i++) put32(e, i);
		if (notify(e) < 0) break;
		choice = answer16(e);
		if (choice == 0xFFFF) break;
		switch (choice) {
		case 0: troubleCodes(e); break;
		case 1: dataStream(e); break;
		case 2: vwDataStream(e); break;
		case 3: activeTest(e); break;
		case 4: specBox(e, 36, 0); break;
		case 5: specBox(e, 37, 1); break;
		case 6: inputBox(e); break;
		case 7: messageBox(e); break;
		case 8: noButtonBox(e); break;
		case 9: filePicker(e); break;
		}
	}
	free(e);
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_ralbevex_diag_ndk_DiagnoseMainJni_GetDiagDebugInfo(JNIEnv *env, jobject self)
{
	char s[1200];
	snprintf(s, sizeof s, "stand-in engine: state %d, vehicle %d, work dir %s", stateCode, vehicleCode, workDir);
	return (*env)->NewStringUTF(env, s);
}
