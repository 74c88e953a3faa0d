package com.lorlabex.tools.support;

import androidx.core.content.FileProvider;

/**
 * The tools' own FileProvider (authority "<pkg>.kg.tools.fileprovider", declared in the manifest),
 * a subclass so that it does not clash with another androidx FileProvider of the app.
 */
public class KGFileProvider extends FileProvider {
}
