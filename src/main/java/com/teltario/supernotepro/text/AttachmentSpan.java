package com.teltario.supernotepro.text;

/**
 * Marks the placeholder character of an audio or video attachment. fileName is a bare name under
 * the page's attach/ folder, or an absolute path starting with '/'. Stored as tag 121 in "00".
 */
public class AttachmentSpan {

    public final String fileName;

    public AttachmentSpan(String fileName) {

        this.fileName = fileName;
    }
}
