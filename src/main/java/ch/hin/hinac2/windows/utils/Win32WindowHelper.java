package ch.hin.hinac2.windows.utils;

import ch.hin.hinac2.utils.WindowHelper;

/**
 * Its work belongs to the larger program; this project only creates it in {@code AccessClient.beforeStart}.
 */
public class Win32WindowHelper implements WindowHelper {
}
