/*
 * Names the table of tele-health system URLs; each row holds a URL, a site name, and encryption
 * and encryption_key columns, sorted by _id ascending.
 */
package com.velveria.tdlink.ws.db.schema;

import android.provider.BaseColumns;

public final class TeleHealthSystemUrlTable implements BaseColumns {
    private TeleHealthSystemUrlTable() {}

    public static final String TABLE_NAME = "tele_health_system_url";
    public static final String DEFAULT_SORT_ORDER = "_id ASC";

    public static final String URL = "url";
    public static final String SITE_NAME = "site_name";

    public static final String ENCRYPTION = "encryption";
    public static final String ENCRYPTION_KEY = "encryption_key";

}
