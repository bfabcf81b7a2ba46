/*
 * JUnit tests that open AnLens in the test viewer on a 200 x 150 page and check its lens maps,
 * movement, drawing, link, status text, host check, fallback producer and settings. Each test
 * builds its page through page(), which writes SHARED first, so a test's own pairs win. It then
 * opens the page with open(), and close() stops the animation and disposes of the viewer after the
 * test. Tests that read the drawn frame call settle() first; it stops the animation in its pause,
 * so backBuffer matches the lens fields.
 */
import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Test;

public class AnLensTest {
  /**
   * Every page gets the grid picture and geometric mode; a test that passes its own mode, as the
   * flat test does, overrides it because the viewer keeps the last value given for a name.
   */
  static final String[] SHARED = {"server", "localhost", "image", Pages.picture("grid.png"), "mode", "geometric"};

  AppletViewer viewer;
  AnLens lens;

  static String page(String... params) {
    return Pages.html("AnLens", 200, 150, SHARED, params);
  }

  void open(String... params) throws Exception {
    viewer = Pages.open(page(params));
    lens = (AnLens) viewer.applet;
  }

  void settle() throws InterruptedException {
    Pages.settle(lens, lens.animThread, () -> lens.frameCounter);
  }

  @After
  public void close() throws InterruptedException {
    // viewer stays null when a test fails before opening a page, and then there is nothing to
    // stop.
    if (viewer != null)
      Pages.close(viewer, lens.animThread);
  }

  // every pixel of the lens on screen is the picture's pixel at the place its map names
  void assertLensDrawn() {
    BufferedImage shown = (BufferedImage) lens.backBuffer;
    for (int row = 0; row < lens.diameter; row++)
      for (int col = 0; col < lens.diameter; col++) {
        int i = row * lens.diameter + col;
        // Map entries are offsets inside the lens square, so the top-left of the square (offsetX,
        // offsetY) is added to both coordinates to index the picture row by row.
        int source = lens.sourcePixels[(lens.offsetY + lens.mapY[i]) * lens.width + lens.offsetX + lens.mapX[i]];
        // getRGB returns ARGB, so the alpha byte is forced to 0xff before the source pixel is
        // compared.
        assertEquals(source | 0xff000000, shown.getRGB(lens.offsetX + col, lens.offsetY + row));
      }
  }

  // what the lens shows at a distance d right of its centre comes from this distance in the picture
  int sampledDistance(int d) {
    // This cell is on the centre row (row radius), d columns right of the centre column; mapY
    // there must stay radius, so only mapX carries the sampled distance.
    int i = lens.radius * lens.diameter + lens.radius + d;
    assertEquals(lens.radius, lens.mapY[i]);
    return lens.mapX[i] - lens.radius;
  }

  @Test
  public void refractionLensMagnifiesAndMoves() throws Exception {
    open("radius", "30", "magnifyoffset", "10", "velocityx", "3", "velocityy", "2", "sleep", "200");
    settle();
    // The centre must have left the middle (100, 75) of the page it started from.
    assertNotEquals(100, lens.centerX);
    assertNotEquals(75, lens.centerY);
    // With radius 30 and magnifyoffset 10, the cell 20 right of centre samples the picture only 6
    // right of it, so the middle of the lens is enlarged.
    assertEquals(6, sampledDistance(20));
    assertLensDrawn();
  }

  @Test
  public void otherModesMagnifyUniformly() throws Exception {
    open("mode", "flat", "radius", "30", "magnifyoffset", "10", "velocityx", "3", "sleep", "200");
    settle();
    // In flat mode the same cell samples 10 right of centre, half of 20, where geometric mode gave
    // 6.
    assertEquals(10, sampledDistance(20));
    assertLensDrawn();
  }

  @Test
  public void lensFollowsTheMouseInsideTheEdgesThenBouncesAgain() throws Exception {
    open("followmouse", "yes", "radius", "20", "velocityx", "3", "velocityy", "2");
    Pages.mouse(lens, MouseEvent.MOUSE_MOVED, 3, 4);
    // (3, 4) lies within radius 20 of the corner, so the centre is held at (20, 20); (199, 149)
    // then gives (180, 130), which is 20 in from the right and bottom edges.
    assertEquals(20, lens.centerX);
    assertEquals(20, lens.centerY);
    Pages.mouse(lens, MouseEvent.MOUSE_MOVED, 199, 149);
    assertEquals(180, lens.centerX);
    assertEquals(130, lens.centerY);
    Pages.mouse(lens, MouseEvent.MOUSE_MOVED, 100, 60);
    // A second without mouse moves leaves the lens on the pointer at (100, 60); 1.5 seconds later
    // it must have moved off, bouncing again.
    Thread.sleep(1000);
    assertEquals(100, lens.centerX);
    assertEquals(60, lens.centerY);
    Thread.sleep(1500);
    assertNotEquals(100, lens.centerX);
  }

  @Test
  public void backgroundPictureIsDrawnOverTheFrame() throws Exception {
    open("background", Pages.picture("badge.png"), "backgroundx", "5", "backgroundy", "7", "radius", "10", "sleep", "200");
    settle();
    BufferedImage shown = (BufferedImage) lens.backBuffer;
    // The picture's top-left is at (5, 7), so screen (6, 8) is its pixel (1, 1) and screen (15,
    // 17) its pixel (10, 10).
    assertEquals(0xffffffff, shown.getRGB(6, 8));
    assertEquals(0xff0000ff, shown.getRGB(15, 17));
  }

  @Test
  public void clickOpensTheLinkInTheNamedFrameWhenAsked() throws Exception {
    open("link", "https://example.com/x");
    assertTrue(lens.hostVerified);
    assertEquals("https://example.com/x", Pages.click(lens));
    // The first viewer is closed by hand because @After only closes the one opened last.
    close();
    // usetarget is given in capitals and still turns the target on; the viewer then prints the URL
    // followed by the frame name.
    open("link", "https://example.com/x", "usetarget", "YES", "target", "side");
    assertEquals("https://example.com/x side", Pages.click(lens));
  }

  @Test
  public void statusMessageShowsWhileTheMouseIsOver() throws Exception {
    open("statusmsg", "Over the lens", "sleep", "200");
    settle();
    Pages.assertStatusWhileOver(viewer, "Over the lens");
  }

  @Test(timeout = 10000)
  public void servedPageWithWrongKeysShowsTheNoticeAndOpensNothing() throws Exception {
    // Served from localhost, the page has a host that is not empty, and these keys must then leave
    // hostVerified false.
    viewer = Pages.serve(page("keys", "abc12345678+xyz98765432", "link", "https://example.com/"));
    lens = (AnLens) viewer.applet;
    assertFalse(lens.hostVerified);
    Pages.assertClickShowsTheNotice(lens, lens.infoWindow);
  }

  @Test
  public void oldRuntimeGetsTheLensFromAnfy() throws Exception {
    String version = System.getProperty("java.version");
    // Only init and start, which run inside open, see the old version string; finally restores the
    // real one so later tests are unaffected.
    System.setProperty("java.version", "1.0.2");
    try {
      open("radius", "30", "velocityx", "3", "velocityy", "2", "sleep", "200");
    } finally {
      System.setProperty("java.version", version);
    }
    settle();
    // On the old runtime the frames must come through the anfy producer instead of an animated
    // source, and still be drawn correctly.
    assertNull(lens.animatedSource);
    assertNotNull(lens.producer);
    assertLensDrawn();
  }

  @Test
  public void missingSettingsTakeTheirDefaults() throws Exception {
    // Only server is given, so every other setting takes its default; with no picture sourcePixels
    // stays all zero.
    viewer = Pages.open(Pages.html("AnLens", 200, 150, new String[] {"server", "localhost"}));
    lens = (AnLens) viewer.applet;
    assertFalse(lens.useTarget);
    assertFalse(lens.followMouse);
    assertTrue(lens.sphericalMode);
    assertEquals(0, lens.gcInterval);
    assertEquals(1, lens.threadPriority);
    assertEquals(0, java.util.Arrays.stream(lens.sourcePixels).max().getAsInt());
    assertEquals(3, lens.radius);
    assertEquals(1.0, lens.magnification, 0);
    assertEquals(0, lens.velocityX);
    assertEquals(0, lens.sleepMs);
    assertNull(lens.linkUrl);
  }

  @Test
  public void outOfRangeSettingsAreClamped() throws Exception {
    // Every value lies outside its range: radius 120 comes back as 75, half the 150-pixel height;
    // priority 20 comes back as 10, and velocities 12 and -3 as 8 and 0.
    open("radius", "120", "priority", "20", "velocityx", "12", "velocityy", "-3", "magnifyoffset", "50", "distortion", "-90", "magnify", "1");
    assertEquals(75, lens.radius);
    assertEquals(10, lens.threadPriority);
    assertEquals(8, lens.velocityX);
    assertEquals(0, lens.velocityY);
    assertEquals(4.0, lens.magnification, 0);
    assertEquals(-4.0, lens.distortion, 0);
    assertEquals(0.5, lens.ratioX, 0);
  }

  @Test
  public void lensBouncesOffTheEdges() throws Exception {
    open("radius", "20");
    // The animation thread is stopped first, so it cannot move the lens while the fields are set
    // by hand.
    Pages.stop(lens, lens.animThread);
    lens.centerX = 200 - 20 - 3;
    lens.centerY = 20 + 3;
    lens.velocityX = 8;
    lens.velocityY = -8;
    // Worked case: x 177 + 8 = 185 passes the limit 180 (200 - radius 20), so x is put back at 180
    // and its velocity turns to -8; y 23 - 8 = 15 falls below 20, so y becomes 20 and its velocity
    // 8.
    lens.moveLens();
    assertEquals(180, lens.centerX);
    assertEquals(-8, lens.velocityX);
    assertEquals(20, lens.centerY);
    assertEquals(8, lens.velocityY);
  }
}
