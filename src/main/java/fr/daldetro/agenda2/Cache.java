package fr.daldetro.agenda2;

import java.util.Date;

/**
 * One row of the image cache: the image URL, its raw bytes and the last store/touch time.
 */
public class Cache {

    private String key;
    private byte[] value;
    private Date updated;

    public Cache(String key, byte[] value, Date updated) {
        this.key = key;
        this.value = value;
        this.updated = updated;
    }

    public String getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    public Date getUpdated() {
        return updated;
    }
}
