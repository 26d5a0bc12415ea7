/*
 * Converts objects to and from bytes with Java's built-in object serialization, logging and
 * returning null on any failure. Because of this, callers can't tell a failure from a serialized
 * null.
 */
package com.cloud.boot.util.encryption;

import com.cloud.boot.util.logs.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * java序列化
 */
public class SerializingUtil {

    public static byte[] serialize(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            // The object and everything it references must be Serializable, or writeObject throws
            // and the method returns null.
            oos.writeObject(object);
        } catch (Exception e) {
            LogUtil.error("序列化失败:{}", e.getMessage());
            return null;
        }
        // The bytes are read only after try-with-resources has closed the stream, which flushes
        // it. Reading inside the try could miss buffered bytes.
        return out.toByteArray();
    }

    public static Object deserialize(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return ois.readObject();
        } catch (Exception e) {
            LogUtil.error("反序列化失败:{}", e.getMessage());
            return null;
        }
    }
}
