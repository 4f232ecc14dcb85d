/*
 * Static entry point that forwards every call to one shared ClickMapperV2, the unbatched HTTP
 * path.
 */
package ru.pellatec.mapper;

import java.io.IOException;

/**
 * Разбинарник карт по умолчанию
 */
public class DefaultClickMapper {

  private static final ClickMapper mapper = new ClickMapperV2();

  public static long read(String leftTileUrl, String rightTileUrl, int offsetX, int offsetY) throws IOException {
    return mapper.read(leftTileUrl, rightTileUrl, offsetX, offsetY);
  }
}
