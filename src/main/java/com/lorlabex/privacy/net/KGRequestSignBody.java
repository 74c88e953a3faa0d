/*
 * Builds a signed form body in which every add re-signs the whole parameter set, so the body stays
 * valid after any number of adds.
 */
package com.lorlabex.privacy.net;

import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.http.KGRequestBody;

import java.util.Map;
import java.util.TreeMap;

/**
 * A form body whose parameters end with "ts" and a "sign" over all of them. As the neighbouring
 * modules sign theirs, the parameters (ts included) are sorted by name and joined as
 * "name=value&name=value"; privacy's config holds no secret to key an HMAC with, so the string is
 * hashed with MD5 (lower-case hex). Example: game_id 7 and ts 5 sign "game_id=7&ts=5".
 */
public class KGRequestSignBody extends KGRequestBody {

    /**
     * Holds every added pair plus ts, sorted by name so the signed text does not depend on add
     * order; a repeated key keeps only its last value here, and ts, taken once when the body is
     * made, is the same for every re-sign.
     */
    private final TreeMap<String, String> signed = new TreeMap<>();

    public KGRequestSignBody() {
        signed.put("ts", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public KGRequestSignBody add(String key, String value) {
        // The ts and sign of the previous add are taken off and put back after the new pair.
        if (!params.isEmpty()) {
            params.subList(params.size() - 4, params.size()).clear();
        }
        super.add(key, value);
        signed.put(key, String.valueOf(value));
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            // After add("game_id","7") and add("uid","3") this builds "game_id=7&ts=T&uid=3",
            // because ts sorts between the two names.
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        super.add("ts", signed.get("ts"));
        super.add("sign", KGTools.md5(text.toString()));
        return this;
    }
}
