package com.prilelor.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 对象转map序列化
 */
public final class MapDeserializer
{
    /**
     * Turns the string's bytes back into one serialized Java object; anything but a Map fails the
     * cast with ClassCastException.
     */
    public static Map deserialize(String serializedString) throws IOException, ClassNotFoundException
    {
        // read a byte array from string: ISO-8859-1 gives back each char as the byte it holds
    	ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
          serializedString.getBytes(StandardCharsets.ISO_8859_1)) );

        // return the new object
        Map obj = (Map)in.readObject();
        in.close();
        return obj;
    }
}
