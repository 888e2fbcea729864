/*
 * libTrainParser: the natives of com.dralatro.parser.TrainParser.
 *
 * Companion files (.ftl 五三全解, .fte 五三全练) share the book header (see TutorParser.c); all
 * integers are little-endian and read byte by byte, text is UTF-16LE.
 *   0x5C u16 kind: 40 + readerType, that is 40 (TutorConstant.DATA_TYPE_TRAIN_STUDY) for a .ftl
 *        file (readerType 0) and 41 (DATA_TYPE_TRAIN_EXERCISE) for a .fte file (readerType 1).
 *        A tutor book holds 0 there.
 *   0x60 i32 -> [i32 nbytes][serial, UTF-16LE] (read by the Java side).
 * searchCheckNative gives 1 when the kind matches the reader type, 0 when it does not, -1 when the
 * file cannot be opened or is too short; its two list arguments are unused.
 * simpleReadNative / simpleReadNativeEx read like TutorParser's readBytes / readChars: a byte count,
 * null for a negative offset or length or a range past the end of the file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define KIND_OFFSET 0x5C
#define KIND_BASE 40

static FILE *open_file(JNIEnv *env, jstring jpath, long *len)
{
	const char *p;
	FILE *f;
	if (jpath == NULL)
		return NULL;
	p = (*env)->GetStringUTFChars(env, jpath, NULL);
	if (p == NULL)
		return NULL;
	f = fopen(p, "rb");
	(*env)->ReleaseStringUTFChars(env, jpath, p);
	if (f != NULL && (fseek(f, 0, SEEK_END) != 0 || (*len = ftell(f)) < 0)) {
		fclose(f);
		f = NULL;
	}
	return f;
}

/* n bytes at off in a new buffer (at least 1 byte long), or NULL */
static unsigned char *read_new(JNIEnv *env, jstring path, jint off, jint n)
{
	long len;
	unsigned char *buf = NULL;
	FILE *f = open_file(env, path, &len);
	if (f == NULL)
		return NULL;
	if (off >= 0 && n >= 0 && off <= len && n <= len - off && fseek(f, off, SEEK_SET) == 0) {
		buf = malloc(n > 0 ? (size_t)n : 1);
		if (buf != NULL && n > 0 && fread(buf, 1, (size_t)n, f) != (size_t)n) {
			free(buf);
			buf = NULL;
		}
	}
	fclose(f);
	return buf;
}

JNIEXPORT jint JNICALL Java_com_dralatro_parser_TrainParser_searchCheckNative(JNIEnv *env,
		jclass cls, jstring path, jint readerType, jint loadParamList, jint deleteParamList)
{
	unsigned char *k = read_new(env, path, KIND_OFFSET, 2);
	int kind;
	if (k == NULL)
		return -1;
	kind = k[0] | (k[1] << 8);
	free(k);
	return kind == KIND_BASE + readerType ? 1 : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_dralatro_parser_TrainParser_simpleReadNative(JNIEnv *env,
		jclass cls, jstring path, jint off, jint n)
{
	jbyteArray arr = NULL;
	unsigned char *buf = read_new(env, path, off, n);
	if (buf != NULL) {
		arr = (*env)->NewByteArray(env, n);
		if (arr != NULL)
			(*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)buf);
		free(buf);
	}
	return arr;
}

JNIEXPORT jcharArray JNICALL Java_com_dralatro_parser_TrainParser_simpleReadNativeEx(JNIEnv *env,
		jclass cls, jstring path, jint off, jint n)
{
	jcharArray arr = NULL;
	jchar *u;
	jsize i, c = n / 2;
	unsigned char *buf = read_new(env, path, off, n);
	if (buf == NULL)
		return NULL;
	u = malloc(sizeof(jchar) * (c > 0 ? c : 1));
	if (u != NULL) {
		for (i = 0; i < c; i++)
			u[i] = (jchar)(buf[2 * i] | (buf[2 * i + 1] << 8));
		arr = (*env)->NewCharArray(env, c);
		if (arr != NULL)
			(*env)->SetCharArrayRegion(env, arr, 0, c, u);
		free(u);
	}
	free(buf);
	return arr;
}
