import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

// image producer used instead of an animated MemoryImageSource on old runtimes;
// each startProduction sends the pixel array as it is now as one whole frame
public class anfy implements ImageProducer {
  int width;
  int height;
  ColorModel model;
  int[] pixels;
  int offset;
  int scan;

  // the consumer that receives the frames
  ImageConsumer consumer;

  public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scansize) {
    width = w;
    height = h;
    model = cm;
    pixels = pix;
    offset = off;
    scan = scansize;
  }

  public synchronized void addConsumer(ImageConsumer ic) {
    consumer = ic;
  }

  public synchronized boolean isConsumer(ImageConsumer ic) {
    return ic == consumer;
  }

  public synchronized void removeConsumer(ImageConsumer ic) {
    if (ic == consumer)
      consumer = null;
  }

  public synchronized ImageConsumer getConsumer() {
    return consumer;
  }

  // sends the current pixels as one frame; nothing to send before a consumer is there
  public synchronized void startProduction(ImageConsumer ic) {
    if (ic == null)
      return;
    consumer = ic;
    ic.setDimensions(width, height);
    ic.setColorModel(model);
    ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
    ic.setPixels(0, 0, width, height, model, pixels, offset, scan);
    ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
  }

  public void requestTopDownLeftRightResend(ImageConsumer ic) {
    startProduction(ic);
  }
}
