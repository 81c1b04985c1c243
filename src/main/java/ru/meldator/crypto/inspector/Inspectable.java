package ru.meldator.crypto.inspector;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Marker of classes that {@link ClassInspector} inspects.
 */
@ExcludeObfuscation
public interface Inspectable {
}
