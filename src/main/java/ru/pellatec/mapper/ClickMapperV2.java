/*
 * Looks up one point without batching. Each call fetches both tiles at the same time through a
 * shared async HTTP client and blocks until both bodies arrive. It then decodes the bodies and
 * packs the pixel into a 48-bit value the same way ClickMapperV1 does. Transport failures and
 * interruption surface as IOException. Decode or coordinate failures are logged and give 0.
 */
package ru.pellatec.mapper;

import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClickMapperV2 implements ClickMapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(ClickMapperV2.class);

  private static final AsyncHttpClient client;

  static {
    AsyncHttpClientConfig.Builder builder = new AsyncHttpClientConfig.Builder();
    // The pool is limited to 100 connections, with 10 s to connect and 30 s per request.
    builder.setMaximumConnectionsTotal(100);
    builder.setConnectionTimeoutInMs(10_000);
    builder.setRequestTimeoutInMs(30_000);
    client = new AsyncHttpClient(builder.build());
  }

  /**
   * Обработчик копит части ответа в себе, поэтому у каждого запроса свой
   */
  private static AsyncCompletionHandler<byte[]> tileHandler() {
    return new AsyncCompletionHandler<byte[]>() {
      @Override
      public byte[] onCompleted(Response response) throws Exception {
        // Returns the body whatever the status, so a non-image body fails to decode later and
        // gives 0.
        return response.getResponseBodyAsBytes();
      }
    };
  }

  @Override
  public long read(String lMap, String rMap, int x, int y) throws IOException {
    // выполняем параллельно два запроса
    ListenableFuture<byte[]> leftFuture = client.prepareGet(lMap).execute(tileHandler());
    // Both requests start before either is awaited, so the total wait is about the slower one.
    ListenableFuture<byte[]> rightFuture = client.prepareGet(rMap).execute(tileHandler());
    try {
      byte[] left = leftFuture.get();
      byte[] right = rightFuture.get();
      return readOne(left, right, x, y);
    } catch (InterruptedException e) {
      // Restore the interrupt flag so callers higher up can still see it.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } catch (ExecutionException e) {
      throw new IOException(e);
    }
  }

  private static long readOne(byte[] leftBytes, byte[] rightBytes, int x, int y) throws IOException {
    ByteArrayInputStream leftInputStream = new ByteArrayInputStream(leftBytes);
    ByteArrayInputStream rightInputStream = new ByteArrayInputStream(rightBytes);
    try {
      BufferedImage left = ImageIO.read(leftInputStream);
      BufferedImage right = ImageIO.read(rightInputStream);
      return readOne(left, right, x, y);
    } catch (Exception e) {
      LOGGER.error(e.getMessage(), e);
      return 0;
    } finally {
      IOUtils.closeQuietly(leftInputStream);
      IOUtils.closeQuietly(rightInputStream);
    }
  }

  private static long readOne(BufferedImage left, BufferedImage right, int x, int y) {
    long leftBits = (left.getRGB(x, y) & 0xFFFFFF);
    long rightBits = (right.getRGB(x, y) & 0xFFFFFF);
    // Packs left RGB into bits 24–47 and right RGB into bits 0–23, giving 48 bits.
    long result = (leftBits << 24)+(rightBits);
    // оба пиксела белые - объекта нет
    if (result == 0xFFFFFFFFFFFFL) {
      result = 0;
    }
    return result;
  }


}
