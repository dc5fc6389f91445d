/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: metadata and file download, read from that local folder.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

    /** A file or folder in the account. */
    public static class Entry {
        public boolean isDir;
        /** Normalized, starting with "/"; the root is "/". */
        public String path;
        /** File length; 0 for a folder. */
        public long bytes;
        /** Children sorted by name; null unless listed. */
        public List<Entry> contents;
    }

    private static final int CHUNK_SIZE = 8 * 1024;

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /**
     * hash and rev are ignored here; in the Dropbox SDK a matching hash gives a 304
     * DropboxServerException and rev selects a revision.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev)
            throws DropboxException {
        checkLinked();
        List<String> parts = splitPath(path);
        File file = localFile(parts);
        if (!file.exists()) {
            throw notFound(path);
        }
        Entry entry = entryFor(file, joinPath(parts));
        if (list && entry.isDir) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new DropboxIOException(new IOException("Cannot list folder " + file));
            }
            if (children.length > fileLimit) {
                throw new DropboxServerException(DropboxServerException._406_NOT_ACCEPTABLE,
                        "Folder '" + path + "' has more than " + fileLimit + " entries");
            }
            Arrays.sort(children, (a, b) -> a.getName().compareTo(b.getName()));
            String prefix = entry.path.equals("/") ? "/" : entry.path + "/";
            List<Entry> contents = new ArrayList<>();
            for (File child : children) {
                contents.add(entryFor(child, prefix + child.getName()));
            }
            entry.contents = contents;
        }
        return entry;
    }

    /**
     * rev is ignored, and nothing is returned; the Dropbox SDK's getFile returns a DropboxFileInfo
     * describing the downloaded file.
     */
    public void getFile(String path, String rev, OutputStream out, ProgressListener listener)
            throws DropboxException {
        checkLinked();
        File file = localFile(splitPath(path));
        if (!file.isFile()) {
            throw notFound(path);
        }
        long total = file.length();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[CHUNK_SIZE];
            long soFar = 0;
            boolean reported = false;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                soFar += n;
                // The listener hears after every 8 KiB chunk, and once at the end for an empty
                // file.
                if (listener != null) {
                    listener.onProgress(soFar, total);
                    reported = true;
                }
            }
            if (listener != null && !reported) {
                listener.onProgress(soFar, total);
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        }
    }

    private void checkLinked() throws DropboxUnlinkedException {
        if (session == null || session.getOAuth2AccessToken() == null) {
            throw new DropboxUnlinkedException();
        }
    }

    private static DropboxServerException notFound(String path) {
        return new DropboxServerException(DropboxServerException._404_NOT_FOUND,
                "Path '" + path + "' not found");
    }

    /** Splits a Dropbox path into its names; repeated slashes count as one. */
    private static List<String> splitPath(String path) {
        List<String> parts = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(part);
                }
            }
        }
        return parts;
    }

    private static String joinPath(List<String> parts) {
        return "/" + String.join("/", parts);
    }

    /** The local file for the names. */
    private static File localFile(List<String> parts) throws DropboxException {
        String root = System.getProperty("dropbox.root");
        if (root == null || root.isEmpty()) {
            throw new DropboxIOException(
                    new IOException("System property dropbox.root is not set"));
        }
        File file = new File(root);
        for (String part : parts) {
            file = new File(file, part);
        }
        return file;
    }

    private static Entry entryFor(File file, String path) {
        Entry entry = new Entry();
        entry.isDir = file.isDirectory();
        entry.path = path;
        entry.bytes = entry.isDir ? 0 : file.length();
        return entry;
    }
}
