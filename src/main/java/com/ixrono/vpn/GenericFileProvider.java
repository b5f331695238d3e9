/*
 * Inherits all behaviour unchanged from the support library FileProvider.
 */
package com.ixrono.vpn;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
