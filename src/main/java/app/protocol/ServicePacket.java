/*
 * Holds one service message: a short service code plus a body kept as raw bytes and, once parsed
 * or built by put, as a JSONObject. Incoming data goes in through setData, which also records its
 * length, and parseJson then turns the bytes into json only when that length is positive. Outgoing
 * packets instead grow json key by key through put. The opt-style getters fall back to zero,
 * false, an empty string or null when there is no json or the key is missing, while the require
 * methods throw JSONException. toString prefers json over the raw bytes and names the service
 * through RequestType.byCode when the code is known.
 */
package app.protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServicePacket {
    /**
     * Set once from the characters ST in the static initializer at the end of the class.
     */
    public static final byte[] header;

    public byte[] rawData;
    public JSONObject json;
    /**
     * setData keeps this equal to rawData.length, and parseJson reads it, so assigning rawData
     * directly leaves it out of step.
     */
    public int dataLength;
    public short service;

    public ServicePacket() {
        this.dataLength = 0;
        this.service = 0;
        this.rawData = new byte[0];
        this.json = null;
    }

    public ServicePacket(final RequestType service) {

        this.dataLength = 0;
        this.service = 0;
        this.rawData = new byte[0];
        this.json = null;
        // A null request type throws NullPointerException here.
        this.service = service.code;
    }

    public ServicePacket(final short service) {

        this.dataLength = 0;
        this.service = 0;
        this.rawData = new byte[0];
        this.json = null;
        this.service = service;
    }

    /**
     * Unlike the opt getters, this throws NullPointerException when json is null; a missing key is
     * caught, printed and turned into null.
     */
    public Object get(final String key) {
        try {
            return this.json.get(key);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the json object lazily, so a packet built by any of the constructors gains a body
     * only on the first put.
     */
    public void put(final String k, final Object v) {
        if (this.json == null) {
            this.json = new JSONObject();
        }
        try {
            this.json.put(k, v);
        } catch (final JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        String strJsonData = "";
        if (this.json == null) {
            // With no parsed json, the raw bytes are shown decoded in the platform default
            // charset.
            strJsonData = new String(this.rawData);
        } else {
            strJsonData = this.json.toString();
        }
        // The short is widened to int for the byCode lookup; a code with no entry yields null and
        // the UNKNOW_PACKET text below.
        final RequestType requestType = RequestType.byCode.get((int) this.service);
        if (requestType != null) {
            return "Service=" + requestType + " | DATA=" + strJsonData;
        }
        return "Service=" + this.service + " (UNKNOW_PACKET) | DATA=" + strJsonData;
    }

    public void setData(final byte[] data) {
        this.rawData = data;
        // Null data throws NullPointerException here, after rawData has already been set to null.
        this.dataLength = data.length;
    }

    public JSONArray getArray(final String key) {
        if (this.json != null) {
            return this.json.optJSONArray(key);
        }
        return null;
    }

    public Integer getInt(final String key) {
        if (this.json != null) {
            // optInt gives 0 for a missing key, which is the same value as the no-json case.
            return this.json.optInt(key);
        }
        return 0;
    }

    /**
     * When json exists, defaultValue is unboxed, so a null default throws NullPointerException;
     * without json it is returned as is, null included.
     */
    public Integer getIntWithDefault(final String key, final Integer defaultValue) {
        if (this.json != null) {
            return this.json.optInt(key, defaultValue);
        }
        return defaultValue;
    }

    public String getString(final String key) {
        if (this.json != null) {
            return this.json.optString(key);
        }
        return "";
    }

    public JSONObject getObject(final String key) {
        if (this.json != null) {
            return this.json.optJSONObject(key);
        }
        return null;
    }

    public long getLong(final String key) {
        if (this.json != null) {
            return this.json.optLong(key);
        }
        return 0L;
    }

    public boolean getBoolean(final String key) {
        if (this.json != null) {
            return this.json.optBoolean(key);
        }
        return false;
    }

    // Parses the raw bytes as UTF-8 JSON, falling back to the default charset
    public void parseJson() {
        // Empty data leaves json untouched, so any earlier body or null stays. For example, after
        // setData(new byte[0]) json stays null and getInt returns 0.
        if (this.dataLength > 0) {
            try {
                this.json = new JSONObject(new String(this.rawData, "UTF-8"));
            } catch (final UnsupportedEncodingException unsupportedEncodingException) {
                try {
                    this.json = new JSONObject(new String(this.rawData));
                } catch (final JSONException ex) {
                    ex.printStackTrace();
                }
                unsupportedEncodingException.printStackTrace();
            } catch (final JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * These throw JSONException for a missing or mistyped key, and when there is no json.
     */
    public String requireString(final String k) throws JSONException {
        if (this.json != null) {
            return this.json.getString(k);
        }
        throw new JSONException("No JSON body");
    }

    public Integer requireInt(final String k) throws JSONException {
        if (this.json != null) {
            return this.json.getInt(k);
        }
        throw new JSONException("No JSON body");
    }

    public boolean requireBoolean(final String k) throws JSONException {
        if (this.json != null) {
            return this.json.getBoolean(k);
        }
        throw new JSONException("No JSON body");
    }

    static {
        // getBytes uses the platform default charset, which gives two bytes for these two ASCII
        // letters.
        header = "ST".getBytes();
    }
}
