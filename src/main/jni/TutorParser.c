/*
 * libTutorParser: the natives of com.dralatro.parser.TutorParser.
 *
 * Book file layout (all integers little-endian, read byte by byte; text is UTF-16LE; a "block"
 * is [i32 nbytes][nbytes of data]; every address is an absolute file offset unless marked "rel",
 * which means relative to the start of the sect record it belongs to):
 *   0x07 u8 grade, 0x10 14-byte publish info (u16 subject first), 0x2C i32 data version,
 *   0x40 -> info text block, 0x44 -> [4 bytes][66 bytes MD5 chars], 0x60 -> JSON text block or 0
 *   (these are read by the Java side);
 *   0x48 -> title text block, 0x4C -> cover block (PNG/JPEG) or 0, 0x50 -> book sound block or 0,
 *   0x54 -> root sect.
 * Sect record: +0 i32 dataSize, +4 u16 type, +6 u16 moduleId, +8 i32 subSectTable (rel, 0 none),
 *   +12 i32 sound block (abs, 0 none), +16 i32 content block (rel, 0 none), +20 u16 time,
 *   +22 u16 mark, +24 i32 question table (rel, 0 none), +28 i32 question-type table (abs),
 *   +32 i32 nameSize (bytes), +36 name (UTF-16LE). getSect returns these values unchanged.
 * Sub-sect table: [i32 count] then count x {i32 child sect (abs), u16 level, u16 clickable}.
 *   Catalog mode 1 lists the root's table, modes 2 and 3 the table of the sect at the address
 *   given; a row takes type, module, dataSize and name from its child sect.
 * Question table: [i32 n] then n x 24-byte records {i32 qstAdr (relative to the table), i32 qstSize,
 *   i32 ansSize, i32 explainSize, i16 type, i16 mark, i32 reserve}, then the texts.
 * Byte counts: readBytes/readChars/readShorts take a byte count and give null for a negative
 * offset or length or a range past the end of the file.
 * getBrainsContent gives the chars of a sect's content block; getExamInfo gives the records of a
 * sect's question table (1..198 questions) as TutorQstInfo; its superAdr and superStat are unused.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

#define SECT_HEAD 36
#define MAX_ROWS 4096
#define MAX_QST 198

typedef struct {
	FILE *f;
	long len;
} book_t;

static int book_open(JNIEnv *env, jstring jpath, book_t *b)
{
	const char *p;
	if (jpath == NULL)
		return -1;
	p = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (p == NULL)
		return -1;
	b->f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, p);
	if (b->f == NULL)
		return -1;
	if (fseek(b->f, 0, SEEK_END) != 0 || (b->len = ftell(b->f)) < 0) {
		fclose(b->f);
		return -1;
	}
	return 0;
}

static int book_read(book_t *b, long off, long n, unsigned char *buf)
{
	if (off < 0 || n < 0 || off > b->len || n > b->len - off)
		return -1;
	if (n == 0)
		return 0;
	if (fseek(b->f, off, SEEK_SET) != 0)
		return -1;
	return fread(buf, 1, (size_t)n, b->f) == (size_t)n ? 0 : -1;
}

/* n bytes at off in a new buffer (at least 1 byte long), or NULL */
static unsigned char *book_read_new(book_t *b, long off, long n)
{
	unsigned char *buf;
	if (off < 0 || n < 0 || off > b->len || n > b->len - off)
		return NULL;
	buf = malloc(n > 0 ? (size_t)n : 1);
	if (buf != NULL && book_read(b, off, n, buf) != 0) {
		free(buf);
		buf = NULL;
	}
	return buf;
}

static int le16(const unsigned char *p)
{
	return p[0] | (p[1] << 8);
}

static int32_t le32(const unsigned char *p)
{
	return (int32_t)((uint32_t)p[0] | ((uint32_t)p[1] << 8) | ((uint32_t)p[2] << 16)
			| ((uint32_t)p[3] << 24));
}

static int book_i32(book_t *b, long off, int32_t *v)
{
	unsigned char t[4];
	if (book_read(b, off, 4, t) != 0)
		return -1;
	*v = le32(t);
	return 0;
}

/* the 11 head fields of the sect at adr, in TutorSect order */
static int book_sect(book_t *b, long adr, jint f[11])
{
	unsigned char h[SECT_HEAD];
	if (book_read(b, adr, SECT_HEAD, h) != 0)
		return -1;
	f[0] = le32(h);
	f[1] = le16(h + 4);
	f[2] = le16(h + 6);
	f[3] = le32(h + 8);
	f[4] = le32(h + 12);
	f[5] = le32(h + 16);
	f[6] = le16(h + 20);
	f[7] = le16(h + 22);
	f[8] = le32(h + 24);
	f[9] = le32(h + 28);
	f[10] = le32(h + 32);
	return 0;
}

static jbyteArray bytes_at(JNIEnv *env, book_t *b, long off, long n)
{
	jbyteArray arr = NULL;
	unsigned char *buf = book_read_new(b, off, n);
	if (buf != NULL) {
		arr = (*env)->NewByteArray(env, (jsize)n);
		if (arr != NULL)
			(*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)buf);
		free(buf);
	}
	return arr;
}

/* n bytes at off as n/2 UTF-16LE units, or NULL; *count gets the unit count */
static jchar *units_at(book_t *b, long off, long n, jsize *count)
{
	jsize i, c;
	jchar *u;
	unsigned char *buf = book_read_new(b, off, n);
	if (buf == NULL)
		return NULL;
	c = (jsize)(n / 2);
	u = malloc(sizeof(jchar) * (c > 0 ? c : 1));
	if (u != NULL)
		for (i = 0; i < c; i++)
			u[i] = (jchar)le16(buf + 2 * i);
	free(buf);
	*count = c;
	return u;
}

static jcharArray chars_at(JNIEnv *env, book_t *b, long off, long n)
{
	jsize c;
	jcharArray arr = NULL;
	jchar *u = units_at(b, off, n, &c);
	if (u != NULL) {
		arr = (*env)->NewCharArray(env, c);
		if (arr != NULL)
			(*env)->SetCharArrayRegion(env, arr, 0, c, u);
		free(u);
	}
	return arr;
}

/* the block whose pointer is at header offset ptr: data offset and length; -1 if absent */
static int header_block(book_t *b, long ptr, long *off, long *n)
{
	int32_t adr, len;
	if (book_i32(b, ptr, &adr) != 0 || adr == 0 || book_i32(b, adr, &len) != 0)
		return -1;
	if (len < 0 || (long)adr + 4 > b->len || len > b->len - ((long)adr + 4))
		return -1;
	*off = (long)adr + 4;
	*n = len;
	return 0;
}

static jbyteArray header_bytes(JNIEnv *env, jstring path, long ptr)
{
	book_t b;
	long off, n;
	jbyteArray arr = NULL;
	if (book_open(env, path, &b) != 0)
		return NULL;
	if (header_block(&b, ptr, &off, &n) == 0)
		arr = bytes_at(env, &b, off, n);
	fclose(b.f);
	return arr;
}

JNIEXPORT jint JNICALL Java_com_dralatro_parser_TutorParser_getSubjectNative(JNIEnv *env,
		jclass cls, jstring path)
{
	book_t b;
	unsigned char t[2];
	jint subject = -1;
	if (book_open(env, path, &b) != 0)
		return -1;
	if (book_read(&b, 0x10, 2, t) == 0)
		subject = le16(t);
	fclose(b.f);
	return subject;
}

JNIEXPORT jbyteArray JNICALL Java_com_dralatro_parser_TutorParser_getBookCoverNative(JNIEnv *env,
		jclass cls, jstring path)
{
	return header_bytes(env, path, 0x4C);
}

JNIEXPORT jbyteArray JNICALL Java_com_dralatro_parser_TutorParser_getBookSoundNative(JNIEnv *env,
		jclass cls, jstring path)
{
	return header_bytes(env, path, 0x50);
}

JNIEXPORT jstring JNICALL Java_com_dralatro_parser_TutorParser_getFileTitleNative(JNIEnv *env,
		jclass cls, jstring path)
{
	book_t b;
	long off, n;
	jsize c;
	jchar *u = NULL;
	jstring title = NULL;
	if (book_open(env, path, &b) != 0)
		return NULL;
	if (header_block(&b, 0x48, &off, &n) == 0)
		u = units_at(&b, off, n, &c);
	fclose(b.f);
	if (u != NULL) {
		while (c > 0 && u[c - 1] == 0)
			c--;
		title = (*env)->NewString(env, u, c);
		free(u);
	}
	return title;
}

static void set_array(JNIEnv *env, jclass cls, jobject obj, const char *name, const char *sig,
		jsize n, const void *data)
{
	jobject arr = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
	switch (sig[1]) {
	case 'S':
		(*env)->SetShortArrayRegion(env, arr, 0, n, data);
		break;
	case 'I':
		(*env)->SetIntArrayRegion(env, arr, 0, n, data);
		break;
	case 'Z':
		(*env)->SetBooleanArrayRegion(env, arr, 0, n, data);
		break;
	default:
		(*env)->SetCharArrayRegion(env, arr, 0, n, data);
	}
	(*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT jobject JNICALL Java_com_dralatro_parser_TutorParser_parserCatalogNative(JNIEnv *env,
		jclass cls, jstring path, jint appType, jint mode, jint sectAdr)
{
	book_t b;
	int32_t parent, count = 0, i;
	jint head[11];
	unsigned char *table = NULL;
	jshort *type = NULL, *module = NULL;
	jint *level = NULL, *textOff = NULL, *size = NULL, *adr = NULL;
	jboolean *click = NULL;
	jchar *text = NULL;
	jsize chars = 0;
	jobject cat = NULL;

	if (mode < 1 || mode > 3 || book_open(env, path, &b) != 0)
		return NULL;
	if (mode == 1) {
		if (book_i32(&b, 0x54, &parent) != 0)
			goto out;
	} else {
		parent = sectAdr;
	}
	if (book_sect(&b, parent, head) != 0 || head[3] == 0
			|| book_i32(&b, (long)parent + head[3], &count) != 0 || count <= 0 || count > MAX_ROWS)
		goto out;
	table = book_read_new(&b, (long)parent + head[3] + 4, (long)count * 8);
	type = malloc(sizeof(jshort) * count);
	module = malloc(sizeof(jshort) * count);
	level = malloc(sizeof(jint) * count);
	textOff = malloc(sizeof(jint) * count);
	size = malloc(sizeof(jint) * count);
	adr = malloc(sizeof(jint) * count);
	click = malloc(sizeof(jboolean) * count);
	if (!table || !type || !module || !level || !textOff || !size || !adr || !click)
		goto out;
	for (i = 0; i < count; i++) {
		const unsigned char *e = table + 8 * i;
		adr[i] = le32(e);
		level[i] = le16(e + 4);
		click[i] = le16(e + 6) != 0 ? JNI_TRUE : JNI_FALSE;
		if (book_sect(&b, adr[i], head) != 0 || head[10] < 0 || head[10] > b.len)
			goto out;
		size[i] = head[0];
		type[i] = (jshort)head[1];
		module[i] = (jshort)head[2];
		textOff[i] = chars;
		chars += head[10] / 2;
	}
	text = malloc(sizeof(jchar) * (chars > 0 ? chars : 1));
	if (text == NULL)
		goto out;
	for (i = 0; i < count; i++) {
		jsize c;
		jchar *u;
		if (book_sect(&b, adr[i], head) != 0)
			goto out;
		u = units_at(&b, (long)adr[i] + SECT_HEAD, head[10], &c);
		if (u == NULL)
			goto out;
		for (c = 0; c < head[10] / 2; c++)
			text[textOff[i] + c] = u[c];
		free(u);
	}
	{
		jclass cc = (*env)->FindClass(env, "com/dralatro/parser/TutorCatalog");
		if (cc == NULL)
			goto out;
		cat = (*env)->NewObject(env, cc, (*env)->GetMethodID(env, cc, "<init>", "(II)V"), count, chars);
		if (cat != NULL) {
			set_array(env, cc, cat, "mType", "[S", count, type);
			set_array(env, cc, cat, "mModuleId", "[S", count, module);
			set_array(env, cc, cat, "mLevel", "[I", count, level);
			set_array(env, cc, cat, "mTextOffset", "[I", count, textOff);
			set_array(env, cc, cat, "mSectSize", "[I", count, size);
			set_array(env, cc, cat, "mSectAdr", "[I", count, adr);
			set_array(env, cc, cat, "mClickable", "[Z", count, click);
			set_array(env, cc, cat, "mTextBuf", "[C", chars, text);
		}
	}
out:
	fclose(b.f);
	free(table);
	free(type);
	free(module);
	free(level);
	free(textOff);
	free(size);
	free(adr);
	free(click);
	free(text);
	return cat;
}

JNIEXPORT jbyteArray JNICALL Java_com_dralatro_parser_TutorParser_readBytesNative(JNIEnv *env,
		jclass cls, jstring path, jint off, jint n)
{
	book_t b;
	jbyteArray arr;
	if (book_open(env, path, &b) != 0)
		return NULL;
	arr = bytes_at(env, &b, off, n);
	fclose(b.f);
	return arr;
}

JNIEXPORT jcharArray JNICALL Java_com_dralatro_parser_TutorParser_readCharsNative(JNIEnv *env,
		jclass cls, jstring path, jint off, jint n)
{
	book_t b;
	jcharArray arr;
	if (book_open(env, path, &b) != 0)
		return NULL;
	arr = chars_at(env, &b, off, n);
	fclose(b.f);
	return arr;
}

/* n bytes at off as n/2 little-endian shorts, or NULL */
static jshortArray shorts_at(JNIEnv *env, book_t *b, long off, long n)
{
	jsize c;
	jshortArray arr = NULL;
	jchar *u = units_at(b, off, n, &c);
	if (u != NULL) {
		arr = (*env)->NewShortArray(env, c);
		if (arr != NULL)
			(*env)->SetShortArrayRegion(env, arr, 0, c, (const jshort *)u);
		free(u);
	}
	return arr;
}

JNIEXPORT jshortArray JNICALL Java_com_dralatro_parser_TutorParser_readShortsNative(JNIEnv *env,
		jclass cls, jstring path, jint off, jint n)
{
	book_t b;
	jshortArray arr;
	if (book_open(env, path, &b) != 0)
		return NULL;
	arr = shorts_at(env, &b, off, n);
	fclose(b.f);
	return arr;
}

JNIEXPORT jcharArray JNICALL Java_com_dralatro_parser_TutorParser_getBrainsContentNative(JNIEnv *env,
		jclass cls, jstring path, jint sectAdr)
{
	book_t b;
	jint head[11];
	int32_t n;
	jcharArray arr = NULL;
	if (book_open(env, path, &b) != 0)
		return NULL;
	if (book_sect(&b, sectAdr, head) == 0 && head[5] != 0
			&& book_i32(&b, (long)sectAdr + head[5], &n) == 0)
		arr = chars_at(env, &b, (long)sectAdr + head[5] + 4, n);
	fclose(b.f);
	return arr;
}

JNIEXPORT jobject JNICALL Java_com_dralatro_parser_TutorParser_getSectNative(JNIEnv *env,
		jclass cls, jstring path, jint sectAdr)
{
	book_t b;
	jint head[11];
	int ok;
	jclass sc;
	jintArray arr;
	if (book_open(env, path, &b) != 0)
		return NULL;
	ok = book_sect(&b, sectAdr, head) == 0;
	fclose(b.f);
	if (!ok || (sc = (*env)->FindClass(env, "com/dralatro/parser/TutorSect")) == NULL
			|| (arr = (*env)->NewIntArray(env, 11)) == NULL)
		return NULL;
	(*env)->SetIntArrayRegion(env, arr, 0, 11, head);
	return (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "([I)V"), arr);
}

JNIEXPORT jobject JNICALL Java_com_dralatro_parser_TutorParser_getExamInfoNative(JNIEnv *env,
		jclass cls, jstring path, jint sectAdr, jint superAdr, jint superStat)
{
	book_t b;
	jint head[11];
	int32_t n;
	jclass qc;
	jshortArray arr = NULL;
	if (book_open(env, path, &b) != 0)
		return NULL;
	if (book_sect(&b, sectAdr, head) == 0 && head[8] != 0
			&& book_i32(&b, (long)sectAdr + head[8], &n) == 0 && n > 0 && n <= MAX_QST)
		arr = shorts_at(env, &b, (long)sectAdr + head[8] + 4, (long)n * 24);
	fclose(b.f);
	if (arr == NULL || (qc = (*env)->FindClass(env, "com/dralatro/parser/TutorQstInfo")) == NULL)
		return NULL;
	return (*env)->NewObject(env, qc, (*env)->GetMethodID(env, qc, "<init>", "([S)V"), arr);
}
