package com.x1y9.app.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Reading, writing and copying of plain files.
 */
public class FileUtils {

    /**
     * The UTF-8 text of the file, "" when it is missing or can't be read.
     */
    public static String readText(File file) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return readText(in);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Writes text as UTF-8, appending when append, creating the parent folders first; false on
     * error.
     */
    public static boolean writeText(File file, String text, boolean append) {
        File parent = file.getParentFile();
        if (parent != null) {
            // The result of mkdirs is ignored; if the folders can't be made, opening the stream
            // below throws and false is returned.
            parent.mkdirs();
        }
        // When append is false an existing file is cut to zero length on open; closing the writer
        // flushes its buffer, and a failure there also gives false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies the bytes of from into to, replacing its content.
     */
    public static void copy(File from, File to) throws IOException {
        // from is opened first, so a missing source leaves to untouched; once to is open its old
        // content is gone, even if the copy then fails.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }

    /**
     * The UTF-8 text of the rest of the stream.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Copies the rest of in into out.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // A read may fill only part of the buffer, so just n bytes are written each time; only -1
        // ends the loop, and neither stream is closed here.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
