/*
 * Keeps HTTP cookies in two places: a moocvk cookie with an Expires attribute goes to preferences,
 * and every other cookie goes to the in-memory headSession map. setCook fills both from Set-Cookie
 * headers, and getCook joins them into one Cookie header value.
 */
package com.rentalor.zhitu.phone.util;

import com.rentalor.zhitu.phone.MyPreference;
import com.rentalor.zhitu.phone.ZhituApplication;
import com.lidroid.xutils.http.ResponseInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class CookUtil {

    /** 拼接持久保存的Cookie和会话Cookie */
    public static String getCook(ZhituApplication app) {
        // Example: a stored "moocvk=abc" and a session of {sid=42} give "moocvk=abc;sid=42;". With
        // nothing stored, the result starts directly with the session pairs.
        StringBuilder key = new StringBuilder(MyPreference.getHttpCookey(app.prefs));
        if (key.length() > 0) {
            key.append(";");
        }
        for (Map.Entry<String, String> entry : app.headSession.entrySet()) {
            key.append(entry.getKey());
            key.append("=");
            key.append(entry.getValue());
            key.append(";");
        }
        return key.toString();
    }

    public static void setCook(ResponseInfo<String> responseInfo, ZhituApplication app) {
        Header[] headers = responseInfo.getHeaders("Set-Cookie");
        setCook(headers, app);
    }

    /** 带Expires的moocvk持久保存，其余Cookie存入会话 */
    public static void setCook(Header[] headers, ZhituApplication app) {
        if (headers == null || headers.length == 0) return;
        for (int i = 0; i < headers.length; i++) {
            Header header = headers[i];
            // moocvk=<value>; Expires=<date>; Path=/
            int end = header.getValue().indexOf(";");
            // Both substrings may appear anywhere in the header. Only the text before the first
            // ";" is saved, and it replaces the previously stored cookie.
            if (header.getValue().contains("Expires") && header.getValue().contains("moocvk")) {
                String cookie = end >= 0 ? header.getValue().substring(0, end) : header.getValue();
                MyPreference.setHttpCookey(app.prefs, cookie);
            } else {
                // name=<value>; Path=/
                String cookiePair = end >= 0 ? header.getValue().substring(0, end) : header.getValue();
                String key, value = "";
                // "sid=42; Path=/" gives the key sid and the value 42. A pair with no "=", or one
                // starting with "=", becomes a key with an empty value.
                int eqIndex = cookiePair.indexOf("=");
                if (eqIndex > 0) {
                    key = cookiePair.substring(0, eqIndex);
                    value = cookiePair.substring(eqIndex + 1);
                } else {
                    key = cookiePair;
                }
                // The map is created on first use, and a repeated name overwrites its earlier
                // value.
                if (app.headSession == null) {
                    app.headSession = new HashMap<String, String>();
                }
                app.headSession.put(key, value);
            }
        }
    }
}
