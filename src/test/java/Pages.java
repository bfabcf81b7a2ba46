import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.applet.Applet;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.IntSupplier;

// writes test pages and drives the applets through the viewer that stands in for the browser
class Pages {

  // an example picture as an absolute URL, so that any page can name it
  static String picture(String name) {
    return new File("example", name).toURI().toString();
  }

  // a page with one applet, the parameters its tests share and its own; later name/value pairs override earlier ones
  static String html(String code, int width, int height, String[] shared, String... params) {
    StringBuilder page = new StringBuilder("<html><body><applet code=\"" + code + ".class\" width=" + width + " height=" + height + ">\n");
    for (String[] pairs : new String[][] {shared, params})
      for (int i = 0; i < pairs.length; i += 2)
        page.append("<PARAM NAME=\"").append(pairs[i]).append("\" VALUE=\"").append(pairs[i + 1]).append("\">\n");
    return page.append("</applet></body></html>\n").toString();
  }

  // opens the page from a file, as a user opens an example page
  static AppletViewer open(String html) throws Exception {
    Path page = Files.createTempFile("page", ".html");
    Files.writeString(page, html);
    return AppletViewer.open(page.toString());
  }

  // opens the page served over http from this machine, so that its host is not empty
  static AppletViewer serve(String html) throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = html.getBytes(StandardCharsets.ISO_8859_1);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      return AppletViewer.open("http://localhost:" + server.getAddress().getPort() + "/page.html");
    } finally {
      server.stop(0);
    }
  }

  static void mouse(Applet applet, int id, int x, int y) {
    applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  // clicks the applet and returns what the viewer printed for the browser
  static String click(Applet applet) {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      mouse(applet, MouseEvent.MOUSE_PRESSED, 5, 5);
    } finally {
      System.setOut(out);
    }
    return printed.toString().trim();
  }

  // the status text shows while the mouse is over the applet, and leaving clears it
  static void assertStatusWhileOver(AppletViewer viewer, String text) {
    mouse(viewer.applet, MouseEvent.MOUSE_ENTERED, 5, 5);
    assertEquals(text, viewer.status.getText());
    mouse(viewer.applet, MouseEvent.MOUSE_EXITED, 5, 5);
    assertEquals("", viewer.status.getText());
  }

  // a click opens nothing but shows the notice, which hides when its window is closed
  static void assertClickShowsTheNotice(Applet applet, Lware notice) {
    assertEquals("", click(applet));
    assertTrue(notice.isShowing());
    notice.dispatchEvent(new WindowEvent(notice, WindowEvent.WINDOW_CLOSING));
    assertFalse(notice.isShowing());
    notice.dispose();
  }

  // The applets end their animation thread with Thread.stop, which leaves AWT's lock held when it
  // strikes during drawing; so the tests stop them only where the thread draws nothing.

  // waits until the animation has finished two more frames, then stops it in the pause after them
  // (the pages give a long sleep parameter), so that what is drawn matches the applet's state
  static void settle(Applet applet, Thread animation, IntSupplier frames) throws InterruptedException {
    for (int seen = 0; seen < 2; seen++) {
      int count = frames.getAsInt();
      long end = System.currentTimeMillis() + 5000;
      while (frames.getAsInt() == count && System.currentTimeMillis() < end)
        Thread.sleep(5);
    }
    StackTraceElement[] stack;
    do {
      Thread.sleep(5);
      stack = animation.getStackTrace();
    } while (!(stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().startsWith("throttle")));
    applet.stop();
  }

  // stops the applet as the browser does, once its animation thread waits to enter one of the
  // applet's synchronized methods, which this thread holds shut meanwhile
  static void stop(Applet applet, Thread animation) throws InterruptedException {
    synchronized (applet) {
      while (animation != null && animation.isAlive() && !waitsToEnter(animation, applet))
        Thread.sleep(1);
      applet.stop();
    }
  }

  static boolean waitsToEnter(Thread animation, Applet applet) {
    StackTraceElement[] stack = animation.getStackTrace();
    return animation.getState() == Thread.State.BLOCKED && stack.length > 0 && stack[0].getClassName().equals(applet.getClass().getName());
  }

  static void close(AppletViewer viewer, Thread animation) throws InterruptedException {
    stop(viewer.applet, animation);
    viewer.applet.destroy();
    viewer.dispose();
  }
}
