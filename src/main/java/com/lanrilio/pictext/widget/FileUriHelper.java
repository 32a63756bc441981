/*
 * Builds a content URI through FileProvider, using the authority package name + ".fileprovider";
 * the file must lie under a root that this provider declares.
 */
package com.lanrilio.pictext.widget;

import android.content.Context;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Turns a saved file into a content:// URI that other apps may read when it is shared.
 */
public class FileUriHelper {
    public static String getUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file).toString();
    }
}
