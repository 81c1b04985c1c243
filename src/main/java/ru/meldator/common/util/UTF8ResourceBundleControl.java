package ru.meldator.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import ru.meldator.annotations.ExcludeObfuscation;

/**
 * Предоставляет средство управления созданием объектов типа
 * {@link PropertyResourceBundle PropertyResourceBundle} в соответствии с
 * используемым набором символов обработки файлов .properties. Расширение файла
 * ресурса и набор символов могут быть изменены с помощью конструктора, но по
 * умолчанию используются расширение .txt и кодировка UTF-8.
 */
@ExcludeObfuscation
public class UTF8ResourceBundleControl
    extends ResourceBundle.Control {
  /**
   * Расширение файла ресурса.
   */
  private final String extension;
  /**
   * Набор символов обработки файлов .properties.
   */
  private final Charset charset;

  /**
   * Инициализирует новый экземпляр класса
   * {@link UTF8ResourceBundleControl}.
   */
  public UTF8ResourceBundleControl() {
    this("txt", "UTF-8");
  }

  /**
   * Инициализирует новый экземпляр класса
   * {@link UTF8ResourceBundleControl}.
   *
   * @param extension
   *          Расширение файла ресурса.
   * @param charsetName
   *          Имя набора символов обработки файлов .properties.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  public UTF8ResourceBundleControl(final String extension,
      final String charsetName) {
    if (extension == null) {
      throw new IllegalArgumentException("{extension} is null");
    }
    if (charsetName == null) {
      throw new IllegalArgumentException("{charsetName} is null");
    }
    this.extension = extension;
    // Unknown or malformed charset names throw from Charset.forName.
    charset = Charset.forName(charsetName);
  }

  /**
   * Инициализирует новый экземпляр класса
   * {@link UTF8ResourceBundleControl}.
   *
   * @param extension
   *          Расширение файла ресурса.
   * @param charset
   *          Набор символов обработки файлов .properties.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  public UTF8ResourceBundleControl(final String extension,
      final Charset charset) {
    if (extension == null) {
      throw new IllegalArgumentException("{extension} is null");
    }
    if (charset == null) {
      throw new IllegalArgumentException("{charset} is null");
    }
    this.extension = extension;
    this.charset = charset;
  }

  /**
   * Возвращает список, содержащий поддерживаемое расширение файла.
   *
   * @param baseName
   *          Базовое имя настраиваемого объекта типа
   *          {@link ResourceBundle ResourceBundle}.
   * @return Список с поддерживаемым расширением файла.
   * @throws NullPointerException
   *           Если значением аргумента {@code baseName} является
   *           {@code null}.
   */
  @Override
  public List<String> getFormats(final String baseName) {
    if (baseName == null) {
      throw new NullPointerException("{baseName} is null");
    }
    // Only one format is offered, so newBundle is only asked for this extension and never for
    // class bundles.
    return Collections.singletonList(extension);
  }

  /**
   * Загружает новый объект типа {@link PropertyResourceBundle
   * PropertyResourceBundle} в соответствии с указанным набором символов.
   *
   * @param baseName
   *          Базовое имя настраиваемого объекта типа
   *          {@link ResourceBundle ResourceBundle}.
   * @param locale
   *          Локализация настраиваемого объекта типа {@link ResourceBundle
   *          ResourceBundle}.
   * @param format
   *          Поддерживаемый формат файла с ресурсом.
   * @param loader
   *          Загрузчик классов для загрузки настраиваемого объекта типа
   *          {@link ResourceBundle ResourceBundle}.
   * @param reload
   *          Перезагружать ли ресурс без использования кэша.
   * @return Новый экземпляр класса {@link PropertyResourceBundle
   *         PropertyResourceBundle} или {@code null}.
   * @throws IOException
   *           Произошла ошибка ввода/вывода.
   * @throws NullPointerException
   *           Один из аргументов имеет пустое значение.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  @Override
  public ResourceBundle newBundle(final String baseName, final Locale locale,
      final String format, final ClassLoader loader, final boolean reload)
      throws IOException {
    if (baseName == null) {
      throw new NullPointerException("{baseName} is null");
    }
    if (locale == null) {
      throw new NullPointerException("{locale} is null");
    }
    if (format == null) {
      throw new NullPointerException("{format} is null");
    }
    // Any format other than the configured extension is rejected instead of returning null.
    if (!extension.equals(format)) {
      throw new IllegalArgumentException(String.format(
          "unsupported format: %s", format));
    }
    if (loader == null) {
      throw new NullPointerException("{loader} is null");
    }
    final String resourceName;
    InputStream stream;
    resourceName = toResourceName(toBundleName(baseName, locale), extension);
    // On reload the resource is read through a URLConnection with caching off, so a changed file
    // is seen rather than a cached copy.
    if (reload) {
      final URL url;
      URLConnection connection;
      url = loader.getResource(resourceName);
      if (url == null) {
        // Returning null tells ResourceBundle to try the next candidate locale instead of failing.
        return null;
      }
      connection = url.openConnection();
      connection.setUseCaches(false);
      stream = connection.getInputStream();
    } else {
      stream = loader.getResourceAsStream(resourceName);
      if (stream == null) {
        return null;
      }
    }
    // The stream is closed even if parsing fails; a close failure is ignored so it cannot hide the
    // parse result or its exception.
    try {
      return readResourceBundle(stream);
    } finally {
      try {
        stream.close();
      } catch (final IOException exception) {
        //здесь намеренно подавлено исключение
      }
    }
  }

  /**
   * Создаёт новый объект типа {@link PropertyResourceBundle
   * PropertyResourceBundle} на основе потока данных.
   *
   * @param stream
   *          Поток данных ресурса.
   * @return Новый экземпляр класса {@link PropertyResourceBundle
   *         PropertyResourceBundle}.
   * @throws IOException
   *           Произошла ошибка ввода/вывода.
   */
  private ResourceBundle readResourceBundle(final InputStream stream)
      throws IOException {
    final CharsetDecoder decoder;
    Reader reader;
    // REPORT makes bytes that are not valid in the charset raise an exception instead of being
    // silently replaced.
    decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    reader = new InputStreamReader(stream, decoder);
    try {
      // Reading through a Reader makes PropertyResourceBundle use this charset instead of its
      // default byte-stream decoding.
      return new PropertyResourceBundle(reader);
    } finally {
      try {
        reader.close();
      } catch (final IOException exception) {
        //здесь намеренно подавлено исключение
      }
    }
  }
}
