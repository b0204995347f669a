/*
 * Declares no members, so it behaves exactly as MSSqlPersistBlob.
 */
package com.brarotro.scrittura.util;

public final class SybasePersistBlob extends MSSqlPersistBlob {
}
