/*
 * On each tick, takes all pending resolvers from ClickMapperV1 and runs each on a cached thread
 * pool, so points gathered within one window share a single tile parse.
 */
package ru.pellatec.mapper;

import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Таймер, нужен для минимизации разборов карт для идентификации кликнутых
 * пикселов.
 */
public class MapperTimer extends TimerTask {

  private static ExecutorService executorService;

  static {
    executorService = Executors.newCachedThreadPool();
  }

  MapperTimer() {
    Timer timer = new Timer("Click resolve timer", true);
    // Daemon timer: the first run is immediate and later runs come every 300 ms, without keeping
    // the JVM alive.
    timer.schedule(this, 0, 300);
  }

  @Override
  public void run() {
    Collection<IdResolver> resolvers = ClickMapperV1.takeAllResolvers();
    for (IdResolver resolver : resolvers) {
      executorService.execute(resolver);
    }
  }
}
