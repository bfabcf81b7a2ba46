import java.applet.AppletContext;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// notice window shown when the page's host is not verified
public class Lware extends Frame {

  public Lware(AppletContext context, Label label) {
    add(label);
    pack();
  }

  // hides the notice when its window is closed
  public boolean handleEvent(Event event) {
    if (event.id == Event.WINDOW_DESTROY) {
      hide();
      return true;
    }
    return super.handleEvent(event);
  }
}
