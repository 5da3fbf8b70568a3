/*
 * Holds profile fields and the profile URL in fixed, zero-filled buffers for the CSP. The first
 * constructor fills the fields so that a URL can be built from them. The second constructor fills
 * only the URL so that it can be split into fields. copyTo always leaves each buffer's last byte
 * zero.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Поля профиля и его URL: PP_PROF_TO_URL собирает url из полей, PP_URL_TO_PROF разбирает url
 * (или имя профиля) в поля.
 */
@FieldOrder({"name", "dev", "user", "pass", "param", "cont", "sn", "sn_size", "alg_exch", "alg_sign", "url"})
public class CONTINFOEX extends TumarStructure {
    public byte[] name = new byte[128];
    public byte[] dev = new byte[32];
    public byte[] user = new byte[128];
    public byte[] pass = new byte[128];
    public byte[] param = new byte[512];
    public byte[] cont = new byte[64];
    public byte[] sn = new byte[64];
    public int sn_size;
    public int alg_exch;
    public int alg_sign;
    public byte[] url = new byte[1024];

    public CONTINFOEX(String name, String dev, String user, String pass, String param, String cont, int algExch, int algSign) {
        copyTo(this.name, name);
        copyTo(this.dev, dev);
        copyTo(this.user, user);
        copyTo(this.pass, pass);
        copyTo(this.param, param);
        copyTo(this.cont, cont);
        this.alg_exch = algExch;
        this.alg_sign = algSign;
    }

    public CONTINFOEX(String url) {
        copyTo(this.url, url);
    }

    public void setPass(byte[] pass) {
        copyTo(this.pass, pass);
    }

    public void setSn(byte[] sn) {
        copyTo(this.sn, sn);
        // sn_size matches what copyTo copied, which is at most 63 bytes of the 64-byte buffer. A
        // 70-byte serial gives 63, and null gives 0.
        this.sn_size = sn == null ? 0 : Math.min(sn.length, this.sn.length - 1);
    }
}
