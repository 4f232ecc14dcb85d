/*
 * Contract: two tile URLs and a pixel offset yield one long value.
 */
package ru.pellatec.mapper;

import java.io.IOException;

public interface ClickMapper {

  public long read(String leftTileUrl, String rightTileUrl, int offsetX, int offsetY) throws IOException;
}
