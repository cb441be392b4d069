/*
 * Defines the app's custom permission name as a string constant.
 */
package com.belroria;

public final class Manifest
{
	public static final class permission
    {
        public static final String C2D_MESSAGE = "com.belroria.permission.C2D_MESSAGE";
    }
}
