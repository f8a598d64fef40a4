/*
 * Supplies ImageCache image data from an in-memory byte array, returning the same array reference
 * given at construction.
 */
package norrolio.gameconsole.common;

import java.io.IOException;

import norrolio.gameconsole.services.ImageCache;

public class ByteArrayImageDataProvider implements ImageCache.ImageDataProvider
{
  private final byte[] mBytes;

  public ByteArrayImageDataProvider(byte[] bytes)
  {
    mBytes = bytes;
  }

  @Override
  public byte[] getImageData() throws IOException
  {
    return mBytes;
  }
}
