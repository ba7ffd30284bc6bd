package com.lanleria.installer.common.dependency;

import java.util.ResourceBundle;

/**
 * The texts of the statuses, read from messages.properties in this package.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "com.lanleria.installer.common.dependency.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }
}
