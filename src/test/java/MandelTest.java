/*
 * JUnit tests for the mandel applet, most of them opening it in the test viewer on a 160 x 120
 * page, and two driving a bare mandel directly. Viewer tests build pages through page(), open them
 * with open() and are closed after each test. Tests that read the frame call settle() first, which
 * stops the animation in its pause, then compare the private offscreen image with pixels, scale
 * and the palette. The bare tests fill the arrays by hand, call buildPalette or computeFrame, and
 * check the 27 colour schemes and how the view bounds move over 400 frames.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Test;

public class MandelTest {
  static final String[] REQUIRED = {"server", "localhost"};

  AppletViewer viewer;
  mandel zoom;

  static String page(String... params) {
    return Pages.html("mandel", 160, 120, REQUIRED, params);
  }

  void open(String... params) throws Exception {
    viewer = Pages.open(page(params));
    zoom = (mandel) viewer.applet;
  }

  void settle() throws InterruptedException {
    Pages.settle(zoom, zoom.animationThread, () -> zoom.frameCount);
  }

  @After
  public void close() throws InterruptedException {
    if (viewer != null)
      Pages.close(viewer, zoom.animationThread);
  }

  BufferedImage shown() throws Exception {
    // offscreenImage is reached through reflection; the defaults test also uses it to check that
    // destroy drops the image.
    java.lang.reflect.Field field = mandel.class.getDeclaredField("offscreenImage");
    field.setAccessible(true);
    return (BufferedImage) field.get(zoom);
  }

  // each computed pixel is shown as a scale x scale block
  void assertFrameShown() throws Exception {
    BufferedImage shown = shown();
    for (int y = 0; y < zoom.bufferHeight; y++)
      for (int x = 0; x < zoom.bufferWidth; x++)
        assertEquals(zoom.pixels[y / zoom.scale * zoom.viewWidth + x / zoom.scale], shown.getRGB(x, y));
  }

  @Test
  public void zoomAnimatesWithTheSchemesPalette() throws Exception {
    open("mode", "5", "sleep", "200");
    settle();
    assertFalse(zoom.showSplash);
    Set<Integer> palette = new HashSet<>();
    for (int colour : zoom.palette)
      palette.add(colour);
    // Every computed pixel must be one of the palette's colours.
    for (int colour : zoom.pixels)
      assertTrue(palette.contains(colour));
    // In scheme 5, palette entry 0 packs ramp channel3 as red, channel1 as green and channel2 as
    // blue, each masked to 0..255, under an opaque alpha.
    assertEquals(zoom.palette[0], 0xff000000 | (zoom.channel3[0] & 0xff) << 16 | (zoom.channel1[0] & 0xff) << 8 | zoom.channel2[0] & 0xff);
    // xMin starts at -0.64 and moves 0.0022 per finished frame; 1e-4 absorbs the float rounding
    // that builds up over the frames.
    assertEquals(-0.64f + zoom.frameCount * 0.0022f, zoom.xMin, 1e-4);
    assertFrameShown();
  }

  @Test
  public void scaleDrawsEachPixelAsABlock() throws Exception {
    open("scale", "3", "sleep", "200");
    settle();
    // The view is 160 / 3 = 53 computed pixels wide by integer division, and the buffer 53 * 3 =
    // 159, one column short of the applet.
    assertEquals(53, zoom.viewWidth);
    assertEquals(159, zoom.bufferWidth);
    assertFrameShown();
  }

  @Test
  public void overlayPictureIsDrawnOverTheFrame() throws Exception {
    open("overlay", Pages.picture("badge.png"), "overlayx", "5", "overlayy", "7", "sleep", "200");
    settle();
    // The overlay's top-left is at (5, 7), so screen (6, 8) is its pixel (1, 1) and screen (15,
    // 17) its pixel (10, 10).
    assertEquals(0xffffffff, shown().getRGB(6, 8));
    assertEquals(0xff0000ff, shown().getRGB(15, 17));
    close();
    open("overlay", Pages.picture("badge.png"));
    // Without overlayx and overlayy the overlay goes to (0, 0).
    assertEquals(0, zoom.overlayX);
    assertEquals(0, zoom.overlayY);
  }

  @Test
  public void clickOpensTheLinkInANewWindowWhenAsked() throws Exception {
    open("link", "https://example.com/m");
    assertTrue(zoom.hostAllowed);
    assertEquals("https://example.com/m", Pages.click(zoom));
    close();
    open("link", "https://example.com/m", "newwindow", "Yes");
    // newwindow given in mixed case still makes the click name the _blank target.
    assertEquals("https://example.com/m _blank", Pages.click(zoom));
  }

  @Test
  public void statusMessageShowsWhileTheMouseIsOver() throws Exception {
    open("statusmsg", "Over the zoom", "sleep", "200");
    settle();
    Pages.assertStatusWhileOver(viewer, "Over the zoom");
  }

  @Test(timeout = 10000)
  public void servedPageWithWrongKeysShowsTheNoticeAndOpensNothing() throws Exception {
    // Served from localhost, the page has a host that is not empty, and these keys must then leave
    // hostAllowed false.
    viewer = Pages.serve(page("keys", "abc12345678+xyz98765432", "link", "https://example.com/"));
    zoom = (mandel) viewer.applet;
    assertFalse(zoom.hostAllowed);
    Pages.assertClickShowsTheNotice(zoom, zoom.noticeWindow);
  }

  @Test
  public void oldRuntimeGetsTheFramesFromAnfy() throws Exception {
    String version = System.getProperty("java.version");
    // Only init and start, run inside open, see the old version string; finally restores the real
    // one for the tests that follow.
    System.setProperty("java.version", "1.0.2");
    try {
      open("sleep", "200");
    } finally {
      System.setProperty("java.version", version);
    }
    settle();
    assertNull(zoom.imageSource);
    assertNotNull(zoom.fallbackProducer);
    assertFrameShown();
  }

  @Test
  public void missingOrUnusableSettingsTakeTheirDefaultsAndStopAndDestroyLetGo() throws Exception {
    // An overlay URL with an unknown scheme cannot be loaded, yet the applet must still open with
    // its defaults.
    open("overlay", "nosuch:badge.png");
    assertFalse(zoom.openInNewWindow);
    assertEquals(0, zoom.refreshInterval);
    assertEquals(1, zoom.threadPriority);
    assertEquals(1, zoom.scale);
    assertEquals(1, zoom.colorScheme);
    assertEquals(0, zoom.sleepMillis);
    assertEquals(0f, zoom.seedReal, 0);
    assertEquals(0f, zoom.seedImag, 0);
    // The default steps move the X bounds inward, xMin up by 0.0022 and xMax down by 0.0044 per
    // frame, and the Y bounds likewise.
    assertEquals(0.0022f, zoom.xMinStep, 1e-7);
    assertEquals(-0.0044f, zoom.xMaxStep, 1e-7);
    assertEquals(0.0022f, zoom.yMinStep, 1e-7);
    assertEquals(-0.0044f, zoom.yMaxStep, 1e-7);
    // The thread is taken before stop so it can still be joined afterwards; it must end within two
    // seconds, and destroy must drop the offscreen image.
    Thread thread = zoom.animationThread;
    Pages.stop(zoom, thread);
    thread.join(2000);
    assertFalse(thread.isAlive());
    zoom.destroy();
    assertNull(shown());
  }

  @Test
  public void outOfRangeSchemeAndScaleAreClamped() throws Exception {
    open("mode", "40", "scale", "0");
    // Scheme 40 is brought down to the last scheme, 27, and scale 0 up to 1.
    assertEquals(27, zoom.colorScheme);
    assertEquals(1, zoom.scale);
  }

  // the 27 schemes are the 27 ways to give red, green and blue one of the three ramps each
  @Test
  public void everySchemeTakesADifferentChoiceOfRamps() {
    // A mandel without init: each channel ramp gets a 128-byte array, also kept in ramps because
    // an assignment yields the array, and the three palette channels get arrays for buildPalette
    // to fill.
    mandel bare = new mandel();
    byte[][] ramps = {bare.channel1 = new byte[128], bare.channel2 = new byte[128], bare.channel3 = new byte[128]};
    bare.paletteRed = new byte[128];
    bare.green = new byte[128];
    bare.blue = new byte[128];
    Set<String> choices = new HashSet<>();
    for (bare.colorScheme = 1; bare.colorScheme <= 27; bare.colorScheme++) {
      bare.buildPalette();
      // Each scheme is recorded as three ramp numbers for red, green and blue, such as "012".
      choices.add(ramp(ramps, bare.paletteRed) + "" + ramp(ramps, bare.green) + ramp(ramps, bare.blue));
    }
    // 27 distinct strings means the schemes cover all 3 x 3 x 3 choices; this also needs the ramps
    // to differ, since ramp returns the first match.
    assertEquals(27, choices.size());
    assertEquals(64, bare.channel2[0]);
    // 191 does not fit a signed byte, so it is compared as (byte) 191, which is -65.
    assertEquals((byte) 191, bare.channel1[127]);
  }

  static int ramp(byte[][] ramps, byte[] channel) {
    for (int i = 0; i < 3; i++)
      if (Arrays.equals(ramps[i], channel))
        return i;
    throw new AssertionError("not one of the three ramps");
  }

  // each bound moves by its step, which turns back the first time its cycle runs out
  @Test
  public void boundsMoveByTheirStepsAndTurnOnTheirCycles() {
    mandel bare = new mandel();
    // A 1 x 1 view with one-element arrays and a 128-entry palette lets computeFrame run 400 times
    // without the viewer.
    bare.viewWidth = bare.pixelHeight = 1;
    bare.pixels = new int[1];
    bare.palette = new int[128];
    bare.xSamples = new float[1];
    int[] turns = new int[4];
    for (int frame = 1; frame <= 400; frame++) {
      float[] before = {bare.xMinStep, bare.xMaxStep, bare.yMinStep, bare.yMaxStep};
      float xMin = bare.xMin;
      bare.computeFrame();
      float[] after = {bare.xMinStep, bare.xMaxStep, bare.yMinStep, bare.yMaxStep};
      for (int i = 0; i < 4; i++)
        if (turns[i] == 0 && after[i] == -before[i])
          turns[i] = frame;
      // xMin must move by the step as it stands after the frame, so on a turning frame it already
      // moves back; delta 0 demands the exact float sum.
      assertEquals(xMin + bare.xMinStep, bare.xMin, 0);
    }
    // First turning frames for the xMin, xMax, yMin and yMax steps, in that order.
    assertArrayEquals(new int[] {376, 266, 161, 206}, turns);
  }
}
