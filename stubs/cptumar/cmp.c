/*
 * cmp.c - stand-in for the native Tumar CSP library "cptumar", written for the project's tests
 * and examples; not the real CSP. Its CMP model: a key of algorithm CALG_CMP_KEY is a bag of
 * KP_CMP_* parameters. Export as PUBLICKEYBLOB_CMP writes the bag as a protected RFC 4210
 * PKIMessage; import of a PKIMessage gives a key whose parameters can be read; CPVerifySignature
 * checks a message's protection or a certificate against the container's CA certificates.
 * The format is written down in stubs/README.md, "CMP wire format".
 */
#include "cptumar.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/hmac.h>
#include <openssl/objects.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

enum { /* key params */
    KP_CERTIFICATE = 0x1A, KP_CMP_FAIL = 0x4B, KP_CMP_STATUS = 0x4D, KP_CMP_HASH_ALG = 0x54,
    KP_CMP_MAC_ALG = 0x55, KP_CMP_TYPE = 0x50, KP_CMP_TRANS_ID = 0x51, KP_CMP_SND_KID = 0x56,
    KP_CMP_SECRET = 0x57, KP_CMP_EXP_KEY = 0x58, KP_CMP_RCP_SUBJ = 0x59, KP_CMP_GEN_OID = 0x5A,
    KP_CMP_GEN_VAL = 0x5B, KP_ALGID = 7
};
enum { GENM = 21, ERROR = 23 };                       /* PKIBody choices used so far */
enum { SEQ = 0x30, INT = 0x02, BITS = 0x03, OCTETS = 0x04, OID = 0x06, GENTIME = 0x18 };
#define CTX(n) (0xA0 | (n))                           /* [n], constructed */
#define SHA256_WITH_RSA "1.2.840.113549.1.1.11"
#define HMAC_SHA256     "1.2.840.113549.2.9"

struct cmp {
    /* parameters, set or read from an imported message */
    int has_type;
    DWORD type;
    blob_t tid, nonce, kid, secret, rcp_cert, gen_oid, gen_val;
    int gen_val_octets;  /* gen_val is not DER (an envelope): it travels in an OCTET STRING */
    entry_t *signer;     /* KP_CMP_EXP_KEY */
    blob_t certs;        /* blob_t array: KP_CERTIFICATE, more extraCerts */
    blob_t out;          /* exported message, kept so that the size query and the export agree */
    /* an imported message */
    blob_t msg;
    const BYTE *body;    /* content of the body choice, inside msg */
    size_t body_n;
    int imported;
};

/* ---- DER ---- */

/* Next element at *p: 1 read (tag, content v/vn), 0 at the end, -1 malformed. */
static int der_next(const BYTE **p, const BYTE *end, int *tag, const BYTE **v, size_t *vn)
{
    const BYTE *q = *p;
    if (q == end) return 0;
    if (end - q < 2) return -1;
    size_t n = q[1], h = 2;
    if (n & 0x80) {
        size_t k = n & 0x7F;
        if (k < 1 || k > 4 || (size_t)(end - q) < 2 + k) return -1;
        n = 0;
        for (size_t i = 0; i < k; i++) n = n << 8 | q[2 + i];
        h += k;
    }
    if ((size_t)(end - q) - h < n) return -1;
    *tag = q[0];
    *v = q + h;
    *vn = n;
    *p = q + h + n;
    return 1;
}

/* The content of the first element with this tag among the elements of [p, end). */
static int der_find(const BYTE *p, const BYTE *end, int want, const BYTE **v, size_t *vn)
{
    int tag, r;
    while ((r = der_next(&p, end, &tag, v, vn)) > 0)
        if (tag == want) return 1;
    return 0;
}

static int der_add(blob_t *b, int tag, const void *v, size_t n)
{
    BYTE h[6] = { (BYTE)tag };
    size_t hn = 2;
    if (n < 0x80) {
        h[1] = (BYTE)n;
    } else {
        int k = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
        h[1] = (BYTE)(0x80 | k);
        for (int i = 0; i < k; i++) h[2 + i] = (BYTE)(n >> (8 * (k - 1 - i)));
        hn += k;
    }
    return blob_add(b, h, hn) && blob_add(b, v, n);
}

/* Adds inner wrapped in tag, and frees inner. */
static int der_wrap(blob_t *b, int tag, blob_t *inner)
{
    int ok = der_add(b, tag, inner->p, inner->n);
    blob_free(inner);
    return ok;
}

static int der_oid(blob_t *b, const char *text)
{
    ASN1_OBJECT *o = OBJ_txt2obj(text, 1);
    BYTE *d = NULL;
    int n = o ? i2d_ASN1_OBJECT(o, &d) : 0;
    int ok = n > 0 && blob_add(b, d, (size_t)n);
    OPENSSL_free(d);
    ASN1_OBJECT_free(o);
    return ok;
}

/* GeneralName directoryName: [4] Name; the subject of cert, or an empty Name. */
static int der_name(blob_t *b, const blob_t *cert)
{
    const BYTE *q = cert->p;
    X509 *x = cert->n ? d2i_X509(NULL, &q, (long)cert->n) : NULL;
    BYTE *d = NULL;
    int n = x ? i2d_X509_NAME(X509_get_subject_name(x), &d) : 0;
    int ok = n > 0 ? der_add(b, CTX(4), d, (size_t)n) : der_add(b, CTX(4), "\x30\x00", 2);
    OPENSSL_free(d);
    X509_free(x);
    return ok;
}

/* Length of a GEN_VAL given without one: a DER element, or an envelope whose records end at the
 * NUL the caller appends. */
static size_t value_len(const BYTE *p, int *octets)
{
    *octets = !strncmp((const char *)p, ENV_MAGIC, 8);
    if (!*octets) return p[0] ? der_len(p) : 0;
    size_t n = 8;
    while (p[n]) n += 5 + get_be32(p + n + 1);
    return n;
}

static int hex_digit(int c)
{
    return c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'F' ? c - 'A' + 10 : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

/* ---- the bag ---- */

cmp_t *cmp_new(void)
{
    cmp_t *m = calloc(1, sizeof(cmp_t));
    if (!m) fail(NTE_FAIL);
    return m;
}

static void certs_free(blob_t *certs)
{
    for (size_t i = 0; i < certs->n / sizeof(blob_t); i++) blob_free(&((blob_t *)certs->p)[i]);
    blob_free(certs);
}

void cmp_free(cmp_t *m)
{
    if (!m) return;
    blob_t *b[] = { &m->tid, &m->nonce, &m->kid, &m->secret, &m->rcp_cert, &m->gen_oid, &m->gen_val, &m->out, &m->msg };
    OPENSSL_cleanse(m->secret.p, m->secret.n);
    for (size_t i = 0; i < sizeof b / sizeof b[0]; i++) blob_free(b[i]);
    certs_free(&m->certs);
    entry_put(m->signer);
    free(m);
}

static BOOL add_cert(cmp_t *m, const BYTE *der, size_t n)
{
    blob_t c = { 0 };
    if (!blob_set(&c, der, n) || !blob_add(&m->certs, &c, sizeof c)) {
        blob_free(&c);
        return fail(NTE_FAIL);
    }
    return 1;
}

BOOL cmp_set_param(cmp_t *m, DWORD param, const BYTE *d)
{
    const char *s = (const char *)d;
    size_t n;
    blob_free(&m->out);
    switch (param) {
    case KP_CMP_TYPE:
        memcpy(&m->type, d, sizeof m->type);
        m->has_type = 1;
        return 1;
    case KP_CMP_TRANS_ID: /* the hex text KP_CMP_TRANS_ID reads; other text is taken as is */
        n = strlen(s);
        blob_free(&m->tid);
        for (size_t i = 0; i < n; i += 2) {
            int hi = hex_digit(s[i]), lo = i + 1 < n ? hex_digit(s[i + 1]) : -1;
            BYTE x = (BYTE)(hi << 4 | lo);
            if (hi < 0 || lo < 0) return blob_set(&m->tid, s, n) || fail(NTE_FAIL);
            if (!blob_add(&m->tid, &x, 1)) return fail(NTE_FAIL);
        }
        return 1;
    case KP_CMP_HASH_ALG:
    case KP_CMP_MAC_ALG: /* accepted: the MAC is always HMAC-SHA256 */
        return 1;
    case KP_CMP_SND_KID:
        return blob_set(&m->kid, s, strlen(s)) || fail(NTE_FAIL);
    case KP_CMP_SECRET:
        return blob_set(&m->secret, s, strlen(s)) || fail(NTE_FAIL);
    case KP_CMP_EXP_KEY: { /* the address of a key handle; the bag keeps the key itself */
        void *h;
        memcpy(&h, d, sizeof h);
        entry_t *e = key_entry(h);
        if (!e) return 0;
        if (!e->has_sn) return fail(NTE_BAD_KEY); /* a public key has no private half */
        atomic_fetch_add(&e->refs, 1);
        entry_put(m->signer);
        m->signer = e;
        return 1;
    }
    case KP_CMP_RCP_SUBJ:
    case KP_CERTIFICATE:
        n = d[0] == SEQ ? der_len(d) : 0;
        if (!n) return fail(NTE_BAD_DATA);
        return param == KP_CERTIFICATE ? add_cert(m, d, n) : blob_set(&m->rcp_cert, d, n) || fail(NTE_FAIL);
    case KP_CMP_GEN_OID: /* on an imported message it selects the InfoTypeAndValue GEN_VAL reads */
        return blob_set(&m->gen_oid, s, strlen(s)) || fail(NTE_FAIL);
    case KP_CMP_GEN_VAL:
        n = value_len(d, &m->gen_val_octets);
        return (n && blob_set(&m->gen_val, d, n)) || fail(NTE_BAD_DATA);
    default:
        return fail(NTE_BAD_TYPE);
    }
}

/* ---- export ---- */

static int sign(cmp_t *m, const blob_t *part, blob_t *out)
{
    BYTE sig[1024];
    size_t n = sizeof sig;
    unsigned mn = 0;
    int ok;
    if (m->kid.n && m->secret.n) {
        ok = HMAC(EVP_sha256(), m->secret.p, (int)m->secret.n, part->p, part->n, sig, &mn) != NULL;
        n = mn;
    } else {
        EVP_MD_CTX *md = EVP_MD_CTX_new();
        ok = md && EVP_DigestSignInit(md, NULL, EVP_sha256(), NULL, m->signer->pkey) > 0
             && EVP_DigestSign(md, NULL, &n, part->p, part->n) > 0 && n <= sizeof sig
             && EVP_DigestSign(md, sig, &n, part->p, part->n) > 0;
        EVP_MD_CTX_free(md);
    }
    return ok && blob_set(out, sig, n);
}

static int random_blob(blob_t *b)
{
    BYTE r[16];
    return b->n || (RAND_bytes(r, sizeof r) == 1 && blob_set(b, r, sizeof r));
}

static int header(cmp_t *m, blob_t *h)
{
    blob_t t = { 0 }, a = { 0 }, own = { 0 };
    char now[16];
    time_t tt = time(NULL);
    struct tm g;
    strftime(now, sizeof now, "%Y%m%d%H%M%SZ", gmtime_r(&tt, &g));
    int mac = m->kid.n && m->secret.n;
    if (!random_blob(&m->tid) || !random_blob(&m->nonce)) return 0;
    int ok = der_add(h, INT, "\x02", 1)
          && der_name(h, mac ? &own : &m->signer->cert) && der_name(h, &m->rcp_cert)
          && der_add(&t, GENTIME, now, 15) && der_wrap(h, CTX(0), &t)
          && der_oid(&t, mac ? HMAC_SHA256 : SHA256_WITH_RSA) && (mac || der_add(&t, 0x05, NULL, 0))
          && der_wrap(&a, SEQ, &t) && der_wrap(h, CTX(1), &a)
          && (!mac || (der_add(&t, OCTETS, m->kid.p, m->kid.n) && der_wrap(h, CTX(2), &t)))
          && der_add(&t, OCTETS, m->tid.p, m->tid.n) && der_wrap(h, CTX(4), &t)
          && der_add(&t, OCTETS, m->nonce.p, m->nonce.n) && der_wrap(h, CTX(5), &t);
    blob_free(&t);
    blob_free(&a);
    return ok;
}

/* genm: one InfoTypeAndValue from GEN_OID and GEN_VAL. */
static int body(cmp_t *m, DWORD type, blob_t *b)
{
    blob_t itav = { 0 }, seq = { 0 }, c = { 0 };
    char oid[128];
    snprintf(oid, sizeof oid, "%.*s", (int)m->gen_oid.n, (const char *)m->gen_oid.p);
    int ok = der_oid(&itav, oid)
          && (!m->gen_val.n || (m->gen_val_octets ? der_add(&itav, OCTETS, m->gen_val.p, m->gen_val.n)
                                                  : blob_add(&itav, m->gen_val.p, m->gen_val.n)))
          && der_wrap(&seq, SEQ, &itav) && der_wrap(&c, SEQ, &seq) && der_wrap(b, CTX(type), &c);
    blob_free(&itav);
    blob_free(&seq);
    return ok;
}

/* The message for a bag: signed by KP_CMP_EXP_KEY, or MAC-protected with KP_CMP_SND_KID and
 * KP_CMP_SECRET. */
BOOL cmp_export(cmp_t *m, BYTE *out, DWORD *len)
{
    if (m->out.n) return put_out(out, len, m->out.p, m->out.n);
    if (!(m->kid.n && m->secret.n) && !m->signer) return fail(NTE_NO_KEY);
    DWORD type = m->has_type ? m->type : m->gen_oid.n ? GENM : 2; /* default: genm, else cr */
    if (type != GENM || !m->gen_oid.n) return fail(NTE_BAD_TYPE); /* only genm is written so far */
    blob_t h = { 0 }, hs = { 0 }, b = { 0 }, part = { 0 }, sig = { 0 }, all = { 0 }, t = { 0 }, certs = { 0 };
    int ok = header(m, &h) && der_wrap(&hs, SEQ, &h) && body(m, type, &b)
          && blob_add(&part, hs.p, hs.n) && blob_add(&part, b.p, b.n) && der_wrap(&t, SEQ, &part)
          && sign(m, &t, &sig) && blob_add(&all, hs.p, hs.n) && blob_add(&all, b.p, b.n)
          && blob_add(&part, "\x00", 1) && blob_add(&part, sig.p, sig.n) && der_wrap(&h, BITS, &part)
          && der_wrap(&all, CTX(0), &h);
    if (ok && !(m->kid.n && m->secret.n)) {
        ok = blob_add(&certs, m->signer->cert.p, m->signer->cert.n);
        for (size_t i = 0; ok && i < m->certs.n / sizeof(blob_t); i++)
            ok = blob_add(&certs, ((blob_t *)m->certs.p)[i].p, ((blob_t *)m->certs.p)[i].n);
        ok = ok && (!certs.n || (der_wrap(&h, SEQ, &certs) && der_wrap(&all, CTX(1), &h)));
    }
    ok = ok && der_wrap(&m->out, SEQ, &all);
    blob_t *tmp[] = { &h, &hs, &b, &part, &sig, &all, &t, &certs };
    for (size_t i = 0; i < sizeof tmp / sizeof tmp[0]; i++) blob_free(tmp[i]);
    if (!ok) {
        blob_free(&m->out);
        return fail(NTE_FAIL);
    }
    return put_out(out, len, m->out.p, m->out.n);
}

/* ---- import ---- */

/* The parts of a PKIMessage: SEQUENCE { header, body [n], [0] protection, [1] extraCerts }. */
typedef struct {
    const BYTE *hdr, *bdy, *prot, *certs; /* contents */
    size_t hdr_n, bdy_n, prot_n, certs_n;
    const BYTE *part;                     /* header and body elements, one after the other */
    size_t part_n;
    int type;
} parts_t;

static int split(const BYTE *p, size_t n, parts_t *x)
{
    const BYTE *end = p + n, *v, *q;
    size_t vn;
    int tag;
    memset(x, 0, sizeof *x);
    if (der_next(&p, end, &tag, &v, &vn) <= 0 || tag != SEQ || p != end) return 0;
    q = x->part = v;
    end = v + vn;
    if (der_next(&q, end, &tag, &x->hdr, &x->hdr_n) <= 0 || tag != SEQ) return 0;
    if (der_next(&q, end, &tag, &x->bdy, &x->bdy_n) <= 0 || (tag & 0xE0) != 0xA0) return 0;
    x->type = tag & 0x1F;
    x->part_n = (size_t)(q - x->part);
    const BYTE *h = x->hdr;
    if (der_next(&h, x->hdr + x->hdr_n, &tag, &v, &vn) <= 0 || tag != INT) return 0;
    while (der_next(&q, end, &tag, &v, &vn) > 0) {
        if (tag == CTX(0)) {
            x->prot = v;
            x->prot_n = vn;
        } else if (tag == CTX(1)) {
            x->certs = v;
            x->certs_n = vn;
        }
    }
    return 1;
}

/* A PKIMessage, not a certificate or a SubjectPublicKeyInfo: its first element is a SEQUENCE
 * starting with an INTEGER (pvno), its second a context tag (the body). */
int cmp_is_message(const BYTE *p, size_t n)
{
    parts_t x;
    return split(p, n, &x);
}

cmp_t *cmp_import(const BYTE *p, size_t n)
{
    parts_t x;
    const BYTE *v, *q, *w;
    size_t vn, wn;
    int tag;
    cmp_t *m = cmp_new();
    if (!m) return NULL;
    int ok = blob_set(&m->msg, p, n) && split(m->msg.p, n, &x);
    if (ok) {
        m->imported = m->has_type = 1;
        m->type = (DWORD)x.type;
        q = x.bdy; /* the body choice is explicit: one element */
        ok = der_next(&q, x.bdy + x.bdy_n, &tag, &m->body, &m->body_n) > 0;
        q = x.hdr; /* pvno, sender, recipient, then the tagged fields */
        for (int i = 0; ok && der_next(&q, x.hdr + x.hdr_n, &tag, &v, &vn) > 0; i++) {
            if (i < 3 || tag != CTX(4)) continue;
            ok = der_next(&v, v + vn, &tag, &w, &wn) > 0 && tag == OCTETS && blob_set(&m->tid, w, wn);
        }
    }
    if (!ok) {
        cmp_free(m);
        fail(NTE_BAD_DATA);
        return NULL;
    }
    return m;
}

/* ---- reading an imported message ---- */

/* KP_CMP_STATUS, KP_CMP_FAIL of error: ErrorMsgContent { PKIStatusInfo { status, freeText?,
 * failInfo? } }. The fail code is the first bit set in failInfo, 0xFF without one. */
static BOOL status(cmp_t *m, DWORD param, BYTE *out, DWORD *len)
{
    const BYTE *q = m->body, *v, *e;
    size_t vn;
    int tag;
    DWORD value = 0xFF;
    if (m->type != ERROR || der_next(&q, m->body + m->body_n, &tag, &v, &vn) <= 0 || tag != SEQ)
        return fail(NTE_NOT_FOUND);
    e = v + vn;
    if (der_next(&v, e, &tag, &q, &vn) <= 0 || tag != INT || vn < 1 || vn > 4) return fail(NTE_BAD_DATA);
    if (param == KP_CMP_STATUS) {
        for (value = 0; vn--; ) value = value << 8 | *q++;
    } else if (der_find(v, e, BITS, &q, &vn) && vn > 1) {
        for (DWORD i = 0; value == 0xFF && i < (vn - 1) * 8; i++)
            if (q[1 + i / 8] & (0x80 >> i % 8)) value = i;
    }
    return put_out(out, len, &value, sizeof value);
}

/* KP_CMP_GEN_VAL: the value of the InfoTypeAndValue that KP_CMP_GEN_OID names (the first one if
 * none is named); an OCTET STRING gives its content. */
static BOOL gen_value(cmp_t *m, BYTE *out, DWORD *len)
{
    const BYTE *q = m->body, *v, *e, *o, *val;
    size_t vn, on;
    int tag;
    char oid[128];
    while (der_next(&q, m->body + m->body_n, &tag, &v, &vn) > 0) {
        e = v + vn;
        val = v;
        if (tag != SEQ || der_next(&val, e, &tag, &o, &on) <= 0 || tag != OID) return fail(NTE_BAD_DATA);
        ASN1_OBJECT *obj = NULL;
        const BYTE *d = o - 2;
        if (on > 0x7F || !d2i_ASN1_OBJECT(&obj, &d, (long)on + 2)) return fail(NTE_BAD_DATA);
        OBJ_obj2txt(oid, sizeof oid, obj, 1);
        ASN1_OBJECT_free(obj);
        if (m->gen_oid.n && (strlen(oid) != m->gen_oid.n || memcmp(oid, m->gen_oid.p, m->gen_oid.n))) continue;
        if (val == e) return fail(NTE_NOT_FOUND);
        const BYTE *el = val;
        if (der_next(&el, e, &tag, &o, &on) <= 0) return fail(NTE_BAD_DATA);
        return tag == OCTETS ? put_out(out, len, o, on) : put_out(out, len, val, (size_t)(el - val));
    }
    return fail(NTE_NOT_FOUND);
}

BOOL cmp_get_param(cmp_t *m, DWORD param, BYTE *out, DWORD *len)
{
    DWORD v = CALG_CMP_KEY;
    char hex[2 * 64 + 1];
    switch (param) {
    case KP_ALGID:
        return put_out(out, len, &v, sizeof v);
    case KP_CMP_TYPE:
        return m->has_type ? put_out(out, len, &m->type, sizeof m->type) : fail(NTE_NOT_FOUND);
    case KP_CMP_TRANS_ID: /* hex text, upper case */
        if (!m->tid.n || m->tid.n > 64) return fail(NTE_NOT_FOUND);
        for (size_t i = 0; i < m->tid.n; i++) sprintf(hex + 2 * i, "%02X", m->tid.p[i]);
        return put_out(out, len, hex, 2 * m->tid.n);
    }
    if (!m->imported) return fail(NTE_BAD_TYPE);
    switch (param) {
    case KP_CMP_STATUS:
    case KP_CMP_FAIL:
        return status(m, param, out, len);
    case KP_CERTIFICATE: { /* the signer's certificate: the first of extraCerts */
        parts_t x;
        const BYTE *q, *v, *c;
        size_t vn, cn;
        int tag;
        split(m->msg.p, m->msg.n, &x);
        q = x.certs;
        if (!x.certs || der_next(&q, x.certs + x.certs_n, &tag, &v, &vn) <= 0 || tag != SEQ) return fail(NTE_NOT_FOUND);
        q = v;
        if (der_next(&q, v + vn, &tag, &c, &cn) <= 0) return fail(NTE_NOT_FOUND);
        return put_out(out, len, v, (size_t)(q - v));
    }
    case KP_CMP_GEN_VAL:
        return gen_value(m, out, len);
    default:
        return fail(NTE_BAD_TYPE);
    }
}

/* ---- verification ---- */

/* CRYPT_OBJECT_CMP: the message's protection, by the public key of key or, when mac holds a
 * secret, by HMAC-SHA256. CRYPT_OBJECT_CRT: the certificate's signature by one of the
 * container's CA certificates. */
BOOL cmp_verify(container_t *cnt, const BYTE *p, size_t n, entry_t *key, cmp_t *mac, DWORD flags)
{
    int ok = 0;
    if (flags & CRYPT_OBJECT_CRT) {
        const BYTE *q = p;
        X509 *x = d2i_X509(NULL, &q, (long)n);
        if (!x) return fail(NTE_BAD_DATA);
        if (!cnt) {
            X509_free(x);
            return fail(NTE_BAD_KEYSET);
        }
        for (int i = 0; !ok && i < NKEYS(cnt) + NCAS(cnt); i++) {
            const blob_t *ca = i < NKEYS(cnt) ? &KEYAT(cnt, i)->cacert : &CAAT(cnt, i - NKEYS(cnt));
            const BYTE *cq = ca->p;
            X509 *c = ca->n ? d2i_X509(NULL, &cq, (long)ca->n) : NULL;
            ok = c && X509_verify(x, X509_get0_pubkey(c)) == 1;
            X509_free(c);
        }
        X509_free(x);
        ERR_clear_error();
        return ok || fail(NTE_BAD_SIGNATURE);
    }
    parts_t x;
    const BYTE *q, *sig;
    size_t sn;
    int tag;
    blob_t part = { 0 };
    if (!split(p, n, &x)) return fail(NTE_BAD_DATA);
    q = x.prot;
    if (!x.prot || der_next(&q, x.prot + x.prot_n, &tag, &sig, &sn) <= 0 || tag != BITS || sn < 2)
        return fail(NTE_BAD_SIGNATURE);
    sig++, sn--;
    if (!der_add(&part, SEQ, x.part, x.part_n)) return fail(NTE_FAIL);
    if (mac && mac->secret.n) {
        BYTE h[EVP_MAX_MD_SIZE];
        unsigned hn = 0;
        ok = HMAC(EVP_sha256(), mac->secret.p, (int)mac->secret.n, part.p, part.n, h, &hn)
             && hn == sn && CRYPTO_memcmp(h, sig, sn) == 0;
    } else if (key) {
        EVP_MD_CTX *md = EVP_MD_CTX_new();
        ok = md && EVP_DigestVerifyInit(md, NULL, EVP_sha256(), NULL, key->pkey) > 0
             && EVP_DigestVerify(md, sig, sn, part.p, part.n) == 1;
        EVP_MD_CTX_free(md);
    } else {
        blob_free(&part);
        return fail(NTE_BAD_KEY);
    }
    blob_free(&part);
    ERR_clear_error();
    return ok || fail(NTE_BAD_SIGNATURE);
}
