package ru.pellatec.mapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Распознавальщик координат - загружает и разбирает два url, создавая из них
 * два массива байтов. Устанавливаются координаты, по которым набраны значения
 * Идентита в пикселах. Информация об идентифицируемых точках имеется у потоков, которые
 * и ложатся в модель на ожидание процедуры преобразования данных. По мере разбора
 * байтов формируется идентификационная посылка для найденных идентификаторов.
 */
public class IdResolverImpl implements IdResolver {

  private static class Point {

    int x;

    int y;

    Point(int x, int y) {
      this.x= x;
      this.y = y;
    }

    @Override
    public boolean equals(Object obj) {
      return ((Point)obj).x==x&&((Point)obj).y==y;
    }

    @Override
    public int hashCode() {
      return x+y;
    }

    public void reset(int x, int y) {
      this.x= x;
      this.y = y;
    }
  }

  private final List<Thread> owners;

  private final byte[] lFile;

  private final byte[] rFile;

  /**
   * Точки карты, в которых запрашивается преобразование
   */
  private final List<Point> points;

  /**
   * результат преобразования в id точек
   */
  private volatile long[] result;

  private final Point shared = new Point(0, 0);

  public IdResolverImpl(URL leftMapURL, URL rightMapURL) throws IOException {
    lFile = IdResolverImpl.toArray(leftMapURL);
    rFile = IdResolverImpl.toArray(rightMapURL);
    if (lFile.length==0||rFile.length==0) {
      throw new IOException("Size of left or right == 0, left: " + lFile.length + ", right: " + rFile.length);
    }
    points = new ArrayList<>(15);
    owners = new ArrayList<>(15);
  }


  @Override
  public synchronized void add(int x, int y, Thread owner) {
    shared.reset(x, y); // тяжеловесно, зато без дополнительной памяти
    if (!points.contains(shared)) {
      points.add(new Point(x, y));
    }
    owners.add(owner);
  }

  @Override
  public synchronized long get(int x, int y) {
    if (result == null) {
      return 0;
    }
    shared.reset(x, y);
    final int index = points.indexOf(shared);
    if (index >= 0 && index < result.length) {
      return result[index];
    } else {
      return 0;
    }
  }

  @Override
  public boolean resolved() {
    return result != null;
  }


  /**
   * Разбирает тайлы по накопленным точкам и будит ожидающие потоки
   */
  @Override
  public void run() {
    int[] positionArray = new int[points.size() * 2];
    int i = 0;
    int j = 0;
    while (i<points.size()) {
      Point point = points.get(i);
      positionArray[j] = point.x;
      positionArray[j+1] = point.y;
      i++;
      j+=2;
    }
    result = ClickMapperV1._read(lFile, rFile, positionArray);
    for (Thread owner : owners) {
      synchronized (owner) {
        owner.notify();
      }
    }
  }


  private static byte[] toArray(URL url) throws IOException {
    try (InputStream stream = url.openStream()) {
      return IOUtils.toByteArray(stream);
    }
  }
}
