package ru.meldator.common.util;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Предоставляет явный доступ к освобождению ресурсов, которыми владеет объект.
 */
@ExcludeObfuscation
public interface Disposable {
  /**
   * Освобождает ресурсы, которыми владеет объект.
   */
  void dispose();
}
