/*
 * A final class with no members, so it holds no state.
 */
package com.selsafen.utils.volume;

public final class VolumeHelper {
}
