// Stand-in for a browser's applet host, which does not run here: it reads a page's first
// <applet> tag and its <param>s, shows the applet in a Frame with a status line under it,
// and plays the applet's stub and context. showDocument prints where the browser would go.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext {
  static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)(</applet>|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
  static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

  final URL page;
  final Map<String, String> params = new HashMap<>();
  final Label status = new Label();
  Applet applet;

  public static void main(String[] args) throws Exception {
    open(args[0]);
  }

  // shows the page's applet, then calls init() and start() as a browser does
  public static AppletViewer open(String page) throws Exception {
    URL url = page.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(page) : new File(page).toURI().toURL();
    AppletViewer viewer = new AppletViewer(url);
    viewer.applet.init();
    viewer.applet.start();
    return viewer;
  }

  AppletViewer(URL page) throws Exception {
    super(page.toString());
    this.page = page;
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes(), "ISO-8859-1");
    }
    Matcher tag = APPLET.matcher(html);
    if (!tag.find())
      throw new IllegalArgumentException("no <applet> tag in " + page);
    Map<String, String> attributes = attributes(tag.group(1));
    Matcher param = PARAM.matcher(tag.group(2));
    while (param.find()) {
      Map<String, String> pair = attributes(param.group(1));
      if (pair.containsKey("name"))
        params.put(pair.get("name").toLowerCase(), pair.getOrDefault("value", ""));
    }
    String code = attributes.get("code").replaceFirst("\\.class$", "");
    applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(Integer.parseInt(attributes.get("width")), Integer.parseInt(attributes.get("height"))));
    add(applet, BorderLayout.CENTER);
    add(status, BorderLayout.SOUTH);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        applet.stop();
        applet.destroy();
        System.exit(0);
      }
    });
    pack();
    setVisible(true);
  }

  // a tag's attributes, names in lower case
  static Map<String, String> attributes(String text) {
    Map<String, String> found = new HashMap<>();
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find())
      found.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4));
    return found;
  }

  // AppletStub
  public boolean isActive() { return true; }
  public URL getDocumentBase() { return page; }
  public URL getCodeBase() {
    try {
      return new URL(page, ".");
    } catch (Exception e) {
      return page;
    }
  }
  public String getParameter(String name) { return params.get(name.toLowerCase()); }
  public AppletContext getAppletContext() { return this; }
  public void appletResize(int width, int height) {}

  // AppletContext
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
  public void showStatus(String text) { status.setText(text); }
  /**
   * Prints the URL where a browser would load it; Pages.click reads this output.
   */
  public void showDocument(URL url) { System.out.println(url); }
  public void showDocument(URL url, String target) { System.out.println(url + " " + target); }
  /**
   * Always null here, whereas a browser's context returns a clip for the URL.
   */
  public AudioClip getAudioClip(URL url) { return null; }
  /**
   * Null for every name, whereas a real context finds a named applet on the same page.
   */
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
  /**
   * Streams are dropped, so getStream always returns null, unlike a real context, which returns
   * the stream stored under the key.
   */
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
