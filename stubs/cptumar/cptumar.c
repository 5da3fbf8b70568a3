/*
 * cptumar.c - stand-in for the native Tumar CSP library "cptumar", written for the project's
 * tests and examples; not the real CSP, no GOST. The CSP SPI functions (CP*) that
 * kz.prilano.tumarcsp.TumarCSPJNA binds. Handles are pointers to heap objects; handle
 * out-parameters are 8-byte buffers, lengths are native DWORDs.
 */
#include "cptumar.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/err.h>
#include <openssl/objects.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

enum { /* provider params */
    PP_VERSION = 5, PP_CONTAINER = 6, PP_CHANGE_PASSWORD = 7, PP_ENUM_KEYSTORAGE = 0x2C,
    PP_ENUM_CNT_PRIV_KEYS = 0x2D, PP_CNT_KEYS_COUNT = 0x2F, PP_ENUM_EXCH_KEY_ALG = 0x33,
    PP_ENUM_SIGN_KEY_ALG = 0x34, PP_LAST_ERROR = 0x37, PP_URL_TO_PROF = 0x40,
    PP_PROF_TO_URL = 0x41, PP_ENUM_LICENSES = 0x42, PP_ADD_PROFILE = 0x43,
    PP_DEL_PROFILE = 0x44, PP_ENUM_CNT_CA_CERTS = 0x49
};
enum { /* key params */
    KP_PADDING = 3, KP_MODE = 4, KP_ALGID = 7, KP_CERTIFICATE = 0x1A, KP_KEY_SN = 52,
    KP_CERTIFICATE_CA = 0x44, KP_CERTIFICATE_CHAIN = 0x45, KP_PKCS7_DATA_SIZE = 0x6E,
    KP_PKCS7_DATA = 0x6F, KP_PKCS7_DATA_OID = 0x70
};
enum { HP_ALGID = 1, HP_HASHVAL = 2 };
enum {
    PUBLICKEYBLOB = 6, PUBLICKEYBLOB_CERT = 50, PUBLICKEYBLOB_SUBJ_KEY = 55, PUBLICKEYBLOB_CMP = 57,
    PUBLICKEYBLOB_OCSP = 0x41, SIMPLEBLOB_P7 = 80
};
enum { E_ALGID = 1, E_RCPT, E_SIZE, E_DATA, E_OID }; /* envelope records */

#define CRYPT_VERIFYCONTEXT 0xF0000000u
#define CRYPT_NEWKEYSET     0x8u
#define CRYPT_DELETEKEYSET  0x10u
#define CRYPT_FIRST         1u
#define ADD_RECIPIENT       0x02000000u /* SIMPLEBLOB_P7 export flag */
#define IMPORT_CONTAINER    7u          /* CPImportKey flags: container file + password */
#define IMPORT_KEYS         1u          /* CPImportKey flags: container body records (KP_CMP_GEN_CNT) */
#define IS_SYM_ID(id)       (((id) & 0xE000) == 0x6000)
#define RSA_OID             "1.2.840.113549.1.1.1"

enum { CUR_STORAGE, CUR_SIGN_ALG, CUR_EXCH_ALG, CUR_PRIV_KEYS, CUR_CA_CERTS, NCUR };
enum { CTX_MAGIC = 0x43545831, KEY_MAGIC = 0x4B455931, HASH_MAGIC = 0x48534831 };

typedef struct {
    uint32_t magic;
    container_t *cnt; /* NULL in a verify context */
    CONTINFOEX ci;    /* the container's URL */
    char *name;       /* container string as given, answered by PP_CONTAINER */
    int cur[NCUR];    /* enumeration cursors */
    blob_t kept;      /* void * array: copies handed out by enumerations */
} cp_ctx;

typedef struct {
    uint32_t magic;
    DWORD algid;
    entry_t *e;          /* asymmetric key; NULL for a symmetric one */
    BYTE k[32], iv[16];  /* symmetric key: AES-256-CBC */
    DWORD p7size;
    blob_t p7data, p7oid;
    blob_t rcpt;         /* EVP_PKEY * array: recipients added for SIMPLEBLOB_P7 */
    cmp_t *cmp;          /* a CMP key: its parameters */
} cp_key;

typedef struct {
    uint32_t magic;
    DWORD algid;
    EVP_MD_CTX *md;
    int done;            /* value final: set or read */
    BYTE val[EVP_MAX_MD_SIZE];
    unsigned n;
} cp_hash;

static void put_handle(BYTE *ph, const void *h)
{
    uint64_t v = (uintptr_t)h;
    memcpy(ph, &v, sizeof v);
}

static cp_ctx *get_ctx(void *h)
{
    cp_ctx *c = h;
    if (c && c->magic == CTX_MAGIC) return c;
    fail(NTE_BAD_UID);
    return NULL;
}

static cp_key *get_key(void *h)
{
    cp_key *k = h;
    if (k && k->magic == KEY_MAGIC) return k;
    fail(NTE_BAD_KEY);
    return NULL;
}

static cp_hash *get_hash(void *h)
{
    cp_hash *x = h;
    if (x && x->magic == HASH_MAGIC) return x;
    fail(NTE_BAD_HASH);
    return NULL;
}

/* ---- contexts ---- */

static void ctx_free(cp_ctx *c)
{
    cnt_put(c->cnt);
    for (size_t i = 0; i < c->kept.n / sizeof(void *); i++) free(((void **)c->kept.p)[i]);
    blob_free(&c->kept);
    free(c->name);
    OPENSSL_cleanse(c, sizeof *c);
    free(c);
}

CPAPI BOOL CPAcquireContext(BYTE *phProv, const char *pszContainer, DWORD dwFlags, void *pVTable)
{
    (void)pVTable;
    put_handle(phProv, NULL);
    cp_ctx *c = calloc(1, sizeof *c);
    if (!c) return fail(NTE_FAIL);
    c->magic = CTX_MAGIC;
    if ((dwFlags & CRYPT_VERIFYCONTEXT) != CRYPT_VERIFYCONTEXT) {
        BOOL ok = (pszContainer && *pszContainer) || fail(NTE_BAD_KEYSET);
        ok = ok && url_resolve(pszContainer, &c->ci);
        if (ok && (dwFlags & CRYPT_DELETEKEYSET)) {
            ok = cnt_delete(&c->ci);
            ctx_free(c);
            return ok;
        }
        ok = ok && (c->cnt = cnt_open(&c->ci, (dwFlags & CRYPT_NEWKEYSET) != 0))
                && ((c->name = strdup(pszContainer)) || fail(NTE_FAIL));
        if (!ok) {
            ctx_free(c);
            return 0;
        }
    }
    put_handle(phProv, c);
    return 1;
}

CPAPI BOOL CPReleaseContext(void *hProv, DWORD dwFlags)
{
    (void)dwFlags;
    cp_ctx *c = get_ctx(hProv);
    if (!c) return 0;
    ctx_free(c);
    return 1;
}

/* Points b at a copy of d that lives until the context is released. */
static int keep(cp_ctx *c, CRYPT_BLOB *b, const void *d, size_t n)
{
    b->cbData = 0;
    b->pbData = NULL;
    if (!n) return 1;
    void *p = malloc(n);
    if (!p || !blob_add(&c->kept, &p, sizeof p)) {
        free(p);
        return 0;
    }
    memcpy(p, d, n);
    b->pbData = p;
    b->cbData = (DWORD)n;
    return 1;
}

/* Position of an enumeration: CRYPT_FIRST restarts it, any other flags continue. */
static int cursor(cp_ctx *c, int slot, DWORD flags)
{
    if (flags & CRYPT_FIRST) c->cur[slot] = 0;
    return c->cur[slot];
}

static BOOL enum_storage(cp_ctx *c, KEYSTORAGE_INFO *out, DWORD flags)
{
    static const char *const st[][2] = { { "file", "File system" }, { "memory", "Memory" } };
    int i = cursor(c, CUR_STORAGE, flags);
    if (i >= 2) return fail(ERROR_NO_MORE_ITEMS);
    memset(out, 0, sizeof *out);
    strcpy(out->name, st[i][0]);
    strcpy(out->altName, st[i][1]);
    c->cur[CUR_STORAGE]++;
    return 1;
}

static BOOL enum_alg(cp_ctx *c, CSP_ALG_OBJECT *out, DWORD flags, int exch)
{
    int slot = exch ? CUR_EXCH_ALG : CUR_SIGN_ALG, i = cursor(c, slot, flags);
    while (i < NALGS && IS_EXCH_ID(ALGS[i].id) != exch) i++;
    c->cur[slot] = i + 1;
    if (i >= NALGS) return fail(ERROR_NO_MORE_ITEMS);
    const alg_t *a = &ALGS[i];
    memset(out, 0, sizeof *out);
    out->code = a->code;
    out->ai = a->id;
    out->sec_bits = a->sec_bits;
    out->pub_bits = a->pub_bits;
    snprintf(out->oid, sizeof out->oid, "%s", a->oid);
    snprintf(out->name, sizeof out->name, "%s", a->name);
    out->obj_alg_type = strncmp(a->name, "RSA", 3) ? 2 : 3; /* 2 EC, 3 RSA */
    return 1;
}

static BOOL enum_priv(cp_ctx *c, CNT_PRIVATE_KEY *out, DWORD flags)
{
    if (!c->cnt) return fail(NTE_BAD_KEYSET);
    int i = cursor(c, CUR_PRIV_KEYS, flags);
    if (i >= NKEYS(c->cnt)) return fail(ERROR_NO_MORE_ITEMS);
    entry_t *e = KEYAT(c->cnt, i);
    const alg_t *a = alg_by_id(e->algid);
    blob_t spki = { 0 };
    memset(out, 0, sizeof *out);
    int ok = spki_der(e->pkey, &spki) && keep(c, &out->serialNum, e->sn, sizeof e->sn)
          && keep(c, &out->publicKey, spki.p, spki.n) && keep(c, &out->certificate, e->cert.p, e->cert.n);
    blob_free(&spki);
    if (!ok) return fail(NTE_FAIL);
    memcpy(out->createTime, e->created, 14);
    snprintf(out->szOID, sizeof out->szOID, "%s", a ? a->oid : "");
    out->state = e->cert.n ? 0 : 1; /* 0 active, 1 new */
    out->algID = e->algid;
    c->cur[CUR_PRIV_KEYS]++;
    return 1;
}

static BOOL enum_ca(cp_ctx *c, CNT_CERT *out, DWORD flags)
{
    if (!c->cnt) return fail(NTE_BAD_KEYSET);
    int i = cursor(c, CUR_CA_CERTS, flags);
    if (i >= NCAS(c->cnt)) return fail(ERROR_NO_MORE_ITEMS);
    if (!keep(c, &out->certificate, CAAT(c->cnt, i).p, CAAT(c->cnt, i).n)) return fail(NTE_FAIL);
    c->cur[CUR_CA_CERTS]++;
    return 1;
}

/* PP_PROF_TO_URL builds url from the fields; PP_URL_TO_PROF fills the fields from url, a URL or
 * a profile name, and writes the resolved URL back. */
static BOOL prof_param(DWORD param, CONTINFOEX *ci)
{
    CONTINFOEX r;
    char in[sizeof ci->url];
    if (param == PP_PROF_TO_URL) return url_build(ci);
    snprintf(in, sizeof in, "%.*s", (int)sizeof ci->url, ci->url);
    if (!url_resolve(in, &r)) return 0;
    *ci = r;
    return 1;
}

/* Structure-form params get the structure size by value in place of the length pointer. */
CPAPI BOOL CPGetProvParam(void *hProv, DWORD dwParam, BYTE *pbData, void *pdwDataLen, DWORD dwFlags)
{
    static const size_t sizes[][2] = {
        { PP_URL_TO_PROF, sizeof(CONTINFOEX) }, { PP_PROF_TO_URL, sizeof(CONTINFOEX) },
        { PP_ENUM_KEYSTORAGE, sizeof(KEYSTORAGE_INFO) }, { PP_ENUM_CNT_PRIV_KEYS, sizeof(CNT_PRIVATE_KEY) },
        { PP_ENUM_EXCH_KEY_ALG, sizeof(CSP_ALG_OBJECT) }, { PP_ENUM_SIGN_KEY_ALG, sizeof(CSP_ALG_OBJECT) },
        { PP_ENUM_CNT_CA_CERTS, sizeof(CNT_CERT) },
    };
    DWORD *len = pdwDataLen, v;
    if (dwParam == PP_LAST_ERROR) {
        v = last_error();
        return put_out(pbData, len, &v, sizeof v);
    }
    cp_ctx *c = get_ctx(hProv);
    if (!c) return 0;
    if (dwParam == PP_ENUM_LICENSES) return fail(NTE_NOT_FOUND); /* no licence is ever granted */
    for (size_t i = 0; i < sizeof sizes / sizeof sizes[0]; i++) {
        if (sizes[i][0] != dwParam) continue;
        if (!pbData) return fail(NTE_BAD_DATA);
        if ((DWORD)(uintptr_t)pdwDataLen < sizes[i][1]) return fail(ERROR_MORE_DATA);
    }
    switch (dwParam) {
    case PP_VERSION:
        v = 0x0100;
        return put_out(pbData, len, &v, sizeof v);
    case PP_CONTAINER:
        return c->cnt ? put_out(pbData, len, c->name, strlen(c->name) + 1) : fail(NTE_BAD_KEYSET);
    case PP_CNT_KEYS_COUNT:
        if (!c->cnt) return fail(NTE_BAD_KEYSET);
        v = NKEYS(c->cnt);
        return put_out(pbData, len, &v, sizeof v);
    case PP_URL_TO_PROF:
    case PP_PROF_TO_URL:
        return prof_param(dwParam, (CONTINFOEX *)pbData);
    case PP_ENUM_KEYSTORAGE:
        return enum_storage(c, (KEYSTORAGE_INFO *)pbData, dwFlags);
    case PP_ENUM_SIGN_KEY_ALG:
    case PP_ENUM_EXCH_KEY_ALG:
        return enum_alg(c, (CSP_ALG_OBJECT *)pbData, dwFlags, dwParam == PP_ENUM_EXCH_KEY_ALG);
    case PP_ENUM_CNT_PRIV_KEYS:
        return enum_priv(c, (CNT_PRIVATE_KEY *)pbData, dwFlags);
    case PP_ENUM_CNT_CA_CERTS:
        return enum_ca(c, (CNT_CERT *)pbData, dwFlags);
    default:
        return fail(NTE_BAD_TYPE);
    }
}

CPAPI BOOL CPSetProvParam(void *hProv, DWORD dwParam, const BYTE *pbData, DWORD dwFlags)
{
    (void)dwFlags;
    cp_ctx *c = get_ctx(hProv);
    if (!c) return 0;
    if (!pbData) return fail(NTE_BAD_DATA);
    switch (dwParam) {
    case PP_ADD_PROFILE: {
        const PROFILE_URL *pu = (const PROFILE_URL *)pbData;
        char name[sizeof pu->name + 1], url[sizeof pu->url + 1];
        CONTINFOEX check;
        snprintf(name, sizeof name, "%.*s", (int)sizeof pu->name, pu->name);
        snprintf(url, sizeof url, "%.*s", (int)sizeof pu->url, pu->url);
        return url_parse(url, &check) && profile_put(name, url);
    }
    case PP_DEL_PROFILE:
        return profile_put((const char *)pbData, NULL);
    case PP_CHANGE_PASSWORD:
        return c->cnt ? cnt_set_pass(c->cnt, (const char *)pbData) : fail(NTE_BAD_KEYSET);
    default:
        return fail(NTE_BAD_TYPE);
    }
}

/* ---- keys ---- */

/* A key handle; it takes its own reference to e. */
static cp_key *key_new(DWORD algid, entry_t *e)
{
    cp_key *k = calloc(1, sizeof *k);
    if (!k) {
        fail(NTE_FAIL);
        return NULL;
    }
    k->magic = KEY_MAGIC;
    k->algid = algid;
    if ((k->e = e)) atomic_fetch_add(&e->refs, 1);
    return k;
}

static void key_free(cp_key *k)
{
    entry_put(k->e);
    blob_free(&k->p7data);
    blob_free(&k->p7oid);
    for (size_t i = 0; i < k->rcpt.n / sizeof(EVP_PKEY *); i++) EVP_PKEY_free(((EVP_PKEY **)k->rcpt.p)[i]);
    blob_free(&k->rcpt);
    cmp_free(k->cmp);
    OPENSSL_cleanse(k, sizeof *k);
    free(k);
}

static BOOL ret_key(BYTE *ph, cp_key *k)
{
    if (!k) return 0;
    put_handle(ph, k);
    return 1;
}

entry_t *key_entry(void *hKey)
{
    cp_key *k = get_key(hKey);
    if (k && !k->e) fail(NTE_BAD_KEY);
    return k ? k->e : NULL;
}

/* A key handle for a CMP bag; it owns m. */
static cp_key *key_cmp(cmp_t *m)
{
    cp_key *k = m ? key_new(CALG_CMP_KEY, NULL) : NULL;
    if (k) k->cmp = m;
    else cmp_free(m);
    return k;
}

static cp_key *key_sym(DWORD algid)
{
    cp_key *k = key_new(algid, NULL);
    if (k && (RAND_bytes(k->k, sizeof k->k) != 1 || RAND_bytes(k->iv, sizeof k->iv) != 1)) {
        key_free(k);
        fail(NTE_FAIL);
        return NULL;
    }
    return k;
}

CPAPI BOOL CPGenKey(void *hProv, DWORD Algid, DWORD dwFlags, BYTE *phKey)
{
    (void)dwFlags;
    cp_ctx *c = get_ctx(hProv);
    if (!c) return 0;
    DWORD id = Algid == 1 ? 0xA045 : Algid == 2 ? 0xAA3A : Algid, top = id >> 8;
    if (IS_SYM_ID(id)) return ret_key(phKey, key_sym(id));
    if (id == CALG_CMP_KEY) return ret_key(phKey, key_cmp(cmp_new()));
    if (!(alg_by_id(id) || top == 0xAA || top == 0x2A || top == 0xA4 || top == 0xA0))
        return fail(NTE_BAD_ALGID);
    entry_t *e = entry_gen(id, NULL);
    cp_key *k = e && (!c->cnt || cnt_add_entry(c->cnt, e)) ? key_new(id, e) : NULL;
    entry_put(e);
    return ret_key(phKey, k);
}

/* The context's user key: the one with the URL's serial number if it has one, else the newest
 * active (certified) key of that spec, else the newest key of that spec. */
static entry_t *user_key(cp_ctx *c, DWORD spec)
{
    entry_t *found = NULL;
    for (int i = c->cnt ? NKEYS(c->cnt) - 1 : -1; i >= 0; i--) {
        entry_t *e = KEYAT(c->cnt, i);
        if (c->ci.sn_size) {
            if (c->ci.sn_size == sizeof e->sn && !memcmp(e->sn, c->ci.sn, sizeof e->sn)) return e;
        } else if (e->spec == spec) {
            if (e->cert.n) return e;
            if (!found) found = e;
        }
    }
    if (!found) fail(NTE_NO_KEY);
    return found;
}

CPAPI BOOL CPGetUserKey(void *hProv, DWORD dwKeySpec, BYTE *phUserKey)
{
    cp_ctx *c = get_ctx(hProv);
    entry_t *e = c ? user_key(c, dwKeySpec) : NULL;
    return e && ret_key(phUserKey, key_new(e->algid, e));
}

CPAPI BOOL CPDestroyKey(void *hProv, void *hKey)
{
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL;
    if (!k) return 0;
    key_free(k); /* a container key stays in its container */
    return 1;
}

CPAPI BOOL CPDuplicateKey(void *hProv, void *hKey, DWORD *pdwReserved, DWORD dwFlags, BYTE *phKey)
{
    (void)pdwReserved;
    (void)dwFlags;
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL;
    cp_key *d = k ? key_new(k->algid, k->e) : NULL;
    if (!d) return 0;
    memcpy(d->k, k->k, sizeof d->k);
    memcpy(d->iv, k->iv, sizeof d->iv);
    d->p7size = k->p7size;
    if (!blob_set(&d->p7data, k->p7data.p, k->p7data.n) || !blob_set(&d->p7oid, k->p7oid.p, k->p7oid.n)) {
        key_free(d);
        return fail(NTE_FAIL);
    }
    return ret_key(phKey, d);
}

/* KP_CERTIFICATE / KP_CERTIFICATE_CA: the DER length comes from its header. An ip, cp or kup
 * instead installs its certificates in the key's container (cmp_install). */
static BOOL set_cert(entry_t *e, DWORD param, const BYTE *der)
{
    size_t n = der[0] == 0x30 ? der_len(der) : 0;
    const BYTE *q = der;
    if (n && cmp_is_message(der, n)) return e->owner ? cmp_install(e->owner, der, n) : fail(NTE_BAD_KEYSET);
    X509 *x = n ? d2i_X509(NULL, &q, (long)n) : NULL;
    int ok = x && q == der + n;
    X509_free(x);
    ERR_clear_error();
    if (!ok) return fail(NTE_BAD_DATA);
    if (!blob_set(param == KP_CERTIFICATE ? &e->cert : &e->cacert, der, n)) return fail(NTE_FAIL);
    if (!e->owner) return 1;
    return (param == KP_CERTIFICATE || cnt_add_ca(e->owner, der, n) || fail(NTE_FAIL)) && cnt_save(e->owner);
}

CPAPI BOOL CPSetKeyParam(void *hProv, void *hKey, DWORD dwParam, const BYTE *pbData, DWORD dwFlags)
{
    (void)dwFlags;
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL;
    if (!k) return 0;
    if (!pbData) return fail(NTE_BAD_DATA);
    if (k->cmp) return cmp_set_param(k->cmp, dwParam, pbData);
    if (dwParam == KP_CERTIFICATE || dwParam == KP_CERTIFICATE_CA)
        return k->e ? set_cert(k->e, dwParam, pbData) : fail(NTE_BAD_KEY);
    if (dwParam != KP_MODE && dwParam != KP_PADDING && dwParam != KP_PKCS7_DATA_SIZE
        && dwParam != KP_PKCS7_DATA && dwParam != KP_PKCS7_DATA_OID)
        return fail(NTE_BAD_TYPE);
    if (k->e) return fail(NTE_BAD_KEY);
    switch (dwParam) {
    case KP_PKCS7_DATA_SIZE:
        memcpy(&k->p7size, pbData, sizeof k->p7size);
        return 1;
    case KP_PKCS7_DATA: /* as long as the KP_PKCS7_DATA_SIZE set before */
        return blob_set(&k->p7data, pbData, k->p7size) || fail(NTE_FAIL);
    case KP_PKCS7_DATA_OID:
        return blob_set(&k->p7oid, pbData, strlen((const char *)pbData)) || fail(NTE_FAIL);
    default: /* KP_MODE, KP_PADDING: accepted, the key stays CBC with PKCS#7 padding */
        return 1;
    }
}

CPAPI BOOL CPGetKeyParam(void *hProv, void *hKey, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags)
{
    (void)dwFlags;
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL;
    const blob_t *b;
    if (!k) return 0;
    if (k->cmp) return cmp_get_param(k->cmp, dwParam, pbData, pdwDataLen);
    switch (dwParam) {
    case KP_ALGID:
        return put_out(pbData, pdwDataLen, &k->algid, sizeof k->algid);
    case KP_CERTIFICATE:
    case KP_CERTIFICATE_CA:
    case KP_CERTIFICATE_CHAIN:
        if (!k->e) return fail(NTE_BAD_KEY);
        b = dwParam == KP_CERTIFICATE ? &k->e->cert : &k->e->cacert;
        return b->n ? put_out(pbData, pdwDataLen, b->p, b->n) : fail(NTE_NOT_FOUND);
    case KP_KEY_SN:
        if (!k->e) return fail(NTE_BAD_KEY);
        return k->e->has_sn ? put_out(pbData, pdwDataLen, k->e->sn, sizeof k->e->sn) : fail(NTE_NOT_FOUND);
    case KP_PKCS7_DATA_SIZE:
    case KP_PKCS7_DATA:
    case KP_PKCS7_DATA_OID:
        if (k->e) return fail(NTE_BAD_KEY);
        if (dwParam == KP_PKCS7_DATA_SIZE) return put_out(pbData, pdwDataLen, &k->p7size, sizeof k->p7size);
        b = dwParam == KP_PKCS7_DATA ? &k->p7data : &k->p7oid;
        return put_out(pbData, pdwDataLen, b->p, b->n);
    default:
        return fail(NTE_BAD_TYPE);
    }
}

/* ---- key transport envelope (SIMPLEBLOB_P7) ---- */

/* E_RCPT record: SHA-256 of the recipient's SubjectPublicKeyInfo, then key||iv encrypted to it
 * with RSA PKCS#1 v1.5. */
static int rcpt_record(blob_t *out, EVP_PKEY *pk, const BYTE secret[48])
{
    BYTE rec[32 + 1024];
    size_t n = sizeof rec - 32;
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(pk, NULL);
    int ok = pc && spki_hash(pk, rec) && EVP_PKEY_encrypt_init(pc) > 0
          && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0
          && EVP_PKEY_encrypt(pc, rec + 32, &n, secret, 48) > 0 && tlv_add(out, E_RCPT, rec, 32 + n);
    EVP_PKEY_CTX_free(pc);
    return ok;
}

static int add_rcpt(cp_key *k, EVP_PKEY *pk)
{
    for (size_t i = 0; i < k->rcpt.n / sizeof pk; i++)
        if (EVP_PKEY_eq(((EVP_PKEY **)k->rcpt.p)[i], pk) == 1) return 1;
    if (!blob_add(&k->rcpt, &pk, sizeof pk)) return 0;
    EVP_PKEY_up_ref(pk);
    return 1;
}

/* With an exchange key and ADD_RECIPIENT the key becomes a recipient and the envelope is for
 * all recipients added so far; without ADD_RECIPIENT it is for that key alone; with no
 * exchange key it is for all recipients added before. */
static BOOL envelope(cp_key *k, void *hExpKey, DWORD flags, blob_t *out)
{
    cp_key *x = hExpKey ? get_key(hExpKey) : NULL;
    if (k->e || (hExpKey && (!x || !x->e))) return fail(NTE_BAD_KEY);
    if (x && (flags & ADD_RECIPIENT) && !add_rcpt(k, x->e->pkey)) return fail(NTE_FAIL);
    int alone = x && !(flags & ADD_RECIPIENT);
    EVP_PKEY **list = alone ? &x->e->pkey : (EVP_PKEY **)k->rcpt.p;
    size_t n = alone ? 1 : k->rcpt.n / sizeof(EVP_PKEY *);
    if (!n) return fail(NTE_NO_KEY);
    BYTE secret[48];
    memcpy(secret, k->k, 32);
    memcpy(secret + 32, k->iv, 16);
    int ok = blob_set(out, ENV_MAGIC, 8) && tlv_add_u32(out, E_ALGID, k->algid);
    for (size_t i = 0; ok && i < n; i++) ok = rcpt_record(out, list[i], secret);
    ok = ok && tlv_add_u32(out, E_SIZE, k->p7size) && tlv_add(out, E_DATA, k->p7data.p, k->p7data.n)
            && tlv_add(out, E_OID, k->p7oid.p, k->p7oid.n);
    OPENSSL_cleanse(secret, sizeof secret);
    return ok || fail(NTE_FAIL);
}

/* Decrypts an E_RCPT record with the container key it names. */
static int unwrap(cp_ctx *c, const BYTE *v, size_t vn, cp_key *k)
{
    BYTE h[32], secret[1024]; /* RSA decryption wants room for a whole modulus */
    for (int i = 0; c->cnt && i < NKEYS(c->cnt); i++) {
        EVP_PKEY *pk = KEYAT(c->cnt, i)->pkey;
        if (!spki_hash(pk, h) || memcmp(h, v, 32)) continue;
        size_t n = sizeof secret;
        EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(pk, NULL);
        int ok = pc && EVP_PKEY_decrypt_init(pc) > 0 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0
              && EVP_PKEY_decrypt(pc, secret, &n, v + 32, vn - 32) > 0 && n == 48;
        EVP_PKEY_CTX_free(pc);
        if (ok) {
            memcpy(k->k, secret, 32);
            memcpy(k->iv, secret + 32, 16);
        }
        OPENSSL_cleanse(secret, sizeof secret);
        if (ok) return 1;
    }
    ERR_clear_error();
    return 0;
}

static cp_key *open_envelope(cp_ctx *c, const BYTE *p, size_t n)
{
    const BYTE *end = p + n, *v;
    size_t vn;
    int tag, r = 0, have = 0;
    cp_key *k = key_new(0, NULL);
    int ok = k != NULL;
    p += 8;
    while (ok && (r = tlv_next(&p, end, &tag, &v, &vn)) > 0) {
        if ((tag == E_ALGID || tag == E_SIZE) && vn == 4)
            *(tag == E_ALGID ? &k->algid : &k->p7size) = get_be32(v);
        else if (tag == E_RCPT && vn > 32)
            have = have || unwrap(c, v, vn, k);
        else if (tag == E_DATA || tag == E_OID)
            ok = blob_set(tag == E_DATA ? &k->p7data : &k->p7oid, v, vn);
        else
            ok = 0;
    }
    if (ok && r == 0 && have) return k;
    if (k) key_free(k);
    fail(!ok || r < 0 ? NTE_BAD_DATA : NTE_NO_KEY);
    return NULL;
}

/* A public key from an X.509 certificate, a SubjectPublicKeyInfo (any algorithm OID around an
 * RSAPublicKey) or a bare RSAPublicKey. */
static cp_key *import_public(const BYTE *p, size_t n)
{
    const BYTE *q = p, *pk = p;
    int pkn = (int)n;
    DWORD algid = 0xA452;
    X509_PUBKEY *own = NULL, *xp = NULL;
    X509 *x = d2i_X509(NULL, &q, (long)n);
    if (x && q != p + n) {
        X509_free(x);
        x = NULL;
    }
    if (x) {
        xp = X509_get_X509_PUBKEY(x);
    } else {
        q = p;
        xp = own = d2i_X509_PUBKEY(NULL, &q, (long)n);
        if (own && q != p + n) xp = NULL;
    }
    if (xp) {
        ASN1_OBJECT *obj;
        char oid[128];
        X509_PUBKEY_get0_param(&obj, &pk, &pkn, NULL, xp);
        OBJ_obj2txt(oid, sizeof oid, obj, 1);
        const alg_t *a = alg_by_oid(oid);
        algid = a ? a->id : strcmp(oid, RSA_OID) ? 0 : 0xA452;
    }
    q = pk;
    EVP_PKEY *key = d2i_PublicKey(EVP_PKEY_RSA, NULL, &q, pkn);
    entry_t *e = key && q == pk + pkn ? entry_new() : NULL;
    cp_key *k = NULL;
    if (e) {
        e->pkey = key;
        key = NULL;
        e->algid = algid;
        k = (!x || blob_set(&e->cert, p, n)) ? key_new(algid, e) : NULL;
        entry_put(e);
    }
    EVP_PKEY_free(key);
    X509_free(x);
    X509_PUBKEY_free(own);
    ERR_clear_error();
    if (!k) fail(e ? NTE_FAIL : NTE_BAD_DATA);
    return k;
}

CPAPI BOOL CPImportKey(void *hProv, const BYTE *pbData, DWORD dwDataLen, void *hPubKey, DWORD dwFlags, BYTE *phKey)
{
    cp_ctx *c = get_ctx(hProv);
    entry_t *e = NULL;
    if (!c) return 0;
    if (!pbData) return fail(NTE_BAD_DATA);
    if (dwFlags == IMPORT_CONTAINER || dwFlags == IMPORT_KEYS) { /* IMPORT_CONTAINER: hPubKey is the file's password */
        if (!c->cnt) return fail(NTE_BAD_KEYSET);
        if (dwFlags == IMPORT_CONTAINER && !hPubKey) return fail(NTE_BAD_DATA);
        return cnt_import(c->cnt, pbData, dwDataLen, dwFlags == IMPORT_KEYS ? NULL : hPubKey, &e)
            && ret_key(phKey, key_new(e->algid, e));
    }
    if (dwDataLen >= 8 && !memcmp(pbData, ENV_MAGIC, 8)) return ret_key(phKey, open_envelope(c, pbData, dwDataLen));
    if (cmp_is_message(pbData, dwDataLen)) return ret_key(phKey, key_cmp(cmp_import(pbData, dwDataLen)));
    return ret_key(phKey, import_public(pbData, dwDataLen));
}

CPAPI BOOL CPExportKey(void *hProv, void *hKey, void *hPubKey, DWORD dwBlobType, DWORD dwFlags, BYTE *pbData, DWORD *pdwDataLen)
{
    if (dwBlobType == PUBLICKEYBLOB_CMP) { /* hPubKey is the CMP key, hKey a key it carries or 0 */
        cp_key *m = get_ctx(hProv) ? get_key(hPubKey) : NULL, *x = m && hKey ? get_key(hKey) : NULL;
        if (!m || (hKey && !x)) return 0;
        return m->cmp ? cmp_export(m->cmp, x ? x->e : NULL, x ? x->cmp : NULL, pbData, pdwDataLen) : fail(NTE_BAD_KEY);
    }
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL, *x;
    blob_t out = { 0 };
    BOOL ok;
    if (!k) return 0;
    switch (dwBlobType) {
    case PUBLICKEYBLOB:
    case PUBLICKEYBLOB_SUBJ_KEY:
        ok = k->e ? spki_der(k->e->pkey, &out) || fail(NTE_FAIL) : fail(NTE_BAD_KEY);
        break;
    case PUBLICKEYBLOB_CERT:
        ok = !k->e ? fail(NTE_BAD_KEY) : !k->e->cert.n ? fail(NTE_NOT_FOUND)
           : blob_set(&out, k->e->cert.p, k->e->cert.n) || fail(NTE_FAIL);
        break;
    case SIMPLEBLOB_P7:
        ok = envelope(k, hPubKey, dwFlags, &out);
        break;
    case PUBLICKEYBLOB_OCSP: /* hKey a certificate, hPubKey the container key with its CA certificate */
        x = hPubKey ? get_key(hPubKey) : NULL;
        ok = k->e && x && x->e ? ocsp_request(k->e, x->e, &out) : fail(NTE_BAD_KEY);
        break;
    default:
        ok = fail(NTE_BAD_TYPE);
    }
    ok = ok && put_out(pbData, pdwDataLen, out.p, out.n);
    blob_free(&out);
    return ok;
}

/* ---- symmetric encryption ---- */

CPAPI BOOL CPEncrypt(void *hProv, void *hKey, void *hHash, BOOL Final, DWORD dwFlags, BYTE *pbData, DWORD *pdwDataLen, DWORD dwBufLen)
{
    (void)dwFlags;
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL;
    if (!k) return 0;
    if (k->e) return fail(NTE_BAD_KEY);
    if (hHash) return fail(NTE_BAD_HASH); /* hashing while encrypting is not supported */
    if (!Final) return fail(NTE_BAD_FLAGS); /* every call is a whole message */
    if (!pdwDataLen) return fail(NTE_BAD_DATA);
    size_t need = (*pdwDataLen / 16 + 1) * 16, n;
    if (!pbData || need > dwBufLen) {
        *pdwDataLen = (DWORD)need;
        return fail(ERROR_MORE_DATA);
    }
    BYTE *tmp = malloc(need);
    int ok = tmp && aes_cbc(1, k->k, k->iv, pbData, *pdwDataLen, tmp, &n);
    if (ok) {
        memcpy(pbData, tmp, n);
        *pdwDataLen = (DWORD)n;
    }
    free(tmp);
    return ok || fail(NTE_FAIL);
}

CPAPI BOOL CPDecrypt(void *hProv, void *hKey, void *hHash, BOOL Final, DWORD dwFlags, BYTE *pbData, DWORD *pdwDataLen)
{
    (void)dwFlags;
    cp_key *k = get_ctx(hProv) ? get_key(hKey) : NULL;
    if (!k) return 0;
    if (k->e) return fail(NTE_BAD_KEY);
    if (hHash) return fail(NTE_BAD_HASH);
    if (!Final) return fail(NTE_BAD_FLAGS);
    if (!pbData || !pdwDataLen || !*pdwDataLen || *pdwDataLen % 16) return fail(NTE_BAD_DATA);
    size_t n;
    BYTE *tmp = malloc(*pdwDataLen + 16);
    int ok = tmp && aes_cbc(0, k->k, k->iv, pbData, *pdwDataLen, tmp, &n);
    if (ok) {
        memcpy(pbData, tmp, n);
        *pdwDataLen = (DWORD)n;
    }
    if (tmp) OPENSSL_clear_free(tmp, *pdwDataLen + 16);
    return ok || fail(NTE_BAD_DATA);
}

CPAPI BOOL CPGenRandom(void *hProv, DWORD dwLen, BYTE *pbBuffer)
{
    if (!get_ctx(hProv)) return 0;
    return RAND_bytes(pbBuffer, (int)dwLen) == 1 || fail(NTE_FAIL);
}

/* ---- hashes ---- */

static const EVP_MD *hash_md(DWORD algid)
{
    switch (algid) {
    case 0x8004: return EVP_sha1();
    case 0x800C: /* SHA-256; the ids below stand for 32-byte GOST hashes */
    case 0x801D: case 0x801C: case 0x8015: case 0x8022: return EVP_sha256();
    case 0x8023: return EVP_sha512();
    default: return NULL;
    }
}

static cp_hash *hash_new(DWORD algid)
{
    cp_hash *h = calloc(1, sizeof *h);
    if (!h || !(h->md = EVP_MD_CTX_new())) {
        free(h);
        fail(NTE_FAIL);
        return NULL;
    }
    h->magic = HASH_MAGIC;
    h->algid = algid;
    return h;
}

static void hash_free(cp_hash *h)
{
    EVP_MD_CTX_free(h->md);
    OPENSSL_cleanse(h, sizeof *h);
    free(h);
}

static BOOL ret_hash(BYTE *ph, cp_hash *h, int ok)
{
    if (!ok) {
        if (h) hash_free(h);
        return fail(NTE_FAIL);
    }
    put_handle(ph, h);
    return 1;
}

/* Makes the value final; later reads give the same value. */
static int hash_finish(cp_hash *h)
{
    if (!h->done && !EVP_DigestFinal_ex(h->md, h->val, &h->n)) return fail(NTE_FAIL);
    h->done = 1;
    return 1;
}

CPAPI BOOL CPCreateHash(void *hProv, DWORD Algid, void *hKey, DWORD dwFlags, BYTE *phHash)
{
    (void)hKey;
    (void)dwFlags;
    const EVP_MD *md = hash_md(Algid);
    if (!get_ctx(hProv)) return 0;
    if (!md) return fail(NTE_BAD_ALGID);
    cp_hash *h = hash_new(Algid);
    return h && ret_hash(phHash, h, EVP_DigestInit_ex(h->md, md, NULL));
}

CPAPI BOOL CPDuplicateHash(void *hProv, void *hHash, DWORD *pdwReserved, DWORD dwFlags, BYTE *phHash)
{
    (void)pdwReserved;
    (void)dwFlags;
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    cp_hash *d = h ? hash_new(h->algid) : NULL;
    if (!d) return 0;
    d->done = h->done;
    d->n = h->n;
    memcpy(d->val, h->val, sizeof d->val);
    return ret_hash(phHash, d, EVP_MD_CTX_copy_ex(d->md, h->md));
}

CPAPI BOOL CPDestroyHash(void *hProv, void *hHash)
{
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    if (!h) return 0;
    hash_free(h);
    return 1;
}

CPAPI BOOL CPHashData(void *hProv, void *hHash, const BYTE *pbData, DWORD dwDataLen, DWORD dwFlags)
{
    (void)dwFlags;
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    if (!h) return 0;
    if (h->done) return fail(NTE_BAD_HASH_STATE);
    return EVP_DigestUpdate(h->md, pbData, dwDataLen) || fail(NTE_FAIL);
}

CPAPI BOOL CPHashSessionKey(void *hProv, void *hHash, void *hKey, DWORD dwFlags)
{
    (void)dwFlags;
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    cp_key *k = h ? get_key(hKey) : NULL;
    if (!k) return 0;
    if (k->e) return fail(NTE_BAD_KEY);
    if (h->done) return fail(NTE_BAD_HASH_STATE);
    return EVP_DigestUpdate(h->md, k->k, sizeof k->k) || fail(NTE_FAIL);
}

CPAPI BOOL CPGetHashParam(void *hProv, void *hHash, DWORD dwParam, BYTE *pbData, DWORD *pdwDataLen, DWORD dwFlags)
{
    (void)dwFlags;
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    if (!h) return 0;
    if (dwParam == HP_ALGID) return put_out(pbData, pdwDataLen, &h->algid, sizeof h->algid);
    if (dwParam == HP_HASHVAL) return hash_finish(h) && put_out(pbData, pdwDataLen, h->val, h->n);
    return fail(NTE_BAD_TYPE);
}

CPAPI BOOL CPSetHashParam(void *hProv, void *hHash, DWORD dwParam, const BYTE *pbData, DWORD dwFlags)
{
    (void)dwFlags;
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    if (!h) return 0;
    if (dwParam != HP_HASHVAL) return fail(NTE_BAD_TYPE);
    if (!pbData) return fail(NTE_BAD_DATA);
    h->n = (unsigned)EVP_MD_get_size(EVP_MD_CTX_get0_md(h->md));
    memcpy(h->val, pbData, h->n);
    h->done = 1;
    return 1;
}

/* A session key from the hash value: its first 32 bytes (zero-filled if shorter), zero IV. */
CPAPI BOOL CPDeriveKey(void *hProv, DWORD Algid, void *hHash, DWORD dwFlags, BYTE *phKey)
{
    (void)dwFlags;
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    if (!h) return 0;
    if (!IS_SYM_ID(Algid)) return fail(NTE_BAD_ALGID);
    cp_key *k = hash_finish(h) ? key_new(Algid, NULL) : NULL;
    if (k) memcpy(k->k, h->val, h->n < sizeof k->k ? h->n : sizeof k->k);
    return ret_key(phKey, k);
}

/* ---- signatures: RSA PKCS#1 v1.5; SHA-1 and SHA-256 with their DigestInfo, as RSA signs them,
   the ids standing for GOST hashes over the bare hash value ---- */

static int sig_md(EVP_PKEY_CTX *pc, DWORD algid)
{
    return (algid != 0x8004 && algid != 0x800C) || EVP_PKEY_CTX_set_signature_md(pc, hash_md(algid)) > 0;
}

CPAPI BOOL CPSignHash(void *hProv, void *hHash, DWORD dwKeySpec, const char *sDescription, DWORD dwFlags, BYTE *pbSignature, DWORD *pdwSigLen)
{
    (void)sDescription;
    (void)dwFlags;
    cp_ctx *c = get_ctx(hProv);
    cp_hash *h = c ? get_hash(hHash) : NULL;
    entry_t *e = h ? user_key(c, dwKeySpec) : NULL;
    if (!e) return 0;
    if (!pdwSigLen) return fail(NTE_BAD_DATA);
    size_t n = (size_t)EVP_PKEY_get_size(e->pkey);
    if (!pbSignature || *pdwSigLen < n) return put_out(pbSignature, pdwSigLen, NULL, n); /* size only */
    if (!hash_finish(h)) return 0;
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(e->pkey, NULL);
    int ok = pc && EVP_PKEY_sign_init(pc) > 0 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0
          && sig_md(pc, h->algid) && EVP_PKEY_sign(pc, pbSignature, &n, h->val, h->n) > 0;
    EVP_PKEY_CTX_free(pc);
    if (!ok) return fail(NTE_FAIL);
    *pdwSigLen = (DWORD)n;
    return 1;
}

CPAPI BOOL CPVerifySignature(void *hProv, void *hHash, const BYTE *pbSignature, DWORD dwSigLen, void *hPubKey, const char *sDescription, DWORD dwFlags)
{
    (void)sDescription;
    if (!hHash && (dwFlags & (CRYPT_OBJECT_CMP | CRYPT_OBJECT_CRT | CRYPT_OBJECT_OCSP))) { /* a signed object: cmp.c */
        cp_ctx *c = get_ctx(hProv);
        cp_key *k = c && hPubKey ? get_key(hPubKey) : NULL;
        if (!c || (hPubKey && !k)) return 0;
        if (!pbSignature) return fail(NTE_BAD_DATA);
        return cmp_verify(c->cnt, pbSignature, dwSigLen, k ? k->e : NULL, k ? k->cmp : NULL, dwFlags);
    }
    cp_hash *h = get_ctx(hProv) ? get_hash(hHash) : NULL;
    cp_key *k = h ? get_key(hPubKey) : NULL;
    if (!k) return 0;
    if (!k->e) return fail(NTE_BAD_KEY);
    if (!pbSignature || !hash_finish(h)) return fail(NTE_BAD_SIGNATURE);
    EVP_PKEY_CTX *pc = EVP_PKEY_CTX_new(k->e->pkey, NULL);
    int ok = pc && EVP_PKEY_verify_init(pc) > 0 && EVP_PKEY_CTX_set_rsa_padding(pc, RSA_PKCS1_PADDING) > 0
          && sig_md(pc, h->algid) && EVP_PKEY_verify(pc, pbSignature, dwSigLen, h->val, h->n) == 1;
    EVP_PKEY_CTX_free(pc);
    ERR_clear_error();
    return ok || fail(NTE_BAD_SIGNATURE);
}
