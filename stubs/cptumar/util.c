/*
 * util.c - stand-in for the native Tumar CSP library "cptumar", written for the project's tests
 * and examples; not the real CSP, no GOST. Shared helpers: last error, byte buffers, records,
 * the algorithm table, the data folder, file I/O and small OpenSSL wrappers.
 */
#include "cptumar.h"

#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

static _Thread_local DWORD g_err;
pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

BOOL fail(DWORD err) { g_err = err; return 0; }
DWORD last_error(void) { return g_err; }

int blob_add(blob_t *b, const void *d, size_t n)
{
    BYTE *p = realloc(b->p, b->n + n + 1); /* +1: never a zero-size allocation */
    if (!p) return 0;
    if (n) memcpy(p + b->n, d, n);
    b->p = p;
    b->n += n;
    return 1;
}

int blob_set(blob_t *b, const void *d, size_t n) { blob_free(b); return blob_add(b, d, n); }

void blob_free(blob_t *b) { free(b->p); b->p = NULL; b->n = 0; }

int tlv_add(blob_t *b, int tag, const void *v, size_t n)
{
    BYTE h[5] = { (BYTE)tag, (BYTE)(n >> 24), (BYTE)(n >> 16), (BYTE)(n >> 8), (BYTE)n };
    return blob_add(b, h, 5) && blob_add(b, v, n);
}

int tlv_add_u32(blob_t *b, int tag, uint32_t v)
{
    BYTE x[4] = { (BYTE)(v >> 24), (BYTE)(v >> 16), (BYTE)(v >> 8), (BYTE)v };
    return tlv_add(b, tag, x, 4);
}

uint32_t get_be32(const BYTE *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

/* Next record from *p: 1 read, 0 at the end, -1 malformed. */
int tlv_next(const BYTE **p, const BYTE *end, int *tag, const BYTE **v, size_t *n)
{
    if (*p == end) return 0;
    if (end - *p < 5) return -1;
    size_t len = get_be32(*p + 1);
    if ((size_t)(end - *p - 5) < len) return -1;
    *tag = **p;
    *v = *p + 5;
    *n = len;
    *p += 5 + len;
    return 1;
}

/* Total length (header included) of the DER element at p, 0 if the header is unusable. */
size_t der_len(const BYTE *p)
{
    size_t n = p[1], hdr = 2;
    if (n & 0x80) {
        int k = n & 0x7F;
        if (k < 1 || k > 4) return 0;
        n = 0;
        for (int i = 0; i < k; i++) n = n << 8 | p[2 + i];
        hdr += k;
    }
    return hdr + n;
}

BOOL put_out(BYTE *out, DWORD *len, const void *src, size_t n)
{
    if (!len) return fail(NTE_BAD_DATA);
    if (out && *len < n) { *len = (DWORD)n; return fail(ERROR_MORE_DATA); }
    if (out && n) memcpy(out, src, n);
    *len = (DWORD)n;
    return 1;
}

const alg_t ALGS[] = {
    { "1.2.398.3.10.1.1.1.1.1", "EC 256/512 (GOST 34.310-2004/kz A)", 0x2A3A, 256, 512, 21 },
    { "1.2.398.3.10.1.1.1.1.2", "EC 256/512 (GOST 34.310-2004/kz B)", 0x2A40, 256, 512, 22 },
    { "1.2.398.3.10.1.1.1.1.3", "EC 256/512 (GOST 34.310-2004/kz C)", 0x2A41, 256, 512, 23 },
    { "1.2.398.3.10.1.1.2.1.1", "EC 256/512 (GOST 34.10-2015/kz A)", 0x2A4A, 256, 512, 0 },
    { "1.2.398.3.10.1.1.2.2.1", "EC 512/1024(GOST 34.10-2015/kz A)", 0x2A4C, 512, 1024, 0 },
    { "1.2.398.3.10.1.4.1.1.1", "EC 256/512 (GOST 34.10-2015/kz A/Xch)", 0xA055, 256, 512, 0 },
    { "1.2.398.3.10.1.4.1.2.1", "EC 512/1024(GOST 34.10-2015/kz A/Xhc)", 0xA04B, 512, 1024, 13 },
    { "1.3.6.1.4.1.6801.1.5.10", "EC 384/768 (FIPS PUB 180-2)", 0xAA3C, 384, 768, 28 },
    { "1.3.6.1.4.1.6801.1.5.11", "EC 521/1042(FIPS PUB 180-2)", 0xAA3D, 521, 1042, 30 },
    { "1.3.6.1.4.1.6801.1.5.12", "EC 160/320 ", 0xAA3E, 160, 320, 15 },
    { "1.3.6.1.4.1.6801.1.5.13", "EC 192/384 (FIPS PUB 180-2)", 0xAA3F, 192, 384, 16 },
    { "1.3.6.1.4.1.6801.1.5.14", "EC 256/512 (GOST 34.310-2004 B)", 0xAA40, 256, 512, 22 },
    { "1.3.6.1.4.1.6801.1.5.15", "EC 256/512 (GOST 34.310-2004 C)", 0xAA41, 256, 512, 23 },
    { "1.3.6.1.4.1.6801.1.5.16", "EC 224/448 (FIPS PUB 180-2)", 0xAA49, 224, 448, 17 },
    { "1.3.6.1.4.1.6801.1.5.17", "EC 512/1024(GOST 34.10-2012 A)", 0xAA4C, 512, 1024, 0 },
    { "1.3.6.1.4.1.6801.1.5.18", "EC 512/1024(GOST 34.10-2012 B)", 0xAA4D, 512, 1024, 0 },
    { "1.3.6.1.4.1.6801.1.5.21", "RSA 1536", 0xA451, 1536, 1536, 42 },
    { "1.3.6.1.4.1.6801.1.5.22", "RSA 2048", 0xA452, 2048, 2048, 43 },
    { "1.3.6.1.4.1.6801.1.5.23", "RSA 3072", 0xA453, 3072, 3072, 44 },
    { "1.3.6.1.4.1.6801.1.5.24", "RSA 4096", 0xA454, 4096, 4096, 45 },
    { "1.3.6.1.4.1.6801.1.5.8", "EC 256/512 (GOST 34.310-2004 A)", 0xAA3A, 256, 512, 21 },
    { "1.3.6.1.4.1.6801.1.5.9", "EC 256/512 (FIPS PUB 180-2)", 0xAA3B, 256, 512, 27 },
    { "1.3.6.1.4.1.6801.1.8.10", "EC 384/768 (FIPS PUB 180-2/Xch)", 0xA047, 384, 768, 31 },
    { "1.3.6.1.4.1.6801.1.8.11", "EC 512/1024(GOST 34.10-2012 A/Xhc)", 0xA04E, 512, 1024, 0 },
    { "1.3.6.1.4.1.6801.1.8.12", "EC 512/1024(GOST 34.10-2012 B/Xhc)", 0xA04F, 512, 1024, 0 },
    { "1.3.6.1.4.1.6801.1.8.15", "EC 521/1042(FIPS PUB 180-2/Xch)", 0xA048, 521, 1042, 32 },
    { "1.3.6.1.4.1.6801.1.8.21", "RSA 1536 (Xch)", 0xA051, 1536, 1536, 52 },
    { "1.3.6.1.4.1.6801.1.8.22", "RSA 2048 (Xch)", 0xA052, 2048, 2048, 53 },
    { "1.3.6.1.4.1.6801.1.8.23", "RSA 3072 (Xch)", 0xA053, 3072, 3072, 54 },
    { "1.3.6.1.4.1.6801.1.8.24", "RSA 4096 (Xch)", 0xA054, 4096, 4096, 55 },
    { "1.3.6.1.4.1.6801.1.8.8", "EC 256/512 (GOST 34.310-2004 A/Xch)", 0xA045, 256, 512, 24 },
    { "1.3.6.1.4.1.6801.1.8.9", "EC 256/512 (FIPS PUB 180-2/Xch)", 0xA049, 256, 512, 33 },
};
const int NALGS = sizeof ALGS / sizeof ALGS[0];

const alg_t *alg_by_id(DWORD id)
{
    for (int i = 0; i < NALGS; i++)
        if (ALGS[i].id == id) return &ALGS[i];
    return NULL;
}

const alg_t *alg_by_oid(const char *oid)
{
    for (int i = 0; i < NALGS; i++)
        if (!strcmp(ALGS[i].oid, oid)) return &ALGS[i];
    return NULL;
}

/* mkdir -p */
static int make_dirs(char *path)
{
    for (char *s = path + 1; *s; s++) {
        if (*s != '/') continue;
        *s = 0;
        int bad = mkdir(path, 0700) && errno != EEXIST;
        *s = '/';
        if (bad) return 0;
    }
    return !mkdir(path, 0700) || errno == EEXIST;
}

/* "$CPTUMAR_HOME/sub" (default $HOME/.cptumar); the data folder, and sub too when it is a
 * folder (is_dir), are created on demand. */
BOOL home_path(char *out, size_t cap, const char *sub, int is_dir)
{
    const char *env = getenv("CPTUMAR_HOME"), *home = getenv("HOME");
    char dir[1024];
    int n = env && *env ? snprintf(dir, sizeof dir, "%s", env)
          : home ? snprintf(dir, sizeof dir, "%s/.cptumar", home) : -1;
    if (n < 0 || n >= (int)sizeof dir || !make_dirs(dir)) return fail(NTE_FAIL);
    n = snprintf(out, cap, "%s/%s", dir, sub);
    if (n < 0 || (size_t)n >= cap || (is_dir && !make_dirs(out))) return fail(NTE_FAIL);
    return 1;
}

int read_file(const char *path, blob_t *out)
{
    FILE *f = fopen(path, "rb");
    if (!f) return errno == ENOENT ? 0 : -1;
    BYTE buf[4096];
    size_t n;
    int ok = 1;
    while (ok && (n = fread(buf, 1, sizeof buf, f)) > 0) ok = blob_add(out, buf, n);
    ok = ok && !ferror(f);
    fclose(f);
    return ok ? 1 : -1;
}

/* Writes through a temporary file and a rename, so readers never see half a file. */
BOOL write_file(const char *path, const blob_t *data)
{
    char tmp[1100];
    if (snprintf(tmp, sizeof tmp, "%s.tmp", path) >= (int)sizeof tmp) return fail(NTE_FAIL);
    FILE *f = fopen(tmp, "wb");
    if (!f) return fail(NTE_FAIL);
    int ok = fwrite(data->p, 1, data->n, f) == data->n;
    ok = !fclose(f) && ok && !rename(tmp, path);
    if (!ok) remove(tmp);
    return ok || fail(NTE_FAIL);
}

int aes_cbc(int enc, const BYTE key[32], const BYTE iv[16], const BYTE *in, size_t n, BYTE *out, size_t *outn)
{
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    int a = 0, b = 0;
    int ok = x && EVP_CipherInit_ex(x, EVP_aes_256_cbc(), NULL, key, iv, enc)
          && EVP_CipherUpdate(x, out, &a, in, (int)n) && EVP_CipherFinal_ex(x, out + a, &b);
    EVP_CIPHER_CTX_free(x);
    *outn = (size_t)a + b;
    return ok;
}

int spki_der(EVP_PKEY *k, blob_t *out)
{
    BYTE *d = NULL;
    int n = i2d_PUBKEY(k, &d);
    int ok = n > 0 && blob_set(out, d, n);
    OPENSSL_free(d);
    return ok;
}

int spki_hash(EVP_PKEY *k, BYTE out[32])
{
    blob_t d = { 0 };
    int ok = spki_der(k, &d) && SHA256(d.p, d.n, out);
    blob_free(&d);
    return ok;
}
