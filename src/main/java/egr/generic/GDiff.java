package egr.generic;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Утилита для поиска минимальных различий между двумя последовательностями.
 * <p>
 * Метод {@link #diff} вызывает указанный потребитель для каждой
 * последовательности совпадающих, добавленных и удаленных элементов.</p>
 */
public final class GDiff<T> {

 // TYPES

 /**
  * Описывает функцию, сравнивающую два значения и возвращающую {@code true}, если они равны.
  */
 @FunctionalInterface
 public interface EqualityComparator<T> {

  /**
   * Сравнивает указанные значения и возвращает {@code true}, если они равны.
   *
   * @param a Первое значение, подлежащее сравнению.
   * @param b Второе значение, подлежащее сравнению.
   * @return {@code true}, если значения равны.
   */
  boolean isEqual(T a, T b);
 }

 /**
  * Описывает тип операции модификации последовательности.
  */
 public enum Operation {

  /**
   * Неизмененные элементы, присутствующие в обоих последовательностях.
   */
  Match,

  /**
   * Удаленные элементы, присутствующие только в последовательности A.
   */
  Delete,

  /**
   * Добавленные элементы, присутствующие только в последовательности B.
   */
  Insert,
 }

 /**
  * Описывает одно наименьшее различие в исходной последовательности или типе операции.
  */
 public static final class Edit {

  // CONSTRUCTORS

  Edit(Operation operation, int offset) {
   this.operation = operation;
   // length starts at zero; edit() adds to it while it merges a run of the same operation.
   this.offset = offset;
  }

  // DATA

  /**
   * Тип операции.
   */
  public final Operation operation;

  /**
   * Смещение первого элемента различия в исходной последовательности.
   */
  public final int offset;

  /**
   * Длина различия в исходной последовательности.
   */
  public int length;
 }

 // PUBLIC METHODS

 /**
  * Выполняет сравнение двух последовательностей и генерирует список минимальных различий
  * (кратчайший редактирующий скрипт).
  * <p>
  * Операции {@link Operation#Insert} и {@link Operation#Delete} обновляет смещения и длины
  * различий таким образом, чтобы указанная последовательность A становилась указанной
  * последовательностью В; другими словами, результирующий редактирующий скрипт (SES) описывает
  * преобразования последовательности A в последовательность B.</p>
  *
  * @param a Сравниваемая последовательность А.
  * @param b Сравниваемая последовательность В.
  * @param cmp Функция сравнения элементов.
  * @param dmax Максимальное количество различий, если сравнение не завершилось раньше, либо
  *  нуль, если сравнение осуществляется до полного обнаружения различий.
  * @param ses Объект, вызываемый для каждого обнаруженного различия, либо {@code null},
  *  если используется результат выполнения вызова.
  * @return Количество различий между последовательностями.
  */
 public int diff(List<T> a, List<T> b, EqualityComparator<T> cmp, int dmax, Consumer<Edit> ses) {

  if (a == null) {
   throw new NullArgumentException("a");
  }

  if (b == null) {
   throw new NullArgumentException("b");
  }

  if (dmax < 0) {
   throw new IllegalArgumentException("'dmax' must not be negative");
  }

  if (cmp == null) {
   cmp = Objects::equals;
  }

  // Run state is kept in fields, so one instance cannot run two diffs at once, including from
  // inside ses.
  try {

   m_cmp = cmp;
   m_buf = new int[8]; // минимум
   // dmax of zero means no limit.
   m_dmax = (dmax > 0)? dmax: Integer.MAX_VALUE;
   m_ses = ses;

   int i0 = 0;
   int n0 = a.size();

   int n1 = b.size();

   int n = Math.min(n0, n1);

   // пропускаем одинаковые элементы с начала
   while ((i0 < n) && cmp.isEqual(a.get(i0), b.get(i0))) {
    ++i0;
   }

   // The common prefix is reported as a single Match at offset 0 before the search starts.
   edit(Operation.Match, 0, i0);

   int result = shortestEditScript(a, i0, n0 - i0, b, i0, n1 - i0);

   // edit() holds back the last merged edit until a different operation arrives, so it is handed
   // to ses here.
   if ((m_ses != null) && (m_lastEdit != null))
   {
    m_ses.accept(m_lastEdit);
   }

   return result;

  } finally {

   // Clears the buffer and the pending edit even on exception, so the next call starts clean.
   m_buf = null;
   m_lastEdit = null;
  }
 }

 //  PRIVATE METHODS

 /**
  * Алгоритм вычисления кратчайшего пути на графе редактирования.
  */
 private int shortestEditScript(List<T> a, int i0, int n0, List<T> b, int i1, int n1) {

  if (n0 == 0) {
   edit(Operation.Insert, i1, n1);
   return n1; // insert
  }

  if (n1 == 0) {
   edit(Operation.Delete, i0, n0);
   return n0; // delete
  }

  MiddleSnake snake = new MiddleSnake();
  int d = findMiddleSnake(a, i0, n0, b, i1, n1, snake);

  // Stops early: the result dmax means at least dmax differences, and the rest of the script is
  // not produced.
  if (d >= m_dmax) {
   return m_dmax; // stop
  }

  // Without a consumer only the count is needed, so there is no recursion.
  if (m_ses == null) {
   return d;
  }

  // Cost above 1 splits around the middle snake. Cost of 1 or less leaves one extra element,
  // placed after or before the matched run depending on whether the snake is empty.
  if (d > 1) {

   shortestEditScript(a, i0, snake.x, b, i1, snake.y);
   edit(Operation.Match, i0 + snake.x, snake.u - snake.x);
   shortestEditScript(a, i0 + snake.u, n0 - snake.u, b, i1 + snake.v, n1 - snake.v);

  } else if (n1 > n0) {

   if (snake.x == snake.u) {
    edit(Operation.Match, i0, n0);
    edit(Operation.Insert, i1 + (n1 - 1), 1);
   } else {
    edit(Operation.Insert, i1, 1);
    edit(Operation.Match, i0, n0);
   }

  } else {
   if (snake.x == snake.u) {
    edit(Operation.Match, i0, n1);
    edit(Operation.Delete, i0 + (n0 - 1), 1);
   } else {
    edit(Operation.Delete, i0, 1);
    edit(Operation.Match, i0 + 1, n1);
   }
  }

  return d;
 }

 /**
  * Поиск локально наиболее эффективных диагоналей стоимости (d + 1).
  */
 private int findMiddleSnake(List<T> a, int i0, int n0, List<T> b, int i1, int n1, MiddleSnake snake) {

  // Reverse diagonals are indexed as kr = dl + k so both passes share the buffer.
  int dl = n0 - n1;

  // если задано нечетное число диагоналей, используется
  // прямой проход по графу пути редактирования для поиска последней диагонали
  boolean odd = (dl & 1) != 0;

  // максимальное количество шагов d
  int off = (n0 + n1 + 1) >>> 1;

  // начальные значения k-диагонали
  setv(1, 0, 0);

  // в обратном проходе k-элемент учитывает длину последовательности А
  setv(dl - 1, 1, n0);

  EqualityComparator<T> cmp = m_cmp;

  for (int d = 0; d <= off; ++d) {

   // The forward step at d costs 2d - 1, so the search stops once that reaches dmax.
   if (d + d - 1 >= m_dmax) {
    return m_dmax;
   }

   // прямой путь
   for (int k = d; k >= -d; k -= 2) {

    // вниз или вправо
    int x = ((k == -d) || (k != d && FV(k - 1) < FV(k + 1)))? FV(k + 1): FV(k - 1) + 1;
    int y = x - k;

    // для завершения с диагональю минимальной длины сохраняются координаты
    // средней конечной точки графа редактирования
    snake.x = x;
    snake.y = y;

    // продвигаемся вниз по диагонали
    while ((x < n0) && (y < n1) && cmp.isEqual(a.get(i0 + x), b.get(i1 + y))) {
     ++x;
     ++y;
    }

    setv(k, 0, x);

    // The forward end reached the reverse end on the same diagonal, so the path length is 2d - 1.
    if (odd && k >= dl - (d - 1) && k <= dl + (d - 1)) {
     if (x >= RV(k)) {
      snake.u = x;
      snake.v = y;
      return 2 * d - 1;
     }
    }
   }

   // обратный путь
   for (int k = d; k >= -d; k -= 2) {

    int kr = dl + k;

    // вверх или влево
    int u = ((k == d) || (k != -d && RV(kr - 1) < RV(kr + 1)))? RV(kr - 1): RV(kr + 1) - 1;
    int v = u - kr;

    snake.u = u;
    snake.v = v;

    while ((u > 0) && (v > 0) && cmp.isEqual(a.get(i0 + (u - 1)), b.get(i1 + (v - 1)))) {
     --u;
     --v;
    }

    setv(kr, 1, u);

    // The reverse end reached the forward end, so the path length is 2d.
    if (!odd && kr >= -d && kr <= d) {
     if (u <= FV(kr)) {
      snake.x = u;
      snake.y = v;
      return 2 * d;
     }
    }
   }
  }

  // Not reached: the two passes overlap within off steps.
  throw new AssertionError();
 }

 private int FV(int k) {
  return getv(k, 0);
 }

 private int RV(int k) {
  return getv(k, 1);
 }

 private int getv(int k, int t) {
  // Interleaves forward (t=0) and reverse (t=1) slots per diagonal into one non-negative index.
  // k=0 maps to 0,1; k=1 to 2,3; k=-1 to 4,5; k=2 to 6,7.
  int i = (k <= 0)? (-k * (2 << 1) + t): (k * (2 << 1) + (t - (2 << 0)));
  return m_buf[i];
 }

 private void setv(int k, int t, int v) {
  int i = (k <= 0)? (-k * (2 << 1) + t): (k * (2 << 1) + (t - (2 << 0)));
  int c = m_buf.length;
  // Doubles capacity until the index fits. If doubling overflows, capacity is capped at
  // Integer.MAX_VALUE, which cannot hold that index itself.
  if (i >= c) {
   do {
    if ((c <<= 1) < 0) {
     if (i == (c = Integer.MAX_VALUE)) {
      throw new OutOfMemoryError();
     }
     break;
    }
   } while (i >= c);
   m_buf = Arrays.copyOf(m_buf, c);
  }
  m_buf[i] = v;
 }

 private void edit(Operation operation, int offset, int length) {
  // Zero-length edits are ignored. Consecutive edits of one operation merge, keeping the first
  // offset.
  if ((length > 0) && (m_ses != null)) {
   Edit last = m_lastEdit;
   if (last == null) {
    last = new Edit(operation, offset);
    m_lastEdit = last;
   } else if (last.operation != operation) {
    m_ses.accept(last);
    last = new Edit(operation, offset);
    m_lastEdit = last;
   }
   last.length += length;
  }
 }

 // PRIVATE NESTED TYPES

 /**
  * Содержит диапазон указателей на общую для двух последовательностей подпоследовательность,
  * примыкающую к средней диагонали того же размера.
  */
 private static final class MiddleSnake {
  /**
   * Coordinates are relative to i0 and i1.
   */
  int x, y; // начало комбинации в прямом направлении
  int u, v; // конец комбинации в обратном направлении
 }

 // DATA

 private EqualityComparator<T> m_cmp;
 private int[] m_buf; // для прямых и обратных диагоналей
 private int m_dmax;
 private Consumer<Edit> m_ses;
 private Edit m_lastEdit;
}
