/*
 * profile.c - stand-in for the native Tumar CSP library "cptumar", written for the project's
 * tests and examples; not the real CSP, no GOST. Container URLs and the profile registry.
 *
 * URL: tumar://<dev>/?name=..&user=..&pass=..&param=..&cont=..&exch=<dec>&sign=<dec>&sn=<HEX>
 * with percent-encoded values. Registry: $CPTUMAR_HOME/profiles, one "name<TAB>url" a line.
 */
#include "cptumar.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char HEX[] = "0123456789ABCDEF";

/* Appends the first max bytes of s (up to its NUL) to u[*n], percent-encoded if enc. */
static int put_str(char *u, size_t *n, const char *s, size_t max, int enc)
{
    for (size_t i = 0; i < max && s[i]; i++) {
        BYTE c = (BYTE)s[i];
        if (*n + 4 > sizeof ((CONTINFOEX *)0)->url) return 0;
        if (enc && (c < 0x20 || c >= 0x7F || strchr("%&=?#/ ", c))) {
            u[(*n)++] = '%';
            u[(*n)++] = HEX[c >> 4];
            u[(*n)++] = HEX[c & 15];
        } else {
            u[(*n)++] = (char)c;
        }
    }
    u[*n] = 0;
    return 1;
}

BOOL url_build(CONTINFOEX *ci)
{
    const struct { const char *key, *val; size_t max; } f[] = {
        { "tumar://", ci->dev, sizeof ci->dev },  { "/?name=", ci->name, sizeof ci->name },
        { "&user=", ci->user, sizeof ci->user },   { "&pass=", ci->pass, sizeof ci->pass },
        { "&param=", ci->param, sizeof ci->param }, { "&cont=", ci->cont, sizeof ci->cont },
    };
    char u[sizeof ci->url], num[40], sn[2 * sizeof ci->sn + 1];
    size_t n = 0;
    if (ci->sn_size > sizeof ci->sn) return fail(NTE_BAD_DATA);
    for (DWORD i = 0; i < ci->sn_size; i++) {
        sn[2 * i] = HEX[ci->sn[i] >> 4];
        sn[2 * i + 1] = HEX[ci->sn[i] & 15];
    }
    sn[2 * ci->sn_size] = 0;
    snprintf(num, sizeof num, "&exch=%u&sign=%u&sn=", ci->alg_exch, ci->alg_sign);
    int ok = 1;
    for (size_t i = 0; ok && i < sizeof f / sizeof f[0]; i++)
        ok = put_str(u, &n, f[i].key, SIZE_MAX, 0) && put_str(u, &n, f[i].val, f[i].max, 1);
    if (!ok || !put_str(u, &n, num, SIZE_MAX, 0) || !put_str(u, &n, sn, SIZE_MAX, 0))
        return fail(ERROR_MORE_DATA);
    memcpy(ci->url, u, n + 1);
    return 1;
}

static int hexval(int c)
{
    c |= 0x20; /* lower case; digits are unchanged */
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
}

/* Percent-decodes s[0..len) into out (NUL-terminated); -1 if malformed or too long. */
static int decode(const char *s, size_t len, char *out, size_t cap)
{
    size_t n = 0;
    for (size_t i = 0; i < len; i++, n++) {
        int c = (BYTE)s[i];
        if (c == '%') {
            if (i + 2 >= len || hexval(s[i + 1]) < 0 || hexval(s[i + 2]) < 0) return -1;
            c = hexval(s[i + 1]) << 4 | hexval(s[i + 2]);
            i += 2;
        }
        if (n + 1 >= cap) return -1;
        out[n] = (char)c;
    }
    out[n] = 0;
    return (int)n;
}

BOOL url_parse(const char *s, CONTINFOEX *ci)
{
    CONTINFOEX r;
    memset(&r, 0, sizeof r);
    if (strncmp(s, "tumar://", 8) || strlen(s) >= sizeof r.url) return fail(NTE_BAD_DATA);
    strcpy(r.url, s);
    const char *p = s + 8, *e = p + strcspn(p, "/?");
    if (decode(p, e - p, r.dev, sizeof r.dev) < 0) return fail(NTE_BAD_DATA);
    p = e + (*e == '/');
    p += *p == '?';
    const struct { const char *key; char *field; size_t cap; } f[] = {
        { "name", r.name, sizeof r.name }, { "user", r.user, sizeof r.user },
        { "pass", r.pass, sizeof r.pass }, { "param", r.param, sizeof r.param },
        { "cont", r.cont, sizeof r.cont },
    };
    while (*p) {
        const char *amp = p + strcspn(p, "&"), *eq = memchr(p, '=', amp - p);
        char v[sizeof r.url];
        int vn = eq ? decode(eq + 1, amp - eq - 1, v, sizeof v) : -1;
        if (vn < 0) return fail(NTE_BAD_DATA);
        size_t kn = eq - p;
        for (size_t i = 0; i < sizeof f / sizeof f[0]; i++) {
            if (strlen(f[i].key) != kn || memcmp(p, f[i].key, kn)) continue;
            if ((size_t)vn >= f[i].cap) return fail(NTE_BAD_DATA);
            memcpy(f[i].field, v, vn + 1);
        }
        if (kn == 4 && !memcmp(p, "exch", 4)) r.alg_exch = (DWORD)strtoul(v, NULL, 10);
        if (kn == 4 && !memcmp(p, "sign", 4)) r.alg_sign = (DWORD)strtoul(v, NULL, 10);
        if (kn == 2 && !memcmp(p, "sn", 2)) {
            if (vn % 2 || (size_t)vn / 2 > sizeof r.sn) return fail(NTE_BAD_DATA);
            for (int i = 0; i < vn / 2; i++) {
                int h = hexval(v[2 * i]), l = hexval(v[2 * i + 1]);
                if (h < 0 || l < 0) return fail(NTE_BAD_DATA);
                r.sn[i] = (BYTE)(h << 4 | l);
            }
            r.sn_size = vn / 2;
        }
        p = amp + (*amp == '&');
    }
    *ci = r;
    return 1;
}

static BOOL profile_get(const char *name, char *url, size_t cap)
{
    char path[1100], line[1200];
    int found = 0;
    if (!home_path(path, sizeof path, "profiles", 0)) return 0;
    pthread_mutex_lock(&g_lock);
    FILE *f = fopen(path, "r"); /* a missing registry is an empty one */
    while (f && !found && fgets(line, sizeof line, f)) {
        char *tab = strchr(line, '\t');
        if (!tab) continue;
        *tab++ = 0;
        tab[strcspn(tab, "\r\n")] = 0;
        found = !strcmp(line, name) && snprintf(url, cap, "%s", tab) < (int)cap;
    }
    if (f) fclose(f);
    pthread_mutex_unlock(&g_lock);
    return found || fail(NTE_NOT_FOUND);
}

BOOL url_resolve(const char *s, CONTINFOEX *ci)
{
    char url[sizeof ci->url];
    if (strstr(s, "://")) return url_parse(s, ci);
    return profile_get(s, url, sizeof url) && url_parse(url, ci);
}

BOOL profile_put(const char *name, const char *url)
{
    char path[1100], line[1200];
    blob_t out = { 0 };
    int ok = 1, found = 0;
    if (!*name || strpbrk(name, "\t\r\n") || strlen(name) >= sizeof ((PROFILE_URL *)0)->name)
        return fail(NTE_BAD_DATA);
    if (!home_path(path, sizeof path, "profiles", 0)) return 0;
    pthread_mutex_lock(&g_lock);
    FILE *f = fopen(path, "r");
    while (ok && f && fgets(line, sizeof line, f)) {
        size_t kn = strcspn(line, "\t");
        if (kn == strlen(name) && !memcmp(line, name, kn)) found = 1;
        else ok = blob_add(&out, line, strlen(line));
    }
    if (f) fclose(f);
    if (url)
        ok = ok && blob_add(&out, name, strlen(name)) && blob_add(&out, "\t", 1)
                && blob_add(&out, url, strlen(url)) && blob_add(&out, "\n", 1);
    ok = ok ? (url || found ? write_file(path, &out) : fail(NTE_NOT_FOUND)) : fail(NTE_FAIL);
    pthread_mutex_unlock(&g_lock);
    blob_free(&out);
    return ok;
}
