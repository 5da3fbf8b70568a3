/*
 * cmp.c - stand-in for the native Tumar CSP library "cptumar", written for the project's tests
 * and examples; not the real CSP. Its CMP model: a key of algorithm CALG_CMP_KEY is a bag of
 * KP_CMP_* parameters. Export as PUBLICKEYBLOB_CMP writes the bag as a protected RFC 4210
 * PKIMessage; import of a PKIMessage gives a key whose parameters can be read; CPVerifySignature
 * checks a message's protection or a certificate against the container's CA certificates. The
 * certificates of an ip, cp or kup go to the container keys they certify. OCSP requests and
 * responses (RFC 6960) are made and read here too. The format is written down in
 * stubs/README.md, "CMP wire format".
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
#include <openssl/ocsp.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/x509.h>

enum { /* key params */
    KP_CERTIFICATE = 0x1A, KP_CMP_FAIL = 0x4B, KP_CMP_CHECK_AFTER = 0x4C, KP_CMP_STATUS = 0x4D,
    KP_CMP_SERVER_WAIT = 0x4E, KP_CMP_ADD_KEY = 0x4F, KP_CMP_HASH_ALG = 0x54,
    KP_CMP_MAC_ALG = 0x55, KP_CMP_TYPE = 0x50, KP_CMP_TRANS_ID = 0x51, KP_CMP_SND_KID = 0x56,
    KP_CMP_SECRET = 0x57, KP_CMP_EXP_KEY = 0x58, KP_CMP_RCP_SUBJ = 0x59, KP_CMP_GEN_OID = 0x5A,
    KP_CMP_GEN_VAL = 0x5B, KP_CMP_GEN_CNT = 0x5C, KP_CMP_RR_REASON = 0x5F, KP_CMP_OTP = 0x63,
    KP_OCSP_REP_CRT_STATUS = 0x7B, KP_CMP_OVALID = 0x9A, KP_CMP_EXT = 0x9B, KP_ALGID = 7
};
enum { /* PKIBody choices used so far */
    IR = 0, IP, CR, CP, KUR = 7, KUP, RR = 11, RP, PKI_CONF = 19, GENM = 21, GENP, ERROR, CERT_CONF,
    POLL_REQ, POLL_REP
};
enum { SEQ = 0x30, INT = 0x02, BITS = 0x03, OCTETS = 0x04, OID = 0x06, GENTIME = 0x18 };
#define CTX(n) (0xA0 | (n))                           /* [n], constructed */
#define SHA256_WITH_RSA "1.2.840.113549.1.1.11"
#define HMAC_SHA256     "1.2.840.113549.2.9"
#define SRV_WAIT        "1.3.6.1.5.5.7.4.14"           /* LibraryWrapper.CMP_GENERAL_SRV_WAIT */
#define REASON_CODE     "2.5.29.21"

struct cmp {
    /* parameters, set or read from an imported message */
    int has_type;
    DWORD type;
    blob_t tid, nonce, kid, secret, rcp_cert, gen_oid, gen_val;
    int gen_val_octets;  /* gen_val is not DER (an envelope): it travels in an OCTET STRING */
    entry_t *signer;     /* KP_CMP_EXP_KEY */
    blob_t certs;        /* blob_t array: KP_CERTIFICATE, more extraCerts */
    blob_t keys;         /* entry_t * array: KP_CMP_ADD_KEY */
    blob_t otp, validity, ext;
    DWORD reason;
    int has_reason;
    blob_t out;          /* exported message, kept so that the size query and the export agree */
    /* an imported message */
    blob_t msg;
    const BYTE *hdr, *body; /* contents of the header and of the body choice, inside msg */
    size_t hdr_n, body_n;
    int imported, ocsp;  /* ocsp: msg is an OCSP response, not a PKIMessage */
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

/* Adds the element d (header included) under another tag: IMPLICIT tagging. */
static int der_retag(blob_t *b, int tag, const BYTE *d, size_t n)
{
    const BYTE *q = d, *v;
    size_t vn;
    int t;
    return der_next(&q, d + n, &t, &v, &vn) > 0 && der_add(b, tag, v, vn);
}

/* The first element (header included) of the contents [p, p + n). */
static int der_first(const BYTE *p, size_t n, const BYTE **el, size_t *el_n)
{
    const BYTE *q = p, *v;
    size_t vn;
    int tag;
    if (der_next(&q, p + n, &tag, &v, &vn) <= 0) return 0;
    *el = p;
    *el_n = (size_t)(q - p);
    return 1;
}

static void oid_text(const blob_t *b, char out[128])
{
    snprintf(out, 128, "%.*s", (int)b->n, (const char *)b->p);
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
    blob_t *b[] = { &m->tid, &m->nonce, &m->kid, &m->secret, &m->rcp_cert, &m->gen_oid, &m->gen_val, &m->out,
                    &m->msg, &m->otp, &m->validity, &m->ext };
    OPENSSL_cleanse(m->secret.p, m->secret.n);
    OPENSSL_cleanse(m->otp.p, m->otp.n);
    for (size_t i = 0; i < m->keys.n / sizeof(entry_t *); i++) entry_put(((entry_t **)m->keys.p)[i]);
    for (size_t i = 0; i < sizeof b / sizeof b[0]; i++) blob_free(b[i]);
    blob_free(&m->keys);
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
    case KP_CMP_ADD_KEY: { /* the address of a key handle: one more key to certify */
        void *h;
        memcpy(&h, d, sizeof h);
        entry_t *e = key_entry(h);
        if (!e) return 0;
        if (!blob_add(&m->keys, &e, sizeof e)) return fail(NTE_FAIL);
        atomic_fetch_add(&e->refs, 1);
        return 1;
    }
    case KP_CMP_RR_REASON:
        memcpy(&m->reason, d, sizeof m->reason);
        m->has_reason = 1;
        return 1;
    case KP_CMP_OTP:
        return blob_set(&m->otp, s, strlen(s)) || fail(NTE_FAIL);
    case KP_CMP_OVALID: /* OptionalValidity and Extension, DER */
    case KP_CMP_EXT:
        n = d[0] == SEQ ? der_len(d) : 0;
        if (!n) return fail(NTE_BAD_DATA);
        return blob_set(param == KP_CMP_OVALID ? &m->validity : &m->ext, d, n) || fail(NTE_FAIL);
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

static int header(cmp_t *m, DWORD type, blob_t *h)
{
    blob_t t = { 0 }, a = { 0 }, own = { 0 };
    char now[16], oid[128];
    time_t tt = time(NULL);
    struct tm g;
    strftime(now, sizeof now, "%Y%m%d%H%M%SZ", gmtime_r(&tt, &g));
    oid_text(&m->gen_oid, oid);
    int mac = m->kid.n && m->secret.n, info = type != GENM && m->gen_oid.n;
    if (!random_blob(&m->tid) || !random_blob(&m->nonce)) return 0;
    int ok = der_add(h, INT, "\x02", 1)
          && der_name(h, mac ? &own : &m->signer->cert) && der_name(h, &m->rcp_cert)
          && der_add(&t, GENTIME, now, 15) && der_wrap(h, CTX(0), &t)
          && der_oid(&t, mac ? HMAC_SHA256 : SHA256_WITH_RSA) && (mac || der_add(&t, 0x05, NULL, 0))
          && der_wrap(&a, SEQ, &t) && der_wrap(h, CTX(1), &a)
          && (!mac || (der_add(&t, OCTETS, m->kid.p, m->kid.n) && der_wrap(h, CTX(2), &t)))
          && der_add(&t, OCTETS, m->tid.p, m->tid.n) && der_wrap(h, CTX(4), &t)
          && der_add(&t, OCTETS, m->nonce.p, m->nonce.n) && der_wrap(h, CTX(5), &t)
          /* generalInfo [8]: the GEN_OID of a message other than genm, as an InfoTypeAndValue */
          && (!info || (der_oid(&t, oid) && der_wrap(&a, SEQ, &t) && der_wrap(&t, SEQ, &a) && der_wrap(h, CTX(8), &t)));
    blob_free(&t);
    blob_free(&a);
    return ok;
}

/* genm: one InfoTypeAndValue from GEN_OID and GEN_VAL; with KP_CMP_OTP its value is the key
 * instead, sealed with KP_CMP_SECRET and the OTP (a deposit: see cnt_seal_key). */
static int general(cmp_t *m, entry_t *key, blob_t *c)
{
    blob_t itav = { 0 }, seq = { 0 }, dep = { 0 };
    char oid[128], pass[512];
    oid_text(&m->gen_oid, oid);
    snprintf(pass, sizeof pass, "%.*s%.*s", (int)m->secret.n, (const char *)m->secret.p, (int)m->otp.n, (const char *)m->otp.p);
    int deposit = m->otp.n && key, sealed = !deposit || cnt_seal_key(key, pass, &dep);
    OPENSSL_cleanse(pass, sizeof pass);
    if (!sealed) return 0;
    int ok = der_oid(&itav, oid)
          && (!deposit || der_add(&itav, OCTETS, dep.p, dep.n))
          && (!m->gen_val.n || (m->gen_val_octets ? der_add(&itav, OCTETS, m->gen_val.p, m->gen_val.n)
                                                  : blob_add(&itav, m->gen_val.p, m->gen_val.n)))
          && der_wrap(&seq, SEQ, &itav) && der_wrap(c, SEQ, &seq);
    blob_free(&itav);
    blob_free(&dep);
    return ok || fail(NTE_FAIL);
}

/* ir, cr, kur: CertReqMessages (RFC 4211, implicit tags), a CertReqMsg { CertRequest { certReqId,
 * CertTemplate { [4] validity KP_CMP_OVALID, [6] publicKey, [9] extensions } } } for key and
 * each KP_CMP_ADD_KEY; the extensions are KP_CMP_EXT and the key usage of the key's spec. */
static int cert_requests(cmp_t *m, entry_t *key, blob_t *c)
{
    static const BYTE usage[2][16] = { /* keyEncipherment, dataEncipherment; digitalSignature, nonRepudiation */
        { 0x30, 0x0E, 0x06, 0x03, 0x55, 0x1D, 0x0F, 0x01, 0x01, 0xFF, 0x04, 0x04, 0x03, 0x02, 0x04, 0x30 },
        { 0x30, 0x0E, 0x06, 0x03, 0x55, 0x1D, 0x0F, 0x01, 0x01, 0xFF, 0x04, 0x04, 0x03, 0x02, 0x06, 0xC0 } };
    entry_t **add = (entry_t **)m->keys.p;
    size_t n = m->keys.n / sizeof *add;
    blob_t all = { 0 }, t = { 0 }, x = { 0 }, spki = { 0 };
    int ok = 1;
    if (!key && !n) return fail(NTE_NO_KEY);
    for (size_t i = 0; ok && i <= n; i++) {
        entry_t *e = i ? add[i - 1] : key;
        BYTE id = (BYTE)i;
        if (!e) continue;
        ok = (!m->validity.n || der_retag(&t, CTX(4), m->validity.p, m->validity.n))
          && spki_der(e->pkey, &spki) && der_retag(&t, CTX(6), spki.p, spki.n)
          && blob_add(&x, m->ext.p, m->ext.n) && (e->spec < 1 || e->spec > 2 || blob_add(&x, usage[e->spec - 1], 16))
          && (!x.n || der_wrap(&t, CTX(9), &x))
          && der_add(&x, INT, &id, 1) && der_wrap(&x, SEQ, &t) && der_wrap(&t, SEQ, &x) && der_wrap(&all, SEQ, &t);
        blob_free(&spki);
    }
    ok = ok && der_wrap(c, SEQ, &all);
    blob_t *tmp[] = { &all, &t, &x };
    for (size_t i = 0; i < sizeof tmp / sizeof tmp[0]; i++) blob_free(tmp[i]);
    return ok || fail(NTE_FAIL);
}

/* rr: RevReqContent, one RevDetails { CertTemplate { [1] serialNumber, [3] issuer } of key's
 * certificate, crlEntryDetails { reasonCode KP_CMP_RR_REASON } }. */
static int revocation(cmp_t *m, entry_t *key, blob_t *c)
{
    const BYTE *q = key ? key->cert.p : NULL;
    X509 *x = q && key->cert.n ? d2i_X509(NULL, &q, (long)key->cert.n) : NULL;
    if (!x) return fail(NTE_NOT_FOUND);
    BYTE *sn = NULL, *is = NULL, reason[3] = { 0x0A, 0x01, (BYTE)m->reason };
    int sn_n = i2d_ASN1_INTEGER((ASN1_INTEGER *)X509_get0_serialNumber(x), &sn);
    int is_n = i2d_X509_NAME(X509_get_issuer_name(x), &is);
    blob_t t = { 0 }, d = { 0 }, e = { 0 };
    int ok = sn_n > 0 && is_n > 0 && der_retag(&t, 0x81, sn, (size_t)sn_n) && der_add(&t, CTX(3), is, (size_t)is_n)
          && der_wrap(&d, SEQ, &t)
          && (!m->has_reason || (der_oid(&e, REASON_CODE) && der_add(&e, OCTETS, reason, 3) && der_wrap(&t, SEQ, &e)
                                 && der_wrap(&d, SEQ, &t)))
          && der_wrap(&t, SEQ, &d) && der_wrap(c, SEQ, &t);
    OPENSSL_free(sn);
    OPENSSL_free(is);
    X509_free(x);
    blob_free(&t);
    blob_free(&d);
    blob_free(&e);
    return ok || fail(NTE_FAIL);
}

static int cert_rep(const cmp_t *m, const BYTE **p, const BYTE **end, const BYTE **ca, size_t *ca_n);
static int next_cert(const BYTE **p, const BYTE *end, BYTE *id, const BYTE **st, size_t *st_n, const BYTE **cert, size_t *cn);

/* certConf: CertConfirmContent, a CertStatus { certHash (SHA-256), certReqId } for each
 * certificate of resp (an imported ip, cp or kup); without resp it is empty, which rejects the
 * certificates of the transaction. */
static int confirmation(const cmp_t *resp, blob_t *c)
{
    const BYTE *p = NULL, *end = NULL, *st, *cert;
    size_t sn, cn;
    BYTE id, h[32];
    blob_t all = { 0 }, s = { 0 };
    int ok = 1, r = 0;
    if (resp && !cert_rep(resp, &p, &end, NULL, NULL)) return fail(NTE_BAD_DATA);
    while (resp && ok && (r = next_cert(&p, end, &id, &st, &sn, &cert, &cn)) > 0)
        ok = !cert || (SHA256(cert, cn, h) && der_add(&s, OCTETS, h, sizeof h) && der_add(&s, INT, &id, 1)
                       && der_wrap(&all, SEQ, &s));
    ok = ok && r == 0 && der_wrap(c, SEQ, &all);
    blob_free(&all);
    blob_free(&s);
    return ok || fail(NTE_BAD_DATA);
}

/* The body: its content wrapped in [type]. */
static int body(cmp_t *m, DWORD type, entry_t *key, const cmp_t *resp, blob_t *b)
{
    blob_t c = { 0 };
    int ok = type == GENM ? general(m, key, &c)
           : type == IR || type == CR || type == KUR ? cert_requests(m, key, &c)
           : type == RR ? revocation(m, key, &c)
           : type == CERT_CONF ? confirmation(resp, &c)
           : der_add(&c, SEQ, "\x30\x03\x02\x01\x00", 5); /* pollReq: PollReqContent { { certReqId 0 } } */
    return ok && (der_wrap(b, CTX(type), &c) || fail(NTE_FAIL));
}

/* The message for a bag: signed by KP_CMP_EXP_KEY, or MAC-protected with KP_CMP_SND_KID and
 * KP_CMP_SECRET. key is the key exported with it (hKey), resp an imported response (certConf). */
BOOL cmp_export(cmp_t *m, entry_t *key, const cmp_t *resp, BYTE *out, DWORD *len)
{
    if (m->out.n) return put_out(out, len, m->out.p, m->out.n);
    if (!(m->kid.n && m->secret.n) && !m->signer) return fail(NTE_NO_KEY);
    DWORD type = m->has_type ? m->type : m->gen_oid.n ? GENM : CR; /* default: genm, else cr */
    if ((type == GENM && !m->gen_oid.n) || (type != GENM && type != IR && type != CR && type != KUR && type != RR
                                            && type != CERT_CONF && type != POLL_REQ))
        return fail(NTE_BAD_TYPE);
    blob_t b = { 0 };
    if (!body(m, type, key, resp, &b)) {
        blob_free(&b);
        return 0;
    }
    blob_t h = { 0 }, hs = { 0 }, part = { 0 }, sig = { 0 }, all = { 0 }, t = { 0 }, certs = { 0 };
    int ok = header(m, type, &h) && der_wrap(&hs, SEQ, &h)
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

/* An OCSPResponse (RFC 6960) and nothing after it. */
static int is_ocsp(const BYTE *p, size_t n)
{
    const BYTE *q = p;
    OCSP_RESPONSE *r = d2i_OCSP_RESPONSE(NULL, &q, (long)n);
    int ok = r && q == p + n;
    OCSP_RESPONSE_free(r);
    ERR_clear_error();
    return ok;
}

/* A PKIMessage, not a certificate or a SubjectPublicKeyInfo: its first element is a SEQUENCE
 * starting with an INTEGER (pvno), its second a context tag (the body); or an OCSP response. */
int cmp_is_message(const BYTE *p, size_t n)
{
    parts_t x;
    return split(p, n, &x) || is_ocsp(p, n);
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
    if (!ok && m->msg.n == n && is_ocsp(p, n)) {
        m->imported = m->ocsp = 1;
        return m;
    }
    if (ok) {
        m->imported = m->has_type = 1;
        m->type = (DWORD)x.type;
        m->hdr = x.hdr;
        m->hdr_n = x.hdr_n;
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

/* An ip, cp or kup: CertRepMessage { [1] caPubs OPTIONAL, response SEQUENCE OF CertResponse }.
 * Sets [*p, *end) to the CertResponses and *ca to the first of caPubs (NULL without). */
static int cert_rep(const cmp_t *m, const BYTE **p, const BYTE **end, const BYTE **ca, size_t *ca_n)
{
    const BYTE *q = m->body, *e = m->body + m->body_n, *v, *c;
    size_t vn, cn;
    int tag;
    if (m->type != IP && m->type != CP && m->type != KUP) return 0;
    if (ca) *ca = NULL;
    while (der_next(&q, e, &tag, &v, &vn) > 0) {
        if (tag == SEQ) {
            *p = v;
            *end = v + vn;
            return 1;
        }
        if (tag == CTX(1) && ca && (der_next(&v, v + vn, &tag, &c, &cn) <= 0 || tag != SEQ || !der_first(c, cn, ca, ca_n)))
            return 0;
    }
    return 0;
}

/* Next CertResponse { certReqId, status PKIStatusInfo, certifiedKeyPair { [0] certificate }
 * OPTIONAL }: 1 with its id, the content of its status and its certificate (*cert NULL without
 * one), 0 at the end, -1 malformed. */
static int next_cert(const BYTE **p, const BYTE *end, BYTE *id, const BYTE **st, size_t *st_n, const BYTE **cert, size_t *cn)
{
    const BYTE *v, *e, *w, *k;
    size_t vn, wn;
    int tag, r = der_next(p, end, &tag, &v, &vn);
    if (r <= 0) return r;
    e = v + vn;
    if (tag != SEQ || der_next(&v, e, &tag, &w, &wn) <= 0 || tag != INT || wn != 1) return -1;
    *id = *w;
    if (der_next(&v, e, &tag, st, st_n) <= 0 || tag != SEQ) return -1;
    *cert = NULL;
    if (der_next(&v, e, &tag, &w, &wn) <= 0) return 1;
    k = w;
    if (tag != SEQ || der_next(&k, w + wn, &tag, &v, &vn) <= 0 || tag != CTX(0) || !der_first(v, vn, cert, cn)) return -1;
    return 1;
}

/* KP_CMP_STATUS, KP_CMP_FAIL: the PKIStatusInfo { status, freeText?, failInfo? } of an error
 * (ErrorMsgContent { PKIStatusInfo }), of an rp (RevRepContent { SEQUENCE OF PKIStatusInfo }) or of
 * the first CertResponse of an ip, cp or kup. The fail code is the first bit set in failInfo, 0xFF
 * without one. */
static BOOL status(cmp_t *m, DWORD param, BYTE *out, DWORD *len)
{
    const BYTE *q = m->body, *e = m->body + m->body_n, *v, *c;
    size_t vn, cn;
    int tag;
    BYTE id;
    DWORD value = 0xFF;
    if (cert_rep(m, &q, &e, NULL, NULL)) {
        if (next_cert(&q, e, &id, &v, &vn, &c, &cn) <= 0) return fail(NTE_BAD_DATA);
    } else if (m->type == RP || m->type == ERROR) {
        if (m->type == RP && (der_next(&q, e, &tag, &v, &vn) <= 0 || tag != SEQ)) return fail(NTE_BAD_DATA);
        if (m->type == RP) q = v, e = v + vn;
        if (der_next(&q, e, &tag, &v, &vn) <= 0 || tag != SEQ) return fail(NTE_BAD_DATA);
    } else {
        return fail(NTE_NOT_FOUND);
    }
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

/* The value [*val, *end) of the InfoTypeAndValue named want (the first one if want is empty)
 * among those in [p, end): 1 found, 0 not there (or without a value), -1 malformed. */
static int itav(const BYTE *p, const BYTE *end, const blob_t *want, const BYTE **val, const BYTE **e)
{
    const BYTE *v, *o;
    size_t vn, on;
    int tag;
    char oid[128];
    while (der_next(&p, end, &tag, &v, &vn) > 0) {
        *e = v + vn;
        *val = v;
        if (tag != SEQ || der_next(val, *e, &tag, &o, &on) <= 0 || tag != OID) return -1;
        ASN1_OBJECT *obj = NULL;
        const BYTE *d = o - 2;
        if (on > 0x7F || !d2i_ASN1_OBJECT(&obj, &d, (long)on + 2)) return -1;
        OBJ_obj2txt(oid, sizeof oid, obj, 1);
        ASN1_OBJECT_free(obj);
        if (want->n && (strlen(oid) != want->n || memcmp(oid, want->p, want->n))) continue;
        return *val != *e;
    }
    return 0;
}

/* KP_CMP_GEN_VAL: the value of the InfoTypeAndValue that KP_CMP_GEN_OID names (the first one if
 * none is named); an OCTET STRING gives its content. */
static BOOL gen_value(cmp_t *m, BYTE *out, DWORD *len)
{
    const BYTE *val, *e, *el, *o;
    size_t on;
    int tag, r = itav(m->body, m->body + m->body_n, &m->gen_oid, &val, &e);
    if (r <= 0) return fail(r < 0 ? NTE_BAD_DATA : NTE_NOT_FOUND);
    el = val;
    if (der_next(&el, e, &tag, &o, &on) <= 0) return fail(NTE_BAD_DATA);
    return tag == OCTETS ? put_out(out, len, o, on) : put_out(out, len, val, (size_t)(el - val));
}

/* KP_CMP_GEN_CNT: the deposit GEN_VAL holds (an OCTET STRING), unsealed with KP_CMP_SECRET and
 * KP_CMP_OTP: the records of a container body holding the key (CPImportKey with flags 1 adds them). */
static BOOL gen_content(cmp_t *m, BYTE *out, DWORD *len)
{
    const BYTE *val, *e, *o;
    size_t on;
    int tag, r = itav(m->body, m->body + m->body_n, &m->gen_oid, &val, &e);
    char pass[512];
    blob_t body = { 0 };
    if (r <= 0) return fail(r < 0 ? NTE_BAD_DATA : NTE_NOT_FOUND);
    if (der_next(&val, e, &tag, &o, &on) <= 0 || tag != OCTETS) return fail(NTE_BAD_DATA);
    snprintf(pass, sizeof pass, "%.*s%.*s", (int)m->secret.n, (const char *)m->secret.p, (int)m->otp.n, (const char *)m->otp.p);
    BOOL ok = cnt_unseal(pass, o, on, &body) && put_out(out, len, body.p, body.n);
    OPENSSL_cleanse(pass, sizeof pass);
    OPENSSL_cleanse(body.p, body.n);
    blob_free(&body);
    return ok;
}

/* KP_CMP_SERVER_WAIT: the GeneralizedTime of the InfoTypeAndValue SRV_WAIT in the header's
 * generalInfo [8], as its text (yyyyMMddHHmmssZ). */
static BOOL server_wait(cmp_t *m, BYTE *out, DWORD *len)
{
    const BYTE *q = m->hdr, *v, *val, *e, *t;
    size_t vn, tn;
    int tag;
    blob_t want = { (BYTE *)SRV_WAIT, sizeof SRV_WAIT - 1 };
    if (!der_find(q, m->hdr + m->hdr_n, CTX(8), &v, &vn) || der_next(&v, v + vn, &tag, &q, &vn) <= 0 || tag != SEQ
        || itav(q, q + vn, &want, &val, &e) <= 0)
        return fail(NTE_NOT_FOUND);
    if (der_next(&val, e, &tag, &t, &tn) <= 0 || tag != GENTIME) return fail(NTE_BAD_DATA);
    return put_out(out, len, t, tn);
}

/* KP_CMP_CHECK_AFTER of a pollRep: PollRepContent { { certReqId, checkAfter } }. */
static BOOL check_after(cmp_t *m, BYTE *out, DWORD *len)
{
    const BYTE *q = m->body, *v, *e, *w;
    size_t vn, wn;
    int tag;
    DWORD value = 0;
    if (m->type != POLL_REP || der_next(&q, m->body + m->body_n, &tag, &v, &vn) <= 0 || tag != SEQ)
        return fail(NTE_NOT_FOUND);
    e = v + vn;
    if (der_next(&v, e, &tag, &w, &wn) <= 0 || tag != INT || der_next(&v, e, &tag, &w, &wn) <= 0 || tag != INT || wn > 4)
        return fail(NTE_BAD_DATA);
    while (wn--) value = value << 8 | *w++;
    return put_out(out, len, &value, sizeof value);
}

static OCSP_BASICRESP *ocsp_basic(const BYTE *p, size_t n)
{
    OCSP_RESPONSE *r = d2i_OCSP_RESPONSE(NULL, &p, (long)n);
    OCSP_BASICRESP *b = r ? OCSP_response_get1_basic(r) : NULL;
    OCSP_RESPONSE_free(r);
    ERR_clear_error();
    return b;
}

/* An imported OCSP response: KP_OCSP_REP_CRT_STATUS, the status of its first SingleResponse (0
 * good, 1 revoked, 2 unknown), and KP_CERTIFICATE, the first of its certificates (the responder's). */
static BOOL ocsp_param(cmp_t *m, DWORD param, BYTE *out, DWORD *len)
{
    OCSP_BASICRESP *b = ocsp_basic(m->msg.p, m->msg.n);
    OCSP_SINGLERESP *one = b ? OCSP_resp_get0(b, 0) : NULL;
    const STACK_OF(X509) *certs = b ? OCSP_resp_get0_certs(b) : NULL;
    BYTE *d = NULL;
    int n = 0;
    DWORD v = 0;
    BOOL ok;
    if (param == KP_OCSP_REP_CRT_STATUS) {
        v = one ? (DWORD)OCSP_single_get0_status(one, NULL, NULL, NULL, NULL) : 0;
        ok = one ? put_out(out, len, &v, sizeof v) : fail(NTE_NOT_FOUND);
    } else if (param == KP_CERTIFICATE) {
        n = sk_X509_num(certs) > 0 ? i2d_X509(sk_X509_value(certs, 0), &d) : 0;
        ok = n > 0 ? put_out(out, len, d, (size_t)n) : fail(NTE_NOT_FOUND);
    } else {
        ok = fail(NTE_BAD_TYPE);
    }
    OPENSSL_free(d);
    OCSP_BASICRESP_free(b);
    return ok;
}

BOOL cmp_get_param(cmp_t *m, DWORD param, BYTE *out, DWORD *len)
{
    DWORD v = CALG_CMP_KEY;
    char hex[2 * 64 + 1];
    const BYTE *c;
    size_t cn;
    if (m->ocsp) return ocsp_param(m, param, out, len);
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
        const BYTE *q, *s;
        size_t sn;
        int tag;
        split(m->msg.p, m->msg.n, &x);
        q = x.certs;
        if (!x.certs || der_next(&q, x.certs + x.certs_n, &tag, &s, &sn) <= 0 || tag != SEQ || !der_first(s, sn, &c, &cn))
            return fail(NTE_NOT_FOUND);
        return put_out(out, len, c, cn);
    }
    case KP_CMP_GEN_VAL:
        return gen_value(m, out, len);
    case KP_CMP_GEN_CNT:
        return gen_content(m, out, len);
    case KP_CMP_SERVER_WAIT:
        return server_wait(m, out, len);
    case KP_CMP_CHECK_AFTER:
        return check_after(m, out, len);
    default:
        return fail(NTE_BAD_TYPE);
    }
}

/* KP_CERTIFICATE or KP_CERTIFICATE_CA of a container key set to an ip, cp or kup (p, n): each
 * certificate of the response goes to the key of container c with its public key, and the first
 * of caPubs to those keys and to the container's CA certificates. */
BOOL cmp_install(container_t *c, const BYTE *p, size_t n)
{
    cmp_t *m = cmp_import(p, n);
    const BYTE *q, *end, *ca = NULL, *st, *cert;
    size_t ca_n = 0, sn, cn;
    BYTE id;
    int r = 0, ok = 1, done = 0;
    if (!m) return 0;
    if (!cert_rep(m, &q, &end, &ca, &ca_n)) {
        cmp_free(m);
        return fail(NTE_BAD_TYPE);
    }
    while (ok && (r = next_cert(&q, end, &id, &st, &sn, &cert, &cn)) > 0) {
        const BYTE *d = cert;
        X509 *x = cert ? d2i_X509(NULL, &d, (long)cn) : NULL;
        for (int i = 0; x && ok && i < NKEYS(c); i++) {
            entry_t *e = KEYAT(c, i);
            if (EVP_PKEY_eq(e->pkey, X509_get0_pubkey(x)) != 1) continue;
            ok = blob_set(&e->cert, cert, cn) && (!ca || blob_set(&e->cacert, ca, ca_n));
            done++;
        }
        X509_free(x);
    }
    ERR_clear_error();
    ok = !ok ? fail(NTE_FAIL) : r < 0 ? fail(NTE_BAD_DATA) : !done ? fail(NTE_NO_KEY)
       : (!ca || cnt_add_ca(c, ca, ca_n) || fail(NTE_FAIL)) && cnt_save(c);
    cmp_free(m);
    return ok;
}

/* ---- verification ---- */

/* CRYPT_OBJECT_CMP: the message's protection, by the public key of key or, when mac holds a
 * secret, by HMAC-SHA256. CRYPT_OBJECT_CRT: the certificate's signature by one of the
 * container's CA certificates. CRYPT_OBJECT_OCSP: an OCSP response signed by the certificate of
 * key. */
BOOL cmp_verify(container_t *cnt, const BYTE *p, size_t n, entry_t *key, cmp_t *mac, DWORD flags)
{
    int ok = 0;
    if (flags & CRYPT_OBJECT_OCSP) {
        const BYTE *q = key ? key->cert.p : NULL;
        X509 *x = q && key->cert.n ? d2i_X509(NULL, &q, (long)key->cert.n) : NULL;
        OCSP_BASICRESP *b = ocsp_basic(p, n);
        STACK_OF(X509) *signer = sk_X509_new_null();
        DWORD err = x && b ? NTE_BAD_SIGNATURE : NTE_BAD_DATA;
        int pushed = x && signer && sk_X509_push(signer, x);
        if (!pushed) X509_free(x);
        ok = pushed && b && OCSP_basic_verify(b, signer, NULL, OCSP_NOINTERN | OCSP_NOVERIFY) == 1;
        sk_X509_pop_free(signer, X509_free);
        OCSP_BASICRESP_free(b);
        ERR_clear_error();
        return ok || fail(err);
    }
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

/* PUBLICKEYBLOB_OCSP: an OCSPRequest (RFC 6960) for the certificate of cert, issued by the CA
 * certificate of the container key issuer. */
BOOL ocsp_request(const entry_t *cert, const entry_t *issuer, blob_t *out)
{
    const BYTE *q = cert->cert.p, *c = issuer ? issuer->cacert.p : NULL;
    X509 *x = cert->cert.n ? d2i_X509(NULL, &q, (long)cert->cert.n) : NULL;
    X509 *ca = c && issuer->cacert.n ? d2i_X509(NULL, &c, (long)issuer->cacert.n) : NULL;
    OCSP_REQUEST *r = x && ca ? OCSP_REQUEST_new() : NULL;
    OCSP_CERTID *id = r ? OCSP_cert_to_id(EVP_sha1(), x, ca) : NULL;
    BYTE *d = NULL;
    int n = 0;
    if (id && !OCSP_request_add0_id(r, id)) OCSP_CERTID_free(id);
    else if (id) n = i2d_OCSP_REQUEST(r, &d);
    BOOL ok = n > 0 ? blob_set(out, d, (size_t)n) || fail(NTE_FAIL) : fail(x && ca ? NTE_FAIL : NTE_NOT_FOUND);
    OPENSSL_free(d);
    OCSP_REQUEST_free(r);
    X509_free(x);
    X509_free(ca);
    ERR_clear_error();
    return ok;
}
