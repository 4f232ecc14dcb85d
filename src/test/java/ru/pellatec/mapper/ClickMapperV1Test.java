/*
 * Checks ClickMapperV1 against tiles from a local TileServer. Clicks sent from a thread pool must
 * get their ids, and white pixels, a click outside the tile and a tile that is not an image must
 * give 0. Reads under concurrent load must stay correct, and an empty tile must raise an
 * IOException.
 */
package ru.pellatec.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ClickMapperV1Test {

  // зависший вызывающий не должен вешать сборку
  @Test(timeout = 60_000)
  public void queuedClicksAreResolvedTogether() throws Exception {
    try (TileServer server = new TileServer()) {
      String[] pair = server.putPair();
      ClickMapper mapper = new ClickMapperV1();
      ExecutorService clients = Executors.newFixedThreadPool(4);
      // Each click is an (x, y) pair; (16, 1) lies just past the last column of the 16-pixel tile,
      // whose columns run 0 to 15.
      int[][] clicks = {{1, 2}, {3, 4}, {5, 5}, {16, 1}};
      List<Future<Long>> results = new ArrayList<>();
      for (int[] click : clicks) {
        results.add(clients.submit(() -> mapper.read(pair[0], pair[1], click[0], click[1])));
      }
      // At (1, 2) the left pixel is 0x000001 and the right 0x000002, so the id is 1 shifted left
      // 24 bits plus 2, giving 0x1000002.
      assertEquals(0x1000002L, (long) results.get(0).get());
      assertEquals(0xABCDEF123456L, (long) results.get(1).get());
      // Both tiles are white at (5, 5), and the expected id there is 0.
      assertEquals(0, (long) results.get(2).get());
      // клик вне тайла и тайл, который не разбирается как картинка, дают 0
      assertEquals(0, (long) results.get(3).get());
      assertEquals(0, mapper.read(server.put("bad.png", "not a png".getBytes()), pair[1], 1, 2));
      clients.shutdown();
    }
  }

  // зависший вызывающий не должен вешать сборку
  @Test(timeout = 60_000)
  public void concurrentClicksGetTheirOwnIds() throws Exception {
    TileServer.assertConcurrentReads(new ClickMapperV1(), 64);
  }

  @Test
  public void emptyTileIsRefused() throws Exception {
    try (TileServer server = new TileServer()) {
      String r = server.put("r.png", TileServer.png(TileServer.tile(16)));
      try {
        // The server answers an empty file with no body, so the left tile arrives as zero bytes.
        new ClickMapperV1().read(server.put("empty.png", new byte[0]), r, 1, 1);
        fail("IOException expected");
      } catch (IOException e) {
        assertTrue(e.getMessage(), e.getMessage().startsWith("Size of left or right == 0"));
      }
    }
  }
}
