/*
 * container.c - stand-in for the native Tumar CSP library "cptumar", written for the project's
 * tests and examples; not the real CSP, no GOST. Key entries and key containers.
 *
 * Container file: "CPTUMAR1" | salt(16) | iv(16) | AES-256-CBC(body) | HMAC-SHA256(32) over all
 * that precedes it; PBKDF2-HMAC-SHA256(password, salt, 10000) gives the AES key and the HMAC
 * key (32 bytes each). The body is a list of records (see tlv_add): T_KEY entries, each a
 * nested record list, and T_CA certificates. A PKCS#12 file may be imported in its place.
 */
#include "cptumar.h"

#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <openssl/crypto.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/pkcs12.h>
#include <openssl/x509.h>

#define MAGIC "CPTUMAR1"
#define HDR 40 /* magic, salt, iv */
#define PBKDF2_ITER 10000

enum { T_KEY = 1, T_CA = 2 };
enum { K_SPEC = 1, K_ALGID, K_PRIV, K_SN, K_TIME, K_CERT, K_CACERT };

static container_t *g_mem; /* memory containers, guarded by g_lock */

entry_t *entry_new(void)
{
    entry_t *e = calloc(1, sizeof *e);
    if (e) atomic_init(&e->refs, 1);
    return e;
}

void entry_put(entry_t *e)
{
    if (!e || atomic_fetch_sub(&e->refs, 1) != 1) return;
    EVP_PKEY_free(e->pkey);
    blob_free(&e->cert);
    blob_free(&e->cacert);
    free(e);
}

/* A new key entry standing for a key of algorithm algid: pkey (taken over), or a new RSA-2048 pair
   when pkey is NULL. */
entry_t *entry_gen(DWORD algid, EVP_PKEY *pkey)
{
    entry_t *e = entry_new();
    time_t t = time(NULL);
    struct tm tm;
    if (e) e->pkey = pkey;
    else EVP_PKEY_free(pkey);
    if (!e || !(e->pkey || (e->pkey = EVP_RSA_gen(2048))) || RAND_bytes(e->sn, sizeof e->sn) != 1) {
        entry_put(e);
        fail(NTE_FAIL);
        return NULL;
    }
    e->spec = IS_EXCH_ID(algid) ? 1 : 2;
    e->algid = algid;
    e->has_sn = 1;
    strftime(e->created, sizeof e->created, "%Y%m%d%H%M%S", gmtime_r(&t, &tm));
    return e;
}

/* The container takes its own reference to e. */
static int append(container_t *c, entry_t *e)
{
    if (!blob_add(&c->keys, &e, sizeof e)) return 0;
    atomic_fetch_add(&e->refs, 1);
    e->owner = c;
    return 1;
}

int cnt_add_ca(container_t *c, const BYTE *der, size_t n)
{
    for (int i = 0; i < NCAS(c); i++)
        if (CAAT(c, i).n == n && !memcmp(CAAT(c, i).p, der, n)) return 1;
    blob_t b = { 0 };
    if (!blob_set(&b, der, n)) return 0;
    if (blob_add(&c->cas, &b, sizeof b)) return 1;
    blob_free(&b);
    return 0;
}

static int body_encode(const container_t *c, blob_t *out)
{
    int ok = 1;
    for (int i = 0; ok && i < NKEYS(c); i++) {
        entry_t *e = KEYAT(c, i);
        blob_t k = { 0 };
        BYTE *der = NULL;
        int n = i2d_PrivateKey(e->pkey, &der);
        ok = n > 0 && tlv_add_u32(&k, K_SPEC, e->spec) && tlv_add_u32(&k, K_ALGID, e->algid)
            && tlv_add(&k, K_PRIV, der, n) && tlv_add(&k, K_SN, e->sn, sizeof e->sn)
            && tlv_add(&k, K_TIME, e->created, 14)
            && (!e->cert.n || tlv_add(&k, K_CERT, e->cert.p, e->cert.n))
            && (!e->cacert.n || tlv_add(&k, K_CACERT, e->cacert.p, e->cacert.n))
            && tlv_add(out, T_KEY, k.p, k.n);
        OPENSSL_clear_free(der, n > 0 ? n : 0);
        OPENSSL_cleanse(k.p, k.n);
        blob_free(&k);
    }
    for (int i = 0; ok && i < NCAS(c); i++) ok = tlv_add(out, T_CA, CAAT(c, i).p, CAAT(c, i).n);
    return ok;
}

static entry_t *entry_parse(const BYTE *p, size_t n)
{
    entry_t *e = entry_new();
    const BYTE *end = p + n, *v;
    size_t vn;
    int tag, r = -1, ok = e != NULL;
    while (ok && (r = tlv_next(&p, end, &tag, &v, &vn)) > 0) {
        if ((tag == K_SPEC || tag == K_ALGID) && vn == 4)
            *(tag == K_SPEC ? &e->spec : &e->algid) = get_be32(v);
        else if (tag == K_PRIV && !e->pkey)
            ok = (e->pkey = d2i_PrivateKey(EVP_PKEY_RSA, NULL, &v, (long)vn)) != NULL;
        else if (tag == K_SN && vn == sizeof e->sn)
            memcpy(e->sn, v, vn);
        else if (tag == K_TIME && vn == 14)
            memcpy(e->created, v, vn);
        else if (tag == K_CERT || tag == K_CACERT)
            ok = blob_set(tag == K_CERT ? &e->cert : &e->cacert, v, vn);
        else
            ok = 0;
    }
    if (!ok || r < 0 || !e->pkey) {
        entry_put(e);
        return NULL;
    }
    e->has_sn = 1;
    return e;
}

static BOOL body_decode(container_t *c, const BYTE *p, size_t n)
{
    const BYTE *end = p + n, *v;
    size_t vn;
    int tag, r;
    while ((r = tlv_next(&p, end, &tag, &v, &vn)) > 0) {
        entry_t *e = tag == T_KEY ? entry_parse(v, vn) : NULL;
        int ok = tag == T_CA ? cnt_add_ca(c, v, vn)
               : tag == T_KEY && e && append(c, e) && (!e->cacert.n || cnt_add_ca(c, e->cacert.p, e->cacert.n));
        entry_put(e);
        if (!ok) return fail(NTE_BAD_KEYSET);
    }
    return r == 0 || fail(NTE_BAD_KEYSET);
}

static int derive(const char *pass, const BYTE *salt, BYTE k[64])
{
    return PKCS5_PBKDF2_HMAC(pass, (int)strlen(pass), salt, 16, PBKDF2_ITER, EVP_sha256(), 64, k);
}

static BOOL seal(const char *pass, const blob_t *body, blob_t *out)
{
    BYTE hdr[HDR], k[64], mac[32];
    BYTE *ct = malloc(body->n + 16);
    size_t cn;
    unsigned mn;
    memcpy(hdr, MAGIC, 8);
    int ok = ct && RAND_bytes(hdr + 8, 32) == 1 && derive(pass, hdr + 8, k)
          && aes_cbc(1, k, hdr + 24, body->p, body->n, ct, &cn)
          && blob_set(out, hdr, HDR) && blob_add(out, ct, cn)
          && HMAC(EVP_sha256(), k + 32, 32, out->p, out->n, mac, &mn) && blob_add(out, mac, 32);
    free(ct);
    OPENSSL_cleanse(k, sizeof k);
    return ok || fail(NTE_FAIL);
}

/* Decrypts a container file into body; a MAC mismatch means a wrong password. */
BOOL cnt_unseal(const char *pass, const BYTE *p, size_t n, blob_t *body)
{
    BYTE k[64], mac[32];
    unsigned mn;
    size_t bn = 0;
    if (n < HDR + 16 + 32 || memcmp(p, MAGIC, 8) || (n - HDR - 32) % 16) return fail(NTE_BAD_KEYSET);
    int ok = derive(pass, p + 8, k) && HMAC(EVP_sha256(), k + 32, 32, p, n - 32, mac, &mn);
    if (ok && CRYPTO_memcmp(mac, p + n - 32, 32)) {
        OPENSSL_cleanse(k, sizeof k);
        return fail(ERR_WRONG_PASSWORD);
    }
    ok = ok && (body->p = malloc(n)) && aes_cbc(0, k, p + 24, p + HDR, n - HDR - 32, body->p, &bn);
    body->n = bn;
    OPENSSL_cleanse(k, sizeof k);
    return ok || fail(NTE_BAD_KEYSET);
}

static BOOL load(container_t *c, const BYTE *p, size_t n, const char *pass)
{
    blob_t body = { 0 };
    BOOL ok = cnt_unseal(pass, p, n, &body) && body_decode(c, body.p, body.n);
    OPENSSL_cleanse(body.p, body.n);
    blob_free(&body);
    return ok;
}

BOOL cnt_save(container_t *c)
{
    if (c->is_mem) return 1;
    blob_t body = { 0 }, file = { 0 };
    BOOL ok = (body_encode(c, &body) || fail(NTE_FAIL)) && seal(c->pass, &body, &file)
           && write_file(c->path, &file);
    OPENSSL_cleanse(body.p, body.n);
    blob_free(&body);
    blob_free(&file);
    return ok;
}

static container_t *cnt_new(const CONTINFOEX *ci)
{
    container_t *c = calloc(1, sizeof *c);
    if (!c) {
        fail(NTE_FAIL);
        return NULL;
    }
    atomic_init(&c->refs, 1);
    memcpy(c->name, ci->name, sizeof c->name);
    memcpy(c->pass, ci->pass, sizeof c->pass);
    return c;
}

void cnt_put(container_t *c)
{
    if (!c || atomic_fetch_sub(&c->refs, 1) != 1) return;
    for (int i = 0; i < NKEYS(c); i++) {
        KEYAT(c, i)->owner = NULL;
        entry_put(KEYAT(c, i));
    }
    for (int i = 0; i < NCAS(c); i++) blob_free(&CAAT(c, i));
    blob_free(&c->keys);
    blob_free(&c->cas);
    OPENSSL_cleanse(c->pass, sizeof c->pass);
    free(c);
}

/* File of a non-memory container: "file" uses param (a folder or the file itself), any other
 * device $CPTUMAR_HOME/<dev>/<user>.<cont>. */
static BOOL cnt_path(const CONTINFOEX *ci, char *out, size_t cap)
{
    struct stat st;
    int n;
    if (!strcmp(ci->dev, "file")) {
        if (!stat(ci->param, &st) && S_ISDIR(st.st_mode))
            n = snprintf(out, cap, "%s/%s.%s", ci->param, ci->user, ci->cont);
        else
            n = snprintf(out, cap, "%s", ci->param);
        return (n > 0 && (size_t)n < cap) || fail(NTE_BAD_KEYSET);
    }
    if (!*ci->dev || *ci->dev == '.' || strchr(ci->dev, '/') || strchr(ci->user, '/') || strchr(ci->cont, '/'))
        return fail(NTE_BAD_KEYSET);
    if (!home_path(out, cap, ci->dev, 1)) return 0;
    size_t len = strlen(out);
    n = snprintf(out + len, cap - len, "/%s.%s", ci->user, ci->cont);
    return (n > 0 && (size_t)n < cap - len) || fail(NTE_BAD_KEYSET);
}

container_t *cnt_open(const CONTINFOEX *ci, int create)
{
    container_t *c;
    if (!strcmp(ci->dev, "memory")) {
        pthread_mutex_lock(&g_lock);
        for (c = g_mem; c && strcmp(c->name, ci->name); c = c->next) {}
        if (c && create && NKEYS(c)) c = (fail(NTE_EXISTS), NULL);
        else if (c && strcmp(c->pass, ci->pass)) c = (fail(ERR_WRONG_PASSWORD), NULL);
        else if (c) atomic_fetch_add(&c->refs, 1);
        else if (!create) fail(NTE_BAD_KEYSET);
        else if ((c = cnt_new(ci))) {
            c->is_mem = 1;
            atomic_fetch_add(&c->refs, 1); /* one for the list, one for the caller */
            c->next = g_mem;
            g_mem = c;
        }
        pthread_mutex_unlock(&g_lock);
        return c;
    }
    char path[sizeof c->path];
    blob_t raw = { 0 };
    if (!cnt_path(ci, path, sizeof path)) return NULL;
    int r = read_file(path, &raw);
    BOOL ok = (r > 0 || (r == 0 && create)) || fail(NTE_BAD_KEYSET);
    c = ok ? cnt_new(ci) : NULL;
    if (c) {
        strcpy(c->path, path);
        /* an existing empty file is an empty container */
        ok = r == 0 ? cnt_save(c) : !raw.n || load(c, raw.p, raw.n, c->pass);
        if (ok && create && NKEYS(c)) ok = fail(NTE_EXISTS);
    }
    blob_free(&raw);
    if (!ok || !c) {
        cnt_put(c);
        return NULL;
    }
    return c;
}

BOOL cnt_delete(const CONTINFOEX *ci)
{
    char path[sizeof ((container_t *)0)->path];
    if (strcmp(ci->dev, "memory"))
        return (cnt_path(ci, path, sizeof path) && !remove(path)) || fail(NTE_BAD_KEYSET);
    pthread_mutex_lock(&g_lock);
    container_t **pp = &g_mem, *c;
    while (*pp && strcmp((*pp)->name, ci->name)) pp = &(*pp)->next;
    int found = (c = *pp) != NULL;
    if (found) *pp = c->next;
    pthread_mutex_unlock(&g_lock);
    cnt_put(c);
    return found || fail(NTE_BAD_KEYSET);
}

BOOL cnt_add_entry(container_t *c, entry_t *e)
{
    if (!append(c, e)) return fail(NTE_FAIL);
    if (cnt_save(c)) return 1;
    c->keys.n -= sizeof e;
    e->owner = NULL;
    atomic_fetch_sub(&e->refs, 1);
    return 0;
}

static int x509_der(X509 *x, blob_t *out)
{
    BYTE *der = NULL;
    int n = i2d_X509(x, &der);
    int ok = n > 0 && blob_set(out, der, (size_t)n);
    OPENSSL_free(der);
    return ok;
}

/* Adds the key of a PKCS#12 file as an RSA signature key (id 0xA452) with its certificate and the
   first other certificate as its CA certificate. An empty password also tries "no password". */
static BOOL load_p12(container_t *c, const BYTE *p, size_t n, const char *pass)
{
    PKCS12 *p12 = d2i_PKCS12(NULL, &p, (long)n);
    EVP_PKEY *pkey = NULL;
    X509 *cert = NULL;
    STACK_OF(X509) *ca = NULL;
    if (!p12) return fail(NTE_BAD_DATA);
    int parsed = PKCS12_parse(p12, pass, &pkey, &cert, &ca) || (!*pass && PKCS12_parse(p12, NULL, &pkey, &cert, &ca));
    PKCS12_free(p12);
    entry_t *e = NULL;
    if (parsed && pkey && EVP_PKEY_get_base_id(pkey) == EVP_PKEY_RSA) {
        e = entry_gen(0xA452, pkey);
        pkey = NULL;
    }
    int ok = e && (!cert || x509_der(cert, &e->cert)) && (sk_X509_num(ca) < 1 || x509_der(sk_X509_value(ca, 0), &e->cacert))
          && append(c, e) && (!e->cacert.n || cnt_add_ca(c, e->cacert.p, e->cacert.n));
    entry_put(e);
    EVP_PKEY_free(pkey);
    X509_free(cert);
    sk_X509_pop_free(ca, X509_free);
    return ok || fail(parsed ? NTE_BAD_DATA : ERR_WRONG_PASSWORD);
}

/* Adds the keys of a container file (encrypted with pass), of a PKCS#12 file or, with pass NULL,
   of a container body (records) and returns the first of them. */
BOOL cnt_import(container_t *c, const BYTE *p, size_t n, const char *pass, entry_t **first)
{
    int before = NKEYS(c);
    if (!(!pass ? body_decode(c, p, n) : n >= 8 && !memcmp(p, MAGIC, 8) ? load(c, p, n, pass) : load_p12(c, p, n, pass)))
        return 0;
    if (NKEYS(c) == before) return fail(NTE_NO_KEY);
    *first = KEYAT(c, before);
    return cnt_save(c);
}

/* A key deposited at the CA: a container file holding that key alone (with its certificates),
   sealed with pass. */
BOOL cnt_seal_key(entry_t *e, const char *pass, blob_t *out)
{
    container_t one = { .keys = { (BYTE *)&e, sizeof e } };
    blob_t body = { 0 };
    BOOL ok = (body_encode(&one, &body) || fail(NTE_FAIL)) && seal(pass, &body, out);
    OPENSSL_cleanse(body.p, body.n);
    blob_free(&body);
    return ok;
}

BOOL cnt_set_pass(container_t *c, const char *pass)
{
    if (strlen(pass) >= sizeof c->pass) return fail(NTE_BAD_DATA);
    strcpy(c->pass, pass);
    return cnt_save(c);
}
