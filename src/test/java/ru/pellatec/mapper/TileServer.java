/*
 * Serves byte arrays from memory over HTTP on a loopback port, so mapper tests can fetch tiles by
 * url. Tests register bodies with put, which returns the url, build images with tile and png, and
 * close the server when done. assertConcurrentReads builds eight random tile pairs, computes the
 * expected id of each diagonal pixel and checks 400 concurrent reads against those ids.
 */
package ru.pellatec.mapper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;

/**
 * Сервер тайлов для тестов: отдаёт файлы по пути с 127.0.0.1, отвечает параллельно.
 */
class TileServer implements Closeable {

  /**
   * Keyed by request path with its leading slash, so put and the handler use the same keys; the
   * map is concurrent because put and request threads share it.
   */
  private final Map<String, byte[]> files = new ConcurrentHashMap<>();

  /**
   * A cached pool gives each waiting request its own thread, so parallel clients are not answered
   * one after another.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();

  private final HttpServer server;

  TileServer() throws IOException {
    // Port 0 lets the system pick a free port, which put reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      // A length of -1 tells HttpServer there is no body, which is how an empty file reaches the
      // client as zero bytes.
      exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.setExecutor(executor);
    server.start();
  }

  /**
   * Выложить файл, вернуть его url
   */
  String put(String name, byte[] body) {
    files.put("/" + name, body);
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  /**
   * Выложить пару тайлов, вернуть их url: в точке (1, 2) id 0x1000002,
   * в (3, 4) id 0xABCDEF123456, остальные пикселы белые
   */
  String[] putPair() throws IOException {
    BufferedImage left = tile(16);
    BufferedImage right = tile(16);
    left.setRGB(1, 2, 0x000001);
    right.setRGB(1, 2, 0x000002);
    left.setRGB(3, 4, 0xABCDEF);
    right.setRGB(3, 4, 0x123456);
    return new String[] {put("l.png", png(left)), put("r.png", png(right))};
  }

  /**
   * Белый тайл
   */
  static BufferedImage tile(int size) {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < size; x++) {
      for (int y = 0; y < size; y++) {
        image.setRGB(x, y, 0xFFFFFF);
      }
    }
    return image;
  }

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /**
   * 400 кликов из threads потоков разом по 8 парам тайлов: каждый должен получить свой id
   */
  static void assertConcurrentReads(ClickMapper mapper, int threads) throws Exception {
    int size = 64;
    int pairs = 8;
    // The fixed seed keeps the tiles, and so every expected id, the same on each run.
    Random random = new Random(1);
    try (TileServer server = new TileServer()) {
      String[][] urls = new String[pairs][2];
      long[][] ids = new long[pairs][size];
      for (int p = 0; p < pairs; p++) {
        BufferedImage left = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        BufferedImage right = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
          for (int y = 0; y < size; y++) {
            left.setRGB(x, y, random.nextInt(0x1000000));
            right.setRGB(x, y, random.nextInt(0x1000000));
          }
          // The expected id puts the left pixel's 24 colour bits above the right pixel's. The mask
          // drops the alpha byte that getRGB adds, and the cast to long comes before the shift so
          // the high bits are not lost in an int.
          ids[p][x] = ((long) (left.getRGB(x, x) & 0xFFFFFF) << 24) + (right.getRGB(x, x) & 0xFFFFFF);
        }
        urls[p][0] = server.put("l" + p + ".png", png(left));
        urls[p][1] = server.put("r" + p + ".png", png(right));
      }

      ExecutorService clients = Executors.newFixedThreadPool(threads);
      long[] expected = new long[400];
      List<Future<Long>> results = new ArrayList<>();
      for (int i = 0; i < 400; i++) {
        final int p = i % pairs;
        // Click i goes to pair i mod 8 at diagonal point (x, x), with x = (i / 8) mod 64; for
        // example, i = 13 gives pair 5 and point (1, 1). With 400 clicks, x only reaches 49.
        final int x = (i / pairs) % size;
        expected[i] = ids[p][x];
        results.add(clients.submit(() -> mapper.read(urls[p][0], urls[p][1], x, x)));
      }
      for (int i = 0; i < 400; i++) {
        assertEquals("read " + i, expected[i], (long) results.get(i).get());
      }
      clients.shutdown();
    }
  }

  @Override
  public void close() {
    server.stop(0);
    executor.shutdownNow();
  }
}
