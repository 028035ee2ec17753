/*
 * Abstract ContentProvider base keeping a separate Boolean flag for each calling thread.
 */
package net.mivorio.dev260045.app439106;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionState =
            new ThreadLocal<Boolean>();

}
