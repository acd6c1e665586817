/*
 * Holds tables of supported extensions and MIME types, and maps a file extension to its MIME type
 * by a linear search of two parallel arrays.
 */
package com.weldabex.utillib;

import java.util.regex.Pattern;

public class FileTypes {

    public static final String[] supportedExtensions = {"avar", "html", "htm", "mhtml", "mht", "txt", "pdf", "azw4", "xml",
            "rtf", "doc", "docx", "odt", "epub", "fb2", "fb2.zip", "zip", "mobi", "prc", "azw3", "azw", "kf8", "json"};

    public static final String[] documentExtensions = {"avar", "html", "htm", "mhtml", "mht", "txt", "pdf", "azw4", "xml",
            "rtf", "doc", "docx", "odt"};

    public static final String[] mimeTypes = {"text/plain", "text/html", "text/xml", "message/rfc822", "application/epub+zip",
            "application/x-mobipocket-ebook", "application/x-mobi8-ebook", "application/vnd.amazon.ebook",
            "application/x-fictionbook+xml", "application/x-fictionbook", "application/x-zip-compressed-fb2",
            "application/x-zip-compressed", "application/zip", "application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/rtf", "application/vnd.oasis.opendocument.text", "application/vnd.wap.xhtml+xml",
            "application/xhtml+xml", "application/json"};

    /**
     * Entry i here pairs with mimeTypes[i]. Where a key repeats the first entry wins, so .mobi
     * gives application/x-mobipocket-ebook and .zip gives application/x-zip-compressed.
     */
    private static final String[] mimeExtensionKeys = {".txt", ".html", ".xml", ".mhtml", ".epub", ".mobi", ".mobi", ".azw",
            ".fb2", ".fb2", ".fb2.zip", ".zip", ".zip", ".pdf", ".doc", ".docx", ".rtf", ".odt", ".xhtml", ".xhtml", ".json"};

    /**
     * Case is folded and a leading dot added, so "PDF" becomes ".pdf" and returns application/pdf;
     * a null extension throws NullPointerException.
     */
    public static String getMimeType(String extension) {
        extension = extension.toLowerCase();
        if (!extension.startsWith("."))
            extension = "." + extension;

        for (int i = 0; i < mimeExtensionKeys.length; ++i) {
            if (mimeExtensionKeys[i].equals(extension))
                return mimeTypes[i];
        }

        // Supported extensions without a key above, such as htm or azw3, fall back to this value.
        return "application/x-binary";
    }

    static {
        StringBuilder builder = new StringBuilder();
        for (String ext : supportedExtensions) {
            if (builder.length() > 0)
                builder.append('|');
            builder.append("(.*\\." + ext + "$)");
        }
        Pattern.compile(builder.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

        StringBuilder builder1 = new StringBuilder();
        for (String ext : documentExtensions) {
            if (builder1.length() > 0)
                builder1.append('|');
            builder1.append("(.*\\." + ext + "$)");
        }
        Pattern.compile(builder1.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
