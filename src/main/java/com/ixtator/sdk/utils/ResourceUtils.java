package com.ixtator.sdk.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

public class ResourceUtils {

    /**
     * Reads an XML resource of this shape into a map of key to text:
     * <pre>
     * &lt;map&gt;
     *     &lt;entry key="invalid_grant"&gt;Text shown for this error&lt;/entry&gt;
     * &lt;/map&gt;
     * </pre>
     * Elements other than entry are skipped. A parse error keeps the entries read so far.
     */
    public static HashMap<String, String> getHashMapResource(Context context, int xmlResId) {
        HashMap<String, String> map = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(xmlResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    String key = parser.getAttributeValue(null, "key");
                    map.put(key, parser.nextText());
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            SdkLog.e("Cannot read xml resource", e);
        } finally {
            parser.close();
        }
        return map;
    }
}
