package ru.meldator.common.util;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Хранит набор констант, индексированных ключами, в порядке добавления.
 *
 * @param <K>
 *          Тип элементов для индексации.
 * @param <V>
 *          Тип элементов констант.
 */
public class ConstantMap<K, V> {
  private final Class<V> valueType;
  private final Map<K, V> entries;

  /**
   * Инициализирует новый экземпляр класса {@link ConstantMap}.
   *
   * @param valueType
   *          Тип элемента списка.
   * @throws IllegalArgumentException
   *           Один из аргументов имеет недопустимое значение.
   */
  public ConstantMap(final Class<V> valueType) {
    if (valueType == null) {
      throw new IllegalArgumentException("{valueType} is null");
    }
    this.valueType = valueType;
    entries = new LinkedHashMap<>();
  }

  /**
   * Добавляет пару ключ-значение в список констант.
   *
   * @param key
   *          Ключ для индексации пары.
   * @param value
   *          Значение пары.
   * @return Переданное значение.
   */
  public final V put(final K key, final V value) {
    // A duplicate key replaces the old value but keeps its original insertion position.
    entries.put(key, value);
    return value;
  }

  /**
   * Возвращает из списка для заданного ключа значение или {@code null}.
   *
   * @param key
   *          Ключ для поиска значения.
   * @return Значение или {@code null}.
   */
  public final V get(final K key) {
    return entries.get(key);
  }

  /**
   * Возвращает из списка для заданного ключа значение или выбрасывает
   * исключение, если пара не найдена.
   *
   * @param key
   *          Ключ для поиска значения.
   * @return Значение.
   * @throws IllegalArgumentException
   *           Значение для указанного ключа не найдено.
   */
  public final V getRequired(final K key) {
    final V value;
    value = entries.get(key);
    // A key mapped to null is treated the same as a missing key.
    if (value == null) {
      throw new IllegalArgumentException(String.format(
          "unknown %s constant: %s", valueType.getSimpleName(), key));
    }
    return value;
  }

  /**
   * Возвращает массив, содержащий все константы.
   *
   * @return Массив, содержащий все константы.
   */
  public final V[] values() {
    @SuppressWarnings("unchecked")
    final V[] array = (V[]) Array.newInstance(valueType, entries.size());
    return entries.values().toArray(array);
  }

  /**
   * Зашифровывает один блок сообщения из двух 32-разрядных слов
   * (32 раунда: трижды в прямом и один раз в обратном порядке ключей).
   *
   * @param block
   *          Блок сообщения из двух 32-разрядных слов.
   * @param roundTables
   *          1024 32-разрядных слова таблиц замены.
   * @param key
   *          16 32-разрядных слов: 8 слов маскированного ключа и 8 слов
   *          маски.
   */
  public static void encryptBlock(final int[] block, final int[] roundTables,
      final int[] key) {
    // Three forward passes and one reverse pass give 32 rounds; decryptBlock runs the same passes
    // in the opposite order.
    encryptRound(block, roundTables, key);
    encryptRound(block, roundTables, key);
    encryptRound(block, roundTables, key);
    decryptRound(block, roundTables, key);
    /*
     * меняем местами полублоки после последнего раунда
     */
    int temp;
    // Each round pass leaves its halves unswapped at the end, so one swap completes the last
    // round.
    temp = block[0];
    block[0] = block[1];
    block[1] = temp;
  }

  /**
   * Расшифровывает один блок сообщения из двух 32-разрядных слов
   * (32 раунда: один раз в прямом и трижды в обратном порядке ключей).
   *
   * @param block
   *          Блок сообщения из двух 32-разрядных слов.
   * @param roundTables
   *          1024 32-разрядных слова таблиц замены.
   * @param key
   *          16 32-разрядных слов: 8 слов маскированного ключа и 8 слов
   *          маски.
   */
  public static void decryptBlock(final int[] block, final int[] roundTables,
      final int[] key) {
    encryptRound(block, roundTables, key);
    decryptRound(block, roundTables, key);
    decryptRound(block, roundTables, key);
    decryptRound(block, roundTables, key);
    /*
     * меняем местами полублоки после последнего раунда
     */
    int temp;
    temp = block[0];
    block[0] = block[1];
    block[1] = temp;
  }

  /**
   * Выполняет над блоком сообщения из двух 32-разрядных слов 16 раундов в
   * прямом порядке ключей без заключительной перестановки полублоков;
   * результат записывается на место в {@code block}.
   *
   * @param block
   *          Блок сообщения из двух 32-разрядных слов.
   * @param roundTables
   *          1024 32-разрядных слова таблиц замены.
   * @param key
   *          16 32-разрядных слов: 8 слов маскированного ключа и 8 слов
   *          маски.
   */
  public static void processHalfBlock(final int[] block,
      final int[] roundTables, final int[] key) {
    // Only 16 forward rounds and no final swap; the result is not a complete block encryption.
    encryptRound(block, roundTables, key);
    encryptRound(block, roundTables, key);
  }

  /**
   * Выполняет 8 раундов в прямом порядке подключей (0..7).
   *
   * @param data
   *          Пара a, b.
   * @param roundTables
   *          Таблицы замены.
   * @param roundKeys
   *          Ключ; подключ i вычисляется как roundKeys[i] - roundKeys[i + 8].
   */
  private static void encryptRound(final int[] data, final int[] roundTables,
      final int[] roundKeys) {
    final int a;
    final int b;
    a = data[0];
    b = data[1];
    /* развёрнутые 8 раундов */
    final int a0;
    final int a1;
    final int a2;
    final int a3;
    final int a4;
    final int a5;
    final int a6;
    final int a7;
    final int b0;
    final int b1;
    final int b2;
    final int b3;
    final int b4;
    final int b5;
    final int b6;
    final int b7;
    {
      // The subkey is recovered as roundKeys[i] - roundKeys[i + 8] at use time, so the unmasked
      // key never sits in one array slot.
      a0 = a + roundKeys[0] - roundKeys[8];
      // The four lookups cover the four bytes of a0; a0 >>> 24 needs no mask because an unsigned
      // shift leaves 0..255.
      b0 =
          b ^ roundTables[a0 & 255] ^ roundTables[256 + (a0 >>> 8 & 255)]
              ^ roundTables[512 + (a0 >>> 16 & 255)]
              ^ roundTables[768 + (a0 >>> 24)];
      a1 = b0 + roundKeys[1] - roundKeys[9];
      b1 =
          a ^ roundTables[a1 & 255] ^ roundTables[256 + (a1 >>> 8 & 255)]
              ^ roundTables[512 + (a1 >>> 16 & 255)]
              ^ roundTables[768 + (a1 >>> 24)];
      a2 = b1 + roundKeys[2] - roundKeys[10];
      b2 =
          b0 ^ roundTables[a2 & 255] ^ roundTables[256 + (a2 >>> 8 & 255)]
              ^ roundTables[512 + (a2 >>> 16 & 255)]
              ^ roundTables[768 + (a2 >>> 24)];
      a3 = b2 + roundKeys[3] - roundKeys[11];
      b3 =
          b1 ^ roundTables[a3 & 255] ^ roundTables[256 + (a3 >>> 8 & 255)]
              ^ roundTables[512 + (a3 >>> 16 & 255)]
              ^ roundTables[768 + (a3 >>> 24)];
      a4 = b3 + roundKeys[4] - roundKeys[12];
      b4 =
          b2 ^ roundTables[a4 & 255] ^ roundTables[256 + (a4 >>> 8 & 255)]
              ^ roundTables[512 + (a4 >>> 16 & 255)]
              ^ roundTables[768 + (a4 >>> 24)];
      a5 = b4 + roundKeys[5] - roundKeys[13];
      b5 =
          b3 ^ roundTables[a5 & 255] ^ roundTables[256 + (a5 >>> 8 & 255)]
              ^ roundTables[512 + (a5 >>> 16 & 255)]
              ^ roundTables[768 + (a5 >>> 24)];
      a6 = b5 + roundKeys[6] - roundKeys[14];
      b6 =
          b4 ^ roundTables[a6 & 255] ^ roundTables[256 + (a6 >>> 8 & 255)]
              ^ roundTables[512 + (a6 >>> 16 & 255)]
              ^ roundTables[768 + (a6 >>> 24)];
      a7 = b6 + roundKeys[7] - roundKeys[15];
      b7 =
          b5 ^ roundTables[a7 & 255] ^ roundTables[256 + (a7 >>> 8 & 255)]
              ^ roundTables[512 + (a7 >>> 16 & 255)]
              ^ roundTables[768 + (a7 >>> 24)];
    }
    // The output order b7, b6 feeds the next pass as a, b, so passes can be chained without
    // reordering.
    data[0] = b7;
    data[1] = b6;
  }

  /**
   * Выполняет 8 раундов в обратном порядке подключей (7..0).
   *
   * @param data
   *          Пара a, b.
   * @param roundTables
   *          Таблицы замены.
   * @param roundKeys
   *          Ключ; подключ i вычисляется как roundKeys[i] - roundKeys[i + 8].
   */
  private static void decryptRound(final int[] data, final int[] roundTables,
      final int[] roundKeys) {
    int a;
    final int b;
    a = data[0];
    b = data[1];
    /* развёрнутые 8 раундов */
    int a0;
    int a1;
    int a2;
    int a3;
    int a4;
    int a5;
    int a6;
    int a7;
    int b0;
    int b1;
    int b2;
    int b3;
    int b4;
    int b5;
    int b6;
    int b7;
    {
      // Same structure as encryptRound with subkeys taken from 7 down to 0.
      a0 = a + roundKeys[7] - roundKeys[15];
      b0 =
          b ^ roundTables[a0 & 255] ^ roundTables[256 + (a0 >>> 8 & 255)]
              ^ roundTables[512 + (a0 >>> 16 & 255)]
              ^ roundTables[768 + (a0 >>> 24)];
      a1 = b0 + roundKeys[6] - roundKeys[14];
      b1 =
          a ^ roundTables[a1 & 255] ^ roundTables[256 + (a1 >>> 8 & 255)]
              ^ roundTables[512 + (a1 >>> 16 & 255)]
              ^ roundTables[768 + (a1 >>> 24)];
      a2 = b1 + roundKeys[5] - roundKeys[13];
      b2 =
          b0 ^ roundTables[a2 & 255] ^ roundTables[256 + (a2 >>> 8 & 255)]
              ^ roundTables[512 + (a2 >>> 16 & 255)]
              ^ roundTables[768 + (a2 >>> 24)];
      a3 = b2 + roundKeys[4] - roundKeys[12];
      b3 =
          b1 ^ roundTables[a3 & 255] ^ roundTables[256 + (a3 >>> 8 & 255)]
              ^ roundTables[512 + (a3 >>> 16 & 255)]
              ^ roundTables[768 + (a3 >>> 24)];
      a4 = b3 + roundKeys[3] - roundKeys[11];
      b4 =
          b2 ^ roundTables[a4 & 255] ^ roundTables[256 + (a4 >>> 8 & 255)]
              ^ roundTables[512 + (a4 >>> 16 & 255)]
              ^ roundTables[768 + (a4 >>> 24)];
      a5 = b4 + roundKeys[2] - roundKeys[10];
      b5 =
          b3 ^ roundTables[a5 & 255] ^ roundTables[256 + (a5 >>> 8 & 255)]
              ^ roundTables[512 + (a5 >>> 16 & 255)]
              ^ roundTables[768 + (a5 >>> 24)];
      a6 = b5 + roundKeys[1] - roundKeys[9];
      b6 =
          b4 ^ roundTables[a6 & 255] ^ roundTables[256 + (a6 >>> 8 & 255)]
              ^ roundTables[512 + (a6 >>> 16 & 255)]
              ^ roundTables[768 + (a6 >>> 24)];
      a7 = b6 + roundKeys[0] - roundKeys[8];
      b7 =
          b5 ^ roundTables[a7 & 255] ^ roundTables[256 + (a7 >>> 8 & 255)]
              ^ roundTables[512 + (a7 >>> 16 & 255)]
              ^ roundTables[768 + (a7 >>> 24)];
    }
    data[0] = b7;
    data[1] = b6;
  }

  /**
   * Строит таблицы замены для раундовой функции.
   *
   * @param sBox
   *          Узел замены: 64 байта, по два 4-битных значения в каждом.
   * @return Четыре следующие друг за другом таблицы по 256 элементов,
   *         объединяющие замену и циклический сдвиг на 11 разрядов.
   */
  public static int[] buildRoundTables(final byte[] sBox) {
    final int[] roundTables;
    int inputByte;
    int i;
    int highNibble;
    int lowNibble;
    int tableIndex;
    // Four tables of 256 words: table t covers byte t of the round input and lives at offset 256 *
    // t.
    roundTables = new int[1024];
    for (/* возьмём каждый байт по одному и обработаем */
    inputByte = 0; /* этот цикл выполняется 256 раз */ inputByte < 256; ++inputByte) {
      int byteIndex;
      int entry;
      //возьмём два 4-битных значения и трансформируем их.
      highNibble = inputByte >>> 4; //будет в диапазоне 0..15
      lowNibble = inputByte & 15;
      /* четыре таблицы по 256 элементов следуют друг за другом;
       * tableIndex - смещение в общем массиве.
       */
      tableIndex = inputByte;
      //по одному элементу в каждую из четырёх таблиц
      i = 0;
      byteIndex = 0;
      while (i++ < 4) {
        /* построим байт из 2 4-битных значений узла замены
         * и сдвинем его на место byteIndex-го байта слова
         */
        entry = sBox[(highNibble << 2) | byteIndex] & 15;
        // Shifting by byteIndex * 8 places the substituted byte at byte byteIndex of the word,
        // matching the table index that looks it up.
        entry = ((entry << 4) | (sBox[(lowNibble << 2) | byteIndex] >> 4 & 15)) << (byteIndex << 3);
        //циклический сдвиг влево на 11 разрядов
        roundTables[tableIndex] = (entry << 11) | (entry >>> 21);
        tableIndex += 256;
        ++byteIndex;
      }
    }
    return roundTables;
  }
}
