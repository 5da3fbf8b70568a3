/*
 * cptumar.h - stand-in for the native Tumar CSP library "cptumar", written for the project's
 * tests and examples. It is not the real CSP and implements no GOST: every asymmetric key is
 * RSA-2048, hashes are SHA-1/SHA-256/SHA-512 and symmetric keys AES-256-CBC (OpenSSL libcrypto).
 * This header holds the types and helpers shared by the source files.
 */
#ifndef CPTUMAR_H
#define CPTUMAR_H

#define _POSIX_C_SOURCE 200809L /* gmtime_r */

#include <stddef.h>
#include <stdint.h>
#include <pthread.h>
#include <stdatomic.h>
#include <openssl/evp.h>

typedef int BOOL;
typedef uint32_t DWORD;
typedef uint8_t BYTE;

#define CPAPI __attribute__((visibility("default")))

/* Windows CryptoAPI error numbers */
#define NTE_BAD_UID         0x80090001u
#define NTE_BAD_HASH        0x80090002u
#define NTE_BAD_KEY         0x80090003u
#define NTE_BAD_DATA        0x80090005u
#define NTE_BAD_SIGNATURE   0x80090006u
#define NTE_BAD_ALGID       0x80090008u
#define NTE_BAD_FLAGS       0x80090009u
#define NTE_BAD_TYPE        0x8009000Au
#define NTE_BAD_HASH_STATE  0x8009000Cu
#define NTE_NO_KEY          0x8009000Du
#define NTE_EXISTS          0x8009000Fu
#define NTE_NOT_FOUND       0x80090011u
#define NTE_BAD_KEYSET      0x80090016u
#define NTE_FAIL            0x80090020u
#define ERROR_MORE_DATA     234u
#define ERROR_NO_MORE_ITEMS 259u
#define ERR_WRONG_PASSWORD  0x8010006Bu

/* Structures shared with the Java side (kz.prilano.tumarcsp.structure), natural alignment. */
typedef struct {
    char name[128], dev[32], user[128], pass[128], param[512], cont[64];
    BYTE sn[64];
    DWORD sn_size, alg_exch, alg_sign;
    char url[1024];
} CONTINFOEX;

typedef struct { char name[128], url[1024]; } PROFILE_URL;
typedef struct { DWORD cbData; BYTE *pbData; } CRYPT_BLOB;
typedef struct {
    char createTime[32], szOID[64];
    CRYPT_BLOB serialNum, publicKey, certificate;
    DWORD state, exp, algID;
} CNT_PRIVATE_KEY;
typedef struct { CRYPT_BLOB certificate; } CNT_CERT;
typedef struct {
    DWORD code, ai, sec_bits, pub_bits;
    char oid[64], name[64];
    DWORD obj_alg_type, max_level;
} CSP_ALG_OBJECT;
typedef struct { char name[256], altName[256]; } KEYSTORAGE_INFO;

_Static_assert(sizeof(CONTINFOEX) == 2092, "CONTINFOEX layout");
_Static_assert(sizeof(PROFILE_URL) == 1152, "PROFILE_URL layout");
_Static_assert(sizeof(CSP_ALG_OBJECT) == 152, "CSP_ALG_OBJECT layout");

/* Last error of the calling thread; fail() sets it and returns FALSE. */
BOOL fail(DWORD err);
DWORD last_error(void);

/* Owned byte string, also used as a growable array. */
typedef struct { BYTE *p; size_t n; } blob_t;
int blob_add(blob_t *b, const void *d, size_t n);
int blob_set(blob_t *b, const void *d, size_t n);
void blob_free(blob_t *b);

/* Records of the stand-in's own formats: tag (1 byte), length (4 bytes big-endian), value. */
int tlv_add(blob_t *b, int tag, const void *v, size_t n);
int tlv_add_u32(blob_t *b, int tag, uint32_t v);
int tlv_next(const BYTE **p, const BYTE *end, int *tag, const BYTE **v, size_t *n);
uint32_t get_be32(const BYTE *p);

size_t der_len(const BYTE *p);
/* Copies n bytes to out; out NULL is a size query, a too small *len gives ERROR_MORE_DATA. */
BOOL put_out(BYTE *out, DWORD *len, const void *src, size_t n);

/* Algorithm table (ProviderAlgs.java), code paired as in AlgParamUtil.java. */
typedef struct { const char *oid, *name; DWORD id, sec_bits, pub_bits, code; } alg_t;
extern const alg_t ALGS[];
extern const int NALGS;
const alg_t *alg_by_id(DWORD id);
const alg_t *alg_by_oid(const char *oid);
#define IS_EXCH_ID(id) (((id) & 0xFF00) == 0xA000)

/* Data folder and files. */
extern pthread_mutex_t g_lock; /* guards memory containers and the profile registry */
BOOL home_path(char *out, size_t cap, const char *sub, int is_dir);
int read_file(const char *path, blob_t *out); /* 1 read, 0 missing, -1 error */
BOOL write_file(const char *path, const blob_t *data);

/* AES-256-CBC with PKCS#7 padding; out needs n + 16 bytes. */
int aes_cbc(int enc, const BYTE key[32], const BYTE iv[16], const BYTE *in, size_t n, BYTE *out, size_t *outn);
/* SubjectPublicKeyInfo DER (rsaEncryption) of a key, and its SHA-256. */
int spki_der(EVP_PKEY *k, blob_t *out);
int spki_hash(EVP_PKEY *k, BYTE out[32]);

/* URLs and the profile registry (profile.c). */
BOOL url_parse(const char *s, CONTINFOEX *ci);
BOOL url_build(CONTINFOEX *ci);
BOOL url_resolve(const char *s, CONTINFOEX *ci); /* URL or registered profile name */
BOOL profile_put(const char *name, const char *url); /* url NULL removes */

/* Key entries and containers (container.c). */
struct container;
typedef struct entry {
    atomic_int refs;
    struct container *owner; /* container it belongs to, NULL for ephemeral and public keys */
    DWORD spec, algid;
    EVP_PKEY *pkey;
    int has_sn;              /* pairs have a serial number, imported public keys none */
    BYTE sn[8];
    char created[15];        /* UTC yyyyMMddHHmmss */
    blob_t cert, cacert;
} entry_t;

typedef struct container {
    atomic_int refs;
    int is_mem;
    char name[128], pass[128], path[1024];
    blob_t keys;             /* entry_t * array */
    blob_t cas;              /* blob_t array: CA certificates, de-duplicated */
    struct container *next;  /* list of memory containers */
} container_t;

#define NKEYS(c) ((int)((c)->keys.n / sizeof(entry_t *)))
#define KEYAT(c, i) (((entry_t **)(c)->keys.p)[i])
#define NCAS(c) ((int)((c)->cas.n / sizeof(blob_t)))
#define CAAT(c, i) (((blob_t *)(c)->cas.p)[i])

entry_t *entry_gen(DWORD algid, EVP_PKEY *pkey);
entry_t *entry_new(void);
void entry_put(entry_t *e);
container_t *cnt_open(const CONTINFOEX *ci, int create);
BOOL cnt_delete(const CONTINFOEX *ci);
void cnt_put(container_t *c);
BOOL cnt_save(container_t *c);
BOOL cnt_add_entry(container_t *c, entry_t *e);
int cnt_add_ca(container_t *c, const BYTE *der, size_t n);
BOOL cnt_import(container_t *c, const BYTE *p, size_t n, const char *pass, entry_t **first);
BOOL cnt_set_pass(container_t *c, const char *pass);
BOOL cnt_seal_key(entry_t *e, const char *pass, blob_t *out);
BOOL cnt_unseal(const char *pass, const BYTE *p, size_t n, blob_t *body);

/* CMP keys (cmp.c): a key of algorithm CALG_CMP_KEY is a bag of KP_CMP_* parameters that exports
 * as a protected PKIMessage (PUBLICKEYBLOB_CMP); an imported PKIMessage or OCSP response is such a
 * key too. */
#define CALG_CMP_KEY     0xA05Au
#define ENV_MAGIC        "CPTUMENV" /* envelopes (SIMPLEBLOB_P7) start with it */
#define CRYPT_OBJECT_CRT 0x01000000u
#define CRYPT_OBJECT_CMP 0x08000000u
#define CRYPT_OBJECT_OCSP 0x10000000u
typedef struct cmp cmp_t;
entry_t *key_entry(void *hKey); /* cptumar.c: the asymmetric key behind a key handle */
cmp_t *cmp_new(void);
void cmp_free(cmp_t *m);
BOOL cmp_set_param(cmp_t *m, DWORD param, const BYTE *data);
BOOL cmp_get_param(cmp_t *m, DWORD param, BYTE *out, DWORD *len);
int cmp_is_message(const BYTE *p, size_t n);
cmp_t *cmp_import(const BYTE *p, size_t n);
BOOL cmp_export(cmp_t *m, entry_t *key, const cmp_t *resp, BYTE *out, DWORD *len);
BOOL cmp_verify(container_t *cnt, const BYTE *p, size_t n, entry_t *key, cmp_t *mac, DWORD flags);
BOOL cmp_install(container_t *c, const BYTE *p, size_t n);
BOOL ocsp_request(const entry_t *cert, const entry_t *issuer, blob_t *out);

#endif
