package ru.pellatec.mapper;

/**
 * Интерфейс преобразователя координат в номер объета
 */
public interface IdResolver extends Runnable{

  public boolean resolved();

  /**
   * Добавить точку, в которой хотят получить номер объекта.
   * @param x - координата х точки
   * @param y - координата y точки
   * @param owner  - владелец точки (тот, кто предтавил). Wakeup ему вернет результат.
   */
  public void add(int x, int y, Thread owner);

  /**
   * Получить результат преобразования координат в номер
   * @param x - координата х точки
   * @param y - координата y точки
   */
  public long get(int x, int y);

}
