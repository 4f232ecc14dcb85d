/*
 * Runs the pixel checks used for ClickMapperV1 through the static DefaultClickMapper.read, then
 * 400 concurrent clicks from 16 threads.
 */
package ru.pellatec.mapper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefaultClickMapperTest {

  @Test
  public void readsIdFromBothTiles() throws Exception {
    try (TileServer server = new TileServer()) {
      String[] pair = server.putPair();
      assertEquals(0x1000002L, DefaultClickMapper.read(pair[0], pair[1], 1, 2));
      assertEquals(0xABCDEF123456L, DefaultClickMapper.read(pair[0], pair[1], 3, 4));
      assertEquals(0, DefaultClickMapper.read(pair[0], pair[1], 5, 5));
      // тайл, который не разбирается как картинка, даёт 0
      assertEquals(0, DefaultClickMapper.read(server.put("bad.png", "not a png".getBytes()), pair[1], 1, 2));
    }
  }

  @Test
  public void concurrentReadsGetTheirOwnIds() throws Exception {
    // The static method reference serves as the ClickMapper passed to the shared check.
    TileServer.assertConcurrentReads(DefaultClickMapper::read, 16);
  }
}
