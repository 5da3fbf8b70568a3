/*
 * Carries a profile name and URL for adding a profile; copyTo zero-fills each buffer and keeps its
 * last byte zero.
 */
package kz.prilano.tumarcsp.structure;

import com.sun.jna.Structure.FieldOrder;

/**
 * Имя профиля и его URL для PP_ADD_PROFILE.
 */
@FieldOrder({"name", "url"})
public class PROFILE_URL extends TumarStructure {
    public byte[] name = new byte[128];
    public byte[] url = new byte[1024];

    public PROFILE_URL(String name, String url) {
        copyTo(this.name, name);
        copyTo(this.url, url);
    }
}
