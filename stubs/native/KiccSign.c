/*
 * Stand-in for the KICC signature codec native library KiccSign (a vendor codec that can't be had
 * here): a JNI library for kicc.module.KiccSignModule that turns the 1-bit signature BMP into
 * "sign data" computed from its pixels. It implements only the method the app calls:
 *
 *   public static native byte[] KiccBmpToSign(String Bmpfilename, String EncData, String EncKey);
 *
 * Arguments, as MainActivityScreen passes them:
 *   Bmpfilename  the file name, e.g. "sign.bmp"
 *   EncData      the CAT's TID; not used here (the stand-in encrypts nothing)
 *   EncKey       the folder the file lies in, e.g. "/sdcard/melvatec/"
 * The file read is EncKey + Bmpfilename.
 *
 * Input: an uncompressed 1-bit BMP (BITMAPINFOHEADER or larger), as KiccSaveBmp.Image2Kiccbmp
 * writes it: 128x64, 1086 bytes, pixel data at offset 62, rows bottom-up, 16 bytes a row, leftmost
 * pixel in the top bit, colour table entry 0 black and entry 1 white (so bit 1 = bright pixel).
 * Other sizes are read too.
 *
 * Result: the ASCII bytes "<len>|<data>", where
 *   data  the pixels as uppercase hexadecimal, two digits per byte: rows from top to bottom,
 *         (width + 7) / 8 bytes a row, leftmost pixel in the top bit, bit 1 = ink (colour-table
 *         entry 0, black), unused bits at the end of a row 0. For the 128x64 signature: 1024 bytes, 2048 hex digits, the
 *         same bytes KiccSaveBmp.Image2RawData1024 gives for the same bitmap.
 *   len   the number of bytes of data (hex digits), in decimal without padding ("2048").
 * The caller splits the result on '|', pads len to 4 digits and copies len bytes of data.
 *
 * On a missing, unreadable or unsupported file the result is "0|": a length
 * of 0 and empty data, which the caller's split gives as the two fields "0" and "" (a NULL result
 * would make Utils.split throw). The result is NULL only when Java cannot allocate the array.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_FILE_SIZE (16L * 1024 * 1024)
#define MAX_SIDE 8192

static unsigned long le16(const unsigned char *p)
{
    return (unsigned long)p[0] | ((unsigned long)p[1] << 8);
}

static unsigned long le32(const unsigned char *p)
{
    return (unsigned long)p[0] | ((unsigned long)p[1] << 8) | ((unsigned long)p[2] << 16)
           | ((unsigned long)p[3] << 24);
}

/* Reads the whole file into a malloc'ed buffer; NULL on failure. */
static unsigned char *read_file(const char *path, long *size)
{
    FILE *f = fopen(path, "rb");
    unsigned char *buf = NULL;
    long cap = 0, len = 0;
    int failed = 0;

    if (f == NULL)
        return NULL;
    for (;;) {
        size_t n;
        if (len == cap) {
            unsigned char *nb;
            if (cap > MAX_FILE_SIZE) {
                failed = 1; /* too big */
                break;
            }
            cap = cap ? cap * 2 : 4096;
            if (cap > MAX_FILE_SIZE + 1)
                cap = MAX_FILE_SIZE + 1;
            nb = realloc(buf, (size_t)cap);
            if (nb == NULL) {
                failed = 1;
                break;
            }
            buf = nb;
        }
        n = fread(buf + len, 1, (size_t)(cap - len), f);
        if (n == 0)
            break;
        len += (long)n;
    }
    if (failed || ferror(f) || len > MAX_FILE_SIZE) {
        fclose(f);
        free(buf);
        return NULL;
    }
    fclose(f);
    *size = len;
    return buf;
}

/*
 * Decodes a 1-bit BMP into ink bits, top row first, (width + 7) / 8 bytes a row, bit 1 = ink.
 * Returns a malloc'ed buffer and its length, or NULL when the file is no such BMP.
 */
static unsigned char *bmp_to_ink(const unsigned char *f, long size, long *out_len)
{
    unsigned long offset, info_size, planes, bpp, compression, width, rows;
    long stride, row_bytes, y;
    unsigned char *out;

    if (size < 54 || f[0] != 'B' || f[1] != 'M')
        return NULL;
    offset = le32(f + 10);
    info_size = le32(f + 14);
    if (info_size < 40 || 14 + info_size > (unsigned long)size)
        return NULL;
    width = le32(f + 18);
    rows = le32(f + 22);
    planes = le16(f + 26);
    bpp = le16(f + 28);
    compression = le32(f + 30);
    if (planes != 1 || bpp != 1 || compression != 0)
        return NULL;
    if (width == 0 || width > MAX_SIDE || rows == 0 || rows > MAX_SIDE)
        return NULL;
    stride = ((width + 31) / 32) * 4;
    row_bytes = (width + 7) / 8;
    if (offset > (unsigned long)size || (unsigned long)stride * (unsigned long)rows > (unsigned long)size - offset)
        return NULL;

    out = malloc((size_t)(row_bytes * rows));
    if (out == NULL)
        return NULL;
    for (y = 0; y < (long)rows; y++) {
        const unsigned char *src = f + offset + ((long)rows - 1 - y) * stride;
        unsigned char *dst = out + y * row_bytes;
        long x;
        for (x = 0; x < row_bytes; x++) {
            unsigned char b = (unsigned char)~src[x];
            long used = (long)width - x * 8;
            if (used < 8)
                b &= (unsigned char)(0xFF << (8 - used));
            dst[x] = b;
        }
    }
    *out_len = row_bytes * rows;
    return out;
}

static jbyteArray to_java(JNIEnv *env, const char *bytes, size_t len)
{
    jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
    if (array == NULL)
        return NULL;
    (*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)bytes);
    return array;
}

static jbyteArray empty_result(JNIEnv *env)
{
    return to_java(env, "0|", 2);
}

/* folder + name; malloc'ed. */
static char *join_path(const char *folder, const char *name)
{
    size_t fl = strlen(folder), nl = strlen(name);
    char *path = malloc(fl + nl + 1);
    if (path == NULL)
        return NULL;
    memcpy(path, folder, fl);
    memcpy(path + fl, name, nl + 1);
    return path;
}

JNIEXPORT jbyteArray JNICALL Java_kicc_module_KiccSignModule_KiccBmpToSign(JNIEnv *env, jclass cls,
        jstring bmp_filename, jstring enc_data, jstring enc_key)
{
    static const char hex[] = "0123456789ABCDEF";
    const char *name, *folder;
    char *path;
    unsigned char *file, *ink;
    long file_size = 0, ink_len = 0, i;
    char *result;
    int head;
    jbyteArray array;

    (void)cls;
    (void)enc_data; /* the TID: the stand-in encrypts nothing */

    name = (*env)->GetStringUTFChars(env, bmp_filename, NULL);
    if (name == NULL)
        return NULL; /* OutOfMemoryError pending */
    folder = (*env)->GetStringUTFChars(env, enc_key, NULL);
    if (folder == NULL) {
        (*env)->ReleaseStringUTFChars(env, bmp_filename, name);
        return NULL;
    }
    path = join_path(folder, name);
    (*env)->ReleaseStringUTFChars(env, bmp_filename, name);
    (*env)->ReleaseStringUTFChars(env, enc_key, folder);
    if (path == NULL)
        return empty_result(env);

    file = read_file(path, &file_size);
    free(path);
    if (file == NULL)
        return empty_result(env);
    ink = bmp_to_ink(file, file_size, &ink_len);
    free(file);
    if (ink == NULL)
        return empty_result(env);

    /* "<len>|" then two hex digits a byte */
    result = malloc((size_t)ink_len * 2 + 32);
    if (result == NULL) {
        free(ink);
        return empty_result(env);
    }
    head = snprintf(result, 32, "%ld|", ink_len * 2);
    for (i = 0; i < ink_len; i++) {
        result[head + 2 * i] = hex[ink[i] >> 4];
        result[head + 2 * i + 1] = hex[ink[i] & 0x0F];
    }
    free(ink);
    array = to_java(env, result, (size_t)head + (size_t)ink_len * 2);
    free(result);
    return array;
}
