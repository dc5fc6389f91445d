/*
 * Maps file names to icon drawables by their extension.
 */
package com.hp.eprint.ppl.client.util;

import com.hp.eprint.ppl.client.R;

import java.util.Locale;

public class FileSystemTools {

    /**
     * The icon of a file, by its extension.
     */
    public static int getFileIcon(String name) {
        // Takes the text after the last dot and lowercases it with Locale.US so the result does
        // not change with the device language: PHOTO.JPG gives jpg, and a name with no dot, such
        // as README, is used whole and falls to the other icon.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        switch (extension) {
            case "pdf":
                return R.drawable.icon_file_pdf;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
                return R.drawable.icon_file_image;
            case "doc":
            case "docx":
            case "txt":
            case "rtf":
            case "odt":
                return R.drawable.icon_file_document;
            default:
                return R.drawable.icon_file_other;
        }
    }
}
