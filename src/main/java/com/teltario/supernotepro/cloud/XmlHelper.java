package com.teltario.supernotepro.cloud;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Node;

/**
 * Static helpers for the XML the storage service exchanges: reading child elements, escaping text
 * for the metadata fragment of an upload, and the content hash sent as FileSHA.
 */
public final class XmlHelper {

    /**
     * Text of the first child element named tag, or null when node is null or has no such child.
     */
    public static String getChildText(Node node, String tag) {
        if (node == null)
            return null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && tag.equals(child.getNodeName()))
                return child.getTextContent();
        }
        return null;
    }

    /**
     * The service returns text as it was stored, so only the layout whitespace around names is
     * dropped. Free text (keepSpaces) such as a notebook title comes back unchanged. Null stays
     * null.
     */
    public static String decodeText(String text, boolean keepSpaces) {
        if (text == null)
            return null;
        if (keepSpaces)
            return text;
        return text.trim();
    }

    /**
     * Escapes the five XML special characters. Null gives an empty string, so an untitled
     * notebook is sent as an empty element.
     */
    public static String escapeXml(String text) {
        if (text == null)
            return "";
        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                builder.append("&amp;");
                break;
            case '<':
                builder.append("&lt;");
                break;
            case '>':
                builder.append("&gt;");
                break;
            case '"':
                builder.append("&quot;");
                break;
            case '\'':
                builder.append("&apos;");
                break;
            default:
                builder.append(c);
                break;
            }
        }
        return builder.toString();
    }

    /**
     * SHA-1 of the file's content as 40 lowercase hex digits.
     */
    public static String computeFileSha(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
        InputStream is = new BufferedInputStream(new FileInputStream(path));
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            is.close();
        }
        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            builder.append(Character.forDigit((hash[i] >> 4) & 0xF, 16));
            builder.append(Character.forDigit(hash[i] & 0xF, 16));
        }
        return builder.toString();
    }
}
