/*
 * Renders an animated escape-time fractal inside an applet by recomputing a pixel array every
 * frame while the complex-plane window drifts. init reads the applet parameters, checks the page
 * host against a key list, builds a 128-colour palette and wraps the shared pixel array in an
 * image producer. start launches a thread whose run loop repeats computeFrame, produceFrame,
 * scaling into an offscreen buffer, an optional overlay and a screen blit, then throttle. The
 * image observer callback imageUpdate sets imageReady, which waitForOverlay and drawOverlay read
 * and clear under the applet's monitor. Mouse clicks either show a notice window, when no key
 * matched the host, or follow the configured link.
 */
import java.applet.Applet;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class mandel
  extends Applet
  implements Runnable, ImageObserver
{
  /**
   * Top-level window found by walking up the container chain in init; only its cursor is changed.
   */
  Frame aFrame;
  
  private Image frameImage;
  
  MemoryImageSource imageSource;
  
  /**
   * Frame counters, one per window bound; each resets and flips its bound's step sign at its own
   * limit in computeFrame.
   */
  int yMaxCycle;
  
  int yMinCycle;
  
  int xMaxCycle;
  
  int xMinCycle;
  
  /**
   * Pixel block size, clamped to 1..8 in init; each computed pixel covers scale x scale screen
   * pixels.
   */
  int scale = 1;
  
  /**
   * Computed image size in fractal samples; pixels holds viewWidth * pixelHeight entries in
   * row-major order.
   */
  int viewWidth;
  
  int pixelHeight;
  
  /**
   * Screen-space size of the scaled frame, at most the applet size because of integer division
   * (300 wide at scale 8 gives 37 samples and a 296-pixel buffer).
   */
  int bufferWidth;
  
  int bufferHeight;
  
  /**
   * Starting value of z for every pixel, from the parameters divided by 10000.
   */
  float seedReal;
  
  float seedImag;
  
  Thread animationThread;
  
  /**
   * Shared with the image producer, so writing it and then calling produceFrame is what publishes
   * a new frame.
   */
  int[] pixels;
  
  /**
   * Real coordinate of each column, refilled at the start of every computeFrame call.
   */
  float[] xSamples;
  
  int paletteIndex;
  
  /**
   * Packed opaque RGB colours indexed by iteration count halved, so it must hold 128 entries.
   */
  int[] palette;
  
  int colorScheme;
  
  /**
   * Per-frame increments added to the four window bounds; their signs flip when the matching cycle
   * counter passes its limit.
   */
  float xMinStep;
  
  float xMaxStep;
  
  float yMinStep;
  
  float yMaxStep;
  
  /**
   * Current window in the complex plane; these bounds move on every frame.
   */
  float xMin = -0.64F;
  
  float xMax = -0.44F;
  
  float yMin = 0.55F;
  
  float yMax = 0.7F;
  
  /**
   * Final red, green and blue channels copied from the channel arrays by loadPalette.
   */
  byte[] paletteRed;
  
  byte[] green;
  
  byte[] blue;
  
  /**
   * Three base ramps of 128 bytes each; colour schemes choose which ramp feeds which output
   * channel.
   */
  byte[] channel1;
  
  byte[] channel2;
  
  byte[] channel3;
  
  int frameCount;
  
  /**
   * Frames between forced garbage collections, clamped to zero or more.
   */
  int refreshInterval;
  
  int threadPriority;
  
  Toolkit toolkit;
  
  /**
   * Time stamp of the last throttle, used to measure how long a frame took.
   */
  long lastFrameTime;
  
  /**
   * True until the first frame is computed; while set, paint draws only a text message.
   */
  boolean showSplash = true;
  
  /**
   * True when the MemoryImageSource animation calls worked, false when the fallback producer is
   * used instead.
   */
  boolean animated = false;
  
  private Image offscreenImage;
  
  private Graphics offscreenGraphics;
  
  private Image overlayImage;
  
  int overlayX;
  
  int overlayY;
  
  anfy fallbackProducer;
  
  String modeString;
  
  String refreshString;
  
  String priorityString;
  
  String scaleString;
  
  String realString;
  
  String imagString;
  
  String realStepString;
  
  String sleepString;
  
  String imagStepString;
  
  String offsetXString;
  
  String offsetYString;
  
  int sleepMillis;
  
  /**
   * Set by imageUpdate when the overlay reports a complete frame, cleared by drawOverlay once it
   * has waited for one.
   */
  boolean imageReady = false;
  
  /**
   * Result of waitForOverlay; when true, every overlay draw first waits for a fresh overlay frame.
   */
  boolean preloaded = false;
  
  final String statusText = decodeString("");
  
  /**
   * Loops indefinitely, posting a status message every half second, so init does not return once
   * this is called.
   */
  private final void showWaitMessage()
  {
    for (;;)
    {
      showStatus(decodeString(""));
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException ignored) {}
    }
  }
  
  /**
   * Requests the overlay load, then only for the animated producer wakes waiters three times over
   * about 300 ms and reports whether imageUpdate has seen a full overlay frame by then.
   */
  public synchronized boolean waitForOverlay()
  {
    prepareImage(overlayImage, this);
    if (animated)
    {
      for (int i = 0; i < 3; i++)
      {
        notifyAll();
        Thread.yield();
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException ignored) {}
      }
      return imageReady;
    }
    return false;
  }
  
  /**
   * Flushes both images and disposes the offscreen graphics so their native resources are released
   * when the applet is torn down.
   */
  public void destroy()
  {
    if (overlayImage != null) {
      overlayImage.flush();
    }
    overlayImage = null;
    if (offscreenImage != null) {
      offscreenImage.flush();
    }
    offscreenImage = null;
    if (offscreenGraphics != null) {
      offscreenGraphics.dispose();
    }
    offscreenGraphics = null;
    System.gc();
  }
  
  /**
   * Fills pixels row by row from the top, starting at yMax, with x taken from the column table and
   * z starting at the seed.
   */
  public final void computeFrame()
  {
    // Step per column and per row; a window 0.2 wide over 200 columns gives 0.001 per column.
    float xDelta = (xMax - xMin) / viewWidth;
    float yDelta = (yMax - yMin) / pixelHeight;
    xSamples[0] = xMin;
    // Accumulates the column positions by repeated addition rather than multiplying the index.
    for (int col = 1; col < viewWidth; col++) {
      xSamples[col] = xSamples[col - 1] + xDelta;
    }
    int i = 0;
    float cy = yMax;
    int rows = pixelHeight;
    int cols = viewWidth;
    int[] target = pixels;
    int[] colors = palette;
    float[] samples = xSamples;
    float startReal = seedReal;
    float startImag = seedImag;
    for (int row = 0; row < rows; row++)
    {
      for (int col = 0; col < cols; col++)
      {
        float zr = startReal;
        float zi = startImag;
        float cx = samples[col];
        int iter;
        // iterate until the point escapes the radius-2 circle
        for (iter = 0; iter < 255; iter++)
        {
          float zr2 = zr * zr;
          float zi2 = zi * zi;
          if (zr2 + zi2 >= 4.0F) {
            break;
          }
          float cross = zi * zr;
          // Imaginary part of z squared plus c, written as 2 * zr * zi + cy.
          zi = cross + (cross + cy);
          zr = zr2 - zi2 + cx;
        }
        // Halving maps iteration counts 0..255 onto palette indices 0..127; a point that never
        // escapes stops at 255 and gets colour 127.
        target[i++] = colors[iter >> 1];
      }
      cy -= yDelta;
    }
    // After drawing, advance the drift: each counter runs from 0 and reverses its step on reaching
    // limit + 1, so yMax moves one way for 206 frames and then back.
    yMaxCycle += 1;
    yMinCycle += 1;
    xMaxCycle += 1;
    xMinCycle += 1;
    if (yMaxCycle > 205)
    {
      yMaxStep = -yMaxStep;
      yMaxCycle = 0;
    }
    if (yMinCycle > 160)
    {
      yMinStep = -yMinStep;
      yMinCycle = 0;
    }
    if (xMaxCycle > 265)
    {
      xMaxStep = -xMaxStep;
      xMaxCycle = 0;
    }
    if (xMinCycle > 375)
    {
      xMinCycle = 0;
      xMinStep = -xMinStep;
    }
    xMin += xMinStep;
    xMax += xMaxStep;
    yMin += yMinStep;
    yMax += yMaxStep;
  }
  
  /**
   * Fills the three 128-entry ramps in six bands of 16, 16, 32, 32, 16 and 16 entries, then lets
   * colorScheme pick which ramp goes to red, green and blue.
   */
  public final void buildPalette()
  {
    int i = 0;
    for (int step = 0; step < 16; step++)
    {
      channel1[i] = 0;
      channel2[i] = 64;
      // Byte casts wrap values above 127 to negatives; the palette packing masks with 0xFF, so 128
      // + step still reads as 128..159.
      channel3[i] = (byte)(32 + step * 4);
      i++;
    }
    for (int step = 0; step < 16; step++)
    {
      channel1[i] = (byte)(step * 16);
      channel2[i] = 64;
      channel3[i] = (byte)(96 + step * 2);
      i++;
    }
    for (int step = 0; step < 32; step++)
    {
      // A byte of -1 becomes 255 once masked, so this band is at full intensity in the first ramp.
      channel1[i] = -1;
      channel2[i] = (byte)(64 + step * 2);
      channel3[i] = (byte)(128 + step);
      i++;
    }
    for (int step = 0; step < 32; step++)
    {
      channel1[i] = -1;
      channel2[i] = (byte)(128 + step * 4);
      channel3[i] = (byte)(160 + step);
      i++;
    }
    for (int step = 0; step < 16; step++)
    {
      channel1[i] = (byte)(255 - step * 4);
      channel2[i] = (byte)(255 - step * 4);
      channel3[i] = (byte)(160 - step * 8);
      i++;
    }
    for (int step = 0; step < 16; step++)
    {
      // -65 reads back as 191 after masking.
      channel1[i] = -65;
      channel2[i] = -65;
      channel3[i] = 32;
      i++;
    }
    // Cases 1..27 cover every ordering and repetition of the three ramps; init clamps colorScheme
    // into this range, so some case always applies.
    switch (colorScheme)
    {
    case 1: 
      loadPalette(channel1, channel2, channel3);
      break;
    case 2: 
      loadPalette(channel1, channel3, channel2);
      break;
    case 3: 
      loadPalette(channel2, channel1, channel3);
      break;
    case 4: 
      loadPalette(channel2, channel3, channel1);
      break;
    case 5: 
      loadPalette(channel3, channel1, channel2);
      break;
    case 6: 
      loadPalette(channel3, channel2, channel1);
      break;
    case 7: 
      loadPalette(channel1, channel1, channel2);
      break;
    case 8: 
      loadPalette(channel1, channel1, channel3);
      break;
    case 9: 
      loadPalette(channel1, channel2, channel1);
      break;
    case 10: 
      loadPalette(channel1, channel2, channel2);
      break;
    case 11: 
      loadPalette(channel1, channel3, channel1);
      break;
    case 12: 
      loadPalette(channel1, channel3, channel3);
      break;
    case 13: 
      loadPalette(channel2, channel2, channel1);
      break;
    case 14: 
      loadPalette(channel2, channel2, channel3);
      break;
    case 15: 
      loadPalette(channel2, channel1, channel1);
      break;
    case 16: 
      loadPalette(channel2, channel1, channel2);
      break;
    case 17: 
      loadPalette(channel2, channel3, channel2);
      break;
    case 18: 
      loadPalette(channel2, channel3, channel3);
      break;
    case 19: 
      loadPalette(channel3, channel3, channel1);
      break;
    case 20: 
      loadPalette(channel3, channel3, channel2);
      break;
    case 21: 
      loadPalette(channel3, channel1, channel1);
      break;
    case 22: 
      loadPalette(channel3, channel1, channel3);
      break;
    case 23: 
      loadPalette(channel3, channel2, channel2);
      break;
    case 24: 
      loadPalette(channel3, channel2, channel3);
      break;
    case 25: 
      loadPalette(channel1, channel1, channel1);
      break;
    case 26: 
      loadPalette(channel3, channel3, channel3);
      break;
    case 27: 
      loadPalette(channel2, channel2, channel2);
    }
  }
  
  /**
   * Loads an image through loadImageResource, calling it a second time if the first call throws
   * NoSuchMethodError.
   */
  Image loadImage(String path)
  {
    try
    {
      return loadImageResource(path);
    }
    catch (NoSuchMethodError ignored)
    {
      return loadImageResource(path);
    }
  }
  
  /**
   * Tries to read the image bytes as a class resource named by the full document-relative URL,
   * then falls back to the toolkit, and finally waits until the image width is known.
   */
  synchronized Image loadImageResource(String path)
  {
    URL url = null;
    Image image = null;
    try
    {
      url = new URL(getDocumentBase(), path);
    }
    catch (MalformedURLException ignored)
    {
      return null;
    }
    try
    {
      // The resource name is the whole URL string, resolved against the document base.
      InputStream in = getClass().getResourceAsStream(url.toString());
      if (in != null)
      {
        byte[] data = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
        byte[] chunk = new byte[512];
        boolean done = false;
        try
        {
          // Copies the stream in 512-byte chunks until read returns -1; any IOException discards
          // the partial data.
          while (!done)
          {
            int read = in.read(chunk, 0, 512);
            if (read != -1)
            {
              buffer.write(chunk, 0, read);
              buffer.flush();
            }
            else
            {
              done = true;
            }
          }
          data = buffer.toByteArray();
          buffer.close();
          in.close();
        }
        catch (IOException ignored)
        {
          data = null;
        }
        System.gc();
        if (data != null)
        {
          image = getToolkit().createImage(data);
          prepareImage(image, this);
        }
      }
    }
    catch (NoSuchMethodError ignored) {}
    catch (SecurityException ignored) {}
    if (image == null) {
      // fall back to loading through the toolkit, retrying a few times
      int attempt = 0;
      // Up to five attempts alternating between the default toolkit and the applet's getImage; a
      // MediaTracker wait without error sets attempt to 6, which ends the loop.
      while (attempt < 5) {
        try
        {
          if (attempt % 2 == 0) {
            image = Toolkit.getDefaultToolkit().getImage(url);
          } else {
            image = getImage(url);
          }
          attempt++;
          MediaTracker tracker = new MediaTracker(this);
          notifyAll();
          Thread.yield();
          try
          {
            tracker.addImage(image, 0);
            tracker.waitForID(0);
          }
          catch (InterruptedException ignored)
          {
            image = null;
          }
          if (!tracker.isErrorID(0)) {
            attempt = 6;
          } else {
            image = null;
          }
        }
        catch (NullPointerException ignored)
        {
          System.gc();
        }
      }
    }
    if (image == null) {
      // On failure shows a status message 25 times at 250 ms intervals, about six seconds, before
      // returning null.
      for (int i = 0; i < 25; i++)
      {
        showStatus(decodeString("") + path + decodeString(""));
        try
        {
          Thread.sleep(250L);
        }
        catch (InterruptedException ignored) {}
      }
    } else {
      // Blocks until the image reports its width, which callers rely on before using the image.
      while (image.getWidth(this) < 0)
      {
        notifyAll();
        Thread.yield();
        try
        {
          Thread.sleep(100L);
        }
        catch (InterruptedException ignored) {}
      }
    }
    return image;
  }
  
  /**
   * Always asks for further updates; for the overlay it sets imageReady only when the flags equal
   * FRAMEBITS exactly.
   */
  public boolean imageUpdate(Image image, int flags, int x, int y, int width, int height)
  {
    if (image == overlayImage)
    {
      if (flags == FRAMEBITS) {
        imageReady = true;
      }
      return true;
    }
    return true;
  }
  
  /**
   * Reads every applet parameter, decides whether the page host is allowed, sizes the buffers and
   * builds the palette and image producer; numeric parameters that do not parse throw
   * NumberFormatException here.
   */
  public void init()
  {
    setLayout(null);
    addNotify();
    hoverStatus = getParameter(decodeString("\016\016\"D3\016\0270W"));
    toolkit = getToolkit();
    Object unusedRef = null;
    String checkParam = getParameter(decodeString("\016\0371F#\017"));
    if (checkParam != null)
    {
      if (!checkParam.startsWith(decodeString(""))) {
        showWaitMessage();
      }
    }
    else {
      showWaitMessage();
    }
    Object unusedRef2 = null;
    Object unusedRef3 = null;
    String protocol;
    try
    {
      protocol = getDocumentBase().getProtocol();
    }
    catch (SecurityException ignored)
    {
      protocol = decodeString("");
    }
    String host;
    try
    {
      host = getDocumentBase().getHost();
    }
    catch (SecurityException ignored)
    {
      host = "";
    }
    // Some protocols, an empty host or certain host names allow the applet without any key.
    if ((protocol.equalsIgnoreCase(decodeString("")) == true) || (host.length() == 0) || (host.equalsIgnoreCase(decodeString("")) == true) || (host.equals(decodeString(""))))
    {
      hostAllowed = true;
    }
    else
    {
      if (host.startsWith(decodeString(""))) {
        host = host.substring(4);
      }
      Object unusedHostRef = null;
      // The key list is only examined when it is longer than ten characters; keys are joined by
      // '+'.
      String keyList = getParameter(decodeString("\026\037:C"));
      if ((keyList != null) && (!keyList.equals("")) && (keyList.length() > 10))
      {
        // keys are separated by '+'
        int segmentCount = 1;
        try
        {
          for (int idx = 0; idx < keyList.length(); idx++) {
            if (keyList.charAt(idx) == '+') {
              segmentCount++;
            }
          }
        }
        catch (StringIndexOutOfBoundsException ignored) {}
        // segmentEnds records the index of each '+' and finally the string length, so substring
        // between consecutive ends yields each key.
        int[] segmentEnds = new int[segmentCount];
        if (segmentCount == 1)
        {
          segmentEnds[0] = keyList.length();
        }
        else
        {
          int plusIndex = 0;
          try
          {
            for (int idx = 0; idx < keyList.length(); idx++) {
              if (keyList.charAt(idx) == '+')
              {
                segmentEnds[plusIndex] = idx;
                plusIndex++;
              }
            }
          }
          catch (StringIndexOutOfBoundsException ignored) {}
          segmentEnds[plusIndex] = keyList.length();
        }
        String[] segments = new String[segmentCount];
        int start = 0;
        for (int idx = 0; idx < segmentCount; idx++)
        {
          try
          {
            segments[idx] = keyList.substring(start, segmentEnds[idx]);
          }
          catch (StringIndexOutOfBoundsException ignored) {}
          // Skip the '+' separator when starting the next key.
          start = segmentEnds[idx] + 1;
        }
        for (int idx = 0; idx < segmentCount; idx++)
        {
          // each key is an encoded host name followed by an 8-digit checksum
          int nameLength = segments[idx].length() - 8;
          byte[] nameBytes = new byte[nameLength];
          byte[] checkBytes = new byte[8];
          segments[idx].getBytes(0, nameLength, nameBytes, 0);
          segments[idx].getBytes(nameLength, nameLength + 8, checkBytes, 0);
          // The shift starts at nameLength % 7 and grows by nameLength % 3 per character, wrapping
          // to 1 above 7; for length 10 the shifts run 3, 4, 5, 6, 7, 1, 2, 3, 4, 5.
          int shift = nameLength % 7;
          int shiftStep = nameLength % 3;
          for (int pos = 0; pos < nameLength; pos++) {
            if ((nameBytes[pos] >= 48) && (nameBytes[pos] <= 57))
            {
              // Digits and letters rotate backward within their own range; '-' and '.' swap; other
              // bytes pass unchanged.
              nameBytes[pos] = rotateChar(nameBytes[pos], shift, 48, 57);
            }
            else if ((nameBytes[pos] >= 65) && (nameBytes[pos] <= 90))
            {
              nameBytes[pos] = rotateChar(nameBytes[pos], shift, 65, 90);
            }
            else if ((nameBytes[pos] >= 97) && (nameBytes[pos] <= 122))
            {
              nameBytes[pos] = rotateChar(nameBytes[pos], shift, 97, 122);
            }
            else if (nameBytes[pos] == 45)
            {
              nameBytes[pos] = 46;
            }
            else if (nameBytes[pos] == 46)
            {
              nameBytes[pos] = 45;
            }
            shift += shiftStep;
            if (shift > 7) {
              shift = 1;
            }
          }
          // The check compares the sums of the decoded bytes at even and odd positions, each
          // written as four zero-padded decimal digits, against the last 8 characters after
          // subtracting 52 from the first four and 55 from the last four.
          int evenSum = 0;
          int oddSum = 0;
          for (int pos = 0; pos < 4; pos++) {
            checkBytes[pos] = ((byte)(checkBytes[pos] - 52));
          }
          for (int pos = 4; pos < 8; pos++) {
            checkBytes[pos] = ((byte)(checkBytes[pos] - 55));
          }
          for (int pos = 0; pos < nameLength; pos += 2) {
            evenSum += nameBytes[pos];
          }
          for (int pos = 1; pos < nameLength; pos += 2) {
            oddSum += nameBytes[pos];
          }
          String evenText = String.valueOf(evenSum);
          String oddText = String.valueOf(oddSum);
          while (evenText.length() < 4) {
            evenText = new StringBuffer("0").append(evenText).toString();
          }
          while (oddText.length() < 4) {
            oddText = new StringBuffer("0").append(oddText).toString();
          }
          byte[] sumBytes = new byte[8];
          evenText.getBytes(0, 4, sumBytes, 0);
          oddText.getBytes(0, 4, sumBytes, 4);
          if (new String(sumBytes, 0).equals(new String(checkBytes, 0)) == true)
          {
            String keyHost = new String(nameBytes, 0);
            Object unusedMatchRef = null;
            if (keyHost.startsWith(decodeString("")) == true) {
              keyHost = keyHost.substring(4);
            }
            // Only a key whose checksum matches and whose decoded name equals the page host,
            // ignoring case, allows the applet.
            if (host.equalsIgnoreCase(keyHost) == true) {
              hostAllowed = true;
            }
          }
        }
      }
    }
    String linkParam = getParameter(decodeString("\021\023-["));
    if ((linkParam != null) && (!linkParam.equalsIgnoreCase("")))
    {
      try
      {
        linkUrl = new URL(getDocumentBase(), linkParam);
      }
      catch (MalformedURLException ignored)
      {
        linkUrl = null;
      }
    }
    if (decodeString("\004\0370").equalsIgnoreCase(getParameter(decodeString("\023\0374G/\023\036,G"))) == true) {
      openInNewWindow = true;
    }
    Container parent;
    // Walks up the container chain until a Frame is found; this relies on the applet being inside
    // one.
    for (parent = getParent(); !(parent instanceof Frame); parent = parent.getParent()) {}
    aFrame = (Frame)parent;
    aFrame.setCursor(Frame.WAIT_CURSOR);
    String overlayParam = getParameter(decodeString("\022\f&B*\034\003"));
    if ((overlayParam != null) && (!overlayParam.equalsIgnoreCase("")))
    {
      overlayImage = loadImage(overlayParam);
      if (overlayImage != null)
      {
        String xParam = getParameter(decodeString("\022\f&B*\034\003;"));
        if (xParam == null) {
          xParam = "0";
        }
        // Overlay offsets default to 0 when the parameters are absent.
        overlayX = Integer.valueOf(xParam).intValue();
        String yParam = getParameter(decodeString("\022\f&B*\034\003:"));
        if (yParam == null) {
          yParam = "0";
        }
        overlayY = Integer.valueOf(yParam).intValue();
      }
    }
    sleepString = getParameter(decodeString("\016\026&U6"));
    if (sleepString == null) {
      sleepString = "0";
    }
    sleepMillis = Integer.valueOf(sleepString).intValue();
    scaleString = getParameter(decodeString("\016\031\"\\#"));
    if (scaleString == null) {
      scaleString = "1";
    }
    realString = getParameter(decodeString("\017\037\"\\"));
    if (realString == null) {
      realString = "0";
    }
    imagString = getParameter(decodeString("\024\027\"W"));
    if (imagString == null) {
      imagString = decodeString("M");
    }
    realStepString = getParameter(decodeString("\017\037\"\\5\t\0373"));
    if (realStepString == null) {
      realStepString = "22";
    }
    imagStepString = getParameter(decodeString("\024\027\"W5\t\0373"));
    if (imagStepString == null) {
      imagStepString = decodeString("PNw");
    }
    offsetXString = getParameter(decodeString("\022\034%C#\t\002"));
    if (offsetXString == null) {
      offsetXString = "22";
    }
    offsetYString = getParameter(decodeString("\022\034%C#\t\003"));
    if (offsetYString == null) {
      offsetYString = decodeString("PNw");
    }
    modeString = getParameter(decodeString("\020\025'U"));
    if (modeString == null) {
      modeString = "1";
    }
    refreshString = getParameter(decodeString("\017\037%B#\016\022"));
    if (refreshString == null) {
      refreshString = "0";
    }
    priorityString = getParameter(decodeString("\r\b*_4\024\016:"));
    if (priorityString == null) {
      priorityString = "0";
    }
    refreshInterval = Integer.valueOf(refreshString).intValue();
    threadPriority = Integer.valueOf(priorityString).intValue();
    if (refreshInterval < 0) {
      refreshInterval = 0;
    }
    if (threadPriority > 10) {
      threadPriority = 10;
    } else if (threadPriority < 1) {
      threadPriority = 1;
    }
    // All position and step parameters are given in ten-thousandths: the default step string "22"
    // becomes 0.0022.
    seedReal = (float)Double.valueOf(realString).doubleValue() / 10000.0F;
    seedImag = (float)Double.valueOf(imagString).doubleValue() / 10000.0F;
    // These assignments replace the step values set in the constructor, using the parameter or its
    // default.
    xMinStep = (float)Double.valueOf(realStepString).doubleValue() / 10000.0F;
    xMaxStep = (float)Double.valueOf(imagStepString).doubleValue() / 10000.0F;
    yMinStep = (float)Double.valueOf(offsetXString).doubleValue() / 10000.0F;
    yMaxStep = (float)Double.valueOf(offsetYString).doubleValue() / 10000.0F;
    colorScheme = Integer.valueOf(modeString).intValue();
    scale = Integer.valueOf(scaleString).intValue();
    if (scale > 8) {
      scale = 8;
    } else if (scale < 1) {
      scale = 1;
    }
    Dimension dimension = size();
    viewWidth = dimension.width / scale;
    pixelHeight = dimension.height / scale;
    bufferWidth = viewWidth * scale;
    bufferHeight = pixelHeight * scale;
    if (colorScheme > 27) {
      colorScheme = 27;
    } else if (colorScheme < 1) {
      colorScheme = 1;
    }
    paletteRed = new byte[128];
    green = new byte[128];
    blue = new byte[128];
    channel1 = new byte[128];
    channel2 = new byte[128];
    channel3 = new byte[128];
    buildPalette();
    pixels = new int[viewWidth * pixelHeight];
    palette = new int[128];
    for (paletteIndex = 0; paletteIndex < 128; paletteIndex++) {
      // Packs opaque ARGB, masking each signed byte to 0..255 before shifting it into place.
      palette[paletteIndex] = 0xFF000000 | (paletteRed[paletteIndex] & 0xFF) << 16 | (green[paletteIndex] & 0xFF) << 8 | blue[paletteIndex] & 0xFF;
    }
    xSamples = new float[viewWidth];
    try
    {
      createImageSource();
    }
    catch (NoSuchMethodError ignored)
    {
      createImageSource();
    }
    offscreenImage = createImage(bufferWidth, bufferHeight);
    offscreenGraphics = offscreenImage.getGraphics();
    // Without a matching key a hidden notice window is prepared; mouseDown shows it.
    if (hostAllowed == false)
    {
      Label label = new Label(decodeString(""));
      noticeWindow = new Lware(getAppletContext(), label);
      noticeWindow.setTitle(decodeString(""));
      noticeWindow.hide();
    }
  }
  
  /**
   * Builds the producer over the shared pixel array, preferring an animated MemoryImageSource and
   * falling back to anfy when a system property starts with a given prefix or the animation
   * methods are missing.
   */
  void createImageSource()
  {
    // The 24-bit direct colour model reads red, green and blue from bits 16-23, 8-15 and 0-7 of
    // each pixel.
    imageSource = new MemoryImageSource(viewWidth, pixelHeight, new DirectColorModel(24, 16711680, 65280, 255), pixels, 0, viewWidth);
    String property;
    try
    {
      property = System.getProperty(decodeString("\027\0335Qh\013\0371C/\022\024"));
    }
    catch (SecurityException ignored)
    {
      property = decodeString("");
    }
    if (!property.startsWith(decodeString("LTs"))) {
      try
      {
        // Animation with full-buffer updates lets a single newPixels call resend the whole array
        // each frame.
        imageSource.setAnimated(true);
        imageSource.setFullBufferUpdates(true);
        frameImage = createImage(imageSource);
        imageSource.newPixels();
        animated = true;
      }
      catch (NoSuchMethodError ignored)
      {
        animated = false;
      }
    }
    if (!animated)
    {
      imageSource = null;
      fallbackProducer = new anfy(viewWidth, pixelHeight, new DirectColorModel(24, 16711680, 65280, 255), pixels, 0, viewWidth);
      frameImage = createImage(fallbackProducer);
    }
  }
  
  /**
   * Clicks show the notice window when the host was not allowed, otherwise open the link, in a
   * named target window when that option was set.
   */
  public final boolean mouseDown(Event event, int x, int y)
  {
    if (hostAllowed == false)
    {
      noticeWindow.show();
      noticeWindow.toFront();
      noticeWindow.requestFocus();
    }
    else if (linkUrl != null)
    {
      if (openInNewWindow) {
        getAppletContext().showDocument(linkUrl, decodeString("\"\030/Q(\026"));
      } else {
        getAppletContext().showDocument(linkUrl);
      }
    }
    return true;
  }
  
  /**
   * Shows the configured hover text while the pointer is over the applet.
   */
  public final boolean mouseEnter(Event event, int x, int y)
  {
    showStatus(hoverStatus);
    return true;
  }
  
  public final boolean mouseExit(Event event, int x, int y)
  {
    showStatus("");
    return true;
  }
  
  /**
   * Draws the same composite as the run loop: frame scaled into the offscreen buffer, overlay on
   * top, then the buffer to the screen.
   */
  public final void paint(Graphics graphics)
  {
    if (showSplash)
    {
      // Until the first frame exists only a text message near the centre is drawn.
      graphics.drawString(decodeString(""), viewWidth * scale / 2 - 20, pixelHeight * scale / 2);
      return;
    }
    if (frameImage != null)
    {
      if (scale == 1)
      {
        offscreenGraphics.drawImage(frameImage, 0, 0, this);
      }
      else
      {
        // With scaling, the frame must be fully prepared at buffer size before it is drawn scaled.
        waitForFrame();
        offscreenGraphics.drawImage(frameImage, 0, 0, bufferWidth, bufferHeight, this);
      }
      if (overlayImage != null) {
        drawOverlay();
      }
      graphics.drawImage(offscreenImage, 0, 0, this);
    }
  }
  
  /**
   * Sets initial drift steps and colour scheme; init replaces the steps from parameters or their
   * defaults.
   */
  public mandel()
  {
    xMaxStep = -0.0044F;
    yMinStep = 0.0022F;
    xMinStep = 0.0022F;
    yMaxStep = -0.0044F;
    colorScheme = 1;
  }
  
  boolean hostAllowed = false;
  
  String hoverStatus;
  
  URL linkUrl;
  
  Lware noticeWindow;
  
  boolean openInNewWindow = false;
  
  /**
   * Copies one 128-entry ramp into each of the red, green and blue arrays, which may be the same
   * source more than once.
   */
  public final void loadPalette(byte[] redSource, byte[] greenSource, byte[] blueSource)
  {
    for (int i = 0; i < 128; i++)
    {
      paletteRed[i] = redSource[i];
      green[i] = greenSource[i];
      blue[i] = blueSource[i];
    }
  }
  
  /**
   * When the overlay was preloaded, waits for imageUpdate to report a new overlay frame and
   * consumes that flag before drawing, tying each draw to one frame.
   */
  public synchronized void drawOverlay()
  {
    if (preloaded)
    {
      notifyAll();
      while (!imageReady)
      {
        Thread.yield();
        try
        {
          Thread.sleep(8L);
        }
        catch (InterruptedException ignored) {}
      }
      imageReady = false;
    }
    offscreenGraphics.drawImage(overlayImage, overlayX, overlayY, this);
  }
  
  /**
   * Starts scaled preparation of the frame and spins until checkImage reports any of FRAMEBITS,
   * ALLBITS, ERROR or ABORT, the bits in 0xF0.
   */
  public synchronized void waitForFrame()
  {
    int i = 0;
    prepareImage(frameImage, bufferWidth, bufferHeight, this);
    notifyAll();
    while ((i & 0xF0) == 0)
    {
      Thread.yield();
      i = checkImage(frameImage, bufferWidth, bufferHeight, this);
    }
  }
  
  /**
   * Pushes the current pixel array to consumers through whichever producer createImageSource
   * chose.
   */
  public final void produceFrame()
  {
    try
    {
      if (animated)
      {
        imageSource.newPixels();
      }
      else
      {
        fallbackProducer.startProduction(fallbackProducer.getConsumer());
      }
    }
    catch (NoSuchMethodError ignored) {}
  }
  
  /**
   * Animation loop that runs until stop clears animationThread; frame computation, producing,
   * compositing and throttling all happen on this thread.
   */
  public void run()
  {
    animationThread.setPriority(threadPriority);
    showStatus("");
    System.gc();
    lastFrameTime = System.currentTimeMillis();
    Graphics graphics = getGraphics();
    if ((overlayImage != null) && (!preloaded)) {
      preloaded = waitForOverlay();
    }
    if (linkUrl != null) {
      aFrame.setCursor(Frame.HAND_CURSOR);
    } else {
      aFrame.setCursor(Frame.DEFAULT_CURSOR);
    }
    while (animationThread != null)
    {
      computeFrame();
      showSplash = false;
      frameCount += 1;
      // Collect garbage every refreshInterval frames; the counter starts at 1, so an interval of 0
      // is not reached this way.
      if (frameCount == refreshInterval)
      {
        System.gc();
        frameCount = 0;
      }
      try
      {
        produceFrame();
      }
      catch (NoSuchMethodError ignored) {}
      if (scale == 1)
      {
        offscreenGraphics.drawImage(frameImage, 0, 0, this);
      }
      else
      {
        waitForFrame();
        offscreenGraphics.drawImage(frameImage, 0, 0, bufferWidth, bufferHeight, this);
      }
      if (overlayImage != null) {
        drawOverlay();
      }
      graphics.drawImage(offscreenImage, 0, 0, this);
      // Paces the loop so frames start about 10 ms apart, plus the configured extra sleep.
      throttle();
    }
  }
  
  // shifts a character back by the given amount, wrapping within [low, high]
  byte rotateChar(int value, int shift, int low, int high)
  {
    // Example: digit byte 49 shifted by 3 gives 46, below 48, so it wraps to 57 - (48 - 46 - 1) =
    // 56.
    int i = value - shift;
    if (i >= low) {
      return (byte)i;
    }
    return (byte)(high - (low - i - 1));
  }
  
  /**
   * Starts the animation thread only if none exists, so repeated start calls do not create extra
   * threads.
   */
  public void start()
  {
    if (animationThread == null)
    {
      animationThread = new Thread(this);
      animationThread.start();
    }
  }
  
  /**
   * Clearing the field also ends the run loop, whose condition checks it.
   */
  public void stop()
  {
    if ((animationThread != null) && (animationThread.isAlive())) {
      animationThread.stop();
    }
    animationThread = null;
  }
  
  /**
   * Paints directly, skipping the default background clear that AWT's update performs.
   */
  public final void update(Graphics graphics)
  {
    paint(graphics);
  }
  
  /**
   * Syncs the toolkit, then sleeps whatever remains of a 10 ms budget (a 4 ms frame sleeps 6 ms)
   * or at least 1 ms, then sleeps sleepMillis more.
   */
  public synchronized void throttle()
  {
    Thread.yield();
    toolkit.sync();
    long frameBudget = 10L;
    long remaining = frameBudget - (System.currentTimeMillis() - lastFrameTime);
    if (remaining > 0L) {
      try
      {
        Thread.sleep(remaining);
      }
      catch (InterruptedException ignored) {}
    } else {
      try
      {
        Thread.sleep(1L);
      }
      catch (InterruptedException ignored) {}
    }
    lastFrameTime = System.currentTimeMillis();
    try
    {
      Thread.sleep(sleepMillis);
    }
    catch (InterruptedException ignored) {}
  }
  
  // XORs each character with a repeating five-value key
  private static String decodeString(String text)
  {
    // Output has the same length as input, and applying the same key twice restores the original
    // text.
    char[] chars = text.toCharArray();
    int length = chars.length;
    int i = 0;
    while (i < length)
    {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 0x7D));
        break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 0x7A));
        break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 0x43));
        break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 0x30));
        break;
      default: 
        chars[i] = ((char)(chars[i] ^ 0x46));
      }
      i++;
    }
    return new String(chars);
  }
}
