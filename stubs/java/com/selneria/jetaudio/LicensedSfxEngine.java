// Stand-in for a licensed sound engine (AM3D, XTAL, BGV): it keeps the parameters it is sent and leaves the audio unchanged.
package com.selneria.jetaudio;

import java.util.HashMap;

public class LicensedSfxEngine {
    public final String name;
    public final HashMap<String, Object> params = new HashMap<>();

    public LicensedSfxEngine(String name) {
        this.name = name;
    }

    public void setParam(String key, Object value) {
        params.put(key, value);
    }
}
