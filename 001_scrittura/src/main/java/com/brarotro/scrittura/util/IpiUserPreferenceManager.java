/*
 * Declares no members; all behavior is inherited unchanged from TestUserPreferenceManager.
 */
package com.brarotro.scrittura.util;

public final class IpiUserPreferenceManager extends TestUserPreferenceManager {
}
