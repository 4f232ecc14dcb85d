/*
 * Batches lookups: each read registers its point with one resolver shared by all callers asking
 * for the same URL pair, then sleeps on its own thread's monitor. Every 300 ms a MapperTimer task
 * takes the pending resolvers out of the map and runs them; each resolver reads both downloaded
 * tiles once for all gathered points, stores the results and notifies every owner thread. The
 * caller then looks up its own value.
 */
package ru.pellatec.mapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Объект получения данных с тайлов. Наличие карты кеширует <b>весь</b> файл(ы) карты(ы)
 * В бинарном виде.
 */
public class ClickMapperV1 implements ClickMapper {

  @Override
  public long read(String lMap, String rMap, int x, int y) throws IOException {
    // The key joins both URLs, so the same pair always maps to the same pending resolver.
    String mapKey = lMap + rMap;
    IdResolver resolver = null;
    synchronized (resolverMap) {
      resolver = resolverMap.get(mapKey);
      if (resolver == null) {
        URL leftMapURL = new URL(lMap);
        URL rightMapURL = new URL(rMap);
        // The constructor downloads both tiles, so this happens while the map lock is held.
        resolver = new IdResolverImpl(leftMapURL, rightMapURL);
        resolverMap.put(mapKey, resolver);
      }
      // точку ставим, пока таймер не может забрать распознавальщик
      resolver.add(x, y, Thread.currentThread());
    }
    if (resolver == null) {
      throw new IllegalStateException("Resolver is null");
    }
    // проверка и ожидание под одним монитором, иначе пробуждение теряется
    synchronized (Thread.currentThread()) {
      // Loop until the result exists; a notify can come early or the wakeup can be spurious.
      while (!resolver.resolved()) {
        try {
          Thread.currentThread().wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IOException(e);
        }
      }
    }
    // Returns 0 when the point is not among the resolver's points.
    return resolver.get(x, y);
  }

  /**
   * Holds resolvers that are still collecting points; takeAllResolvers empties it.
   */
  private static Map<String, IdResolver> resolverMap = Collections.synchronizedMap(new HashMap<String, IdResolver>());

  static {
    // Creating the timer schedules it, so batching starts on class load.
    new MapperTimer();
  }

  /**
   * positionArray holds x,y pairs and result[i] matches pair i; for example {3,4,10,2} gives two
   * values. A failed point stays 0, and an unreadable stream leaves all of them 0.
   */
  static long[] _read(byte[] lFile, byte[] rFile, int[] positionArray) {
    long[] result = new long[positionArray.length/2];
    ByteArrayInputStream leftInputStream = new ByteArrayInputStream(lFile);
    ByteArrayInputStream rightInputStream = new ByteArrayInputStream(rFile);
    try {
      BufferedImage left = ImageIO.read(leftInputStream);
      BufferedImage right = ImageIO.read(rightInputStream);
      for (int i=0; i< result.length; i++) {
        try {
          result[i] = readOne(positionArray[i*2], positionArray[i*2+1], left, right);
        } catch (RuntimeException e) {
          // тайл не картинка или точка вне тайла - объекта нет, как в ClickMapperV2
        }
      }

      leftInputStream.close();
      rightInputStream.close();
    } catch (IOException e) {
    }
    return result;
  }

  private static long readOne(int x, int y, BufferedImage left, BufferedImage right) {
    long leftBits = (left.getRGB(x, y) & 0xFFFFFF);
    long rightBits = (right.getRGB(x, y) & 0xFFFFFF);
    // The left colour takes bits 24–47 and the right colour takes bits 0–23. For example, left
    // 0x000001 and right 0x000002 give 16777218.
    long result = (leftBits << 24)+(rightBits);
    // оба пиксела белые - объекта нет
    if (result == 0xFFFFFFFFFFFFL) {
      result = 0;
    }
    return result;
  }

  static Collection<IdResolver> takeAllResolvers() {
    ArrayList<IdResolver> resolvers;
    synchronized (resolverMap) {
      // Copying and clearing under the same lock as read means no point is added to a resolver
      // after it is taken.
      resolvers = new ArrayList<IdResolver>(resolverMap.values());
      resolverMap.clear();
    }
    return resolvers;
  }

}
